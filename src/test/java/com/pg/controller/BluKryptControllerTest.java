/*
 * Exercises controller endpoints through MockMvc against the shared application and database,
 * asserting on the raw stored documents. Because the database is shared and not cleared between
 * tests, the batch and audit checks compare counts before and after, or pick the newest document
 * by time.
 */
package com.pg.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.pg.StandInTestBase;

import java.util.Base64;
import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.MockMvc;

class BluKryptControllerTest extends StandInTestBase {

	@Autowired
	private MockMvc mockMvc;

	@AfterEach
	void enableJobs() {
		// Clearing the trigger restores the value from the file, so a disabled job does not carry
		// into later tests.
		System.clearProperty("odbCapacityManualMgmtJobTrigger");
	}

	/**
	 * Every input travels in headers; the mapping is keyed by component name, so repeated saves
	 * replace one document and first() sees the latest.
	 */
	private Document saveMapping(String cloudType) throws Exception {
		mockMvc.perform(post("/save/bluKryptStorageMapping/").header("isGDEnabled", "true")
				.header("isODBEnabled", "false").header("cloudType", cloudType)).andExpect(status().isOk());
		return mongoTemplate.getCollection("bluKryptStorageMapping").find().first();
	}

	@Test
	void savesTheMappingWithLocalStorage() throws Exception {
		Document mapping = saveMapping("local");
		// The _id is the component name, which the test configuration sets to blukrypt1.
		assertEquals("blukrypt1", mapping.get("_id"));
		assertEquals(true, mapping.get("isGDEnabled"));
		assertEquals(false, mapping.get("isODBEnabled"));
		assertEquals(List.of("localStorage"), mapping.get("cloudCredentials"));
	}

	@Test
	void otherCloudTypeSavesNoCredentials() throws Exception {
		// Null credentials are left out of the stored document, so the key is absent rather than
		// null.
		assertFalse(saveMapping("azure").containsKey("cloudCredentials"));
	}

	private void startCp() throws Exception {
		// loggedInUserName travels Base64-encoded; the audit test expects the decoded address in
		// actionByUserName.
		mockMvc.perform(post("/start/cp/").header("productType", "ODB").header("userName", "alice")
				.header("loggedInUserName", Base64.getEncoder().encodeToString("alice@example.com".getBytes())))
				.andExpect(status().isOk());
	}

	@Test
	void startCpStoresABatchAndAnAudit() throws Exception {
		long batches = mongoTemplate.getCollection("backupBatch").countDocuments();
		startCp();
		assertEquals(batches + 1, mongoTemplate.getCollection("backupBatch").countDocuments());
		// Newest batch by startTime, since earlier tests may have left batches behind.
		Document batch = mongoTemplate.getCollection("backupBatch").find().sort(new Document("startTime", -1)).first();
		assertEquals("ODB", batch.get("productType"));
		assertEquals("STARTED", batch.get("status"));
		Document audit = mongoTemplate.getCollection("auditHistory").find().sort(new Document("timestamp", -1)).first();
		assertEquals("alice@example.com", audit.get("actionByUserName"));
		assertEquals(210, audit.get("actionType"));
	}

	@Test
	void disabledJobStoresNothing() throws Exception {
		// The system property overrides the file value at once, because PCHelperConstant resolves
		// each key on every lookup.
		System.setProperty("odbCapacityManualMgmtJobTrigger", "false");
		long batches = mongoTemplate.getCollection("backupBatch").countDocuments();
		long audits = mongoTemplate.getCollection("auditHistory").countDocuments();
		startCp();
		assertEquals(batches, mongoTemplate.getCollection("backupBatch").countDocuments());
		// A disabled job must add neither a batch nor an audit entry.
		assertEquals(audits, mongoTemplate.getCollection("auditHistory").countDocuments());
	}
}
