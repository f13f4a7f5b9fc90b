/*
 * Lists every stored DNS proxy server entry for one cloud id.
 */
package com.parablu.pcbd.dao;

import com.parablu.pcbd.domain.DNSProxyServer;

import java.util.List;

public interface DNSResolverDao {

	List<DNSProxyServer> getPublicIp(int cloudId);
}
