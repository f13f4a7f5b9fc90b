/*
 * Fetches the stored retry policy for one cloud and operation name.
 */
package com.parablu.pcbd.dao;

import com.parablu.pcbd.domain.RetryPolicyTable;

public interface RetryPolicyDao {

	RetryPolicyTable getRetryPolicy(int cloudId, String operation);
}
