/*
 * UtilService on MongoDB, working straight on MongoTemplate except for the cloud lookup, which
 * goes through CloudDao. Apart from getCloud, the queries here match on batch ids, user names and
 * component names alone, without the cloud id argument.
 */
package com.pg.service.impl;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.parablu.pcbd.dao.CloudDao;
import com.parablu.pcbd.domain.AuditHistory;
import com.parablu.pcbd.domain.BackupBatch;
import com.parablu.pcbd.domain.BluKryptStorageMapping;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.User;
import com.pg.service.UtilService;

import java.util.Set;

import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

@Service
public class UtilServiceImpl implements UtilService {

	@Autowired
	private CloudDao cloudDao;

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public Cloud getCloud(int cloudId) {
		return cloudDao.getCloud(cloudId);
	}

	@Override
	public void saveBlukryptStorage(int cloudId, BluKryptStorageMapping bluKryptStorageMapping) {
		// save upserts on the @Id component name, so an existing mapping with the same name is
		// replaced whole.
		mongoTemplate.save(bluKryptStorageMapping);
	}

	@Override
	public void createCPBackupBatch(int cloudId, String productType, boolean manual) {
		// A fresh ObjectId hex string becomes the batch id; status starts as STARTED and startTime
		// is wall-clock milliseconds, which the tests sort by to find the newest batch.
		mongoTemplate.insert(new BackupBatch(new ObjectId().toHexString(), productType, manual, "STARTED",
				System.currentTimeMillis()));
	}

	@Override
	public void saveAudit(int cloudId, AuditHistory auditHistory) {
		// insert always adds a new audit document and never overwrites one.
		mongoTemplate.insert(auditHistory);
	}

	@Override
	public Set<String> getBlukryptCollectionsName() {
		// Lists every collection in the database.
		return mongoTemplate.getCollectionNames();
	}

	@Override
	public String getBackupBatchStatusById(int cloudId, String batchId) {
		BackupBatch batch = mongoTemplate.findOne(query(where("batchId").is(batchId)), BackupBatch.class);
		// Null when no batch has this id; with duplicates the first match answers.
		return batch == null ? null : batch.getStatus();
	}

	@Override
	public void dropBluCollBasedonBatchstatus(String collectionName) {
		// Drops the named collection together with all its documents.
		mongoTemplate.dropCollection(collectionName);
	}

	@Override
	public void updateUserStoragePath(int cloudId, String userName, String storagePath, boolean isSync) {
		// Only the first user with the name is updated; isSync true sets cloudSyncStoragePath and
		// false sets cloudBkpStoragePath, leaving the other path unchanged. No match means no
		// change and no error.
		mongoTemplate.updateFirst(query(where("userName").is(userName)),
				Update.update(isSync ? "cloudSyncStoragePath" : "cloudBkpStoragePath", storagePath), User.class);
	}

	@Override
	public User getUserInfoByName(int cloudId, String userName) {
		// Null when no user has this name.
		return mongoTemplate.findOne(query(where("userName").is(userName)), User.class);
	}
}
