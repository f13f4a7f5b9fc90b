package com.pg.service.impl;

import com.parablu.pcbd.dao.RetryPolicyDao;
import com.parablu.pcbd.domain.RetryPolicyTable;
import com.pg.service.RetryService;

import java.time.Duration;
import java.time.temporal.ChronoUnit;

import net.jodah.failsafe.RetryPolicy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Builds retry policies from the stored rows, with the backoff types that RetryPolicyFactory reads.
 */
@Service
public class RetryServiceImpl implements RetryService {

	@Autowired
	private RetryPolicyDao retryPolicyDao;

	@Override
	public RetryPolicyTable getRetryPolicyTable(int cloudId, String operation) {
		return retryPolicyDao.getRetryPolicy(cloudId, operation);
	}

	@Override
	public RetryPolicy<String> valueOf(RetryPolicyTable policy) {
		RetryPolicy<String> retryPolicy = new RetryPolicy<>();
		switch (policy.getBackoffType()) {
		case "NONE":
			break;
		case "RANDOM":
			retryPolicy.withDelay(policy.getRandomMinValInSecs(), policy.getRandomMaxValInSecs(), ChronoUnit.SECONDS);
			break;
		case "EXPONENTIAL":
			retryPolicy.withBackoff(policy.getDelayInSecs(), policy.getExponentialMaxSleepInSecs(), ChronoUnit.SECONDS,
					policy.getExponentialFactor());
			break;
		default:
			// FIXED, and any unknown type, waits the fixed delay
			retryPolicy.withDelay(Duration.ofSeconds(policy.getDelayInSecs()));
			break;
		}
		if (policy.getMaxDurationInSecs() != 0)
			retryPolicy.withMaxDuration(Duration.ofSeconds(policy.getMaxDurationInSecs()));
		if (policy.getMaxRetries() != 0)
			retryPolicy.withMaxRetries(policy.getMaxRetries());
		if (policy.getJitterInSecs() != 0 && !"RANDOM".equals(policy.getBackoffType()))
			retryPolicy.withJitter(Duration.ofSeconds(policy.getJitterInSecs()));
		return retryPolicy;
	}
}
