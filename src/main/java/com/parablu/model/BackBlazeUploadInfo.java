/*
 * Read-only pair of an upload URL and its authorization token; like the other model classes it has
 * no setters.
 */
package com.parablu.model;

/**
 * The answer of b2_get_upload_url.
 */
public class BackBlazeUploadInfo {

	private String uploadUrl;
	private String authorizationToken;

	public String getUploadUrl() {
		return uploadUrl;
	}

	public String getAuthorizationToken() {
		return authorizationToken;
	}
}
