/*
 * Read-only bucket name and id, one entry of a BackBlazeBuckets listing.
 */
package com.parablu.model;

public class BackBlazeBucket {

	private String bucketName;
	private String bucketId;

	public String getBucketName() {
		return bucketName;
	}

	public String getBucketId() {
		return bucketId;
	}
}
