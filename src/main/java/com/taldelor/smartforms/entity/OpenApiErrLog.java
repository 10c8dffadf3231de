/*
 * Maps one OPEN_API_ERRLOG row recording a failed open-API request: path, parameters, client and
 * server addresses, source, state code, description, stack trace and creation time. The class
 * keeps only a creation time, with no update stamps or updater fields.
 */
package com.taldelor.smartforms.entity;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 开放API异常日志
 */
@Entity
@Table(name = "OPEN_API_ERRLOG")
public class OpenApiErrLog implements Serializable {

	private static final long serialVersionUID = 1L;

	// Fields
	/** 日志ID */
	private String reqLogId;
	/** 请求路径 */
	private String reqPath;
	/** 请求参数 */
	private String param;
	/** 客户端IP */
	private String clientIp;
	/** 服务端IP */
	private String serviceIp;
	/** 请求来源 */
	private String reqSource;
	/** 状态码 */
	private Integer state;
	/** 异常描述 */
	private String describe;
	/** 异常堆栈 */
	private String exception;
	/** 创建时间 */
	private Timestamp createTime;

	// Constructors
	/** default constructor */
	public OpenApiErrLog() {
	}

	// Property accessors
	@Id
	@Column(name = "REQLOG_ID", unique = true, nullable = false, length = 100)
	public String getReqLogId() {
		// REQLOG_ID has no generator, so whoever writes a log entry assigns the id.
		return this.reqLogId;
	}

	public void setReqLogId(String reqLogId) {
		this.reqLogId = reqLogId;
	}

	@Column(name = "REQ_PATH", length = 500)
	public String getReqPath() {
		return this.reqPath;
	}

	public void setReqPath(String reqPath) {
		this.reqPath = reqPath;
	}

	@Column(name = "PARAM", columnDefinition = "CLOB")
	public String getParam() {
		// PARAM and EXCEPTION use CLOB column definitions, so the mapping does not cut full
		// request bodies and stack traces to a length limit.
		return this.param;
	}

	public void setParam(String param) {
		this.param = param;
	}

	@Column(name = "CLIENT_IP", length = 100)
	public String getClientIp() {
		return this.clientIp;
	}

	public void setClientIp(String clientIp) {
		this.clientIp = clientIp;
	}

	@Column(name = "SERVICE_IP", length = 100)
	public String getServiceIp() {
		return this.serviceIp;
	}

	public void setServiceIp(String serviceIp) {
		this.serviceIp = serviceIp;
	}

	@Column(name = "REQ_SOURCE", length = 200)
	public String getReqSource() {
		return this.reqSource;
	}

	public void setReqSource(String reqSource) {
		this.reqSource = reqSource;
	}

	@Column(name = "STATE")
	public Integer getState() {
		// An Integer wrapper, so a log without a state code reads back as null rather than 0.
		return this.state;
	}

	public void setState(Integer state) {
		this.state = state;
	}

	@Column(name = "DESCRIBE", length = 4000)
	public String getDescribe() {
		// DESCRIBE is declared with 4000 characters, so longer description text will not fit the
		// column.
		return this.describe;
	}

	public void setDescribe(String describe) {
		this.describe = describe;
	}

	@Column(name = "EXCEPTION", columnDefinition = "CLOB")
	public String getException() {
		return this.exception;
	}

	public void setException(String exception) {
		this.exception = exception;
	}

	@Column(name = "CREATE_TIME", length = 7)
	public Timestamp getCreateTime() {
		return this.createTime;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}

}
