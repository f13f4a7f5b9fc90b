/*
 * Checks the timer that clears temporary backup data under mntTempChunkPath. For a COMPLETED
 * batch, its folder and its chunks_ collection are expected to go, along with a file two days old.
 * A STARTED batch's folder, a fresh file and the tempLogs folder are expected to stay.
 */
package com.pg.service.impl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.parablu.pcbd.domain.BackupBatch;
import com.pg.StandInTestBase;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeleteTempDataTimerServiceImplTest extends StandInTestBase {

	@TempDir
	Path temp;

	@AfterEach
	void clearPath() {
		System.clearProperty("mntTempChunkPath");
	}

	@Test
	void timerDeletesFinishedBatchesAndOldFiles() throws Exception {
		mongoTemplate.insert(new BackupBatch("batchDone1", "ODB", true, "COMPLETED", 0));
		mongoTemplate.insert(new BackupBatch("batchRunning1", "ODB", true, "STARTED", 0));
		mongoTemplate.createCollection("chunks_batchDone1");
		Path done = Files.createDirectories(temp.resolve("device1/batchDone1"));
		Files.createFile(done.resolve("chunk"));
		Path running = Files.createDirectories(temp.resolve("device1/batchRunning1"));
		Path logs = Files.createDirectories(temp.resolve("tempLogs1/batchDone1"));
		File oldFile = Files.createFile(temp.resolve("device1/old.tmp")).toFile();
		// Dated two days back, so it counts as old while new.tmp, created just now, does not.
		oldFile.setLastModified(System.currentTimeMillis() - 2 * 86400 * 1000L);
		Path newFile = Files.createFile(temp.resolve("device1/new.tmp"));
		// The path is set only after the whole tree exists. The loop then polls up to 50 × 100 ms
		// = 5 s for the finished batch's folder to disappear.
		System.setProperty("mntTempChunkPath", temp.toString());
		for (int i = 0; i < 50 && Files.exists(done); i++)
			Thread.sleep(100);
		assertFalse(Files.exists(done));
		assertFalse(mongoTemplate.collectionExists("chunks_batchDone1"));
		assertFalse(oldFile.exists());
		assertTrue(Files.exists(running));
		assertTrue(Files.exists(newFile));
		// A log folder stays even though it is named after the finished batch.
		assertTrue(Files.exists(logs));
	}
}
