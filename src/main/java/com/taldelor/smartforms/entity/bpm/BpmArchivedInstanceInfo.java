/*
 * Maps one row of BPM_ARCHIVED_INSTANCE_INFO, keyed by DOCUMENT_ID, so each document id has at
 * most one archived snapshot row. The mapping annotations sit on the getters, so JPA uses property
 * access and reads and writes each value through its getter and setter pair rather than the
 * fields.
 */
package com.taldelor.smartforms.entity.bpm;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 已归档的流程实例信息
 */
@Entity
@Table(name = "BPM_ARCHIVED_INSTANCE_INFO")
public class BpmArchivedInstanceInfo implements Serializable {

	// Fields

	private String documentId;
	private String appId;
	private String instanceId;
	private String instanceDetails;	// 归档时的流程实例详情(JSON)
	private String creator;
	private Timestamp createTime;

	// Property accessors

	@Id
	@Column(name = "DOCUMENT_ID", unique = true, nullable = false, length = 100)
	public String getDocumentId() {
		return this.documentId;
	}

	public void setDocumentId(String documentId) {
		this.documentId = documentId;
	}

	@Column(name = "APP_ID", length = 100)
	public String getAppId() {
		return this.appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	@Column(name = "INSTANCE_ID", length = 100)
	public String getInstanceId() {
		return this.instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	/**
	 * The raw CLOB column definition goes to the database as written, so this JSON text has no
	 * length cap from the mapping, unlike the sized string columns.
	 */
	@Column(name = "INSTANCE_DETAILS", columnDefinition = "CLOB")
	public String getInstanceDetails() {
		return this.instanceDetails;
	}

	public void setInstanceDetails(String instanceDetails) {
		this.instanceDetails = instanceDetails;
	}

	@Column(name = "CREATOR", length = 100)
	public String getCreator() {
		return this.creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	/**
	 * JPA applies length only to string columns, so the 7 does not size this timestamp column.
	 */
	@Column(name = "CREATE_TIME", length = 7)
	public Timestamp getCreateTime() {
		return this.createTime;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}
}
