/*
 * Answers the first document of the siemCredentials collection through an empty query, or null
 * when the collection is empty.
 */
package com.pg.service.impl;

import com.parablu.pcbd.domain.SIEMCredentials;
import com.pg.service.SIEMService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class SIEMServiceImpl implements SIEMService {

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public SIEMCredentials getSIEMCredentials() {
		// With several documents stored, the empty query does not fix which one comes first.
		return mongoTemplate.findOne(new Query(), SIEMCredentials.class);
	}
}
