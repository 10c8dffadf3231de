/*
 * Sends one SMTP message built from plain arguments and reports the outcome as a JSON string with
 * success and msg keys, without throwing. A new mail session is configured on each call, so no
 * connection or setting is shared between sends.
 */
package com.taldelor.smartforms.utils;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 邮件发送工具（SMTP）
 */
public class MailUtil {

	private static final Logger LOG = LoggerFactory.getLogger(MailUtil.class);

	/**
	 * 发送邮件
	 *
	 * @param smtpHost SMTP服务器地址
	 * @param port SMTP端口
	 * @param from 发件人邮箱
	 * @param account 登录账号（为空时不认证）
	 * @param password 登录密码
	 * @param to 收件人，多个以逗号或分号分隔
	 * @param subject 标题
	 * @param content 内容
	 * @param isHtml 内容是否为HTML
	 * @param ssl 是否使用SSL连接
	 * @return JSON字符串 {"success":true|false,"msg":"..."}
	 */
	public static String sendMail(String smtpHost, String port, String from, String account, String password,
			String to, String subject, String content, boolean isHtml, boolean ssl) {
		JSONObject result = new JSONObject();
		try {
			// Authentication is switched on only when an account is given; with a blank account
			// the connection is made without credentials and the password is ignored.
			boolean auth = StringUtils.isNotBlank(account);
			Properties props = new Properties();
			props.put("mail.transport.protocol", "smtp");
			props.put("mail.smtp.host", smtpHost.trim());
			props.put("mail.smtp.port", port.trim());
			props.put("mail.smtp.auth", String.valueOf(auth));
			if (ssl) {
				props.put("mail.smtp.ssl.enable", "true");
			}
			Session session = Session.getInstance(props);

			MimeMessage message = new MimeMessage(session);
			message.setFrom(new InternetAddress(from.trim()));
			// Semicolons become commas because InternetAddress.parse splits on commas, so either
			// separator gives one recipient per entry.
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to.replace(';', ',')));
			message.setSubject(subject, "UTF-8");
			if (isHtml) {
				message.setContent(content, "text/html;charset=UTF-8");
			} else {
				message.setText(content, "UTF-8");
			}
			message.setSentDate(new Date());
			// saveChanges fills in the message headers before the message is handed to the
			// transport.
			message.saveChanges();

			Transport transport = session.getTransport();
			try {
				if (auth) {
					transport.connect(account.trim(), password);
				} else {
					transport.connect();
				}
				transport.sendMessage(message, message.getAllRecipients());
			} finally {
				// The transport is closed in finally, so a failed connect or send still releases
				// the connection before the outer catch reports the error.
				transport.close();
			}
			result.put("success", true);
			result.put("msg", "邮件发送成功");
		} catch (Exception e) {
			LOG.error("邮件发送失败！to=" + to, e);
			result.put("success", false);
			// Any failure lands here and its message becomes msg, including a NullPointerException
			// from a null host, port, sender or recipient.
			result.put("msg", e.getMessage());
		}
		return result.toString();
	}
}
