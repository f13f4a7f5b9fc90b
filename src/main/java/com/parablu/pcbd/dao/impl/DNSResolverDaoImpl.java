/*
 * DNSResolverDao backed by MongoDB, reading the dnsProxyServer collection through MongoTemplate.
 */
package com.parablu.pcbd.dao.impl;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.parablu.pcbd.dao.DNSResolverDao;
import com.parablu.pcbd.domain.DNSProxyServer;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class DNSResolverDaoImpl implements DNSResolverDao {

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public List<DNSProxyServer> getPublicIp(int cloudId) {
		// find returns every document with this cloudId in no set order, and an empty list rather
		// than null when none match.
		return mongoTemplate.find(query(where("cloudId").is(cloudId)), DNSProxyServer.class);
	}
}
