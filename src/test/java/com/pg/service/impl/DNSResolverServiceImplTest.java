/*
 * Starts a DNS server process for the whole class, with names taken from stubs/dns-hosts. It
 * checks that DNSResolverService resolves names through the server stored for cloudId 1, and that
 * it returns a name unchanged when the name does not resolve.
 */
package com.pg.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pg.StandInTestBase;
import com.pg.service.DNSResolverService;
import com.pg.stubs.StandIns;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class DNSResolverServiceImplTest extends StandInTestBase {

	private static Process dns;

	@Autowired
	private DNSResolverService dnsResolverService;

	@BeforeAll
	static void startDns() throws Exception {
		dns = StandIns.startDns("stubs/dns-hosts");
		// A fixed pause for the process to begin listening, since the start does not wait until
		// the server is ready.
		Thread.sleep(1000);
	}

	@AfterAll
	static void stopDns() throws Exception {
		dns.destroy();
		dns.waitFor();
	}

	@Test
	void resolvesThroughTheCloudsDnsServer() {
		mongoTemplate.getCollection("dnsProxyServer").insertOne(new Document("cloudId", 1).append("publicIp", "127.0.0.1"));
		assertEquals("127.0.0.21", dnsResolverService.getPublicIp("storage.blukrypt.test", 1));
		assertEquals("127.0.0.22", dnsResolverService.getPublicIp("backup.blukrypt.test", 1));
		// An unknown name is expected to come back as the name itself, not as an error.
		assertEquals("missing.blukrypt.test", dnsResolverService.getPublicIp("missing.blukrypt.test", 1));
	}
}
