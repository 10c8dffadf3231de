/*
 * JPA entity for BPM_PROCESS_FOLLOWED. Each row, keyed by followId, names a follow relation and
 * points at a process by its process-app id and BPD id, along with creator and updater audit
 * columns. The process is referenced only by string ids, so loading or deleting a row touches no
 * other entity.
 */
package com.taldelor.smartforms.entity.bpm;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 流程从属（关注）关系
 */
@Entity
@Table(name = "BPM_PROCESS_FOLLOWED")
public class BpmProcessFollowed implements Serializable {

	// Fields

	private String followId;
	private String followName;
	private String processAppId;
	private String bpdId;
	private String creator;
	private Timestamp createTime;
	private String updateBy;
	private Timestamp updateTime;

	// Property accessors

	@Id
	@Column(name = "FOLLOW_ID", unique = true, nullable = false, length = 100)
	public String getFollowId() {
		return this.followId;
	}

	/**
	 * Must be set before persisting, since the key is non-null and unique and no generator is
	 * declared.
	 */
	public void setFollowId(String followId) {
		this.followId = followId;
	}

	@Column(name = "FOLLOW_NAME", length = 200)
	public String getFollowName() {
		return this.followName;
	}

	public void setFollowName(String followName) {
		this.followName = followName;
	}

	@Column(name = "PROCESS_APP_ID", length = 100)
	public String getProcessAppId() {
		return this.processAppId;
	}

	public void setProcessAppId(String processAppId) {
		this.processAppId = processAppId;
	}

	/**
	 * Together with PROCESS_APP_ID, this plain string identifies the followed process; nothing
	 * here checks that it exists.
	 */
	@Column(name = "BPD_ID", length = 100)
	public String getBpdId() {
		return this.bpdId;
	}

	public void setBpdId(String bpdId) {
		this.bpdId = bpdId;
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
