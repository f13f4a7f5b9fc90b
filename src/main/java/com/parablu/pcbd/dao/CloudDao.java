/*
 * Looks up a single Cloud by its integer cloud id.
 */
package com.parablu.pcbd.dao;

import com.parablu.pcbd.domain.Cloud;

public interface CloudDao {

	Cloud getCloud(int cloudId);
}
