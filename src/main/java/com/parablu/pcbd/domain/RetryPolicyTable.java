/*
 * Read-only retry policy row matched by cloudId and operation; RetryServiceImpl passes it to
 * RetryPolicyFactory.applyStoredPolicy to configure a Failsafe RetryPolicy.
 */
package com.parablu.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * The retry policy stored for one operation of a cloud.
 */
@Document
public class RetryPolicyTable {

	private int cloudId;
	private String operation;
	private String policyName;
	/**
	 * Free-form string, so no value is rejected here; how it is interpreted is left to the code
	 * that reads the row.
	 */
	private String backoffType;
	private long delayInSecs;
	private long randomMinValInSecs;
	private long randomMaxValInSecs;
	private long exponentialMaxSleepInSecs;
	/**
	 * The one fractional setting, stored as a double while the other limits are long or int
	 * values.
	 */
	private double exponentialFactor;
	private long maxDurationInSecs;
	/**
	 * Plain int count; a missing field in the stored document leaves it at 0.
	 */
	private int maxRetries;
	private long jitterInSecs;

	public String getPolicyName() {
		return policyName;
	}

	public String getBackoffType() {
		return backoffType;
	}

	public long getDelayInSecs() {
		return delayInSecs;
	}

	public long getRandomMinValInSecs() {
		return randomMinValInSecs;
	}

	public long getRandomMaxValInSecs() {
		return randomMaxValInSecs;
	}

	public long getExponentialMaxSleepInSecs() {
		return exponentialMaxSleepInSecs;
	}

	public double getExponentialFactor() {
		return exponentialFactor;
	}

	public long getMaxDurationInSecs() {
		return maxDurationInSecs;
	}

	public int getMaxRetries() {
		return maxRetries;
	}

	public long getJitterInSecs() {
		return jitterInSecs;
	}
}
