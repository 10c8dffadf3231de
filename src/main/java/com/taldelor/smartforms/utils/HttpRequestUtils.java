/*
 * Stateless helpers that inspect a request. They work out the client IP from proxy headers or the
 * socket, find the server's own address, detect mobile clients from the User-Agent, choose a
 * language resource name from a cookie or the request locale, and classify a web object as a
 * request or an HTTP client cookie.
 */
package com.taldelor.smartforms.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.taldelor.smartforms.constant.InternationalizationPrefix;

/**
 * HTTP请求相关工具
 */
public class HttpRequestUtils {
	private static final Logger LOG = LoggerFactory.getLogger(HttpRequestUtils.class);

	private static final Pattern MOBILE_AGENT = Pattern.compile(
			"android|iphone|ipod|ipad|windows phone|mobile|micromessenger|mqqbrowser|ucbrowser",
			Pattern.CASE_INSENSITIVE);

	/**
	 * 获取请求端的IP地址（经过代理时取X-Forwarded-For中的第一个地址）
	 * @param request 请求
	 * @return IP地址
	 */
	public static String getRemoteHost(HttpServletRequest request) {
		// The array order is the priority order: the first header that is non-blank and not
		// "unknown" wins, and later headers are not consulted.
		String[] headers = { "X-Forwarded-For", "Proxy-Client-IP", "WL-Proxy-Client-IP", "X-Real-IP" };
		for (String header : headers) {
			String ip = request.getHeader(header);
			if (StringUtils.isNotBlank(ip) && !"unknown".equalsIgnoreCase(ip)) {
				// Only the part before the first comma is kept, so "A, B" yields "A". A comma at
				// position 0 leaves the whole value, which is then trimmed.
				int idx = ip.indexOf(',');
				return (idx > 0 ? ip.substring(0, idx) : ip).trim();
			}
		}
		// With no usable proxy header the socket peer address is used, which behind a proxy is the
		// proxy itself.
		return request.getRemoteAddr();
	}

	/**
	 * 获取本机（服务端）IP地址
	 * @return IP地址
	 */
	public static String getServerIp() {
		try {
			// The result depends on how the local host name resolves and may be a loopback
			// address. The literal loopback address is also the fallback when resolution fails.
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			LOG.error("获取服务器IP失败", e);
			return "127.0.0.1";
		}
	}

	/**
	 * 是否为移动端请求（按User-Agent判断）
	 * @param request 请求
	 * @return 移动端返回true
	 */
	public static boolean isMobile(HttpServletRequest request) {
		String agent = request.getHeader("User-Agent");
		// find matches the keywords anywhere in the agent, ignoring case, so tablets such as iPad
		// also count as mobile.
		return agent != null && MOBILE_AGENT.matcher(agent).find();
	}

	/**
	 * 获取Cookie中保存的语言（cookie名 smartformLanguage，值例如 messages_en_US）
	 * @param request 请求
	 * @return 语言，不存在时返回null
	 */
	public static String getCookieLanguage(HttpServletRequest request) {
		Cookie[] cookies = request.getCookies();
		if (cookies == null) {
			return null;
		}
		for (Cookie cookie : cookies) {
			// When several cookies share the language name, the first one in the array wins.
			if (InternationalizationPrefix.COOKIE_LANG_FLAG.equals(cookie.getName())) {
				return cookie.getValue();
			}
		}
		return null;
	}

	/**
	 * 获取当前使用的语言资源类型：优先Cookie中的语言，否则按浏览器语言（messages_ + Locale）
	 * @param request 请求
	 * @return 语言资源类型，例如 messages_zh_CN
	 */
	public static String getSmartformsLanguage(HttpServletRequest request) {
		String language = getCookieLanguage(request);
		if (StringUtils.isNotBlank(language)) {
			return language;
		}
		if (request.getLocale() == null) {
			return InternationalizationPrefix.DEFAULT;
		}
		// The locale's toString is appended. Example: a zh_CN locale gives the MESSAGES prefix
		// followed by "zh_CN".
		return InternationalizationPrefix.MESSAGES + request.getLocale();
	}

	/**
	 * 判断Web对象类型
	 * @param webobj HttpServletRequest或BPM登录Cookie(org.apache.http.cookie.Cookie)
	 * @return 1为HttpServletRequest，2为Cookie，其它为0
	 */
	public static int isRequestOrCookieType(Object webobj) {
		// The request check comes first, and null or any other object gives 0.
		if (webobj instanceof HttpServletRequest) {
			return 1;
		}
		if (webobj instanceof org.apache.http.cookie.Cookie) {
			return 2;
		}
		return 0;
	}
}
