/*
 * JPA entity for BPM_NEXT_TASK_OWNER, keyed by ntoId. Each row records an owner for the next
 * activity of a process instance: the previous task and activity it follows, the next activity,
 * the owner's employee number and BPM name, and lists of next owners and people. Every property
 * here is mapped to a column, none is transient, and the mapping sits on the getters.
 */
package com.taldelor.smartforms.entity.bpm;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 下一任务处理人
 */
@Entity
@Table(name = "BPM_NEXT_TASK_OWNER")
public class BpmNextTaskOwner implements Serializable {

	// Fields

	private String ntoId;
	private String documentId;
	private String appId;
	private String instanceId;
	private String bpdId;
	private String snapshotId;
	/**
	 * A plain string column with no relationship annotation, so loading this row never loads
	 * another entity, and this mapping declares no foreign key.
	 */
	private String exchangeRecordId;
	private String prevTaskId;
	private String prevActivityBpdId;
	private String nextActivityBpdId;
	private String ownerEmpNum;
	private String ownerBpmName;
	/**
	 * The next-owner and next-people lists are each a single string of up to 4000 characters. Any
	 * list structure lives in the string's own format, not in separate rows.
	 */
	private String nextOwnerList;
	private String nextPeopleList;
	/**
	 * Status text of up to 50 characters; no value set is enforced here.
	 */
	private String processStatus;
	/**
	 * Boxed Integer, so it is null when never set; a query that orders by it gets nulls placed
	 * wherever the database puts them.
	 */
	private Integer sortNum;
	private String creator;
	private Timestamp createTime;
	private String updateBy;
	private Timestamp updateTime;

	// Property accessors

	@Id
	@Column(name = "NTO_ID", unique = true, nullable = false, length = 100)
	public String getNtoId() {
		return this.ntoId;
	}

	/**
	 * Must be assigned before persisting: the key is non-null and unique, and no generator is
	 * declared in this class.
	 */
	public void setNtoId(String ntoId) {
		this.ntoId = ntoId;
	}

	@Column(name = "DOCUMENT_ID", length = 100)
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

	@Column(name = "BPD_ID", length = 100)
	public String getBpdId() {
		return this.bpdId;
	}

	public void setBpdId(String bpdId) {
		this.bpdId = bpdId;
	}

	@Column(name = "SNAPSHOT_ID", length = 100)
	public String getSnapshotId() {
		return this.snapshotId;
	}

	public void setSnapshotId(String snapshotId) {
		this.snapshotId = snapshotId;
	}

	@Column(name = "EXCHANGE_RECORD_ID", length = 100)
	public String getExchangeRecordId() {
		return this.exchangeRecordId;
	}

	public void setExchangeRecordId(String exchangeRecordId) {
		this.exchangeRecordId = exchangeRecordId;
	}

	@Column(name = "PREV_TASK_ID", length = 100)
	public String getPrevTaskId() {
		return this.prevTaskId;
	}

	public void setPrevTaskId(String prevTaskId) {
		this.prevTaskId = prevTaskId;
	}

	@Column(name = "PREV_ACTIVITY_BPD_ID", length = 100)
	public String getPrevActivityBpdId() {
		return this.prevActivityBpdId;
	}

	public void setPrevActivityBpdId(String prevActivityBpdId) {
		this.prevActivityBpdId = prevActivityBpdId;
	}

	@Column(name = "NEXT_ACTIVITY_BPD_ID", length = 100)
	public String getNextActivityBpdId() {
		return this.nextActivityBpdId;
	}

	public void setNextActivityBpdId(String nextActivityBpdId) {
		this.nextActivityBpdId = nextActivityBpdId;
	}

	/**
	 * The owner is identified by employee number in one column and by BPM name in the next, each
	 * stored independently.
	 */
	@Column(name = "OWNER_EMP_NUM", length = 100)
	public String getOwnerEmpNum() {
		return this.ownerEmpNum;
	}

	public void setOwnerEmpNum(String ownerEmpNum) {
		this.ownerEmpNum = ownerEmpNum;
	}

	@Column(name = "OWNER_BPM_NAME", length = 200)
	public String getOwnerBpmName() {
		return this.ownerBpmName;
	}

	public void setOwnerBpmName(String ownerBpmName) {
		this.ownerBpmName = ownerBpmName;
	}

	@Column(name = "NEXT_OWNER_LIST", length = 4000)
	public String getNextOwnerList() {
		return this.nextOwnerList;
	}

	public void setNextOwnerList(String nextOwnerList) {
		this.nextOwnerList = nextOwnerList;
	}

	@Column(name = "NEXT_PEOPLE_LIST", length = 4000)
	public String getNextPeopleList() {
		return this.nextPeopleList;
	}

	public void setNextPeopleList(String nextPeopleList) {
		this.nextPeopleList = nextPeopleList;
	}

	@Column(name = "PROCESS_STATUS", length = 50)
	public String getProcessStatus() {
		return this.processStatus;
	}

	public void setProcessStatus(String processStatus) {
		this.processStatus = processStatus;
	}

	/**
	 * Precision 8 and scale 0 make this a whole-number column of up to eight digits in generated
	 * DDL.
	 */
	@Column(name = "SORT_NUM", precision = 8, scale = 0)
	public Integer getSortNum() {
		return this.sortNum;
	}

	public void setSortNum(Integer sortNum) {
		this.sortNum = sortNum;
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

	@Column(name = "UPDATE_BY", length = 100)
	public String getUpdateBy() {
		return this.updateBy;
	}

	public void setUpdateBy(String updateBy) {
		this.updateBy = updateBy;
	}

	@Column(name = "UPDATE_TIME", length = 7)
	public Timestamp getUpdateTime() {
		return this.updateTime;
	}

	public void setUpdateTime(Timestamp updateTime) {
		this.updateTime = updateTime;
	}
}
