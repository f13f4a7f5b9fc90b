/*
 * Each call builds a fresh Drive client with a bearer token header and the optional HTTP proxy,
 * then walks the folder chain under the parent folder by name queries. Uploads create missing
 * folders along the way, while counting answers zero at the first missing one. Failures are logged
 * and turned into plain results, 0, an empty string, null or false, so callers never see the
 * IOException and must check those values instead.
 */
package com.pg.service.impl;

import com.google.api.client.http.FileContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.GoogleDriveService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Google Drive through the Drive v3 API, with the caller's access token and the program's proxy.
 */
@Service
public class GoogleDriveServiceImpl implements GoogleDriveService {
	private static Logger logger = LogManager.getLogger(GoogleDriveServiceImpl.class);

	/**
	 * Drive's MIME type for folders, used both to match folders in the walk and to exclude them
	 * when counting files.
	 */
	private static final String FOLDER_TYPE = "application/vnd.google-apps.folder";

	/**
	 * A new transport and client per call, so proxy settings changed at runtime are picked up; the
	 * proxy applies only when the host is non-empty and the port is positive.
	 */
	private Drive getDrive(String accessToken) {
		NetHttpTransport.Builder transport = new NetHttpTransport.Builder();
		if (StringUtils.isNotEmpty(PCHelperConstant.getProxyHost()) && PCHelperConstant.getProxyPort() > 0) {
			transport.setProxy(new Proxy(Proxy.Type.HTTP,
					new InetSocketAddress(PCHelperConstant.getProxyHost(), PCHelperConstant.getProxyPort())));
		}
		// The initializer sets the Authorization header on every request, so no credential object
		// or refresh is involved: an expired token simply makes the call fail.
		return new Drive.Builder(transport.build(), GsonFactory.getDefaultInstance(),
				request -> request.getHeaders().setAuthorization("Bearer " + accessToken))
				.setApplicationName(PCHelperConstant.getComponentName()).build();
	}

	/**
	 * The id of the path's folder under the device's folder; a missing folder is created when create
	 * is set, else null is answered.
	 */
	private String getFolderId(Drive drive, String gdParentFolderId, String deviceUUID, String path, boolean create)
			throws IOException {
		// An empty parent id starts the walk at the Drive root alias.
		String folderId = StringUtils.isEmpty(gdParentFolderId) ? "root" : gdParentFolderId;
		List<String> folderNames = new ArrayList<>();
		folderNames.add(deviceUUID);
		// The chain is the device id followed by each path segment; e.g. device d1 and path "3/7"
		// walks d1, then 3, then 7. An empty path yields one empty segment.
		folderNames.addAll(Arrays.asList(path.split("/")));
		for (String folderName : folderNames) {
			// Matches an exact name among non-trashed folders directly inside the current folder,
			// fetching only ids.
			List<com.google.api.services.drive.model.File> folders = drive.files().list()
					.setQ("name = '" + folderName + "' and '" + folderId + "' in parents and mimeType = '"
							+ FOLDER_TYPE + "' and trashed = false")
					.setFields("files(id)").execute().getFiles();
			if (!folders.isEmpty()) {
				// If several folders share the name, the first in the returned list is followed.
				folderId = folders.get(0).getId();
			} else if (create) {
				// The new folder becomes the parent for the next segment, so a whole missing chain
				// is built in one pass.
				folderId = drive.files().create(new com.google.api.services.drive.model.File().setName(folderName)
						.setMimeType(FOLDER_TYPE).setParents(List.of(folderId))).setFields("id").execute().getId();
			} else {
				// Lookup mode stops at the first missing folder.
				return null;
			}
		}
		return folderId;
	}

	@Override
	public int getCountOfFilesInFolder(PciAuthorizationTokenElement pciTokenElement, String path, String deviceUUID,
			String userName, String gdParentFolderId, boolean isSync) {
		int count = 0;
		try {
			Drive drive = getDrive(pciTokenElement.getAccessToken());
			String folderId = getFolderId(drive, gdParentFolderId, deviceUUID, path, false);
			// A missing folder chain counts as zero files, without an error log.
			if (folderId == null)
				return 0;
			String pageToken = null;
			// Pages of up to 1000 are fetched until no next-page token remains; e.g. 2500 files
			// take three requests of 1000, 1000 and 500.
			do {
				// Counts only direct, non-trashed, non-folder children; subfolders and their
				// contents are not included.
				FileList files = drive.files().list()
						.setQ("'" + folderId + "' in parents and mimeType != '" + FOLDER_TYPE + "' and trashed = false")
						.setPageSize(1000).setPageToken(pageToken).setFields("nextPageToken, files(id)").execute();
				count += files.getFiles().size();
				pageToken = files.getNextPageToken();
			} while (pageToken != null);
		} catch (IOException e) {
			logger.error("Error counting the files of folder " + path + " for " + userName, e);
		}
		return count;
	}

	@Override
	public String uploadFileToGD(String accessToken, PciAuthorizationTokenElement pciTokenElement, File file,
			String path, String cloudChunkName, String deviceUUID, String gdParentFolderId, boolean isSync) {
		try {
			// Uses the accessToken argument, not the token inside pciTokenElement.
			Drive drive = getDrive(accessToken);
			String folderId = getFolderId(drive, gdParentFolderId, deviceUUID, path, true);
			// Drive allows several files with one name in a folder, and nothing here checks for an
			// existing one, so repeated uploads create separate files.
			Drive.Files.Create create = drive.files().create(
					new com.google.api.services.drive.model.File().setName(cloudChunkName).setParents(List.of(folderId)),
					new FileContent("application/octet-stream", file)).setFields("id");
			// Direct upload sends the file in a single request instead of resumable chunks.
			create.getMediaHttpUploader().setDirectUploadEnabled(true);
			return create.execute().getId();
		} catch (IOException e) {
			logger.error("Error uploading " + cloudChunkName + " to folder " + path, e);
			// An empty string marks failure; callers must test for it rather than for null.
			return "";
		}
	}

	@Override
	public BufferedInputStream downloadFileFromGD(PciAuthorizationTokenElement pciTokenElement, String fileId,
			boolean isGDServiceAcctEnabled) {
		try {
			// The caller owns the returned stream and must close it; null means the download
			// failed.
			return new BufferedInputStream(
					getDrive(pciTokenElement.getAccessToken()).files().get(fileId).executeMediaAsInputStream());
		} catch (IOException e) {
			logger.error("Error downloading file " + fileId, e);
			return null;
		}
	}

	@Override
	public boolean deleteFromGD(PciAuthorizationTokenElement pciTokenElement, String fileId,
			boolean isGDServiceAcctEnabled) {
		try {
			// An unknown id also raises an IOException and answers false.
			getDrive(pciTokenElement.getAccessToken()).files().delete(fileId).execute();
			return true;
		} catch (IOException e) {
			logger.error("Error deleting file " + fileId, e);
			return false;
		}
	}
}
