package com.taldelor.smartforms.controller.bpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.MimeMessage;
import javax.servlet.Filter;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.web.subject.WebSubject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockPageContext;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.icegreen.greenmail.util.GreenMail;
import com.taldelor.smartforms.SpringWebTestBase;
import com.taldelor.smartforms.dao.GenericDao;
import com.taldelor.smartforms.entity.OrgLdapSource;
import com.taldelor.smartforms.entity.bpm.BpmActivityMeta;
import com.taldelor.smartforms.entity.bpm.BpmGlobalConfig;
import com.taldelor.smartforms.entity.bpm.BpmOriginalPushMsg;
import com.taldelor.smartforms.entity.bpm.BpmProcessFollowed;
import com.taldelor.smartforms.entity.bpm.BpmTaskInfo;
import com.taldelor.smartforms.ldap.TestLdap;
import com.taldelor.smartforms.service.DatApplicationService;
import com.taldelor.smartforms.service.DetFormDefineService;
import com.taldelor.smartforms.service.OrgEmployeeService;
import com.taldelor.smartforms.service.OrgLdapSourceService;
import com.taldelor.smartforms.service.bpm.BpmActivityMetaService;
import com.taldelor.smartforms.service.bpm.BpmGlobalConfigService;
import com.taldelor.smartforms.service.bpm.BpmInstanceInfoService;
import com.taldelor.smartforms.service.bpm.BpmInstanceSyncSignalService;
import com.taldelor.smartforms.service.bpm.BpmProcessFollowedService;
import com.taldelor.smartforms.service.bpm.BpmProcessMetaService;
import com.taldelor.smartforms.service.bpm.BpmPushMsgToTaskInfoService;
import com.taldelor.smartforms.service.bpm.BpmTaskInfoService;
import com.taldelor.smartforms.taglib.lombardi.BpmActivityRoutingTag;
import com.taldelor.smartforms.taglib.lombardi.BpmAuditRecordListTag;
import com.taldelor.smartforms.taglib.lombardi.BpmExecutionInfoTag;
import com.taldelor.smartforms.taglib.lombardi.BpmRoutingToolbarTag;
import com.taldelor.smartforms.taglib.lombardi.BpmSubmitNoteTag;
import com.taldelor.smartforms.utils.AESUtil;
import com.taldelor.smartforms.utils.SmartformsAuthUtils;
import com.taldelor.smartforms.webload.WebRequestArgsFilter;

import bpm.BpmStandIn;
import ldap.LdapServer;
import mail.MailServer;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPubSub;

/**
 * Workflow at work against the BPM stand-in run in-process on the test's database: the save with __bpmrouting as the
 * routing toolbar posts it, the task centre, task actions, toolbar data, the workflow tags and delegation, with three LDAP users
 * A (zhangsan), B (lisi), C (wangwu). New tasks reach BpmTaskInfo through the push messages the stand-in writes (pullOrigMsg's service).
 */
public class BpmWorkflowRuntimeTest extends SpringWebTestBase {

	/**
	 * Process app and BPD ids sent as __procAppId and __bpdId on every routed save, in the gateway
	 * setup and in the followed-process record.
	 */
	private static final String APP = LeaveProcess.APP, BPD = LeaveProcess.BPD;
	/**
	 * Started once per class in startStandIns and stopped in stopStandIns; its port() builds the
	 * BPM server host written into the config before each test.
	 */
	private static BpmStandIn bpm;
	/**
	 * SMTP server whose port is saved into the system configuration by the remind test; the
	 * reminder mail is read back from it.
	 */
	private static GreenMail mail;
	/**
	 * Static so the one-time setup in process runs only while appId is still null; formId is used
	 * to open a blank form in startToB and in the refusal test.
	 */
	private static String appId, formId;

	/**
	 * Sessions of the admin and of zhangsan, lisi and wangwu, signed in again before every test so
	 * that no test reuses another's session.
	 */
	private MockHttpSession admin, a, b, c;
	/**
	 * Employee numbers read from each session's _currUserNum attribute; empA is the delegate in
	 * the delegation rule and empC is the passby recipient that is queried.
	 */
	private String empA, empB, empC;

	@BeforeClass
	public static void startStandIns() throws Exception {
		// Port 0 is passed, and the real port is read back through port() rather than assumed.
		bpm = BpmStandIn.start(0);
		mail = MailServer.start(0, 0);
	}

	@AfterClass
	public static void stopStandIns() {
		bpm.stop();
		mail.stop();
	}

	/**
	 * Looks up a bean by type in the web application context; every service and DAO used by the
	 * tests comes through here.
	 */
	private <T> T bean(Class<T> type) {
		return wac.getBean(type);
	}

	@Before
	public void process() throws Exception {
		// MockMvc applies the filters in the given order, the Shiro filter first and then
		// WebRequestArgsFilter, on every request the tests perform.
		mvc = MockMvcBuilders.webAppContextSetup(wac).addFilters(wac.getBean("shiroFilter", Filter.class), new WebRequestArgsFilter()).build();
		admin = signIn();
		// The first config is rewritten and saved before each test: status on, server host at the
		// in-process BPM port, admin credentials, and psubMsg enabled.
		BpmGlobalConfig cfg = bean(BpmGlobalConfigService.class).getFirstActConfig();
		cfg.setConfigStatus("on");
		cfg.setBpmServerHost("http://localhost:" + bpm.port() + "/");
		cfg.setBpmAdminName("superAdmin");
		cfg.setBpmAdminPsw("password");
		cfg.setBpmformsHost("http://localhost/");
		cfg.setPsubMsg("enabled");
		bean(BpmGlobalConfigService.class).save(cfg);
		// The snapshot is fetched for every test, but its id is only needed by the gateway lookup
		// inside the one-time block.
		String snapshotId = LeaveProcess.snapshot(mvc, admin);
		// appId is assigned only at the end of the block, so if any step throws it stays null and
		// the next test repeats the whole setup.
		if (appId == null) {
			// 组织机构的LDAP数据源 (BPM用户属性 ldapUid) 和同步来的三个用户
			post_(admin, "/console/orgLdapSource/saveOrUpdate.action", "ldapUrl", TestLdap.url(), "basedn", TestLdap.PEOPLE, "ldapAccount", LdapServer.BIND_DN,
					"ldapPassword", LdapServer.BIND_PASSWORD, "loginAccount", "cn", "ldapUid", "uid", "ldapEmail", "mail", "ldapName", "sn", "bpmEmployeeId", "ldapUid");
			// Any LDAP source still lacking a BPM employee id attribute is given ldapUid and
			// updated before the sync, so synced users get a BPM id.
			for (OrgLdapSource src : bean(OrgLdapSourceService.class).getAllLdapSources()) {
				if (src.getBpmEmployeeId() == null) {
					src.setBpmEmployeeId("ldapUid");
					bean(GenericDao.class).update(src);
				}
			}
			post_(admin, "/console/user/sync.action");
			// 网关: 天数大于3时经总监审批
			BpmActivityMeta gateway = bean(BpmActivityMetaService.class).getBpmActivityMetaBySnapshot("bpdid:sf-gateway", snapshotId).get(0);
			// The single condition sends result_0 when the int field days is greater than 3. route
			// posts days=5 by default, so a default save continues to the director node, while the
			// task-centre test posts days=2.
			post_(admin, "/console/bpm/activitymeta/saveGatewayCfg.xsp", "snapshotUid", snapshotId, "bpdId", BPD, "procAppId", APP, "params",
					"[{\"activityId\":\"" + gateway.getActivityId() + "\",\"sortNum\":0,\"routeVarName\":[\"result_0\"],\"routeConditons\":[{\"routeVarName\":\"result_0\","
							+ "\"fieldName\":\"days\",\"compareOptr\":\">\",\"fieldVal\":\"3\",\"fieldValType\":\"int\"}]}]");
			// 应用、表单 (流程标签) 和三个用户的应用权限
			post_(admin, "/console/datapp/createdatapp.action", "appName", "BPMRUNAPP", "appTitle", "请假");
			String app = bean(DatApplicationService.class).getDatApplicationByName("BPMRUNAPP").getAppId();
			// Grants create permission to the admin and the three synced users, each looked up by
			// CN to get the employee number.
			for (String user : new String[] {"superAdmin", "zhangsan", "lisi", "wangwu"}) {
				post_(admin, "/console/datapp/authority/add.action", "appid", app, "authorityType", "manager", "type", "employee",
						"docPermit[]", "create", "objId[]", bean(OrgEmployeeService.class).getUserByCN(user).getEmpNum());
			}
			// The form body holds the execution-info and routing tags, both bound to workflow code
			// LEAVE and to the taskId request parameter.
			post_(admin, "/console/detform/createform/" + app + ".action", "datApplication.appId", app, "formName", "BPMRUNFORM", "formTitle", "请假单",
					"formContent", "<sot:bpmexecinfo workflowCode=\"LEAVE\" taskId=\"${param.taskId}\"/><sot:bpmrouting workflowCode=\"LEAVE\" taskId=\"${param.taskId}\"/>");
			formId = bean(DetFormDefineService.class).loadByName(app, "BPMRUNFORM").getFormId();
			appId = app;
		}
		a = signIn("zhangsan");
		b = signIn("lisi");
		c = signIn("wangwu");
		// The numbers come from the session attributes that the login set, so a login that failed
		// leaves them null.
		empA = (String) a.getAttribute("_currUserNum");
		empB = (String) b.getAttribute("_currUserNum");
		empC = (String) c.getAttribute("_currUserNum");
	}

	/**
	 * Logs in on a fresh session with the password user + "123"; the response is not checked here.
	 */
	private MockHttpSession signIn(String user) throws Exception {
		MockHttpSession session = new MockHttpSession();
		mvc.perform(post("/console/user/login.xsp").session(session).param("username", user).param("password", user + "123"));
		return session;
	}

	/**
	 * params are read as name/value pairs, two at a time; an odd count throws
	 * ArrayIndexOutOfBoundsException on the last name.
	 */
	private MvcResult post_(MockHttpSession session, String url, String... params) throws Exception {
		MockHttpServletRequestBuilder req = post(url).session(session);
		for (int i = 0; i < params.length; i += 2) {
			req.param(params[i], params[i + 1]);
		}
		return mvc.perform(req).andReturn();
	}

	/**
	 * Decodes the body as UTF-8 before parsing, since the controllers return Chinese text in their
	 * JSON.
	 */
	private JSONObject json(MockHttpSession session, String url, String... params) throws Exception {
		return JSON.parseObject(post_(session, url, params).getResponse().getContentAsString(StandardCharsets.UTF_8));
	}

	/**
	 * Builds the nickname(number); string that the owner and target-user fields take, e.g.
	 * nickname lisi with number 7 gives lisi(7);.
	 */
	private String owner(MockHttpSession user) {
		return user.getAttribute("_currUserNickName") + "(" + user.getAttribute("_currUserNum") + ");";
	}

	/**
	 * the form's save with the fields the workflow tags put on the page (bpmexecinfo, bpmrouting) and the ones the routing toolbar
	 * adds (__bpmrouting, authcode, __targetUserId, __targetNodeId); returns the redirect (or the written script)
	 */
	private String route(MockHttpSession user, String docId, String taskId, String act, String... kv) throws Exception {
		String path = "/console/datdoc/save/" + appId + "/" + docId + ".action";
		MockHttpServletRequestBuilder req = post(path).servletPath(path).session(user).param("__docuid", docId).param("__appid", appId)
				.param("__formname", "BPMRUNFORM").param("__procAppId", APP).param("__bpdId", BPD).param("__wfcode", "LEAVE")
				.param("__workflowId", bean(BpmProcessMetaService.class).getBpmProcessMetaByCode("LEAVE").getWorkflowId())
				.param("__bpmrouting", act).param("authcode", SmartformsAuthUtils.getAuthCode()).param("docTitle", "请假");
		// days=5 is added unless "days" appears in kv; contains checks names and values alike, so
		// a value equal to "days" also suppresses it.
		if (!java.util.Arrays.asList(kv).contains("days")) {
			req.param("days", "5");
		}
		// A null taskId means a first submit, with empty task, snapshot and instance fields;
		// otherwise they come from the first BpmTaskInfo row of the task, which must exist.
		if (taskId == null) {
			req.param("__taskId", "").param("__snapshotId", "").param("__instanceId", "");
		} else {
			BpmTaskInfo task = bean(BpmTaskInfoService.class).getTaskInfoByTaskId(taskId).get(0);
			req.param("__taskId", taskId).param("__taskNodeId", task.getNodeId()).param("__snapshotId", task.getSnapshotBpdId()).param("__instanceId", task.getInstanceId());
		}
		// Caller pairs are appended after the defaults, so a repeated name such as
		// __nextOwner_0_num is sent twice.
		for (int i = 0; i < kv.length; i += 2) {
			req.param(kv[i], kv[i + 1]);
		}
		MockHttpServletResponse response = mvc.perform(req).andReturn().getResponse();
		pull();
		// Returns the redirect target when one is set, otherwise the body, such as a script the
		// controller wrote.
		return response.getRedirectedUrl() != null ? response.getRedirectedUrl() : response.getContentAsString(StandardCharsets.UTF_8);
	}

	/** submits to the next activity (nextOwners_0) with the given next owner */
	private String submit(MockHttpSession user, String docId, String taskId, String nextNodeId, MockHttpSession next, String note) throws Exception {
		// __nextOwner_0 is a fixed x; and __nextOwner_0_num carries the real owner; a null next
		// sends it empty, which the refusal test relies on.
		return route(user, docId, taskId, "__submittask", "__nextNodeId_0", nextNodeId, "__nextOwner_0", "x;",
				"__nextOwner_0_num", next == null ? "" : owner(next), "__yourNote", note);
	}

	/** A opens a new form and submits it to B; returns the document id */
	private String startToB() throws Exception {
		String path = "/console/template/engine/openform/" + appId + "/" + formId + ".xsp";
		// Opening the blank form puts the new document id into the model as docUid.
		String docId = (String) mvc.perform(get(path).servletPath(path).session(a)).andReturn().getModelAndView().getModel().get("docUid");
		// A successful first submit redirects to the action-complete page; any other result fails
		// the test.
		assertEquals("/bpmportal/operation/actioncomplete.xsp", submit(a, docId, null, "bpdid:sf-manager", b, "请批准"));
		return docId;
	}

	/** the push messages the stand-in wrote, turned into task records by pullOrigMsg's service */
	private void pull() {
		// Only unread messages are parsed, oldest first, so tasks are built in the order the BPM
		// server pushed them.
		List<BpmOriginalPushMsg> msgs = bean(GenericDao.class).queryHQL("from BpmOriginalPushMsg where status='unread' order by createTime");
		MockHttpServletRequest request = new MockHttpServletRequest(servletContext);
		for (BpmOriginalPushMsg msg : msgs) {
			bean(BpmPushMsgToTaskInfoService.class).saveParseXmlData(msg.getMsgId(), request, new HashMap<>());
		}
	}

	/** the user's to-do task of the document, from the task centre */
	private String todo(MockHttpSession user, String docId) throws Exception {
		// Scans the first 100 rows of the user's to-do list and returns the first task of the
		// document, or null when there is none.
		for (Object row : json(user, "/bpmportal/center/gettodolist.xsp", "page", "1", "rows", "100").getJSONArray("rows")) {
			if (docId.equals(((JSONObject) row).getString("documentId"))) {
				return ((JSONObject) row).getString("taskId");
			}
		}
		return null;
	}

	/**
	 * Result types of the document's audit records in creation order; tests compare whole lists,
	 * so an extra or reordered record fails them.
	 */
	private List<String> audit(String docId) {
		List<String> types = new ArrayList<>();
		for (Object rec : bean(GenericDao.class).queryHQL("from BpmAuditRecord where documentId=? order by createTime", docId)) {
			types.add(((com.taldelor.smartforms.entity.bpm.BpmAuditRecord) rec).getResultType());
		}
		return types;
	}

	/**
	 * A submits to B, B submits to the director C, and C submits to sf-end. Three submits must
	 * leave three submit audit records, three exchange records and a Completed instance.
	 */
	@Test
	public void documentStartsCommitsThroughTheGatewayAndEnds() throws Exception {
		String doc = startToB();
		String taskB = todo(b, doc);
		assertNotNull(taskB);
		submit(b, doc, taskB, "bpdid:sf-director", c, "同意");
		String taskC = todo(c, doc);
		assertNotNull("天数5, 网关到总监审批", taskC);
		submit(c, doc, taskC, "bpdid:sf-end", null, "总监同意");
		assertEquals("Completed", JSON.parseObject(instance(doc)).getString("executionState"));
		assertEquals(List.of("submit", "submit", "submit"), audit(doc));
		assertEquals(3, bean(GenericDao.class).queryHQL("from BpmInstanceExchangeRecord where documentId=?", doc).size());
	}

	/**
	 * Reads the BPM instance for the document's stored instance id through BpmInstanceUtils and
	 * returns the data member of the JSON message.
	 */
	private String instance(String docId) throws Exception {
		String piid = bean(BpmInstanceInfoService.class).load(docId).getInstanceId();
		MockHttpServletRequest request = new MockHttpServletRequest(servletContext);
		return JSON.parseObject(new com.taldelor.smartforms.utils.bpm.BpmInstanceUtils(bean(BpmGlobalConfigService.class).getFirstActConfig(), true)
				.getInstance(request, piid, true).getMsg()).getString("data");
	}

	/**
	 * A first submit with an empty next owner must throw; the exception two causes deep must carry
	 * the BPM message with CWLLG0204E.
	 */
	@Test
	public void commitWithNoNextOwnerIsRefusedWithTheBpmMessage() throws Exception {
		String path = "/console/template/engine/openform/" + appId + "/" + formId + ".xsp";
		String doc = (String) mvc.perform(get(path).servletPath(path).session(a)).andReturn().getModelAndView().getModel().get("docUid");
		try {
			submit(a, doc, null, "bpdid:sf-manager", null, "没有选人");
			org.junit.Assert.fail("没有下一处理人的提交被接受了");
		} catch (Exception refused) {
			// 页面收到跳到错误页的脚本 (/console/error/500.xsp?errorMsg=...), 信息是BPM的拒绝
			assertTrue(refused.getCause().getCause().getMessage(), refused.getCause().getCause().getMessage().contains("CWLLG0204E"));
		}
	}

	/**
	 * C lists the backable tasks for its task, picks the record of bpdid:sf-manager and rolls back
	 * to it; B then holds a task again, C none, and the third audit record is reject.
	 */
	@Test
	public void rollbackReturnsTheTaskToTheEarlierOwner() throws Exception {
		String doc = startToB();
		submit(b, doc, todo(b, doc), "bpdid:sf-director", c, "同意");
		String taskC = todo(c, doc);
		JSONArray backable = json(c, "/console/bpmtag/routingtoolbar/getBackableTasks.xsp", "taskId", taskC, "documentId", doc).getJSONArray("rollbackTaskList");
		// findFirst().get() throws NoSuchElementException if the manager activity is not in the
		// backable list.
		String toManager = backable.stream().map(JSONObject.class::cast).filter(r -> "bpdid:sf-manager".equals(r.getString("activityBpdId")))
				.findFirst().get().getString("recordId");
		route(c, doc, taskC, "__rollbacktask", "__targetNodeId", toManager, "__yourNote", "退回");
		assertNotNull("B 又收到任务", todo(b, doc));
		assertEquals(null, todo(c, doc));
		assertEquals("reject", audit(doc).get(2));
	}

	/**
	 * B transfers the task to A, A asks C to co-sign, and C's submit returns it to A. The task id
	 * stays the same at every step.
	 */
	@Test
	public void overSignReturnsToTheOriginalOwner() throws Exception {
		String doc = startToB();
		String task = todo(b, doc);
		route(b, doc, task, "__transfertask", "__targetUserId", owner(a), "__yourNote", "转给A");
		assertEquals(task, todo(a, doc));
		route(a, doc, task, "__oversigntask", "__targetUserId", owner(c), "__yourNote", "请C会签");
		assertEquals(task, todo(c, doc));
		// C's co-sign submit names A as owner, and the task must come back to A rather than move
		// on.
		route(c, doc, task, "__submittask", "__nextNodeId_0", "bpdid:sf-manager", "__nextOwner_0_num", owner(a), "__yourNote", "会签意见");
		assertEquals(task, todo(a, doc));
		assertEquals(null, todo(c, doc));
		assertEquals(List.of("submit", "transfer", "oversign", "oversignreturn"), audit(doc));
	}

	/** a query-commit plug-in that answers with a page stops the commit */
	public static class RefusingQueryCommit implements com.taldelor.smartforms.extproperty.bpm.IQueryCommitTaskEvent {
		/**
		 * Ignores every argument and answers with a JSON redirectUrl to the to-do list, which
		 * route must return as the redirect target.
		 */
		@Override
		public String execute(javax.servlet.http.HttpServletRequest request, String appId, String documentId, String instanceId, String taskId,
				org.springframework.util.MultiValueMap<String, String> parameters) {
			return "{\"redirectUrl\":\"redirect:/bpmportal/center/todolist.xsp\"}";
		}
	}

	/**
	 * The plug-in is set on the manager activity only around B's submit and cleared in finally, so
	 * later tests in the class run without it. After the refusal, B still holds the task and only
	 * A's submit is audited.
	 */
	@Test
	public void queryCommitPlugInThatRefusesStopsTheCommit() throws Exception {
		String doc = startToB();
		String task = todo(b, doc);
		BpmActivityMeta manager = bean(BpmActivityMetaService.class).getActivityByTaskId(task, doc);
		manager.setQueryCommitTaskEventCls(RefusingQueryCommit.class.getName());
		bean(GenericDao.class).update(manager);
		try {
			// The expected value is the redirect URL without the redirect: prefix that the plug-in
			// answer carries.
			assertEquals("/bpmportal/center/todolist.xsp", submit(b, doc, task, "bpdid:sf-director", c, "同意"));
		} finally {
			manager.setQueryCommitTaskEventCls(null);
			bean(GenericDao.class).update(manager);
		}
		assertEquals(task, todo(b, doc));
		assertEquals(List.of("submit"), audit(doc));
	}

	/**
	 * C creates a rule delegating to empA and turns on transfer. B's submit to C then lands with A
	 * and leaves one authorize record. Stopping the rule and rolling back returns the task to C;
	 * startAuthorityAtOnce then moves that open task to A before the rule is stopped again and
	 * deleted.
	 */
	@Test
	public void delegationRuleInForceSendsTheNewTaskToTheDelegateAndApplyNowTransfersOpenTasks() throws Exception {
		String doc = startToB();
		String workflowId = bean(BpmProcessMetaService.class).getBpmProcessMetaByCode("LEAVE").getWorkflowId();
		// Effect and invalid time are both today's date, so the rule is in force only on the day
		// the test runs.
		String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
		// The rule name carries the document id, so the record search below matches only this
		// run's rule.
		String rule = json(c, "/workflow/bpm/AuthorizationRule/createOrUpdate.xsp", "workflowIds[]", workflowId, "ruleName", "C休假" + doc, "licensedTo", empA,
				"effectTime", today, "invalidTime", today, "ruleMode", "normal").getString("authorizationRuleId");
		assertTrue(json(c, "/workflow/bpm/AuthorizationRule/updateAuthorizeTransfer.xsp", "authorizationRuleId", rule).getBooleanValue("state"));
		try {
			submit(b, doc, todo(b, doc), "bpdid:sf-director", c, "同意");
			assertNotNull("C 的任务到了 A", todo(a, doc));
			assertEquals(null, todo(c, doc));
			assertEquals(1, json(a, "/workflow/bpm/wfAuthorizeRecord/findByPage.xsp", "page", "1", "rows", "10", "commission", "1", "ruleName", "C休假" + doc).getIntValue("total"));
		} finally {
			// In finally so that a failed assertion still stops the rule and rolls back its
			// records, returning the task to C.
			post_(c, "/workflow/bpm/AuthorizationRule/stopWfAuthorizationRule.xsp", "authorizationRuleIds[]", rule);
			post_(c, "/workflow/bpm/AuthorizationRule/getRollBackRecords.xsp", "authorizationRuleIds[]", rule);
		}
		String taskC = todo(c, doc);
		assertNotNull("停止代理后任务收回给 C", taskC);
		// 立即授权: C 已有的待办转给 A, 再停止收回
		assertTrue(json(c, "/workflow/bpm/AuthorizationRule/startAuthorityAtOnce.xsp", "authorizationRuleIds[]", rule).getBooleanValue("state"));
		assertEquals(taskC, todo(a, doc));
		post_(c, "/workflow/bpm/AuthorizationRule/stopWfAuthorizationRule.xsp", "authorizationRuleIds[]", rule);
		post_(c, "/workflow/bpm/AuthorizationRule/getRollBackRecords.xsp", "authorizationRuleIds[]", rule);
		assertTrue(json(c, "/workflow/bpm/AuthorizationRule/deletWfAuthorizationRule.xsp", "authorizationRuleIds[]", rule).getBooleanValue("state"));
	}

	/**
	 * B is redirected from navtomytask, given the AES-encrypted instance id, to the document in
	 * edit mode with its task id. A's list must show the document, and the diagram model must echo
	 * the plain id. B then ends the process with days=2, and the instance sync runs before B's
	 * done list is read.
	 */
	@Test
	public void taskCentreListsTasksOpensMyTaskAndShowsTheDiagram() throws Exception {
		String doc = startToB();
		String task = todo(b, doc);
		String piid = bean(BpmInstanceInfoService.class).load(doc).getInstanceId();
		// substring drops the redirect: prefix from the view name before the comparison.
		assertEquals("/console/template/engine/opendocument/" + appId + "/" + doc + ".xsp?mode=edit&taskId=" + task,
				mvc.perform(get("/bpmportal/center/navtomytask.xsp").session(b).param("piid", AESUtil.encrypt(piid))).andReturn().getModelAndView().getViewName().substring("redirect:".length()));
		assertTrue(json(a, "/bpmportal/center/getalreadylist.xsp", "page", "1", "rows", "100").getJSONArray("rows").stream()
				.anyMatch(r -> doc.equals(((JSONObject) r).getString("DOCUMENT_ID"))));
		Map<String, Object> diagram = mvc.perform(get("/bpmportal/center/showdiagram2.xsp").session(b).param("instanceId", AESUtil.encrypt(piid)))
				.andReturn().getModelAndView().getModel();
		assertEquals(piid, diagram.get("instanceId"));
		route(b, doc, task, "__submittask", "days", "2", "__nextNodeId_0", "bpdid:sf-end", "__nextOwner_0_num", "", "__yourNote", "不需总监");
		// The done list is read only after this sync call, which the test runs once with false.
		bean(BpmInstanceSyncSignalService.class).updateSyncInstance(false);
		assertTrue(json(b, "/bpmportal/center/getdonelist.xsp", "page", "1", "rows", "100").getJSONArray("rows").stream()
				.anyMatch(r -> doc.equals(((JSONObject) r).getString("DOCUMENT_ID"))));
	}

	@Test
	public void taskActionsPassByRemindRetakeAndCancel() throws Exception {
		// The SMTP settings are saved with the existing cfgId when there is one, otherwise an
		// empty one, and point at GreenMail's SMTP port.
		Map<String, Object> config = mvc.perform(get("/console/sysConfiguration/index.xsp").session(admin)).andReturn().getModelAndView().getModel();
		@SuppressWarnings("unchecked")
		Map<String, Object> cfg = (Map<String, Object>) config.get("config");
		post_(admin, "/console/sysConfiguration/save.xsp", "cfgId", cfg == null ? "" : (String) cfg.get("cfgId"), "SMTPAddress", "localhost",
				"port", String.valueOf(mail.getSmtp().getPort()), "email", "smartforms@localhost", "account", "", "password", "");
		String doc = startToB();
		String task = todo(b, doc);
		assertTrue(json(b, "/bpmportal/operation/passby.xsp", "appId", appId, "documentId", doc, "taskId", task, "reason", "请C阅", "passbyUsers", owner(c)).getBooleanValue("success"));
		// Exactly one passby record must exist for the document addressed to C's employee number.
		assertEquals(1, bean(GenericDao.class).queryHQL("from BpmPassBy where documentId=? and toUserId=?", doc, empC).size());
		assertTrue(json(a, "/bpmportal/operation/userremind.xsp", "appId", appId, "documentId", doc, "reason", "请尽快处理").getBooleanValue("success"));
		// Waits up to 5000 ms for at least one mail; the last received message is then taken as
		// the reminder.
		assertTrue(mail.waitForIncomingEmail(5000, 1));
		MimeMessage remind = mail.getReceivedMessages()[mail.getReceivedMessages().length - 1];
		// The reminder must be addressed to B, the current task owner.
		assertEquals("lisi@smartforms.local", remind.getAllRecipients()[0].toString());

		assertTrue(json(a, "/bpmportal/operation/retake.xsp", "appId", appId, "documentId", doc, "reason", "取回修改").getBooleanValue("success"));
		// retake is posted through json, not route, so pull is called here to turn the resulting
		// push messages into tasks.
		pull();
		assertEquals(null, todo(b, doc));
		assertNotNull("取回到 A 的第一个环节", todo(a, doc));
		assertTrue(json(a, "/bpmportal/operation/cancel.xsp", "appId", appId, "documentId", doc, "reason", "不要了").getBooleanValue("success"));
		// The passby and the reminder add no audit records; only the submit, the retake and the
		// cancel appear.
		assertEquals(List.of("submit", "retake", "cancel"), audit(doc));
	}

	@Test
	public void routingToolbarDataListsActivitiesAndOwners() throws Exception {
		String doc = startToB();
		String piid = bean(BpmInstanceInfoService.class).load(doc).getInstanceId();
		// The instance id goes in the URL path of the routing-toolbar endpoints, not in a
		// parameter.
		JSONObject acts = json(b, "/console/bpmtag/routingtoolbar/getAllHumanActivity/" + piid + ".xsp");
		// Expects exactly three children under the first entry of activityMetas.
		assertEquals(3, acts.getJSONArray("activityMetas").getJSONObject(0).getJSONArray("children").size());
		assertTrue(acts.getBooleanValue("success"));
		JSONObject owners = json(b, "/console/bpmtag/routingtoolbar/getReceivedTasksOwner/" + piid + ".xsp");
		// Owners are keyed by task id; the first owner listed for B's task must be lisi.
		assertEquals("lisi", owners.getJSONArray(todo(b, doc)).getJSONObject(0).getString("empName"));
		assertTrue(json(b, "/console/bpmtag/routingtoolbar/getAllActTask/" + piid + ".xsp").containsKey("success"));
		// At B's task, the first backable record must be the apply activity.
		assertEquals("bpdid:sf-apply", json(b, "/console/bpmtag/routingtoolbar/getBackableTasks.xsp", "taskId", todo(b, doc), "documentId", doc)
				.getJSONArray("rollbackTaskList").getJSONObject(0).getString("activityBpdId"));
	}

	/** renders a workflow tag as the form's JSP does, signed in as the user (Shiro subject of the user's session) */
	private String render(SimpleTagSupport tag, MockHttpSession user, String docId, String taskId) throws Exception {
		// A request carrying the user's session, docUid and appId, the values the tags read when
		// rendered inside the form.
		MockHttpServletRequest request = new MockHttpServletRequest(servletContext);
		request.setSession(user);
		request.setAttribute("docUid", docId);
		request.setAttribute("appId", appId);
		// taskId and edit mode are set only when a task is given.
		if (taskId != null) {
			request.setParameter("taskId", taskId);
			request.setParameter("mode", "edit");
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		response.setCharacterEncoding("UTF-8");
		// The subject is built from the security manager bean and this request and response;
		// subject.execute binds it to the thread while doTag runs.
		Subject subject = new WebSubject.Builder(wac.getBean("securityManager", SecurityManager.class), request, response).buildSubject();
		MockPageContext page = new MockPageContext(servletContext, request, response);
		tag.setJspContext(page);
		subject.execute(() -> {
			tag.doTag();
			return null;
		});
		// The page writer is flushed so that everything the tag wrote reaches the response before
		// it is read.
		page.getOut().flush();
		return response.getContentAsString();
	}

	@Test
	public void workflowTagsRenderOnTheFormAndTheToolbarStaysHidden() throws Exception {
		String doc = startToB();
		String task = todo(b, doc);
		BpmExecutionInfoTag info = new BpmExecutionInfoTag();
		info.setWorkflowCode("LEAVE");
		info.setTaskId(task);
		String html = render(info, b, doc, task);
		// The execution-info tag must emit hidden fields for the current node and for the process
		// app id.
		assertTrue(html, html.contains("name=\"__taskNodeId\" value=\"bpdid:sf-manager\"") && html.contains("name=\"__procAppId\" value=\"" + APP + "\""));
		BpmActivityRoutingTag routing = new BpmActivityRoutingTag();
		routing.setWorkflowCode("LEAVE");
		routing.setTaskId(task);
		html = render(routing, b, doc, task);
		// For the manager task, the routing tag must offer sf-director as next node, plus the
		// owner number field.
		assertTrue(html, html.contains("name=\"__nextNodeId_0\" value=\"bpdid:sf-director\"") && html.contains("name=\"__nextOwner_0_num\""));
		assertTrue(render(new BpmSubmitNoteTag(), b, doc, task).contains("name=\"__yourNote\""));
		BpmAuditRecordListTag audit = new BpmAuditRecordListTag();
		audit.setDocumentId(doc);
		assertTrue(render(audit, b, doc, task).contains("请批准"));
		BpmRoutingToolbarTag toolbar = new BpmRoutingToolbarTag();
		toolbar.setWorkflowCode("LEAVE");
		toolbar.setTaskId(task);
		// The toolbar tag's output, trimmed, must be empty.
		assertEquals("注册码不通过: 工具栏不渲染", "", render(toolbar, b, doc, task).trim());
	}

	@Test
	public void followedProcessesAndPubSubMessagesOnTransfer() throws Exception {
		BpmProcessFollowed follow = new BpmProcessFollowed();
		follow.setFollowName("请假审批");
		follow.setProcessAppId(APP);
		follow.setBpdId(BPD);
		// The followed process is created directly through the service, and A's list must then
		// show it by name.
		bean(BpmProcessFollowedService.class).create(follow);
		assertTrue(json(a, "/console/bpm/procfollowed/getprocfollowed.xsp", "page", "1", "rows", "10").getJSONArray("rows").stream()
				.anyMatch(r -> "请假审批".equals(((JSONObject) r).getString("followName"))));

		BlockingQueue<String> received = new LinkedBlockingQueue<>();
		JedisPubSub listener = new JedisPubSub() {
			@Override
			public void onMessage(String channel, String message) {
				received.add(message);
			}
		};
		JedisPool pool = wac.getBean(JedisPool.class);
		// subscribe blocks until unsubscribe, so it runs on its own thread; try-with-resources
		// returns the pooled connection when it ends.
		Thread sub = new Thread(() -> {
			try (Jedis jedis = pool.getResource()) {
				jedis.subscribe(listener, "bpm_pushmsg_chat");
			}
		});
		sub.start();
		// Redis pub/sub keeps no backlog, so the pause lets the subscription register before the
		// transfer publishes; an earlier message would be lost.
		Thread.sleep(300);
		try {
			String doc = startToB();
			route(b, doc, todo(b, doc), "__transfertask", "__targetUserId", owner(c), "__yourNote", "转给C");
			String msg = received.poll(10, TimeUnit.SECONDS);
			// Other messages on the channel are skipped until one contains bpmtransfer-msg; each
			// poll waits up to 10 seconds, and a null ends the loop.
			while (msg != null && !msg.contains("bpmtransfer-msg")) {
				msg = received.poll(10, TimeUnit.SECONDS);
			}
			assertNotNull("转签后发布了 Redis 消息", msg);
			// The transfer message's documentId must be this test's document.
			assertEquals(doc, JSON.parseObject(msg).getString("documentId"));
		} finally {
			// unsubscribe ends the blocking subscribe; join waits up to 5 seconds so that the
			// check below can require the thread to be finished.
			listener.unsubscribe();
			sub.join(5000);
		}
		assertFalse(sub.isAlive());
	}
}
