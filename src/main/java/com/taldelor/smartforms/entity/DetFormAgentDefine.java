/*
 * JPA entity mapped to table DET_FORM_AGENT_DEFINE, with one row per agent definition: an id, a
 * name, a CLOB body and creation and update audit fields. The mapping annotations sit on the
 * getters, so JPA reads and writes through the accessors. The creator and updater display names
 * are @Transient. They are never stored, and callers must fill them after loading.
 */
package com.taldelor.smartforms.entity;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * 表单代理定义
 */
@Entity
@Table(name = "DET_FORM_AGENT_DEFINE")
public class DetFormAgentDefine implements Serializable {

	/**
	 * Primary key. It is required and at most 100 characters. No generator is declared, so it must
	 * be set before the row is persisted.
	 */
	private String agentId;
	private String name;
	private String content;
	private Timestamp createTime;
	private String creator;
	private Timestamp updateTime;
	private String updateBy;
	private String creatorName;
	private String updateByName;

	/**
	 * JPA needs a no-argument constructor to create instances when it loads rows.
	 */
	public DetFormAgentDefine() {
	}

	@Id
	@Column(name = "AGENT_ID", unique = true, nullable = false, length = 100)
	public String getAgentId() {
		return this.agentId;
	}

	public void setAgentId(String agentId) {
		this.agentId = agentId;
	}

	@Column(name = "NAME", length = 200)
	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Declared as a CLOB, so unlike NAME the body is not held to a fixed character length.
	 */
	@Column(name = "CONTENT", columnDefinition = "CLOB")
	public String getContent() {
		return this.content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Column(name = "CREATE_TIME", length = 7)
	public Timestamp getCreateTime() {
		return this.createTime;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}

	@Column(name = "CREATOR", length = 100)
	public String getCreator() {
		return this.creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	@Column(name = "UPDATE_TIME", length = 7)
	public Timestamp getUpdateTime() {
		return this.updateTime;
	}

	public void setUpdateTime(Timestamp updateTime) {
		this.updateTime = updateTime;
	}

	@Column(name = "UPDATE_BY", length = 100)
	public String getUpdateBy() {
		return this.updateBy;
	}

	public void setUpdateBy(String updateBy) {
		this.updateBy = updateBy;
	}

	@Transient
	public String getCreatorName() {
		return this.creatorName;
	}

	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}

	@Transient
	public String getUpdateByName() {
		return this.updateByName;
	}

	public void setUpdateByName(String updateByName) {
		this.updateByName = updateByName;
	}
}
