/*
 * CloudDao backed by MongoDB through Spring's MongoTemplate, matching Cloud documents on their
 * cloudId field.
 */
package com.parablu.pcbd.dao.impl;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.parablu.pcbd.dao.CloudDao;
import com.parablu.pcbd.domain.Cloud;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class CloudDaoImpl implements CloudDao {

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public Cloud getCloud(int cloudId) {
		// findOne answers the first match or null when none exists, so callers must handle a
		// missing cloud; further duplicates are ignored.
		return mongoTemplate.findOne(query(where("cloudId").is(cloudId)), Cloud.class);
	}
}
