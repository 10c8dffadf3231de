/*
 * Maps one row of DET_FORM_REFRESH_SERVER, which records a host, a port and a context path with
 * audit columns. The entity only stores these values, using property access. Whatever contacts the
 * server must combine and validate them itself.
 */
package com.taldelor.smartforms.entity;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 表单刷新服务器
 */
@Entity
@Table(name = "DET_FORM_REFRESH_SERVER")
public class DetFormRefreshServer implements Serializable {

	/**
	 * Primary key supplied by the caller. No generator is declared.
	 */
	private String refreshId;
	private String host;
	private String port;
	private String context;
	private Timestamp createTime;
	private String creator;
	private Timestamp updateTime;
	private String updateBy;

	public DetFormRefreshServer() {
	}

	@Id
	@Column(name = "REFRESH_ID", unique = true, nullable = false, length = 100)
	public String getRefreshId() {
		return this.refreshId;
	}

	public void setRefreshId(String refreshId) {
		this.refreshId = refreshId;
	}

	@Column(name = "HOST", length = 200)
	public String getHost() {
		return this.host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * The port is stored as text of up to 50 characters, so it is not checked as a number here.
	 * Callers must parse it and handle values that are not numbers.
	 */
	@Column(name = "PORT", length = 50)
	public String getPort() {
		return this.port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	/**
	 * Stored separately from host and port. Joining them into an address, including any slashes,
	 * is left to the reader.
	 */
	@Column(name = "CONTEXT", length = 200)
	public String getContext() {
		return this.context;
	}

	public void setContext(String context) {
		this.context = context;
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
}
