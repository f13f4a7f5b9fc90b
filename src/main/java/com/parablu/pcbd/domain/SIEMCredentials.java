/*
 * Read-only client id, client secret and tenant id held in the siemCredentials collection;
 * SIEMServiceImpl answers the first stored document.
 */
package com.parablu.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

@Document("siemCredentials")
public class SIEMCredentials {

	private String msClientId;
	private String msClientSecretKey;
	private String msTenantId;

	public String getMsClientId() {
		return msClientId;
	}

	public String getMsClientSecretKey() {
		return msClientSecretKey;
	}

	public String getMsTenantId() {
		return msTenantId;
	}
}
