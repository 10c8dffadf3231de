/*
 * Checks the SMTP settings page against a GreenMail server that is started before each test. A
 * test mail must arrive with its subject and body. The same settings then point at that server's
 * port after it has been stopped, so a second send has to fail with an error message. saveSmtp
 * first reads the stored config from the index page, so each save carries the existing cfgId, or
 * an empty one when none is stored yet.
 */
package com.taldelor.smartforms.controller;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;

import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.hamcrest.CoreMatchers;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

import com.icegreen.greenmail.util.GreenMail;
import com.taldelor.smartforms.SpringWebTestBase;

import mail.MailServer;

public class SysConfigurationControllerTest extends SpringWebTestBase {

	private GreenMail greenMail;

	@Before
	public void startMail() {
		// The SMTP port is read back from greenMail, not fixed, so the tests depend only on the
		// port the server actually opened.
		greenMail = MailServer.start(0, 0);
	}

	@After
	public void stopMail() {
		greenMail.stop();
	}

	@SuppressWarnings("unchecked")
	private void saveSmtp(MockHttpSession session, int port) throws Exception {
		// The model's config entry can be null on an empty database; the save below then sends an
		// empty cfgId.
		Map<String, Object> config = (Map<String, Object>) mvc.perform(get("/console/sysConfiguration/index.xsp").session(session))
				.andReturn().getModelAndView().getModel().get("config");
		// Account and password are empty strings. regCode and regOrgName are saved along with the
		// mail fields, and regCode is checked again at the end of the test.
		mvc.perform(post("/console/sysConfiguration/save.xsp").session(session).param("cfgId", config == null ? "" : (String) config.get("cfgId"))
				.param("SMTPAddress", "localhost").param("port", String.valueOf(port)).param("email", "smartforms@localhost")
				.param("account", "").param("password", "").param("regCode", "RC1").param("regOrgName", "Org"));
	}

	@Test
	public void testMailArrivesWithItsSubjectAndBodyAndAWrongPortIsReported() throws Exception {
		MockHttpSession session = signIn();
		// The port must be saved before sending, because sendEmail uses the stored settings rather
		// than request parameters for the server.
		saveSmtp(session, greenMail.getSmtp().getPort());
		mvc.perform(post("/console/sysConfiguration/sendEmail.xsp").session(session).param("email", "admin@localhost"))
				.andExpect(jsonPath("$.state").value(true));
		// Delivery is checked on greenMail itself: exactly one message, carrying the subject and
		// plain-text body the controller sends.
		MimeMessage[] received = greenMail.getReceivedMessages();
		assertEquals(1, received.length);
		assertEquals("智能表单邮件发送功能", received[0].getSubject());
		assertEquals("只能表单平台邮件功能发送测试", received[0].getContent());

		// The port is read before stopping, so that exactly this now-closed port can be saved. The
		// next send must then answer state false with a msg containing the failure text.
		int closedPort = greenMail.getSmtp().getPort();
		greenMail.stop();
		saveSmtp(session, closedPort);
		mvc.perform(post("/console/sysConfiguration/sendEmail.xsp").session(session).param("email", "admin@localhost"))
				.andExpect(jsonPath("$.state").value(false)).andExpect(jsonPath("$.msg", CoreMatchers.containsString("邮件发送失败")));
		// After two saves, the index model still shows regCode RC1, so saving the mail fields
		// keeps the registration code.
		mvc.perform(get("/console/sysConfiguration/index.xsp").session(session)).andExpect(model().attribute("regCode", "RC1"));
	}
}
