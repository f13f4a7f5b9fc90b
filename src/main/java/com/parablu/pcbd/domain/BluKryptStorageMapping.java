/*
 * MongoDB document keyed by the component name through @Id, so saving again under the same name
 * replaces the earlier mapping.
 */
package com.parablu.pcbd.domain;

import java.util.List;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Which storage a component uses; one mapping per component name.
 */
@Document
public class BluKryptStorageMapping {

	@Id
	private String blukrytName;
	/**
	 * Boolean with setter setGDEnabled; the stored key keeps the field name isGDEnabled, which the
	 * tests read.
	 */
	private boolean isGDEnabled;
	private boolean isODBEnabled;
	/**
	 * Credential names; the tests expect ["localStorage"] for a local cloud type and no key at all
	 * for other types.
	 */
	private List<String> cloudCredentials;

	public void setBlukrytName(String blukrytName) {
		this.blukrytName = blukrytName;
	}

	public void setGDEnabled(boolean isGDEnabled) {
		this.isGDEnabled = isGDEnabled;
	}

	public void setODBEnabled(boolean isODBEnabled) {
		this.isODBEnabled = isODBEnabled;
	}

	public void setCloudCredentials(List<String> cloudCredentials) {
		this.cloudCredentials = cloudCredentials;
	}
}
