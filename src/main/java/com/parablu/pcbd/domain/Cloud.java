/*
 * Read-only MongoDB cloud document: an integer cloud id with its list of embedded credentials
 * entries.
 */
package com.parablu.pcbd.domain;

import java.util.List;

import org.springframework.data.mongodb.core.mapping.Document;

@Document
public class Cloud {

	private int cloudId;
	private List<CloudCredentials> cloudCredentials;

	public int getCloudId() {
		return cloudId;
	}

	public List<CloudCredentials> getCloudCredentials() {
		return cloudCredentials;
	}
}
