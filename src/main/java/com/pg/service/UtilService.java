/*
 * Groups MongoDB reads and writes for clouds, storage mappings, backup batches, audits, users and
 * whole-collection housekeeping.
 */
package com.pg.service;

import com.parablu.pcbd.domain.AuditHistory;
import com.parablu.pcbd.domain.BluKryptStorageMapping;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.User;

import java.util.Set;

/**
 * Data the controllers and jobs share; the int argument is the cloud id.
 */
public interface UtilService {

	Cloud getCloud(int cloudId);

	void saveBlukryptStorage(int cloudId, BluKryptStorageMapping bluKryptStorageMapping);

	void createCPBackupBatch(int cloudId, String productType, boolean manual);

	void saveAudit(int cloudId, AuditHistory auditHistory);

	Set<String> getBlukryptCollectionsName();

	String getBackupBatchStatusById(int cloudId, String batchId);

	/**
	 * Takes only a collection name and no cloud id.
	 */
	void dropBluCollBasedonBatchstatus(String collectionName);

	/**
	 * isSync chooses which of the user's two storage paths is replaced.
	 */
	void updateUserStoragePath(int cloudId, String userName, String storagePath, boolean isSync);

	User getUserInfoByName(int cloudId, String userName);
}
