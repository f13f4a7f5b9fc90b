/*
 * Immutable triple of cloud name, user name and access token fixed at construction;
 * GoogleDriveServiceImpl builds its Drive client from the access token.
 */
package com.pg.element;

/**
 * A user's access token for a cloud.
 */
public class PciAuthorizationTokenElement {

	private String cloudName;
	private String userName;
	private String accessToken;

	public PciAuthorizationTokenElement(String cloudName, String userName, String accessToken) {
		this.cloudName = cloudName;
		this.userName = userName;
		this.accessToken = accessToken;
	}

	public String getCloudName() {
		return cloudName;
	}

	public String getUserName() {
		return userName;
	}

	public String getAccessToken() {
		return accessToken;
	}
}
