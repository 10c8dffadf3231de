/*
 * Hashes a string's UTF-8 bytes with MD5 and renders the 16-byte digest as 32 lowercase hex
 * characters; null input gives null.
 */
package com.taldelor.smartforms.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5摘要工具
 */
public class MD5Util {

	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	/**
	 * 计算字符串（UTF-8）的MD5，返回32位小写十六进制
	 * @param str 原文
	 * @return MD5值，原文为null时返回null
	 */
	public static String GetMD5Code(String str) {
		if (str == null) {
			return null;
		}
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(str.getBytes(StandardCharsets.UTF_8));
			char[] out = new char[digest.length * 2];
			for (int i = 0; i < digest.length; i++) {
				// The mask drops the sign bits that the shift copies in. For example, byte 0xA5 is
				// -91; shifted right by 4 it gives -6, and -6 & 0x0f gives 10, the digit a.
				out[i * 2] = HEX_DIGITS[(digest[i] >> 4) & 0x0f];
				out[i * 2 + 1] = HEX_DIGITS[digest[i] & 0x0f];
			}
			return new String(out);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
