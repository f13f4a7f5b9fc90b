/*
 * Read-only MongoDB user document; UtilServiceImpl finds it by userName and updates either
 * cloudSyncStoragePath or cloudBkpStoragePath depending on a sync flag.
 */
package com.parablu.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

@Document
public class User {

	private String userName;
	private String odbLoginId;
	private String emailId;
	private String gdParentFolderId;
	private String cloudSyncStoragePath;
	private String cloudBkpStoragePath;

	public String getUserName() {
		return userName;
	}

	public String getOdbLoginId() {
		return odbLoginId;
	}

	public String getEmailId() {
		return emailId;
	}

	public String getGdParentFolderId() {
		return gdParentFolderId;
	}

	public String getCloudSyncStoragePath() {
		return cloudSyncStoragePath;
	}

	public String getCloudBkpStoragePath() {
		return cloudBkpStoragePath;
	}
}
