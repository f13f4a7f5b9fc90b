/*
 * Thin service over RetryPolicyDao: it looks up the stored row and leaves conversion to
 * RetryPolicyFactory's static applyStoredPolicy.
 */
package com.pg.service.impl;

import com.parablu.pcbd.dao.RetryPolicyDao;
import com.parablu.pcbd.domain.RetryPolicyTable;
import com.pg.odb.util.RetryPolicyFactory;
import com.pg.service.RetryService;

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
		// Starts from a new default Failsafe policy on each call; what the stored row changes is
		// decided in RetryPolicyFactory.
		return RetryPolicyFactory.applyStoredPolicy(new RetryPolicy<>(), policy);
	}
}
