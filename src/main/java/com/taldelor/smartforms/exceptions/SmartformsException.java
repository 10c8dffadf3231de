/*
 * Base checked exception for the forms platform that carries an optional error code and logs at
 * error level in every constructor except the no-argument one.
 */
package com.taldelor.smartforms.exceptions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmartformsException extends Exception {

	private static final Logger LOG = LoggerFactory.getLogger(SmartformsException.class);
	private static final long serialVersionUID = 1L;
	/**
	 * Null unless a code-taking constructor or the setter assigns it; protected so subclasses can
	 * set it directly after calling super.
	 */
	protected String errorCode;

	public SmartformsException() {
		super();
	}

	public SmartformsException(Exception e) {
		super(e);
		LOG.error("智能表单平台程序发生异常！", e);
	}

	public SmartformsException(String msg) {
		super(msg);
		LOG.error(msg);
	}

	public SmartformsException(String errorCode, String msg) {
		super(msg);
		this.errorCode = errorCode;
		LOG.error("{} {}", errorCode, msg);
	}

	public SmartformsException(String errorCode, Exception e) {
		super(e);
		this.errorCode = errorCode;
		LOG.error(errorCode, e);
	}

	/**
	 * @return the errorCode
	 */
	public String getErrorCode() {
		return errorCode;
	}

	/**
	 * @param errorCode the errorCode to set
	 */
	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

}
