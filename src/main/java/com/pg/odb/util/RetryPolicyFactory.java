/*
 * Builds Failsafe retry policies from a stored RetryPolicyTable row and runs suppliers under them.
 * getFailSafePolicy loads the GRAPHCALLS row through RetryPolicyDao, so the DAO must be set before
 * the first call. The built policy is cached in failSafePolicy and reused by the one-argument
 * executeWithRetry. Retries cover thrown exceptions and a result equal to the string "429", and a
 * Graph 429 response sleeps for the header value before the next attempt.
 */
package com.pg.odb.util;

import com.microsoft.graph.http.GraphServiceException;
import com.parablu.pcbd.dao.RetryPolicyDao;
import com.parablu.pcbd.domain.RetryPolicyTable;
import com.pg.helper.constant.PCHelperConstant;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.List;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.RetryPolicy;
import net.jodah.failsafe.function.CheckedSupplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RetryPolicyFactory {

	private static Logger logger = LogManager.getLogger(RetryPolicyFactory.class);

	private RetryPolicy<Object> failSafePolicy;

	private RetryPolicyDao retryPolicyDao;

	/**
	 * Only RANDOM is read from this enum, to skip jitter; applyStoredPolicy matches the same names
	 * as plain strings.
	 */
	enum BACKOFF_TYPES {
		NONE, FIXED, RANDOM, EXPONENTIAL
	}

	/**
	 * Each call reloads the stored row and replaces the cached policy.
	 */
	public RetryPolicy<Object> getFailSafePolicy() {
		RetryPolicyTable policy = retryPolicyDao.getRetryPolicy(1, PCHelperConstant.RETRY_POLICY_OPERATION.GRAPHCALLS.toString());
		failSafePolicy = new RetryPolicy<>()
				.handle(GraphServiceException.class)
				.onRetry(event -> {
					if (event.getLastFailure() instanceof GraphServiceException)
						handleRetry((GraphServiceException) event.getLastFailure());
				})
				.onFailure(event -> logger.error("Retries exhausted. Last error: {}",
						event.getFailure() != null ? event.getFailure().getMessage() : event.getResult()));
		applyStoredPolicy(failSafePolicy, policy);
		// A supplier that returns "429" counts as a failed attempt and is retried like a thrown
		// error.
		failSafePolicy.handleResultIf(result -> result instanceof String && result.equals("429"));
		// Widens retries to every exception. Only a GraphServiceException reaches handleRetry.
		failSafePolicy.handle(Exception.class);
		logger.debug("$$PVN.....policyType:" + policy.getPolicyName());
		return failSafePolicy;
	}

	/**
	 * Sets the stored row's backoff, limits and jitter on the given policy; BackBlazeUtil's upload
	 * policy is built through this too.
	 */
	public static <R> RetryPolicy<R> applyStoredPolicy(RetryPolicy<R> failSafePolicy, RetryPolicyTable policy) {
		// The backoff type is matched by exact string, and a null type makes the string switch
		// throw NullPointerException.
		switch (policy.getBackoffType()) {
		case "NONE":
			break;
		case "FIXED":
			failSafePolicy.withDelay(Duration.ofSeconds(policy.getDelayInSecs()));
			break;
		case "RANDOM":
			failSafePolicy.withDelay(policy.getRandomMinValInSecs(), policy.getRandomMaxValInSecs(), ChronoUnit.SECONDS);
			break;
		case "EXPONENTIAL":
			failSafePolicy.withBackoff(policy.getDelayInSecs(), policy.getExponentialMaxSleepInSecs(), ChronoUnit.SECONDS, policy.getExponentialFactor());
			break;
		default:
			// An unknown backoff type falls back to the fixed delay.
			failSafePolicy.withDelay(Duration.ofSeconds(policy.getDelayInSecs()));
			break;
		}
		// Zero means unset: no maximum duration is applied, and the retry limit stays at
		// Failsafe's default.
		if (policy.getMaxDurationInSecs() != 0)
			failSafePolicy.withMaxDuration(Duration.ofSeconds(policy.getMaxDurationInSecs()));
		if (policy.getMaxRetries() != 0)
			failSafePolicy.withMaxRetries(policy.getMaxRetries());
		// Jitter is left off for RANDOM, whose delay already varies.
		if (policy.getJitterInSecs() != 0 && !BACKOFF_TYPES.RANDOM.toString().equals(policy.getBackoffType()))
			failSafePolicy.withJitter(Duration.ofSeconds(policy.getJitterInSecs()));
		return failSafePolicy;
	}

	/**
	 * Runs from the onRetry listener. It reads the first response header as a number of seconds,
	 * keeps 60 when that header is not a number, and sleeps on the calling thread.
	 */
	private void handleRetry(GraphServiceException exception) {
		int statusCode = exception.getResponseCode();
		if (statusCode == 429) { // Check for 429 Too Many Requests
			List<String> headers = exception.getResponseHeaders();
			if (headers != null && !headers.isEmpty()) {
				try {
					int retrySeconds = 60; // default 1 minute
					try {
						retrySeconds = Integer.parseInt(headers.get(0));
					} catch (Exception e) {
						// keep the default when the header is not a number
					}
					logger.warn(headers.get(0) + "....Received HTTP 429 Too Many Requests. Retrying after {} seconds...", retrySeconds);
					Thread.sleep(retrySeconds * 1000L); // Wait for retry-after seconds
				} catch (NumberFormatException | InterruptedException e) {
					logger.error("Failed to parse or sleep for Retry-After: {}", headers, e);
					// Only an interrupted sleep reaches this point, because the inner catch
					// already handles the parse error.
					Thread.currentThread().interrupt(); // Restore interrupted status
				}
			} else {
				logger.warn("Received HTTP 429 Too Many Requests, but no Retry-After header. Using default backoff.");
			}
		}
	}

	/**
	 * Uses the caller's policy and leaves the cached one untouched.
	 */
	public <R> R executeWithRetry(CheckedSupplier<R> supplier, RetryPolicy<R> retryPolicy) {
		return Failsafe.with(retryPolicy).get(supplier);
	}

	public <R> R executeWithRetry(CheckedSupplier<R> supplier) {
		// Builds the cached policy on first use only, so later changes to the stored row are not
		// read by this method.
		if (failSafePolicy == null)
			getFailSafePolicy();
		return Failsafe.with(failSafePolicy).get(supplier);
	}

	public RetryPolicyDao getRetryPolicyDao() {
		return retryPolicyDao;
	}

	public void setRetryPolicyDao(RetryPolicyDao retryPolicyDao) {
		this.retryPolicyDao = retryPolicyDao;
	}
}
