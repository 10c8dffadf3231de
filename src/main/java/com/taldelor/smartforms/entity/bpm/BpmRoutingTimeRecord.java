/*
 * Maps one row of BPM_ROUTING_TIME_RECORD, a single timing entry for one routing action. It links
 * a document, a process instance and a task by plain id strings, and adds a routing type label,
 * free-form extra data, the creator and a creation timestamp. The annotations are on the getters,
 * so the persistence provider reads and writes through the accessors. No relationship to another
 * entity is mapped, so any join to task or instance rows has to be written in queries.
 */
package com.taldelor.smartforms.entity.bpm;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 流程路由时间记录，用于分析路由性能
 */
@Entity
@Table(name = "BPM_ROUTING_TIME_RECORD")
public class BpmRoutingTimeRecord implements Serializable {

	// Fields

	private String recordId;
	private String documentId;
	private String instanceId;
	private String taskId;
	/**
	 * This is free text of up to 100 characters. Nothing here restricts which routing type values
	 * are stored.
	 */
	private String routingType;
	/**
	 * The column caps the extra data at 4000 characters. Longer text has to be shortened before it
	 * is saved.
	 */
	private String extData;
	private String creator;
	private Timestamp createTime;

	// Property accessors

	@Id
	@Column(name = "RECORD_ID", unique = true, nullable = false, length = 100)
	public String getRecordId() {
		return this.recordId;
	}

	public void setRecordId(String recordId) {
		this.recordId = recordId;
	}

	@Column(name = "DOCUMENT_ID", length = 100)
	public String getDocumentId() {
		return this.documentId;
	}

	public void setDocumentId(String documentId) {
		this.documentId = documentId;
	}

	@Column(name = "INSTANCE_ID", length = 100)
	public String getInstanceId() {
		return this.instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	@Column(name = "TASK_ID", length = 100)
	public String getTaskId() {
		return this.taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	@Column(name = "ROUTING_TYPE", length = 100)
	public String getRoutingType() {
		return this.routingType;
	}

	public void setRoutingType(String routingType) {
		this.routingType = routingType;
	}

	@Column(name = "EXT_DATA", length = 4000)
	public String getExtData() {
		return this.extData;
	}

	public void setExtData(String extData) {
		this.extData = extData;
	}

	@Column(name = "CREATOR", length = 100)
	public String getCreator() {
		return this.creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	@Column(name = "CREATE_TIME", length = 7)
	public Timestamp getCreateTime() {
		return this.createTime;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}
}
