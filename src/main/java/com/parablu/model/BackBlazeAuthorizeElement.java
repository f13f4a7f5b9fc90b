/*
 * Read-only pair of an API URL and an authorization token; with no setters, values arrive by
 * reflective mapping.
 */
package com.parablu.model;

/**
 * The answer of b2_authorize_account.
 */
public class BackBlazeAuthorizeElement {

	private String apiUrl;
	private String authorizationToken;

	public String getApiUrl() {
		return apiUrl;
	}

	public String getAuthorizationToken() {
		return authorizationToken;
	}
}
