/*
 * The static block runs before Spring builds the context, so the MongoDB URI and proxy properties
 * are in place when they are first read. Port arguments of 0 are passed and the actual ports are
 * read back from the started servers. The short cleanup interval in the annotation makes the
 * scheduled job run often during tests.
 */
package com.pg;

import com.pg.stubs.HttpsStandIn;
import com.pg.stubs.StandIns;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.mongodb.core.MongoTemplate;

/**
 * Starts the MongoDB and HTTPS stand-ins in-process and points the program at them; every test
 * class shares one started application.
 */
@SpringBootTest(classes = BluKryptApplication.class, properties = "deleteTempDataIntervalInMillis=500")
@AutoConfigureMockMvc
public abstract class StandInTestBase {

	protected static final HttpsStandIn HTTPS;

	static {
		try {
			System.setProperty("spring.data.mongodb.uri",
					"mongodb://localhost:" + StandIns.startMongo(0).getPort() + "/pg");
			HTTPS = new HttpsStandIn().start("stubs/standin-keystore.p12", 0);
		} catch (Exception e) {
			// Any startup failure becomes an initializer error, so every test class built on this
			// base fails to load.
			throw new ExceptionInInitializerError(e);
		}
		String port = String.valueOf(HTTPS.getProxyPort());
		// Routes Drive traffic through HttpsStandIn's proxy port, since GoogleDriveServiceImpl
		// reads these properties on each call.
		System.setProperty("proxyHost", "localhost");
		System.setProperty("proxyPort", port);
	}

	@Autowired
	protected MongoTemplate mongoTemplate;
}
