/*
 * JPA entity for OPEN_API_REQLOG, one row per logged request. Each row holds the request path, its
 * parameters, the client and service IPs, the response time, the creation time and the request
 * source. The class only carries values, and all of them are set by the caller.
 */
package com.taldelor.smartforms.entity;

import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * @className:OpenApiReqLog
 * @description:开放API请求日志
 */
@Entity
@Table(name = "OPEN_API_REQLOG")
public class OpenApiReqLog {
	
	/**
	 * The log id has no generator, so every record needs a caller-supplied unique id before it is
	 * persisted.
	 */
	@Id
	@Column(name = "REQLOG_ID", unique = true, nullable = false, length = 100)
	private String reqLogId;
	@Column(name = "REQ_PATH", length = 500)
	private String reqPath;
	/**
	 * When the schema is generated from this mapping, the column is limited to 1000 characters.
	 */
	@Column(name = "PARAM", length = 1000)
	private String param;
	@Column(name = "CLIENT_IP", length = 100)
	private String clientIp;
	@Column(name = "SERVICE_IP", length = 100)
	private String serviceIp;
	/**
	 * Response time is stored as text, so its unit and format are whatever the caller writes.
	 * Database sorting on this column is lexicographic, so "90" sorts after "100".
	 */
	@Column(name = "RESPONSETIME", length = 100)
	private String responseTime;
	@Column(name = "CREATE_TIME", length = 7)
	private Timestamp createTime;
	@Column(name = "REQ_SOURCE", length = 200)
	private String reqSource;
	
	public OpenApiReqLog(){}

	public String getReqLogId() {
		return reqLogId;
	}

	public void setReqLogId(String reqLogId) {
		this.reqLogId = reqLogId;
	}

	public String getReqPath() {
		return reqPath;
	}

	public void setReqPath(String reqPath) {
		this.reqPath = reqPath;
	}

	public String getParam() {
		return param;
	}

	public void setParam(String param) {
		this.param = param;
	}

	public String getClientIp() {
		return clientIp;
	}

	public void setClientIp(String clientIp) {
		this.clientIp = clientIp;
	}

	public String getServiceIp() {
		return serviceIp;
	}

	public void setServiceIp(String serviceIp) {
		this.serviceIp = serviceIp;
	}

	public String getResponseTime() {
		return responseTime;
	}

	public void setResponseTime(String responseTime) {
		this.responseTime = responseTime;
	}

	public Timestamp getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}

	public String getReqSource() {
		return reqSource;
	}

	public void setReqSource(String reqSource) {
		this.reqSource = reqSource;
	}
	
}
