/*
 * Takes a host name and a cloud id and answers a public IP string.
 */
package com.pg.service;

public interface DNSResolverService {

	String getPublicIp(String hostname, int cloudId);
}
