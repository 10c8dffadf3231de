/*
 * Issues HS256-signed tickets that carry a subject and expire 30 minutes after issue, and renews
 * the one kept in the HTTP session. needToReplaceJwtTicket reads the session attribute and
 * verifies it with the same key getTaiTicket signs with. It writes a fresh ticket over the old one
 * when that has expired or has five minutes or less left.
 */
package com.taldelor.smartforms.utils;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.taldelor.smartforms.constant.HttpSessionKey;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

/**
 * JWT工具：生成/续期BPM TAI单点登录使用的ticket（session键 _smart_jwtSubject）
 */
public class JWTUtil {
	private static final Logger LOG = LoggerFactory.getLogger(JWTUtil.class);

	// HS256签名密钥，取自smartforms.properties的jwt.signingKey配置
	private static final byte[] SIGNING_KEY = System.getProperty("jwt.signingKey", ResourceBundle.getBundle("smartforms").getString("jwt.signingKey")).getBytes(StandardCharsets.UTF_8);

	// ticket有效期：30分钟
	private static final long TICKET_TTL_MILLIS = 30L * 60 * 1000;

	// 剩余有效期不足5分钟时更换ticket
	private static final long RENEW_BEFORE_MILLIS = 5L * 60 * 1000;

	/**
	 * 生成TAI ticket
	 * @param subject 主题（登录用户信息JSON）
	 * @return 签名后的JWT
	 */
	public String getTaiTicket(String subject) {
		long now = System.currentTimeMillis();
		return Jwts.builder()
				.setSubject(subject)
				.setIssuedAt(new Date(now))
				.setExpiration(new Date(now + TICKET_TTL_MILLIS))
				.signWith(SignatureAlgorithm.HS256, SIGNING_KEY)
				.compact();
	}

	/**
	 * 检查session中的TAI ticket，已过期或即将过期时用同一主题换发新ticket
	 * @param request 请求
	 * @return 换发了新ticket时返回true
	 */
	public static boolean needToReplaceJwtTicket(HttpServletRequest request) {
		if (request == null) {
			return false;
		}
		// getSession(false) does not create a session, so a request without one is left untouched.
		HttpSession session = request.getSession(false);
		if (session == null) {
			return false;
		}
		Object ticket = session.getAttribute(HttpSessionKey.SMART_JWTSUBJECT);
		if (ticket == null || StringUtils.isBlank(ticket.toString())) {
			return false;
		}
		String subject;
		try {
			Claims claims = Jwts.parser().setSigningKey(SIGNING_KEY).parseClaimsJws(ticket.toString()).getBody();
			Date expiration = claims.getExpiration();
			// Example: a ticket issued at minute 0 expires at minute 30. Checked at minute 24 it
			// has 6 minutes left and is kept; at minute 26 it has 4, so it is replaced with one
			// expiring at minute 56. A ticket without an expiration is replaced on every call.
			if (expiration != null && expiration.getTime() - System.currentTimeMillis() > RENEW_BEFORE_MILLIS) {
				return false;
			}
			subject = claims.getSubject();
		} catch (ExpiredJwtException e) {
			// The parser rejects an expired ticket but still exposes its claims, so the old
			// subject carries over into the new ticket.
			subject = e.getClaims().getSubject();
		} catch (JwtException | IllegalArgumentException e) {
			LOG.error("TAI ticket无效，无法换发", e);
			return false;
		}
		// getTaiTicket is an instance method, hence the throwaway instance.
		session.setAttribute(HttpSessionKey.SMART_JWTSUBJECT, new JWTUtil().getTaiTicket(subject));
		LOG.debug("TAI ticket已换发");
		return true;
	}
}
