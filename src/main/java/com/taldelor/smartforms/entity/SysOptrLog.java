/*
 * Maps a row of SYS_OPTR_LOG to a JPA entity whose state is read and written through its getters.
 * It has a creation time but no updater or update time, unlike the other entities, so a row
 * carries no record of later change.
 */
package com.taldelor.smartforms.entity;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 系统操作日志
 */
@Entity
@Table(name = "SYS_OPTR_LOG")
public class SysOptrLog implements Serializable {

	private static final long serialVersionUID = 1L;

	// Fields
	/** 日志ID */
	private String logId;
	/** 日志类型 */
	private String logType;
	/** 日志描述 */
	private String logDescr;
	/** 日志操作(描述的前500字) */
	private String logAction;
	/** IP地址 */
	private String ipAddr;
	/** 操作人 */
	private String operateMan;
	/** 创建时间 */
	private Timestamp createTime;

	// Constructors
	/** default constructor */
	public SysOptrLog() {
	}

	// Property accessors
	@Id
	@Column(name = "LOG_ID", unique = true, nullable = false, length = 100)
	public String getLogId() {
		return this.logId;
	}

	/**
	 * The key is caller-assigned; nothing here generates it.
	 */
	public void setLogId(String logId) {
		this.logId = logId;
	}

	@Column(name = "LOG_TYPE", length = 100)
	public String getLogType() {
		return this.logType;
	}

	public void setLogType(String logType) {
		this.logType = logType;
	}

	/**
	 * The description is declared with a CLOB column definition rather than a length, so the
	 * 1000-character limit of the action column does not apply to it; setting the description
	 * leaves the action unchanged, as the entity never derives one from the other.
	 */
	@Column(name = "LOG_DESCR", columnDefinition = "CLOB")
	public String getLogDescr() {
		return this.logDescr;
	}

	public void setLogDescr(String logDescr) {
		this.logDescr = logDescr;
	}

	@Column(name = "LOG_ACTION", length = 1000)
	public String getLogAction() {
		return this.logAction;
	}

	public void setLogAction(String logAction) {
		this.logAction = logAction;
	}

	@Column(name = "IP_ADDR", length = 100)
	public String getIpAddr() {
		return this.ipAddr;
	}

	public void setIpAddr(String ipAddr) {
		this.ipAddr = ipAddr;
	}

	@Column(name = "OPERATE_MAN", length = 100)
	public String getOperateMan() {
		return this.operateMan;
	}

	public void setOperateMan(String operateMan) {
		this.operateMan = operateMan;
	}

	@Column(name = "CREATE_TIME", length = 7)
	public Timestamp getCreateTime() {
		return this.createTime;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}

}
