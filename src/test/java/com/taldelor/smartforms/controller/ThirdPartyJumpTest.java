/*
 * Checks that each third-party jump endpoint attaches a ticket that decodes back to the signed-in
 * user. One session from signIn() drives all five requests in order. The ticket helper pulls the
 * ticket parameter out of each returned URL. Each ticket is then checked in its own format: AES
 * keyed by today's date, a TicketUtil ticket, a plain edit link, AES keyed by the aes.key
 * property, and a JWT signed with the jwt.signingKey property.
 */
package com.taldelor.smartforms.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

import com.jayway.jsonpath.JsonPath;
import com.taldelor.smartforms.SpringWebTestBase;
import com.taldelor.smartforms.utils.AESUtil;
import com.taldelor.smartforms.utils.TicketUtil;

import io.jsonwebtoken.Jwts;

/** Jumps to third-party systems carry a ticket that names the signed-in user. */
public class ThirdPartyJumpTest extends SpringWebTestBase {

	/**
	 * Takes everything after "ticket=" to the end of the string, so the ticket must be the last
	 * parameter in the URL. The value is URL-decoded before any parsing.
	 */
	private static String ticket(String url) {
		return URLDecoder.decode(url.substring(url.indexOf("ticket=") + 7), StandardCharsets.UTF_8);
	}

	@Test
	public void jumpsCarryTicketsOfTheSignedInUser() throws Exception {
		MockHttpSession session = signIn();
		String empNum = (String) session.getAttribute("_currUserNum");
		String service = (String) mvc.perform(get("/console/thirdParty/index.xsp").session(session).param("service", "http://other.local/app?x=1"))
				.andReturn().getModelAndView().getModel().get("service");
		// The key is derived from the date. A 10-character yyyy-MM-dd string is doubled to 20
		// characters and cut to the first 16.
		String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// The given service already has a query (?x=1), so the ticket is appended with '&'.
		assertTrue(service.startsWith("http://other.local/app?x=1&ticket="));
		assertEquals(empNum, AESUtil.decrypt((day + day).substring(0, 16), ticket(service)));

		String redirect = mvc.perform(get("/console/thirdParty/special/permissions.xsp").session(session).param("service", "/console/index.action"))
				.andReturn().getResponse().getRedirectedUrl();
		// TicketUtil tickets start with the fixed prefix copyUser#, then the employee number, then
		// _####_.
		assertTrue(TicketUtil.parseTicket(ticket(redirect)).startsWith("copyUser#" + empNum + "_####_"));

		redirect = mvc.perform(get("/console/thirdParty/opendocument/app1/doc1.xsp").session(session)).andReturn().getResponse().getRedirectedUrl();
		// The opendocument path is rewritten to the template engine in edit mode.
		assertTrue(redirect.startsWith("/console/template/engine/opendocument/app1/doc1.xsp?mode=edit&ticket="));

		String platform = JsonPath.read(mvc.perform(get("/console/thirdParty/getPlatformTicket.action").session(session)).andReturn().getResponse().getContentAsString(), "$.ticket");
		// the keys come from the settings: the test JVM sets -Daes.key and -Djwt.signingKey (pom.xml)
		assertTrue(AESUtil.decrypt(System.getProperty("aes.key"), URLDecoder.decode(platform, StandardCharsets.UTF_8)).startsWith("superAdmin_###_#_###_"));
		service = (String) mvc.perform(get("/console/thirdParty/redirectByJwt.xsp").session(session).param("service", "http://other.local/"))
				.andReturn().getModelAndView().getModel().get("service");
		// Here the service has no query, so '?' is used. The ticket equals the token stored in the
		// session under _smart_jwtSubject.
		assertEquals("http://other.local/?ticket=" + session.getAttribute("_smart_jwtSubject"), service);
		// parseClaimsJws rejects a token whose signature does not match the key, so reaching
		// getSubject also proves the signature.
		assertTrue(Jwts.parser().setSigningKey(System.getProperty("jwt.signingKey").getBytes(StandardCharsets.UTF_8)).parseClaimsJws(ticket(service)).getBody().getSubject().contains("superAdmin"));
	}
}
