/*
 * RetryPolicyDao backed by MongoDB, selecting a retry policy document by cloud id and operation
 * together.
 */
package com.parablu.pcbd.dao.impl;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.parablu.pcbd.dao.RetryPolicyDao;
import com.parablu.pcbd.domain.RetryPolicyTable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class RetryPolicyDaoImpl implements RetryPolicyDao {

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public RetryPolicyTable getRetryPolicy(int cloudId, String operation) {
		// Both criteria must match; findOne yields null when the pair is absent, and if several
		// rows share the pair only the first found is returned.
		return mongoTemplate.findOne(query(where("cloudId").is(cloudId).and("operation").is(operation)),
				RetryPolicyTable.class);
	}
}
