/*
 * Checks RetryPolicyFactory.executeWithRetry and RetryService.valueOf against the retry policy
 * rows stored in Mongo for the operations GRAPHCALLS and UPLOAD. The tests count calls in
 * attempts, using a supplier that fails a chosen number of times. The stored GRAPHCALLS policy is
 * expected to allow three attempts, to retry a "429" result, and to keep retrying under an unknown
 * backoff type. After each test the rows go back to a FIXED backoff and two upload retries, so
 * changes made by one test do not leak into the next.
 */
package com.pg.odb.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.parablu.pcbd.domain.RetryPolicyTable;
import com.pg.StandInTestBase;
import com.pg.service.RetryService;

import java.util.concurrent.atomic.AtomicInteger;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.function.CheckedSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Update;

class RetryPolicyFactoryTest extends StandInTestBase {

	@Autowired
	private RetryPolicyFactory retryPolicyFactory;

	@Autowired
	private RetryService retryService;

	/**
	 * JUnit makes a new test instance for each test method by default, so the count starts at zero
	 * every time.
	 */
	private final AtomicInteger attempts = new AtomicInteger();

	@AfterEach
	void restoreStoredRows() {
		setGraphCallsBackoffType("FIXED");
		setUploadMaxRetries(2);
	}

	private void setUploadMaxRetries(int maxRetries) {
		mongoTemplate.updateFirst(query(where("operation").is("UPLOAD")), Update.update("maxRetries", maxRetries),
				RetryPolicyTable.class);
	}

	private void setGraphCallsBackoffType(String backoffType) {
		mongoTemplate.updateFirst(query(where("operation").is("GRAPHCALLS")), Update.update("backoffType", backoffType),
				RetryPolicyTable.class);
		// The policy is fetched again right after the row changes, and the tests that follow rely
		// on executeWithRetry using the changed backoff.
		retryPolicyFactory.getFailSafePolicy();
	}

	/** Fails the given number of times, then answers "done". */
	private CheckedSupplier<String> failing(int failures) {
		return () -> {
			// Attempt n throws while n ≤ failures, so failing(2) throws on attempts 1 and 2 and
			// answers "done" on attempt 3.
			if (attempts.incrementAndGet() <= failures)
				throw new IllegalStateException("attempt " + attempts.get());
			return "done";
		};
	}

	@Test
	void retriesUnderTheStoredGraphCallsPolicy() {
		assertEquals("done", retryPolicyFactory.executeWithRetry(failing(2)));
		assertEquals(3, attempts.get());
	}

	@Test
	void givesUpAfterTheStoredMaxRetries() {
		assertThrows(IllegalStateException.class, () -> retryPolicyFactory.executeWithRetry(failing(10)));
		// Ten failures would need ten retries, but the stored policy stops after 3 attempts and
		// lets the last IllegalStateException through.
		assertEquals(3, attempts.get());
	}

	@Test
	void retriesAResultOf429() {
		// "429" is returned, not thrown, yet it is expected to be retried once, which makes 2
		// attempts.
		assertEquals("ok", retryPolicyFactory.executeWithRetry(() -> attempts.incrementAndGet() == 1 ? "429" : "ok"));
		assertEquals(2, attempts.get());
	}

	@Test
	void unknownBackoffTypeStillRetries() {
		// An unrecognised backoff type is expected to still give a policy that retries.
		setGraphCallsBackoffType("LINEAR");
		assertEquals("done", retryPolicyFactory.executeWithRetry(failing(1)));
		assertEquals(2, attempts.get());
	}

	@Test
	void valueOfHonoursMaxRetries() {
		// 1, not the stored 2, which is also Failsafe's default
		setUploadMaxRetries(1);
		RetryPolicyTable upload = retryService.getRetryPolicyTable(1, "UPLOAD");
		assertThrows(IllegalStateException.class, () -> Failsafe.with(retryService.valueOf(upload)).get(failing(10)));
		// A maxRetries of 1 means one retry, so there are 2 attempts before the exception comes
		// through.
		assertEquals(2, attempts.get());
	}
}
