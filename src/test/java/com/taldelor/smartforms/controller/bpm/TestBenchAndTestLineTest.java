/*
 * Exercises the BPM tester pages, the SQL page, the test page with its e-mail notification and the
 * test-line configuration through MockMvc, against a BpmStandIn HTTP server started once for the
 * whole class. Before each test a new signed-in session is made, and the first active BPM global
 * configuration is switched on and pointed at that server's port with admin credentials, so
 * controller calls that reach the BPM server land on it. Requests are built by call (plain posts
 * whose body is returned as text) or save (configuration pages, which carry the row id read from
 * their index page). Results are checked through JSON text, model attributes, view names,
 * redirects, flash attributes or mail received by a GreenMail server.
 */
package com.taldelor.smartforms.controller.bpm;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.flash;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.icegreen.greenmail.util.GreenMail;
import com.taldelor.smartforms.SpringWebTestBase;
import com.taldelor.smartforms.dao.GenericDao;
import com.taldelor.smartforms.entity.bpm.BpmActivityMeta;
import com.taldelor.smartforms.entity.bpm.BpmGlobalConfig;
import com.taldelor.smartforms.service.bpm.BpmGlobalConfigService;

import bpm.BpmStandIn;
import mail.MailServer;

/**
 * The BPM test bench against the BPM stand-in, the test and editor pages with their e-mail notification,
 * the test-line configuration and its steps.
 */
public class TestBenchAndTestLineTest extends SpringWebTestBase {

	/**
	 * Static because it is set and stopped by the static class-level hooks, and shared by all
	 * tests of the class.
	 */
	private static BpmStandIn bpm;
	/**
	 * Replaced before every test by pointConfigAtStandIn; each request passes it so the
	 * controllers see the signed-in user.
	 */
	private MockHttpSession session;

	@Autowired
	private BpmGlobalConfigService bpmGlobalConfigService;
	@Autowired
	private GenericDao gdao;

	@BeforeClass
	public static void startBpm() throws Exception {
		// Started with port argument 0; the port actually used is read back through bpm.port()
		// when the configuration host is built.
		bpm = BpmStandIn.start(0);
	}

	@AfterClass
	public static void stopBpm() {
		bpm.stop();
	}

	@Before
	public void pointConfigAtStandIn() throws Exception {
		session = signIn();
		BpmGlobalConfig cfg = bpmGlobalConfigService.getFirstActConfig();
		cfg.setConfigStatus("on");
		cfg.setBpmServerHost("http://localhost:" + bpm.port() + "/");
		cfg.setBpmAdminName("superAdmin");
		cfg.setBpmAdminPsw("password");
		bpmGlobalConfigService.save(cfg);
	}

	/**
	 * Parameters come as name/value pairs taken two at a time, so call(url, "tkiid", "t1") sends
	 * tkiid=t1; an odd count makes the last name read past the array and throw.
	 */
	private String call(String url, String... params) throws Exception {
		MockHttpServletRequestBuilder req = post(url).session(session);
		for (int i = 0; i < params.length; i += 2) {
			req.param(params[i], params[i + 1]);
		}
		// The body is decoded as UTF-8 so the Chinese names in the JSON compare correctly with
		// contains.
		return mvc.perform(req).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
	}

	/** posts a configuration page's save with the id of the row shown on its index page (empty when none) */
	@SuppressWarnings("unchecked")
	private MockHttpServletRequestBuilder save(String page, String... params) throws Exception {
		// On the first save the page may hold no config row, or one without cfgId; then an empty
		// cfgId is sent, otherwise the shown row's id is sent so the save updates that row. The
		// builder is returned unperformed, and callers perform it.
		Map<String, Object> config = (Map<String, Object>) mvc.perform(get(page + "/index.xsp").session(session)).andReturn().getModelAndView().getModel().get("config");
		MockHttpServletRequestBuilder req = post(page + "/save.xsp").session(session).param("cfgId", config == null || config.get("cfgId") == null ? "" : (String) config.get("cfgId"));
		for (int i = 0; i < params.length; i += 2) {
			req.param(params[i], params[i + 1]);
		}
		return req;
	}

	/**
	 * Returns the first capture group of the first match, e.g. "\"piid\":\"([^\"]+)\"" on
	 * {"piid":"p1"} gives p1; with no match the assertion fails with the whole response as its
	 * message.
	 */
	private static String first(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(text, m.find());
		return m.group(1);
	}

	@Test
	public void testBenchStartsReadsCommitsSearchesAndDeletesAnInstance() throws Exception {
		String started = call("/bpmportal/tester/startProcess.xsp", "procAppId", "2066.sf-demo-app", "bpdId", "25.sf-demo-leave");
		// Both ids are cut from the start response's raw JSON text rather than parsed, so each key
		// must occur with a string value.
		String piid = first("\"piid\":\"([^\"]+)\"", started), tkiid = first("\"tkiid\":\"([^\"]+)\"", started);
		assertTrue(call("/bpmportal/tester/getTaskDetails.xsp", "tkiid", tkiid).contains("\"name\":\"提交申请\""));
		// The commit names superAdmin as the next task's user and expects the finished state in
		// the reply.
		assertTrue(call("/bpmportal/tester/commitTask.xsp", "tkiid", tkiid, "nextUser", "superAdmin").contains("STATE_FINISHED"));
		assertTrue(call("/bpmportal/tester/getInstance.xsp", "piid", piid).contains("部门经理审批"));
		assertTrue(call("/bpmportal/tester/searchInstance.xsp", "bpdName", "请假审批").contains(piid));
		assertTrue(call("/bpmportal/tester/deleteInstance.xsp", "instId", piid).contains("\"deleted\":true"));
		assertTrue(call("/bpmportal/tester/getInstance.xsp", "piid", piid).contains("does not exist"));
		mvc.perform(get("/bpmportal/tester/processtest.xsp").session(session)).andExpect(model().attributeExists("jvminfo"));
		// The SQL page returns rows as column-name-to-value maps, and the check is exact list
		// equality, so only one superAdmin row may match.
		mvc.perform(post("/bpmportal/tester/dbsqlexec.xsp").session(session).param("sqltext", "select EMP_NAME from ORG_EMPLOYEE where EMP_NAME = 'superAdmin'"))
				.andExpect(model().attribute("sqlResult", List.of(Map.of("EMP_NAME", "superAdmin"))));
	}

	@Test
	public void sqlPageReportsABadStatementsError() throws Exception {
		// A failing statement still renders the dbsql view, with the exception in the model under
		// error.
		Map<String, Object> model = mvc.perform(post("/bpmportal/tester/dbsqlexec.xsp").session(session).param("sqltext", "select * from NO_SUCH_TABLE"))
				.andExpect(view().name("/bpmportal/tester/dbsql")).andReturn().getModelAndView().getModel();
		// the page shows the exception and its cause, the database's message
		Throwable cause = ((Exception) model.get("error")).getCause();
		// The cause's message, from the database, must name the missing table; the cause itself is
		// the assertion message.
		assertTrue(String.valueOf(cause), cause.getMessage().contains("NO_SUCH_TABLE"));
	}

	@Test
	public void testPageSendsTheActivityMailAndTheEditorPageOpens() throws Exception {
		// The SMTP port handed to the system configuration is read from the running server, and
		// the finally block stops the server even when an assertion fails.
		GreenMail greenMail = MailServer.start(0, 0);
		try {
			// Points the system's SMTP settings at the local mail server with an empty account and
			// password; the save's result is not checked.
			mvc.perform(save("/console/sysConfiguration", "SMTPAddress", "localhost", "port", String.valueOf(greenMail.getSmtp().getPort()),
					"email", "smartforms@localhost", "account", "", "password", ""));
			// the activity the test page names, with e-mail notification on
			BpmActivityMeta meta = new BpmActivityMeta();
			meta.setActivityId("bpm_actymeta:testable");
			meta.setActivityBpdId("bpdid:f2b759efe8461a7c:-45515efb:15a7d3dd39e:-7f90");
			meta.setSnapshotId("2064.deb16e07-bf92-4af4-b202-9801425298a0");
			meta.setEmailNotification("enabled");
			gdao.save(meta);
			// The notification's title is what the received mail's subject must equal, and its
			// recipient what the first address must be.
			call("/console/bpm/email/notification/saveOrUpdate.xsp", "activityId", meta.getActivityId(), "recipients", "tester@localhost", "title", "测试页通知");

			// Opening the test page is the step that sends the mail, and its model must carry name
			// set to the expected label.
			mvc.perform(get("/console/testable/index.xsp").session(session)).andExpect(view().name("/portal/testable/test"))
					.andExpect(model().attribute("name", "名称"));
			// Waits up to 10000 ms for one message; the call returns false on timeout, which fails
			// the assertion before the array is read.
			assertTrue(greenMail.waitForIncomingEmail(10000, 1));
			MimeMessage mail = greenMail.getReceivedMessages()[0];
			assertEquals("测试页通知", mail.getSubject());
			assertEquals("tester@localhost", mail.getAllRecipients()[0].toString());
			mvc.perform(get("/console/testable/code.xsp").session(session)).andExpect(view().name("/portal/codeMirror/index"));
		} finally {
			greenMail.stop();
		}
	}

	@SuppressWarnings("unchecked")
	@Test
	public void testLineConfigurationIsKeptAndShown() throws Exception {
		// The save redirects to the index with id=success and a flash message, whether it inserts
		// the row or updates one left by another test.
		mvc.perform(save("/console/testlineConfiguration", "account", "superAdmin", "login", "http://localhost:8080/smartforms/console/user/login.xsp"))
				.andExpect(redirectedUrl("/console/testlineConfiguration/index.action?id=success")).andExpect(flash().attribute("msg", "保存成功"));
		Map<String, Object> config = (Map<String, Object>) mvc.perform(get("/console/testlineConfiguration/index.xsp").session(session))
				.andExpect(view().name("/testline/config/api/index")).andReturn().getModelAndView().getModel().get("config");
		assertEquals("superAdmin", config.get("account"));
		// the next save updates the same row
		mvc.perform(save("/console/testlineConfiguration", "account", "lisi"));
		Map<String, Object> updated = (Map<String, Object>) mvc.perform(get("/console/testlineConfiguration/index.xsp").session(session))
				.andReturn().getModelAndView().getModel().get("config");
		assertEquals("lisi", updated.get("account"));
		// An equal cfgId after the second save shows it updated the row instead of adding one.
		assertEquals(config.get("cfgId"), updated.get("cfgId"));
	}

	@Test
	public void testLineStepAgainstAWrongUrlReportsTheFailure() throws Exception {
		// A login URL on localhost port 1 makes the step's connection fail; the step must answer
		// state false with a message containing refused instead of throwing.
		mvc.perform(save("/console/testlineConfiguration", "login", "http://localhost:1/smartforms/console/user/login.xsp", "account", "superAdmin", "password", "password"));
		mvc.perform(post("/console/testlineApi/login.xsp").session(session)).andExpect(jsonPath("$.state").value(false))
				.andExpect(jsonPath("$.msg", containsString("refused")));
	}
}
