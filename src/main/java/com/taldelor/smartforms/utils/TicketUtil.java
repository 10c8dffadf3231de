/*
 * Builds URL-encoded encrypted tickets from the current time, with or without a user id, and
 * decrypts tickets with the same class-wide key through AESUtil. The timestamp has second
 * resolution, in the form yyyy-MM-dd HH:mm:ss.
 */
package com.taldelor.smartforms.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TicketUtil {

  private static final Logger LOG = LoggerFactory.getLogger(TicketUtil.class);

  private static String sKey = "<AES_KEY>"; // 密钥

  public static String getOneTimePartialTicket(String userId) {
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    String nowDate = df.format(new Date());
    // Plaintext layout: "copyUser#", then the user id, then "_####_", then the formatted time; for
    // user u1 this starts "copyUser#u1_####_".
    String encryptData = "copyUser#" + userId + "_####_" + nowDate;
    encryptData = AESUtil.encrypt(encryptData, sKey);
    try {
      encryptData = URLEncoder.encode(encryptData, "utf-8"); // 提前就把ticket编码了
    } catch (UnsupportedEncodingException e) {
      LOG.error("ticket编码异常", e);
    }

    return encryptData;
  }

  public static String getOneTimeFullTicket() {
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    String nowDate = df.format(new Date());
    // The full ticket encrypts only the formatted time, with no user part.
    nowDate = AESUtil.encrypt(nowDate, sKey);
    try {
      nowDate = URLEncoder.encode(nowDate, "utf-8"); // 提前就把ticket编码了
    } catch (UnsupportedEncodingException e) {
      LOG.error("ticket编码异常", e);
    }

    return nowDate;
  }

  public static String parseTicket(String ticket) {
    // No URL decoding is done here, so the ticket passed in must already be the decoded form of
    // what the two generators return.
    String decryptData = AESUtil.decrypt(sKey, ticket);

    return decryptData;
  }
}
