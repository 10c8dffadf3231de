/*
 * JPA entity for table BPM_INSTANCE_SYNC_SIGNAL, where each row is a sync signal that names an
 * object type, an object id and a sync type, and carries its processing status, result text,
 * failure count and timestamps. Index IDX_SIGNAL_BY_PROCSTAT on PROCESS_STATUS serves queries that
 * pick signals by status. Every column but the key is nullable, so a new row may carry none of its
 * processing fields.
 */
package com.taldelor.smartforms.entity.bpm;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

/*同步流程信号表*/
@Entity
@Table(name = "BPM_INSTANCE_SYNC_SIGNAL",indexes = {
        @Index(name = "IDX_SIGNAL_BY_PROCSTAT", columnList = "PROCESS_STATUS") })
public class BpmInstanceSyncSignal implements Serializable{
	// Caller-assigned string key of up to 100 characters; no generator is declared.
	@Id
	@Column(name = "SIGNAL_ID",unique = true, nullable = false, length = 100)
	private String signalId;
	
    @Column(name = "OBJECT_TYPE",length = 100)
    private String objectType;
    
    @Column(name = "SYNC_OBJECT_ID",length = 100)
    private String syncObjectId;
    
    @Column(name = "SYNC_TYPE",length = 100)
    private String syncType;
    
    @Column(name = "CREATE_TIME",length = 7)
    private Timestamp createTime;
    
    @Column(name = "UPDATE_TIME",length = 7)
    private Timestamp updateTime;
    
    // Status is free text, and the index above is what makes selecting signals by this value
    // efficient.
    @Column(name = "PROCESS_STATUS",length = 100)
    private String processStatus;
    
    // Declared as a CLOB column, so the result text is not bound by the 100-character limits the
    // other string columns use.
    @Column(name = "PROCESS_RESULT",columnDefinition="CLOB")
    private String processResult;
    
    // Boxed and nullable with no default, so a freshly built signal holds null here rather than
    // zero, and code that increments it must handle null first.
    @Column(name = "FAIL_COUNT")
    private Integer failCount;

	public String getSignalId() {
		return signalId;
	}

	public void setSignalId(String signalId) {
		this.signalId = signalId;
	}

	public String getObjectType() {
		return objectType;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	public String getSyncObjectId() {
		return syncObjectId;
	}

	public void setSyncObjectId(String syncObjectId) {
		this.syncObjectId = syncObjectId;
	}

	public String getSyncType() {
		return syncType;
	}

	public void setSyncType(String syncType) {
		this.syncType = syncType;
	}

	public Timestamp getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}

	public Timestamp getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Timestamp updateTime) {
		this.updateTime = updateTime;
	}

	public String getProcessStatus() {
		return processStatus;
	}

	public void setProcessStatus(String processStatus) {
		this.processStatus = processStatus;
	}

	public String getProcessResult() {
		return processResult;
	}

	public void setProcessResult(String processResult) {
		this.processResult = processResult;
	}

	public Integer getFailCount() {
		return failCount;
	}

	public void setFailCount(Integer failCount) {
		this.failCount = failCount;
	}
	
    
    
	

}
