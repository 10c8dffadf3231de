/*
 * Builds a platform ticket from the current Shiro session's user name and password plus today's
 * date, encrypts it with AESUtil and URL-encodes it as UTF-8; any failure is logged and yields
 * null.
 */
package com.taldelor.smartforms.service;

import com.taldelor.smartforms.utils.AESUtil;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ThirdPartyJumpService {
	private static final Logger LOG = LoggerFactory.getLogger(ThirdPartyJumpService.class);
	/**
	 * 获取平台接口调用ticket
	 * @return
	 */
	public String platformTicket() {
		try {
			Session session = SecurityUtils.getSubject().getSession();
			String pwd = (String) session.getAttribute("_currUserPsw");
			String empName = (String) session.getAttribute("_currUserName");
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
			String date = dateFormat.format(new Date());
			// The fields are joined with a fixed literal separator; the yyyyMMdd date makes the
			// ticket change from one day to the next.
			String ticket = empName + "_###_#_###_" + pwd + "_###_#_###_" + date;
			ticket = AESUtil.encrypt(ticket);
			ticket = URLEncoder.encode(ticket, "utf-8");
			return ticket;
		} catch (Exception e) {
			LOG.error("获取平台ticket异常", e);
			return null;
		}
	}
}
