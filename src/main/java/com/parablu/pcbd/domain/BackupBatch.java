package com.parablu.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A backup batch, found by its batch id; its status tells whether it is still running.
 */
@Document
public class BackupBatch {

	private String batchId;
	private String productType;
	private boolean manual;
	private String status;
	private long startTime;

	public BackupBatch() {
	}

	public BackupBatch(String batchId, String productType, boolean manual, String status, long startTime) {
		this.batchId = batchId;
		this.productType = productType;
		this.manual = manual;
		this.status = status;
		this.startTime = startTime;
	}

	public String getStatus() {
		return status;
	}
}
