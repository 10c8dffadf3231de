/*
 * Encrypts and decrypts strings with AES in ECB mode with PKCS5 padding. Text is handled as UTF-8
 * and ciphertext as Base64. The one-argument overloads use a key read once at class load, and the
 * two-argument ones take any key, which toKey turns into a key spec. Every failure is logged and
 * returned as null, the same value that null input gives.
 */
package com.taldelor.smartforms.utils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.ResourceBundle;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AES加解密工具（AES/ECB/PKCS5Padding，密文为Base64）
 */
public class AESUtil {
	private static final Logger LOG = LoggerFactory.getLogger(AESUtil.class);

	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	// 默认密钥（16字节，AES-128），取自smartforms.properties的aes.key配置
	private static final String DEFAULT_KEY = System.getProperty("aes.key", ResourceBundle.getBundle("smartforms").getString("aes.key"));

	/**
	 * 使用默认密钥加密
	 * @param content 明文
	 * @return Base64密文，明文为null或加密失败时返回null
	 */
	public static String encrypt(String content) {
		return encrypt(content, DEFAULT_KEY);
	}

	/**
	 * 使用指定密钥加密
	 * @param content 明文
	 * @param sKey    密钥
	 * @return Base64密文，明文为null或加密失败时返回null
	 */
	public static String encrypt(String content, String sKey) {
		if (content == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, toKey(sKey));
			byte[] encrypted = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(encrypted);
		} catch (Exception e) {
			LOG.error("AES加密失败", e);
			return null;
		}
	}

	/**
	 * 使用默认密钥解密
	 * @param content Base64密文
	 * @return 明文，解密失败时返回null
	 */
	public static String decrypt(String content) {
		return decrypt(DEFAULT_KEY, content);
	}

	/**
	 * 使用指定密钥解密（注意参数顺序：密钥在前，与TicketUtil的调用一致）
	 * @param sKey    密钥
	 * @param content Base64密文
	 * @return 明文，解密失败时返回null
	 */
	public static String decrypt(String sKey, String content) {
		if (content == null) {
			return null;
		}
		try {
			// Surrounding whitespace is removed before decoding. A wrong key or altered ciphertext
			// makes doFinal throw in most cases, and the catch turns that into null.
			byte[] encrypted = Base64.getDecoder().decode(content.trim());
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, toKey(sKey));
			byte[] original = cipher.doFinal(encrypted);
			return new String(original, StandardCharsets.UTF_8);
		} catch (Exception e) {
			LOG.error("AES解密失败", e);
			return null;
		}
	}

	/**
	 * 密钥为16/24/32字节时原样使用，否则补零（或截断）到16字节
	 */
	private static SecretKeySpec toKey(String sKey) {
		byte[] keyBytes = (sKey == null ? "" : sKey).getBytes(StandardCharsets.UTF_8);
		// Example: a 10-byte key gets 6 zero bytes appended, and a 20-byte key keeps only its
		// first 16. Length counts UTF-8 bytes, so a 16-character key with non-ASCII characters is
		// longer than 16 bytes and gets cut.
		if (keyBytes.length != 16 && keyBytes.length != 24 && keyBytes.length != 32) {
			keyBytes = Arrays.copyOf(keyBytes, 16);
		}
		return new SecretKeySpec(keyBytes, "AES");
	}
}
