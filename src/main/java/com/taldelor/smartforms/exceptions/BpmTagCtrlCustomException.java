/*
 * Checked exception for BPM control code, built on SmartformsException; each constructor except
 * the no-argument one logs at error level here, after the superclass constructor has already
 * logged the same message or cause under its own logger.
 */
package com.taldelor.smartforms.exceptions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BpmTagCtrlCustomException extends SmartformsException {

	private static final Logger LOG = LoggerFactory.getLogger(BpmTagCtrlCustomException.class);

	public BpmTagCtrlCustomException() {
		super();
	}

	public BpmTagCtrlCustomException(Exception e) {
		super(e);
		LOG.error("BPM控件程序发生异常！", e);
	}

	public BpmTagCtrlCustomException(String msg) {
		super(msg);
		LOG.error(msg);
	}

	public BpmTagCtrlCustomException(String errorCode, String msg) {
		super(msg);
		this.errorCode = errorCode;
		LOG.error("{} {}", errorCode, msg);
	}

	public BpmTagCtrlCustomException(String errorCode, Exception e) {
		super(e);
		this.errorCode = errorCode;
		LOG.error(errorCode, e);
	}

}
