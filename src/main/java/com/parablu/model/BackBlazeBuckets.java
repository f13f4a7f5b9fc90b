/*
 * Wraps the bucket list; the getter hands back the field itself, null if never filled.
 */
package com.parablu.model;

import java.util.List;

/**
 * The answer of b2_list_buckets.
 */
public class BackBlazeBuckets {

	private List<BackBlazeBucket> buckets;

	public List<BackBlazeBucket> getBuckets() {
		return buckets;
	}
}
