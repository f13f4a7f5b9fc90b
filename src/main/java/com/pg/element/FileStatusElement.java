/*
 * Mutable result of one upload: where the file landed, whether it succeeded and the cloud file id,
 * with plain getters and setters and no checks.
 */
package com.pg.element;

/**
 * Where an uploaded file was stored and whether the upload succeeded.
 */
public class FileStatusElement {

	private String cloudStoragePath;
	/**
	 * Starts false until a setter records success.
	 */
	private boolean uploadStatus;
	private String fileId;

	public String getCloudStoragePath() {
		return cloudStoragePath;
	}

	public void setCloudStoragePath(String cloudStoragePath) {
		this.cloudStoragePath = cloudStoragePath;
	}

	public boolean isUploadStatus() {
		return uploadStatus;
	}

	public void setUploadStatus(boolean uploadStatus) {
		this.uploadStatus = uploadStatus;
	}

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}
}
