/*
 * Maps a row of SYS_LOG_CONFIGURATION to a JPA entity that pairs a title with a file path, keyed
 * by a string id and stamped with audit columns. All mapping sits on the getters, so the provider
 * reads and writes through these accessors. The entity only stores the path as text; it neither
 * checks nor opens the file.
 */
package com.taldelor.smartforms.entity;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 系统日志文件配置
 */
@Entity
@Table(name = "SYS_LOG_CONFIGURATION")
public class SysLogConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	// Fields
	/** 日志配置ID */
	private String logId;
	/** 日志标题 */
	private String logTitle;
	/** 日志路径 */
	private String logPath;
	/** 创建人 */
	private String creator;
	/** 创建时间 */
	private Timestamp createTime;
	/** 更新人 */
	private String updateBy;
	/** 更新时间 */
	private Timestamp updateTime;

	// Constructors
	/** default constructor */
	public SysLogConfiguration() {
	}

	// Property accessors
	@Id
	@Column(name = "LOG_ID", unique = true, nullable = false, length = 100)
	public String getLogId() {
		return this.logId;
	}

	/**
	 * No generator is declared, so the id must be set before the row is saved.
	 */
	public void setLogId(String logId) {
		this.logId = logId;
	}

	@Column(name = "LOG_TITLE", length = 200)
	public String getLogTitle() {
		return this.logTitle;
	}

	public void setLogTitle(String logTitle) {
		this.logTitle = logTitle;
	}

	/**
	 * The path column allows up to 1000 characters; nothing in this class shortens a longer value.
	 */
	@Column(name = "LOG_PATH", length = 1000)
	public String getLogPath() {
		return this.logPath;
	}

	public void setLogPath(String logPath) {
		this.logPath = logPath;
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
