package com.pg.service;

import com.pg.element.PciAuthorizationTokenElement;

import java.io.BufferedInputStream;
import java.io.File;

/**
 * A user's Google Drive: files are kept in numbered folders ("3", "3/7") under the device's folder,
 * which lies in gdParentFolderId, or in the Drive's root when that is empty.
 */
public interface GoogleDriveService {

	int getCountOfFilesInFolder(PciAuthorizationTokenElement pciTokenElement, String path, String deviceUUID,
			String userName, String gdParentFolderId, boolean isSync);

	String uploadFileToGD(String accessToken, PciAuthorizationTokenElement pciTokenElement, File file, String path,
			String cloudChunkName, String deviceUUID, String gdParentFolderId, boolean isSync);

	BufferedInputStream downloadFileFromGD(PciAuthorizationTokenElement pciTokenElement, String fileId,
			boolean isGDServiceAcctEnabled);

	boolean deleteFromGD(PciAuthorizationTokenElement pciTokenElement, String fileId, boolean isGDServiceAcctEnabled);
}
