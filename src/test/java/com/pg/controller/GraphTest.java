/*
 * Checks that Graph builds its graph and OkHttp clients from the msClientId, msTenantId and
 * msClientSecret system properties. It also checks that the OkHttp client goes through a proxy
 * only while proxyHost is set, that a second pair of clients is built from the siemCredentials
 * collection, and that an access token comes from the token endpoint. Each test starts with the
 * app credentials set. Afterwards the properties, HTTPS.proxyCredentials and the Graph singleton
 * are reset, so no client built in one test reaches the next.
 */
package com.pg.controller;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pg.StandInTestBase;

import org.bson.Document;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class GraphTest extends StandInTestBase {

	private static final String TENANT = "6f1d2c3b-4a59-4e8f-9d0c-1b2a3c4d5e6f";

	@Autowired
	private Graph graph;

	private String proxyHost;

	@BeforeEach
	void appCredentials() {
		// Saved so the teardown can write it back, because one test clears it to build a client
		// with no proxy.
		proxyHost = System.getProperty("proxyHost");
		System.setProperty("msClientId", "app-client");
		System.setProperty("msTenantId", TENANT);
		System.setProperty("msClientSecret", "app-secret");
	}

	@AfterEach
	void clearCredentials() {
		System.setProperty("proxyHost", proxyHost);
		for (String name : new String[] { "msClientId", "msTenantId", "msClientSecret", "proxyUserName", "proxyPassword" })
			System.clearProperty(name);
		HTTPS.proxyCredentials = null;
		// Without this reset, a Graph built under one test's properties could be handed to the
		// next test.
		Graph.resetInstance();
	}

	private Graph newInstance() {
		// The reset comes first so that getInstance builds again from the properties as they stand
		// now, which each check after a property change relies on.
		Graph.resetInstance();
		return Graph.getInstance();
	}

	@Test
	void buildsBothClientsWithAndWithoutTheProxy() {
		Graph withProxy = newInstance();
		assertNotNull(withProxy.getGraphClient());
		assertNotNull(withProxy.getOkHttpClient().proxy());
		// With proxyHost gone, the next instance is expected to connect directly, so proxy() is
		// null.
		System.clearProperty("proxyHost");
		Graph direct = newInstance();
		assertNotNull(direct.getGraphClient());
		assertNull(direct.getOkHttpClient().proxy());
	}

	@Test
	void noClientsWithoutClientIdOrWithABadTenant() {
		// An empty client id, and then a tenant id that is not a GUID, are each expected to leave
		// both clients null rather than throw.
		System.setProperty("msClientId", "");
		assertNull(newInstance().getGraphClient());
		assertNull(Graph.getInstance().getOkHttpClient());
		System.setProperty("msClientId", "app-client");
		System.setProperty("msTenantId", "not-a-guid");
		assertNull(newInstance().getGraphClient());
		assertNull(Graph.getInstance().getOkHttpClient());
	}

	@Test
	void siemClientsBuildFromStoredCredentials() {
		// The stored secret's field is msClientSecretKey, not msClientSecret as in the system
		// property.
		mongoTemplate.getCollection("siemCredentials").insertOne(new Document("msClientId", "siem-client")
				.append("msClientSecretKey", "siem-secret").append("msTenantId", TENANT));
		assertNotNull(graph.getSIEMGraphClient());
		assertNotNull(graph.getSIEMOkHttpClient());
	}

	@Test
	void accessTokenFromTheSignInService() {
		assertTrue(graph.getAccessToken().startsWith("standin-app-client-"));
		System.setProperty("proxyUserName", "proxy-user");
		System.setProperty("proxyPassword", "proxy-pass");
		// Setting HTTPS.proxyCredentials makes the proxy answer 407 to a CONNECT that lacks these
		// Basic credentials, so this token can only arrive if Graph sends proxyUserName and
		// proxyPassword.
		HTTPS.proxyCredentials = "proxy-user:proxy-pass";
		assertTrue(newInstance().getAccessToken().startsWith("standin-app-client-"));
		// With an empty secret the endpoint answers 401, which getAccessToken is expected to raise
		// as a RuntimeException whose message names the status.
		System.setProperty("msClientSecret", "");
		RuntimeException e = assertThrows(RuntimeException.class, graph::getAccessToken);
		assertTrue(e.getMessage().startsWith("Failed to get access token: HTTP 401"), e.getMessage());
	}
}
