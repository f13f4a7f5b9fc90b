/*
 * Exercises BackBlazeUtil against an account that HTTPS.b2 holds with one bucket named Backups.
 * The tests upload a file into a folder, look up a bucket id by name, and check the failures for
 * an unknown bucket and for a wrong key.
 */
package com.pg.odb.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pg.StandInTestBase;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;

class BackBlazeUtilTest extends StandInTestBase {

	/**
	 * Runs once when the class loads. addAccount returns the new bucket ids in the order the names
	 * were given, so index 0 is the Backups bucket.
	 */
	private static final String BUCKET_ID = HTTPS.b2.addAccount("b2KeyId", "b2Key", "Backups").get(0);

	@Autowired
	private BackBlazeUtil backBlazeUtil;

	@TempDir
	Path dir;

	@Test
	void uploadStoresTheBytesUnderTheFolder() throws Exception {
		File file = Files.write(dir.resolve("chunk1.bin"), new byte[] { 0, 1, 2, (byte) 255 }).toFile();
		assertTrue(backBlazeUtil.uploadToBlackBlaze("b2KeyId", "b2Key", "Backups", file, "device1", ""));
		// The upload is expected to be stored as folder/fileName, here device1/chunk1.bin, with
		// its bytes unchanged.
		assertArrayEquals(Files.readAllBytes(file.toPath()), HTTPS.b2.getFile(BUCKET_ID, "device1/chunk1.bin"));
	}

	@Test
	void bucketIdIsFoundByNameInAnyCase() {
		// The name is asked for in upper case, so a match only succeeds if the lookup ignores
		// case.
		assertEquals(BUCKET_ID, backBlazeUtil.getBucketId("b2KeyId", "b2Key", "BACKUPS"));
	}

	@Test
	void unknownBucketThrows() throws Exception {
		File file = Files.write(dir.resolve("chunk2.bin"), new byte[] { 7 }).toFile();
		RuntimeException e = assertThrows(RuntimeException.class,
				() -> backBlazeUtil.uploadToBlackBlaze("b2KeyId", "b2Key", "NoSuchBucket", file, "device1", null));
		assertEquals("Bucket not found", e.getMessage());
	}

	@Test
	void wrongKeyAnswersEmptyBucketId() {
		// A wrong key gives an empty id instead of an exception, unlike an unknown bucket on
		// upload, which throws.
		assertEquals("", backBlazeUtil.getBucketId("b2KeyId", "wrong", "Backups"));
	}
}
