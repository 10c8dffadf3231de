/*
 * Exposes a registration-code check implemented in the native regcode library.
 */
package com.taldelor.smartforms.service;

public class RegisterCodeService {

	static {
		System.loadLibrary("regcode");

	}
	public static native String verifyRegCode(String code, String certCode);
}
