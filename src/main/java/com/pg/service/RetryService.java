/*
 * Reads a stored retry policy row and converts such a row into a Failsafe RetryPolicy over String
 * results.
 */
package com.pg.service;

import com.parablu.pcbd.domain.RetryPolicyTable;

import net.jodah.failsafe.RetryPolicy;

public interface RetryService {

	RetryPolicyTable getRetryPolicyTable(int cloudId, String operation);

	RetryPolicy<String> valueOf(RetryPolicyTable retryPolicyTable);
}
