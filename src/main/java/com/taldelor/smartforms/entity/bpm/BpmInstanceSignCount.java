/*
 * JPA entity for table BPM_INSTANCE_SIGN_COUNT, holding one integer sign count for an exchange
 * record together with the document, instance and activity ids it belongs to, plus creation and
 * update audit columns. The mapping annotations sit on the fields, so the persistence provider
 * reads and writes the fields directly and the plain getters and setters play no part in mapping.
 */
package com.taldelor.smartforms.entity.bpm;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/*
 * 流程实例审批计数交互表
 */

@Entity
@Table(name = "BPM_INSTANCE_SIGN_COUNT", uniqueConstraints = @UniqueConstraint(columnNames = {"EXCHANGE_RECORD_ID"} ))
public class BpmInstanceSignCount implements Serializable{
	// Primary key is a caller-assigned string of up to 100 characters; with no generator
	// annotation, it must be set before the entity is persisted.
	@Id
	@Column(name = "SIGN_COUNT_ID", unique = true, nullable = false, length = 100)
	private String signCountId;
	
	@Column(name = "DOCUMENT_ID", length = 100, nullable = false)
	private String documentId;
	
	@Column(name = "INSTANCE_ID", length = 50, nullable = false)
	private String instanceId;
	
	// Unique both on the column and through the table-level constraint, so the schema holds at
	// most one count row per exchange record, and a second insert with the same id fails.
	@Column(name = "EXCHANGE_RECORD_ID", length = 100, nullable = false, unique = true)
	private String exchangeRecordId;
	
	// Nullable whole number of up to eight digits, as precision 8 with scale 0 declares for a
	// generated schema.
	@Column(name = "SIGN_COUNT",precision=8, scale=0)
	private Integer signCount;
	
	@Column(name = "CREATE_TIME", length = 7)
	private Timestamp createTime;
	
	@Column(name = "CREATOR", length = 100)
	private String creator;
	
	@Column(name = "UPDATE_TIME", length = 7)
	private Timestamp updateTime;
	
	@Column(name = "UPDATE_BY", length = 100)
	private String updateBy;
	
	// Required like the document, instance and exchange record ids, so an entity with this left
	// null cannot be stored.
	@Column(name = "ACTIVITY_BPD_ID", length = 100, nullable=false)
	private String activityBpdId;

	public String getSignCountId() {
		return signCountId;
	}

	public void setSignCountId(String signCountId) {
		this.signCountId = signCountId;
	}

	public String getDocumentId() {
		return documentId;
	}

	public void setDocumentId(String documentId) {
		this.documentId = documentId;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public String getExchangeRecordId() {
		return exchangeRecordId;
	}

	public void setExchangeRecordId(String exchangeRecordId) {
		this.exchangeRecordId = exchangeRecordId;
	}

	public Integer getSignCount() {
		return signCount;
	}

	public void setSignCount(Integer signCount) {
		this.signCount = signCount;
	}

	public Timestamp getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public Timestamp getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Timestamp updateTime) {
		this.updateTime = updateTime;
	}

	public String getUpdateBy() {
		return updateBy;
	}

	public void setUpdateBy(String updateBy) {
		this.updateBy = updateBy;
	}

	public String getActivityBpdId() {
		return activityBpdId;
	}

	public void setActivityBpdId(String activityBpdId) {
		this.activityBpdId = activityBpdId;
	}
	
	
}
