/*
 * Serializable pair of an int status code and a message string, exposed as plain bean properties.
 */
package com.taldelor.smartforms.exentity;

import java.io.Serializable;

/**
 * HTTP请求的返回状态：code为HTTP状态码（出错时为-1），msg为返回内容或错误信息
 */
public class HttpReturnStatus implements Serializable {

	private int code;
	private String msg;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

}
