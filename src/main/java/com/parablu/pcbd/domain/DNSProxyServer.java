package com.parablu.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A DNS server that resolves host names for a cloud.
 */
@Document("dnsProxyServer")
public class DNSProxyServer {

	private int cloudId;
	private String publicIp;

	public String getPublicIp() {
		return publicIp;
	}
}
