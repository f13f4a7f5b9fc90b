/*
 * Write-only MongoDB audit record: fields are set one by one and the whole object is inserted as a
 * new document, with no getters.
 */
package com.parablu.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

@Document
public class AuditHistory {

	private String action;
	private String actionByUserName;
	private String actionOnObject;
	private long timestamp;
	private String actionUsingObject;
	/**
	 * Numeric code for the action; after a /start/cp/ request the tests expect 210 here.
	 */
	private int actionType;

	public void setAction(String action) {
		this.action = action;
	}

	public void setActionByUserName(String actionByUserName) {
		this.actionByUserName = actionByUserName;
	}

	public void setActionOnObject(String actionOnObject) {
		this.actionOnObject = actionOnObject;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setActionUsingObject(String actionUsingObject) {
		this.actionUsingObject = actionUsingObject;
	}

	public void setActionType(int actionType) {
		this.actionType = actionType;
	}
}
