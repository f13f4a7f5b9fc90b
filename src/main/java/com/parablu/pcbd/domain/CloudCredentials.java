/*
 * Embedded credentials entry that exposes only a cloud name.
 */
package com.parablu.pcbd.domain;

public class CloudCredentials {

	private String cloudName;

	public String getCloudName() {
		return cloudName;
	}
}
