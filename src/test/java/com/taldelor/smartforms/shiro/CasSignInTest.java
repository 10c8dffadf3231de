/*
 * Runs one full CAS sign-in through the console. First the admin session saves an LDAP source and
 * syncs users. Then a fresh session is sent from the console index to the CAS login action, which
 * forwards it to the local CAS server. The test posts credentials to that server over real HTTP
 * and replays its redirect back into the app with MockMvc. Finally it checks that the session
 * holds the user name and that the index now renders. The static server and the two system
 * properties are set before every test in the class and removed after them.
 */
package com.taldelor.smartforms.shiro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.TestPropertySource;

import com.sun.net.httpserver.HttpServer;
import com.taldelor.smartforms.SpringWebTestBase;
import com.taldelor.smartforms.ldap.TestLdap;

import cas.CasServer;
import ldap.LdapServer;

/**
 * CAS sign-in with sso.cas=on against the CAS stand-in. The Spring XML reads sso.cas from the system properties,
 * set here before this class's own context starts (the property source only keeps it apart from the shared one).
 */
@TestPropertySource(properties = "sso.cas=on")
public class CasSignInTest extends SpringWebTestBase {

	private static HttpServer cas;

	@BeforeClass
	public static void casOn() throws Exception {
		// Port 0 is passed in and the actual port is read back from the server's address on the
		// next lines; the DN pattern's {0} takes the user name.
		cas = CasServer.start(0, TestLdap.url(), "uid={0}," + TestLdap.PEOPLE);
		System.setProperty("sso.cas", "on");
		System.setProperty("sso.cas.loginUrl", "http://localhost:" + cas.getAddress().getPort() + "/cas/login");
	}

	@AfterClass
	public static void casOff() {
		// Cleared so that later test classes in the same JVM do not start their contexts with CAS
		// switched on.
		System.clearProperty("sso.cas");
		System.clearProperty("sso.cas.loginUrl");
		cas.stop(0);
	}

	@Test
	public void consoleSendsToCasAndTheCasUserIsSignedIn() throws Exception {
		MockHttpSession admin = signIn();
		// Response is not checked; the LDAP source uses cn as the login attribute and uid as the
		// uid attribute.
		mvc.perform(post("/console/orgLdapSource/saveOrUpdate.action").session(admin).param("ldapUrl", TestLdap.url()).param("basedn", TestLdap.PEOPLE)
				.param("ldapAccount", LdapServer.BIND_DN).param("ldapPassword", LdapServer.BIND_PASSWORD).param("loginAccount", "cn").param("ldapUid", "uid"));
		// Imports the directory's users into the program before the CAS sign-in is tried.
		mvc.perform(post("/console/user/sync.action").session(admin));

		// A new, unauthenticated session reused by every request below, so attributes set during
		// the CAS return stay visible to the final checks.
		MockHttpSession session = new MockHttpSession();
		// MockMvc needs the context path both in the URI and in contextPath; the expected redirect
		// therefore carries the /smartforms prefix.
		mvc.perform(get("/smartforms/console/index.action").contextPath("/smartforms").session(session)).andExpect(redirectedUrl("/smartforms/console/cas/login.action"));
		String toCas = mvc.perform(get("/smartforms/console/cas/login.action").contextPath("/smartforms").session(session)).andReturn().getResponse().getRedirectedUrl();
		// indexOf finds the start of "service=" and +8 skips those eight characters, so everything
		// after it up to the end of the URL is taken and decoded; this assumes service is the last
		// query parameter.
		String service = URLDecoder.decode(toCas.substring(toCas.indexOf("service=") + 8), StandardCharsets.UTF_8);
		assertTrue(toCas.startsWith(System.getProperty("sso.cas.loginUrl")));

		// Talks to the real CAS server directly, outside MockMvc, because its login page is not
		// part of the mocked app.
		HttpURLConnection login = (HttpURLConnection) new URL(System.getProperty("sso.cas.loginUrl")).openConnection();
		// Redirects are not followed, so the Location header (the way back into the app) can be
		// read.
		login.setInstanceFollowRedirects(false);
		login.setDoOutput(true);
		// Writing to the output stream makes this a POST; the service URL is encoded again because
		// it travels as a form field.
		login.getOutputStream().write(("service=" + URLEncoder.encode(service, StandardCharsets.UTF_8) + "&username=zhangsan&password=zhangsan123").getBytes(StandardCharsets.UTF_8));
		URI back = URI.create(login.getHeaderField("Location"));
		assertEquals(302, login.getResponseCode());

		// Only the path and the still-encoded raw query of the Location are replayed, because its
		// host is not the mock server; MockMvc's default host gives the absolute localhost
		// redirect.
		mvc.perform(get(back.getPath() + "?" + back.getRawQuery()).contextPath("/smartforms").session(session))
				.andExpect(redirectedUrl("http://localhost/smartforms/console/cas/login.action"));
		assertEquals("zhangsan", session.getAttribute("_currUserName"));
		// The same index request that redirected at the start now renders the console view.
		mvc.perform(get("/smartforms/console/index.action").contextPath("/smartforms").session(session)).andExpect(view().name("/console/index"));
	}
}
