/*
 * Runs GoogleDriveUtil's upload, download and delete against HTTPS.drive, with a user document
 * made per test whose cloudBkpStoragePath starts at "4". Each upload is expected in the folder
 * chain device/path under the root. The tests pad those folders with filler files to check that
 * once a folder holds 5000 entries, uploads move to the next number and the user's stored path
 * follows. One test starts two uploads at once to check that both are counted before that move.
 * Another checks that an empty token fails and leaves the file id empty.
 */
package com.pg.odb.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pg.StandInTestBase;
import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.service.UtilService;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;

class GoogleDriveUtilTest extends StandInTestBase {

	@Autowired
	private GoogleDriveUtil googleDriveUtil;

	@Autowired
	private UtilService utilService;

	@TempDir
	Path dir;

	/**
	 * Inserts the user that each upload reads back, with no parent folder id and storage path "4",
	 * then returns a Drive token for that user.
	 */
	private PciAuthorizationTokenElement token(String userName) {
		mongoTemplate.getCollection("user").insertOne(new Document("userName", userName)
				.append("emailId", userName + "@example.com").append("gdParentFolderId", "")
				.append("cloudBkpStoragePath", "4"));
		return new PciAuthorizationTokenElement("GOOGLE_DRIVE", userName, "drive-token");
	}

	private FileStatusElement upload(PciAuthorizationTokenElement token, String device, String name, byte[] content)
			throws Exception {
		File file = Files.write(dir.resolve(name), content).toFile();
		// The user is read again on every upload, so a storage path saved by an earlier upload is
		// the one used.
		return googleDriveUtil.uploadToGD(token, false, new FileStatusElement(), file, "", name, device,
				utilService.getUserInfoByName(1, token.getUserName()));
	}

	@Test
	void uploadsDownloadsAndDeletes() throws Exception {
		PciAuthorizationTokenElement token = token("bob");
		FileStatusElement first = upload(token, "deviceB", "chunk-a", new byte[] { 1, 2, 3 });
		FileStatusElement second = upload(token, "deviceB", "chunk-b", new byte[] { 4, 5 });
		for (FileStatusElement status : List.of(first, second)) {
			assertEquals("4", status.getCloudStoragePath());
			assertTrue(status.isUploadStatus());
		}
		// Listing the folder chain deviceB/4 shows both chunks, in upload order.
		assertEquals(List.of("chunk-a", "chunk-b"), HTTPS.drive.list(HTTPS.drive.folder("deviceB", "4")));
		try (InputStream in = googleDriveUtil.downloadFileFromGD(token, second.getFileId(), false)) {
			assertArrayEquals(new byte[] { 4, 5 }, in.readAllBytes());
		}
		assertTrue(googleDriveUtil.deleteFromGD(token, first.getFileId(), false));
		// Once a file is deleted, download gives null instead of throwing, and deleting it again
		// reports false.
		assertNull(googleDriveUtil.downloadFileFromGD(token, first.getFileId(), false));
		assertFalse(googleDriveUtil.deleteFromGD(token, first.getFileId(), false));
	}

	@Test
	void fullFolderRollsOverToTheNext() throws Exception {
		PciAuthorizationTokenElement token = token("carol");
		// 4999 fillers plus chunk-1 make 5000, so chunk-1 still fits in folder 4. chunk-2 must
		// then open folder 5, and the user's stored path becomes "5".
		HTTPS.drive.addFiles(HTTPS.drive.folder("deviceC", "4"), 4999);
		assertEquals("4", upload(token, "deviceC", "chunk-1", new byte[] { 1 }).getCloudStoragePath());
		FileStatusElement next = upload(token, "deviceC", "chunk-2", new byte[] { 2 });
		assertEquals("5", next.getCloudStoragePath());
		assertEquals(List.of("chunk-2"), HTTPS.drive.list(HTTPS.drive.folder("deviceC", "5")));
		assertEquals("5", utilService.getUserInfoByName(1, "carol").getCloudBkpStoragePath());

		PciAuthorizationTokenElement full = token("erin");
		// This folder starts full at 5000, so even the first upload goes to folder 5 and folder 4
		// gains nothing.
		HTTPS.drive.addFiles(HTTPS.drive.folder("deviceE", "4"), 5000);
		assertEquals("5", upload(full, "deviceE", "chunk-1", new byte[] { 1 }).getCloudStoragePath());
		assertEquals(List.of("chunk-1"), HTTPS.drive.list(HTTPS.drive.folder("deviceE", "5")));
		assertEquals(5000, HTTPS.drive.list(HTTPS.drive.folder("deviceE", "4")).size());
		assertEquals("5", utilService.getUserInfoByName(1, "erin").getCloudBkpStoragePath());

		PciAuthorizationTokenElement started = token("gina");
		// Folder 5 already holds 3 files. After chunk-1 brings folder 4 to 5000, chunk-2 is still
		// expected in folder 5, because that folder has room.
		HTTPS.drive.addFiles(HTTPS.drive.folder("deviceG", "4"), 4999);
		HTTPS.drive.addFiles(HTTPS.drive.folder("deviceG", "5"), 3);
		upload(started, "deviceG", "chunk-1", new byte[] { 1 });
		assertEquals("5", upload(started, "deviceG", "chunk-2", new byte[] { 2 }).getCloudStoragePath());
		assertEquals(5000, HTTPS.drive.list(HTTPS.drive.folder("deviceG", "4")).size());
		assertEquals("5", utilService.getUserInfoByName(1, "gina").getCloudBkpStoragePath());
	}

	@Test
	void concurrentUploadsOfOneUserAreAllCounted() throws Exception {
		PciAuthorizationTokenElement token = token("hank");
		// 4998 fillers leave room for exactly two files. Both simultaneous uploads must land in
		// folder 4, and only the third, made after both finish, moves on to folder 5.
		HTTPS.drive.addFiles(HTTPS.drive.folder("deviceH", "4"), 4998);
		ExecutorService pool = Executors.newFixedThreadPool(2);
		// Both tasks wait on this latch until countDown, so the two uploads begin together.
		CountDownLatch start = new CountDownLatch(1);
		List<Future<FileStatusElement>> both = new ArrayList<>();
		for (String name : List.of("chunk-1", "chunk-2"))
			both.add(pool.submit(() -> {
				start.await();
				return upload(token, "deviceH", name, new byte[] { 1 });
			}));
		start.countDown();
		for (Future<FileStatusElement> status : both)
			assertEquals("4", status.get().getCloudStoragePath());
		pool.shutdown();
		assertEquals("5", upload(token, "deviceH", "chunk-3", new byte[] { 3 }).getCloudStoragePath());
		assertEquals(5000, HTTPS.drive.list(HTTPS.drive.folder("deviceH", "4")).size());
	}

	@Test
	void uploadWithoutTokenFails() throws Exception {
		// The token string is empty, so the request carries no usable bearer token and HTTPS.drive
		// refuses it. The upload must then report failure with an empty file id.
		PciAuthorizationTokenElement token = new PciAuthorizationTokenElement("GOOGLE_DRIVE", "dave", "");
		// The user still exists, so the only fault is the missing token.
		token("dave");
		FileStatusElement status = upload(token, "deviceD", "chunk", new byte[] { 9 });
		assertFalse(status.isUploadStatus());
		assertEquals("", status.getFileId());
	}
}
