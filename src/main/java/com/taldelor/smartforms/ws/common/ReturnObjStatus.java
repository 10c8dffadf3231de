/*
 * Response envelope holding an int code, a message and a result; static factories build success
 * (code 200), failure (code -1) and interrupt (code -2) instances, with the last two leaving
 * result null.
 */
package com.taldelor.smartforms.ws.common;

import java.util.HashMap;
import java.util.Map;

public class ReturnObjStatus {

	public static final int SUCCESS_CODE = 200;

	public static final int ERROR_CODE = -1;

	public static final int INTERRUPT_CODE = -2;

	public static final String OK_STATUS = "200";

	public static final String ERROR_STATUS = "error";

	private int code;
	
	private Object msg;
	
	private Object result;

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public Object getMsg() {
		return msg;
	}

	public void setMsg(Object msg) {
		this.msg = msg;
	}

	public ReturnObjStatus() {
		super();
	}

	public ReturnObjStatus(int code, Object msg, Object result) {
		this.code = code;
		this.msg = msg;
		this.result = result;
	}
	
	public ReturnObjStatus(int code, Object msg) {
		this.code = code;
		this.msg = msg;
	}

	public static final ReturnObjStatus success(Object result) {
		return new ReturnObjStatus(SUCCESS_CODE, "请求成功", result);
	}

	public static final ReturnObjStatus success(Object message, Object result) {
		return new ReturnObjStatus(SUCCESS_CODE, message, result);
	}

	/**
	 * Java picks this overload over success(Object) when given a String, since it is more
	 * specific; so success("done") yields message "done" with the NOOP result, not a null message.
	 */
	public static final ReturnObjStatus success(String message) {
		return new ReturnObjStatus(SUCCESS_CODE, message, NOOP);
	}

	/**
	 * Map returned as the result by success(String), so those responses all hold the same
	 * instance.
	 */
	public static Map NOOP = new HashMap();

	public static final ReturnObjStatus failure(Object message) {
		return new ReturnObjStatus(ERROR_CODE, message);
	}

	public static final ReturnObjStatus failure() {
		return new ReturnObjStatus(ERROR_CODE, "获取失败");
	}

	public static final ReturnObjStatus interrupt(String msg) {
		return new ReturnObjStatus(INTERRUPT_CODE, msg);
	}

}
