/*
 * Runs workflow administration against the BpmStandIn HTTP server, which is started once per
 * class. Before every test the console's BPM config is saved and cached to point at that server.
 * Helpers build what a real submission would leave behind: doc saves a DatDocument, start starts
 * the process and stores a BpmInstanceInfo, commit commits a task, and failedInstance drives an
 * instance into the Failed state. msgs reads the push messages stored for an instance, and pull
 * feeds one to the pull endpoint, which turns it into BpmTaskInfo rows. The KPI tests insert
 * metadata, instance, task and exchange rows directly and then read the report endpoints.
 */
package com.taldelor.smartforms.controller.bpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.servlet.Filter;
import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.cookie.Cookie;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.xml.sax.InputSource;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.icegreen.greenmail.util.GreenMail;
import com.taldelor.smartforms.SpringWebTestBase;
import com.taldelor.smartforms.dao.GenericDao;
import com.taldelor.smartforms.entity.DatApplication;
import com.taldelor.smartforms.entity.DatDocument;
import com.taldelor.smartforms.entity.OrgLdapSource;
import com.taldelor.smartforms.entity.bpm.BpmActivityMeta;
import com.taldelor.smartforms.entity.bpm.BpmArchivedInstanceInfo;
import com.taldelor.smartforms.entity.bpm.BpmGlobalConfig;
import com.taldelor.smartforms.entity.bpm.BpmInstanceExchangeRecord;
import com.taldelor.smartforms.entity.bpm.BpmInstanceInfo;
import com.taldelor.smartforms.entity.bpm.BpmOriginalPushMsg;
import com.taldelor.smartforms.entity.bpm.BpmProcessCata;
import com.taldelor.smartforms.entity.bpm.BpmProcessMeta;
import com.taldelor.smartforms.entity.bpm.BpmProcessSnapshot;
import com.taldelor.smartforms.entity.bpm.BpmTaskInfo;
import com.taldelor.smartforms.exentity.BpmCommonBusObject;
import com.taldelor.smartforms.service.OrgLdapSourceService;
import com.taldelor.smartforms.service.bpm.BpmActivityMetaService;
import com.taldelor.smartforms.service.bpm.BpmArchivedInstanceInfoService;
import com.taldelor.smartforms.service.bpm.BpmBatchOperationService;
import com.taldelor.smartforms.service.bpm.BpmGlobalConfigService;
import com.taldelor.smartforms.service.bpm.BpmInstanceSyncSignalService;
import com.taldelor.smartforms.service.bpm.BpmProcessMetaService;
import com.taldelor.smartforms.service.bpm.BpmProcessSnapshotService;
import com.taldelor.smartforms.service.bpm.BpmKpiReportService;
import com.taldelor.smartforms.utils.CacheUtil;
import com.taldelor.smartforms.utils.bpm.BpmClientUtils;
import com.taldelor.smartforms.utils.bpm.BpmInstanceTokenUtils;
import com.taldelor.smartforms.utils.bpm.BpmInstanceUtils;
import com.taldelor.smartforms.utils.bpm.BpmProcessUtils;
import com.taldelor.smartforms.utils.bpm.BpmRoutingBoVarUtils;
import com.taldelor.smartforms.utils.bpm.BpmTaskUtils;
import com.taldelor.smartforms.webload.WebRequestArgsFilter;

import bpm.BpmStandIn;
import bpm.BpmStandInTokens;
import mail.MailServer;

/**
 * Workflow administration: push messages, instance sync, instance admin, admin repairs, KPI reports and logs,
 * against the IBM BPM stand-in run in-process on the test's database.
 */
public class BpmAdminOperationsTest extends SpringWebTestBase {

	/**
	 * The process app, process definition and snapshot ids used for every instance started here,
	 * and the console application that the test documents belong to.
	 */
	private static final String APP = "2066.sf-demo-app", BPD = "25.sf-demo-leave", SNAP = "2064.sf-demo-v1", DEMO_APP = "appid:bpmadmin";
	/**
	 * Static so that one server serves the whole class; created in startStandIn and stopped in
	 * stopStandIn.
	 */
	private static BpmStandIn bpm;
	/**
	 * Static because stopStandIn is static and has no autowired fields; it needs the context to
	 * reach the snapshot service.
	 */
	private static WebApplicationContext context;
	/** 本类建立的缺省快照（其他测试没有建立时），结束时删除 */
	private static String ownSnapshotId;

	@Autowired
	private GenericDao gdao;
	@Autowired
	private BpmGlobalConfigService bpmGlobalConfigService;
	@Autowired
	private BpmActivityMetaService bpmActivityMetaService;
	@Autowired
	private BpmProcessSnapshotService bpmProcessSnapshotService;
	@Autowired
	private BpmProcessMetaService bpmProcessMetaService;
	@Autowired
	private OrgLdapSourceService orgLdapSourceService;
	@Autowired
	private BpmBatchOperationService bpmBatchOperationService;
	@Autowired
	private BpmInstanceSyncSignalService bpmInstanceSyncSignalService;
	@Autowired
	private BpmArchivedInstanceInfoService bpmArchivedInstanceInfoService;

	private MockHttpSession session;
	private BpmGlobalConfig cfg;
	/**
	 * A plain mock request with no session or parameters, passed as the first argument of the BPM
	 * utility calls.
	 */
	private final MockHttpServletRequest request = new MockHttpServletRequest();

	@BeforeClass
	public static void startStandIn() throws Exception {
		// The actual port is read later through bpm.port() when the config is pointed at the
		// server.
		bpm = BpmStandIn.start(0);
	}

	@AfterClass
	public static void stopStandIn() throws Exception {
		bpm.stop();
		if (ownSnapshotId != null) {
			// Fetched through the saved context, since this static method cannot use the autowired
			// service.
			context.getBean(BpmProcessSnapshotService.class).delete(Collections.singletonList(ownSnapshotId));
		}
	}

	@Before
	public void pointConfigAtStandIn() throws Exception {
		// Stored for stopStandIn, which runs after the last test and cannot read the instance
		// field wac.
		context = wac;
		// web.xml 中 Shiro 之后的 WebRequestArgsFilter: 服务记日志时读取它记下的当前用户
		mvc = MockMvcBuilders.webAppContextSetup(wac).addFilters(wac.getBean("shiroFilter", Filter.class), new WebRequestArgsFilter())
				.defaultResponseCharacterEncoding(StandardCharsets.UTF_8).build();
		session = signIn();
		// The first active config is changed in place: switched on, pointed at this run's server
		// port, given the admin account and a disabled push webhook. The port can differ from run
		// to run, so this is rewritten before every test.
		cfg = bpmGlobalConfigService.getFirstActConfig();
		cfg.setConfigStatus("on");
		cfg.setBpmServerHost("http://localhost:" + bpm.port() + "/");
		cfg.setBpmAdminName("superAdmin");
		cfg.setBpmAdminPsw("password");
		cfg.setPushWebhook("disabled");
		bpmGlobalConfigService.save(cfg);
		// The same object is also put in the cache, so readers of the cached entry see the host
		// and account just saved.
		CacheUtil.putCache("_sysTmpData", "__cakGlBpmCfg", cfg);
		// BPM的用户名是本程序帐号的名字
		List<OrgLdapSource> sources = orgLdapSourceService.getAllLdapSources();
		// With no source at all, one source mapping BPM employee ids to empName is saved. Existing
		// sources are switched to empName in the loop instead; that loop still iterates the
		// original empty list, so it does not touch the new source.
		if (sources.isEmpty()) {
			OrgLdapSource source = new OrgLdapSource();
			source.setOrgLdapId("ldapSource:bpmadmin");
			source.setBpmEmployeeId("empName");
			gdao.save(source);
		}
		for (OrgLdapSource source : sources) {
			if (!"empName".equals(source.getBpmEmployeeId())) {
				source.setBpmEmployeeId("empName");
				gdao.update(source);
			}
		}
		// The default snapshot is created and its activity metadata synced only when no metadata
		// exists for BPD yet. Its id is remembered, so stopStandIn deletes only a snapshot this
		// class made.
		if (bpmActivityMetaService.getBpmActivityMetaList("", BPD).isEmpty()) {
			post_("/console/bpm/processSnapshot/createOrUpdate.xsp", "snapshotName", "请假审批缺省快照", "bpdName", "请假审批", "processAppId", APP, "bpdId", BPD);
			ownSnapshotId = bpmProcessSnapshotService.getProcessSnapshotMeta(APP, BPD, null).getSnapshotId();
			post_("/console/bpm/processSnapshot/sysncActivityMeta.xsp", "snapshotIds[]", ownSnapshotId);
		}
		JdbcTemplate jdbc = new JdbcTemplate(wac.getBean("dataSource", DataSource.class));
		// lisi_wf and wfadmin are inserted with plain SQL as platform employees with ids
		// empid:<name> and mail <name>@localhost. The NOT EXISTS guard keeps repeated @Before runs
		// at one row each. The transfer and mail tests depend on these rows.
		for (String name : new String[] { "lisi_wf", "wfadmin" }) {
			jdbc.update("insert into ORG_EMPLOYEE (EMP_NUM, EMP_NAME, NICK_NAME, EMAIL, EMP_PASSWORD, EMP_TYPE) select ?, ?, ?, ?, '5f4dcc3b5aa765d61d8327deb882cf99', 'platform'"
					+ " from dual where not exists (select 1 from ORG_EMPLOYEE where EMP_NUM = ?)", "empid:" + name, name, name, name + "@localhost", "empid:" + name);
		}
	}

	/**
	 * kv holds name, value pairs. The body is decoded as UTF-8, matching the response encoding set
	 * on mvc.
	 */
	private String post_(String url, String... kv) throws Exception {
		MockHttpServletRequestBuilder req = post(url).session(session);
		for (int i = 0; i < kv.length; i += 2) {
			req.param(kv[i], kv[i + 1]);
		}
		return mvc.perform(req).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
	}

	/**
	 * The signed-in user's employee number, used as creator and as the expected assignee of
	 * started tasks.
	 */
	private String me() {
		return (String) session.getAttribute("_currUserNum");
	}

	/** 应用下的一个文档 */
	private String doc(String title) throws Exception {
		// The demo application is saved on first use and reused afterwards. Each document gets a
		// random id, so no two calls share a document.
		DatApplication app = gdao.findById(DatApplication.class, DEMO_APP);
		if (app == null) {
			app = new DatApplication();
			app.setAppId(DEMO_APP);
			app.setAppName("BPMADMIN");
			app.setAppTitle("流程管理");
			gdao.save(app);
		}
		DatDocument doc = new DatDocument();
		doc.setDocumentId("docid:" + UUID.randomUUID());
		doc.setDatApplication(app);
		doc.setFormName("leave");
		doc.setCreator(me());
		doc.setCreateTime(new Timestamp(System.currentTimeMillis()));
		// documentData is a DOM parsed from XML holding only docTitle. title is inserted as is, so
		// it must not contain XML special characters.
		doc.setDocumentData(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader("<root><docTitle>" + title + "</docTitle></root>"))));
		gdao.save(doc);
		return doc.getDocumentId();
	}

	/** 以管理员启动流程（如提交文档），记下实例信息（如CommitTaskRouterService），返回实例数据 */
	private JSONObject start(String docId, String nextOwner) {
		BpmCommonBusObject pubBo = new BpmCommonBusObject();
		pubBo.setDocumentId(docId);
		pubBo.setCreatorId("superAdmin");
		// With nextOwner null the next owners stay unset; failedInstance relies on this.
		if (nextOwner != null) {
			BpmRoutingBoVarUtils.setNextOwners(0, pubBo, Arrays.asList(nextOwner));
		}
		// startProcess returns a map whose startProcessMsg holds the server's JSON. Its data
		// object supplies piid, name, processTemplateName and the tasks used below.
		JSONObject data = JSON.parseObject(new BpmProcessUtils(cfg, true).startProcess(request, APP, BPD, "", pubBo, null)
				.get("startProcessMsg").getMsg()).getJSONObject("data");
		// The record's id is the document id, which is how info() finds it. It is stored as Active
		// and STATE_RUNNING with SNAP as its snapshot, whatever state the server reported.
		BpmInstanceInfo info = new BpmInstanceInfo();
		info.setDocumentId(docId);
		info.setAppId(DEMO_APP);
		info.setInstanceId(data.getString("piid"));
		info.setInstanceName(data.getString("name"));
		info.setFirstTaskId(data.getJSONArray("tasks").getJSONObject(0).getString("tkiid"));
		info.setBpdId(BPD);
		info.setBpdName(data.getString("processTemplateName"));
		info.setProcessAppId(APP);
		info.setSnapshotBpdId(SNAP);
		info.setInstanceExecState("Active");
		info.setInstanceState("STATE_RUNNING");
		info.setCreator(me());
		info.setCreateTime(new Timestamp(System.currentTimeMillis()));
		info.setUpdateTime(info.getCreateTime());
		gdao.save(info);
		return data;
	}

	private String firstTask(JSONObject data) {
		// Works both on start's data and on instance() data, since both carry a tasks array with
		// tkiid.
		return data.getJSONArray("tasks").getJSONObject(0).getString("tkiid");
	}

	private JSONObject instance(String piid) {
		// Asks the server every time, so the returned state reflects pauses, moves and commits
		// made since the start.
		return JSON.parseObject(new BpmInstanceUtils(cfg, true).getInstance(request, piid, true).getMsg()).getJSONObject("data");
	}

	/** 提交任务，pubBo如CommitTaskRouterService所传：文档ID和下一环节处理人 */
	private boolean commit(String tkiid, String docId, String nextOwner) {
		BpmCommonBusObject pubBo = new BpmCommonBusObject();
		pubBo.setDocumentId(docId);
		if (nextOwner != null) {
			BpmRoutingBoVarUtils.setNextOwners(0, pubBo, Arrays.asList(nextOwner));
		}
		// An empty error list from findErrorResult means success. A commit refused by the server,
		// for example on a paused instance, gives false.
		return BpmClientUtils.findErrorResult(new BpmTaskUtils(cfg, true).commitTask(request, tkiid, "同意", pubBo, null)).isEmpty();
	}

	/** 启动后把令牌移到部门经理审批：该环节没有处理人，实例出错 */
	private String failedInstance(String docId) {
		String piid = start(docId, null).getString("piid");
		// A fresh instance has a single child token under the root; it is moved to
		// bpdid:sf-manager, and the state must then be Failed.
		String tokenId = instance(piid).getJSONObject("executionTree").getJSONObject("root").getJSONArray("children").getJSONObject(0).getString("tokenId");
		new BpmInstanceUtils(cfg, true).moveToken(request, tokenId, piid, "bpdid:sf-manager");
		assertEquals("Failed", instance(piid).getString("executionState"));
		return piid;
	}

	/** 替身写入的该实例的推送消息，按时间 */
	private List<String> msgs(String piid) {
		// Ordered by createTime, so the tests can pick messages by position. In these tests index
		// 0 answers notuse, and index 1 creates the first task record.
		List<BpmOriginalPushMsg> list = gdao.queryHQL("from BpmOriginalPushMsg where instanceId=? order by createTime", piid);
		return list.stream().map(BpmOriginalPushMsg::getMsgId).collect(Collectors.toList());
	}

	/** 解析推送消息（如推送消息解析器，不登录） */
	private String pull(String msgId) throws Exception {
		// No session: the endpoint answers JSON whose result field is done, undone or notuse in
		// these tests.
		return JSON.parseObject(mvc.perform(get("/console/bpm/taskInfo/pullOrigMsg.xsp").param("msgId", msgId)).andReturn().getResponse()
				.getContentAsString(StandardCharsets.UTF_8)).getString("result");
	}

	/**
	 * More than one row for a taskId would mean a message was processed twice; the tests assert a
	 * single row.
	 */
	private List<BpmTaskInfo> tasks(String taskId) {
		return gdao.queryHQL("from BpmTaskInfo where taskId=?", taskId);
	}

	private BpmInstanceInfo info(String docId) {
		return gdao.findById(BpmInstanceInfo.class, docId);
	}

	@Test
	public void pushMessagesBecomeTaskRecordsThroughThePlugInAndTheJobsStartAndStop() throws Exception {
		String piid = start(doc("推送"), "superAdmin").getString("piid");
		BpmProcessSnapshot snapshot = bpmProcessSnapshotService.getProcessSnapshotMeta(APP, BPD, SNAP);
		// The plug-in class is set on the snapshot only for the pulls below. The finally block
		// clears it again, so a failing pull does not leave it set for later tests.
		snapshot.setPushMsgEvent("com.taldelor.smartforms.extproperty.bpm.DemoBpmPushMsgEvent");
		gdao.update(snapshot);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		List<String> results = new ArrayList<>();
		try {
			// System.out is swapped to capture what the plug-in prints, and the finally block
			// restores it.
			System.setOut(new PrintStream(printed, true, "UTF-8"));
			for (String msgId : msgs(piid)) {
				results.add(pull(msgId));
			}
		} finally {
			System.setOut(out);
			snapshot.setPushMsgEvent(null);
			gdao.update(snapshot);
		}
		// The first message answers notuse. The second answers done and creates the task record
		// that is checked next.
		assertEquals(Arrays.asList("notuse", "done"), results);
		BpmTaskInfo task = tasks(firstTask(instance(piid))).get(0);
		assertEquals("提交申请", task.getTaskName());
		assertEquals("Received", task.getTaskStatus());
		assertEquals(me(), task.getAssignedTo());
		// The plug-in must have printed the id of the second message.
		assertTrue(printed.toString("UTF-8").contains("msgId: " + msgs(piid).get(1)));

		// Starting the resolver with a 60 timeSpan succeeds, a second start without timeSpan is
		// refused, and switching it off succeeds. The trigger is switched on and off, and
		// syncSignal then reports resolverStatus false.
		assertTrue(JSON.parseObject(post_("/console/bpm/taskInfo/resolver.xsp", "syncFlag", "on", "timeSpan", "60")).getBooleanValue("success"));
		assertFalse(JSON.parseObject(post_("/console/bpm/taskInfo/resolver.xsp", "syncFlag", "on")).getBooleanValue("success"));
		assertTrue(JSON.parseObject(post_("/console/bpm/taskInfo/resolver.xsp", "syncFlag", "off")).getBooleanValue("success"));
		assertTrue(JSON.parseObject(post_("/console/bpm/taskInfo/trigger.xsp", "signalFlag", "on")).getBooleanValue("success"));
		assertTrue(JSON.parseObject(post_("/console/bpm/taskInfo/trigger.xsp", "signalFlag", "off")).getBooleanValue("success"));
		assertEquals(false, mvc.perform(get("/console/bpm/taskInfo/syncSignal.xsp").session(session)).andReturn().getModelAndView().getModel().get("resolverStatus"));
	}

	@Test
	public void aFlaggedFailedInstanceIsReadAgainAndMailsTheWorkflowAdministrator() throws Exception {
		// A mail server just for this test, stopped in the finally block.
		GreenMail mail = MailServer.start(0, 0);
		@SuppressWarnings("unchecked")
		Map<String, Object> syscfg = (Map<String, Object>) mvc.perform(get("/console/sysConfiguration/index.xsp").session(session)).andReturn()
				.getModelAndView().getModel().get("config");
		// Points the system mail settings at this server, keeping cfgId when a config is already
		// stored.
		post_("/console/sysConfiguration/save.xsp", "cfgId", syscfg == null ? "" : (String) syscfg.get("cfgId"), "SMTPAddress", "localhost",
				"port", String.valueOf(mail.getSmtp().getPort()), "email", "smartforms@localhost", "account", "", "password", "");
		BpmProcessMeta meta = bpmProcessMetaService.getBpmProcessMeta(APP, BPD);
		// own records whether the process meta was created here. If so, it is deleted afterwards;
		// otherwise only the previous workflow admin is restored.
		boolean own = meta == null;
		if (own) {
			meta = new BpmProcessMeta();
			meta.setWorkflowId("bpm_procmeta:bpmadmin");
			meta.setWorkflowName("请假审批");
			meta.setProcessAppId(APP);
			meta.setBpdId(BPD);
		}
		String admin = meta.getWorkflowAdmin();
		// Uses the name(empid:...); form. wfadmin, inserted in @Before with wfadmin@localhost, is
		// the recipient asserted below.
		meta.setWorkflowAdmin("流程管理员(empid:wfadmin);");
		if (own) {
			gdao.save(meta);
		} else {
			gdao.update(meta);
		}
		try {
			String docId = doc("出错");
			String piid = failedInstance(docId);
			// Both syncs run before the checks. The stored state must end as Failed, and exactly
			// one mail to the workflow admin must arrive, with the instance id in its subject.
			bpmBatchOperationService.updateSyncInstanceTaskStatus(docId);
			bpmInstanceSyncSignalService.updateSyncInstance(false);
			assertEquals("Failed", info(docId).getInstanceExecState());
			assertEquals(1, mail.getReceivedMessages().length);
			assertEquals("流程实例（ID=" + piid + "）发生错误，请检查！", mail.getReceivedMessages()[0].getSubject());
			assertEquals("wfadmin@localhost", mail.getReceivedMessages()[0].getAllRecipients()[0].toString());
		} finally {
			mail.stop();
			if (own) {
				gdao.delete(meta);
			} else {
				meta.setWorkflowAdmin(admin);
				gdao.update(meta);
			}
		}
	}

	@Test
	public void instancesAreListedPausedResumedTerminatedRetriedViewedAndArchived() throws Exception {
		String docId = doc("管理");
		String piid = start(docId, "superAdmin").getString("piid");
		// The admin list is filtered by instance id and shows the state reported by the server.
		assertEquals("Active", JSON.parseObject(post_("/console/bpm/instanceadmin/listallinst.xsp", "page", "1", "rows", "10", "instanceId", piid))
				.getJSONArray("rows").getJSONObject(0).getString("executionState"));
		// pause takes instanceIds[] and a reason, and the server must then report Suspended. The
		// list filtered by Suspended must include this instance.
		assertTrue(JSON.parseObject(post_("/console/bpm/instanceadmin/pause.xsp", "instanceIds[]", piid, "reason", "检查")).getBooleanValue("success"));
		assertEquals("Suspended", instance(piid).getString("executionState"));
		JSONArray suspended = JSON.parseObject(post_("/console/bpm/instanceadmin/listallinst.xsp", "page", "1", "rows", "100", "instanceStatus", "Suspended"))
				.getJSONArray("rows");
		assertTrue(suspended.stream().anyMatch(row -> piid.equals(((JSONObject) row).getString("instanceId"))));
		assertTrue(JSON.parseObject(post_("/console/bpm/instanceadmin/resume.xsp", "instanceIds[]", piid)).getBooleanValue("success"));
		// viewinstance takes the instance id in the path and answers the server's instance JSON.
		assertEquals("Active", JSON.parseObject(mvc.perform(get("/console/bpm/instanceadmin/viewinstance/" + piid + ".xsp").session(session)).andReturn()
				.getResponse().getContentAsString(StandardCharsets.UTF_8)).getJSONObject("data").getString("executionState"));
		// terminate must change both the server's state and the stored BpmInstanceInfo to
		// Terminated.
		assertTrue(JSON.parseObject(post_("/console/bpm/instanceadmin/terminate.xsp", "instanceIds[]", piid)).getBooleanValue("success"));
		assertEquals("Terminated", instance(piid).getString("executionState"));
		assertEquals("Terminated", info(docId).getInstanceExecState());
		// Pausing a terminated instance is refused, and the server's error message names the
		// state.
		JSONObject refused = JSON.parseObject(post_("/console/bpm/instanceadmin/pause.xsp", "instanceIds[]", piid));
		assertFalse(refused.getBooleanValue("success"));
		assertTrue(refused.getJSONObject("error").getString("msg").contains("is in the state Terminated"));

		String failedDoc = doc("重试");
		String failed = failedInstance(failedDoc);
		// Before the retry, a next owner is set on the failed instance through setInstancePubBo.
		// The retry then creates a second task, and tasks[1] must carry this name.
		BpmCommonBusObject owners = new BpmCommonBusObject();
		BpmRoutingBoVarUtils.setNextOwners(0, owners, Arrays.asList("superAdmin"));
		new BpmInstanceUtils(cfg, true).setInstancePubBo(request, failed, owners);
		assertTrue(JSON.parseObject(post_("/console/bpm/instanceadmin/retry.xsp", "instanceId", failed)).getBooleanValue("success"));
		assertEquals("部门经理审批", instance(failed).getJSONArray("tasks").getJSONObject(1).getString("name"));

		List<Cookie> cookies = new ArrayList<>();
		// Archiving needs a BPM login cookie, and doLogin fills the list. create returns the
		// document ids it archived, here just docId. The archive keeps the instance JSON with its
		// Terminated state.
		new BpmClientUtils(cfg, true).doLogin("superAdmin", "password", cookies);
		assertEquals(Arrays.asList(docId), bpmArchivedInstanceInfoService.create(cookies.get(0), Arrays.asList(docId)));
		BpmArchivedInstanceInfo archived = bpmArchivedInstanceInfoService.loadByInstId(piid);
		assertTrue(archived.getInstanceDetails().contains("\"executionState\":\"Terminated\""));
	}

	@Test
	public void theTokensOfAnInstanceAreCombinedAndATaskIsTransferredForAnotherUser() throws Exception {
		String piid = start(doc("合并"), "superAdmin").getString("piid");
		// BpmStandInTokens adds a second root token at bpdid:sf-apply, so the instance holds two
		// tokens before they are combined.
		BpmStandInTokens.addToken(bpm, piid, "bpdid:sf-apply");
		assertEquals(2, BpmInstanceTokenUtils.getAllRootTokens(new BpmInstanceUtils(cfg, true).getInstance(request, piid, true).getMsg()).size());
		// combinetoken takes the instance id in the path. Afterwards a single token is left, at
		// bpdid:sf-manager.
		assertEquals(200, JSON.parseObject(post_("/console/bpm/adminact/combinetoken/" + piid + ".xsp")).getIntValue("code"));
		JSONArray tokens = instance(piid).getJSONObject("executionTree").getJSONObject("root").getJSONArray("children");
		assertEquals(1, tokens.size());
		assertEquals("bpdid:sf-manager", tokens.getJSONObject(0).getString("flowObjectId"));

		String docId = doc("转签");
		String tkiid = firstTask(start(docId, "superAdmin"));
		// Moves the signed-in user's task to lisi_wf, given in the name(empid:...); form. On the
		// server the task is then assigned to lisi_wf, the BPM user name under the empName mapping
		// set in @Before.
		JSONObject result = JSON.parseObject(post_("/console/bpm/adminact/insteadOfTransfer.xsp", "taskId", tkiid, "documentId", docId,
				"fromUserId", me(), "targetUser", "李四(empid:lisi_wf);", "note", "代为转签"));
		// The response msg serves as the assertion message, so a refusal shows its reason.
		assertTrue(result.getString("msg"), result.getBooleanValue("success"));
		JSONObject task = JSON.parseObject(new BpmTaskUtils(cfg, true).getTaskDetails(request, tkiid, true).getMsg()).getJSONObject("data");
		assertEquals("lisi_wf", task.getString("assignedTo"));
	}

	@Test
	public void kpiReportsCountInstancesAndTasksOfTenAndTwentySecondsAverageFifteen() throws Exception {
		// bpd and node are used only by this test, and all of their rows are inserted directly,
		// bypassing the server.
		String bpd = "25.kpi", node = "bpdid:kpi-review";
		BpmProcessCata cata = new BpmProcessCata();
		cata.setCataId("bpm_procata:kpi");
		cata.setCataName("KPI分类");
		cata.setParentCataId("0");
		BpmProcessMeta meta = new BpmProcessMeta();
		meta.setWorkflowId("bpm_procmeta:kpi");
		meta.setWorkflowName("KPI流程");
		meta.setWorkflowCode("KPI");
		meta.setWorkflowCataId(cata.getCataId());
		meta.setBpdId(bpd);
		meta.setCreateTime(new Timestamp(System.currentTimeMillis()));
		BpmActivityMeta acty = new BpmActivityMeta();
		acty.setActivityId("bpm_actymeta:kpi");
		acty.setBpdId(bpd);
		acty.setActivityBpdId(node);
		acty.setActivityName("审核");
		acty.setActivityType("activity");
		acty.setBpmTaskType("UserTask");
		acty.setType("activity");
		gdao.save(Arrays.asList(cata, meta, acty));
		// t0 is one minute ago. Task i is created at t0 and its submit record at t0 + i * 10000
		// ms, so task 1 took 10 s and task 2 took 20 s.
		long t0 = System.currentTimeMillis() - 60000;
		for (int i = 1; i <= 2; i++) {
			BpmInstanceInfo inst = new BpmInstanceInfo();
			inst.setDocumentId("doc:kpi-" + i);
			inst.setInstanceId("91400" + i);
			inst.setBpdId(bpd);
			// Instance 1 Completed and instance 2 Active give 2 in total, 1 complete and 1 active.
			inst.setInstanceExecState(i == 1 ? "Completed" : "Active");
			BpmTaskInfo task = new BpmTaskInfo();
			task.setInfoId("taskinfo:kpi-" + i);
			task.setTaskId("914000" + i);
			task.setInstanceId(inst.getInstanceId());
			task.setDocumentId(inst.getDocumentId());
			task.setBpdId(bpd);
			task.setNodeId(node);
			task.setCreateTime(new Timestamp(t0));
			BpmInstanceExchangeRecord submit = new BpmInstanceExchangeRecord();
			submit.setRecordId("bpm_exchrec:kpi-" + i);
			submit.setTaskId(task.getTaskId());
			submit.setCreateTime(new Timestamp(t0 + i * 10000));
			gdao.save(Arrays.asList(inst, task, submit));
		}
		JSONObject qty = JSON.parseObject(json("/console/bpm/kpireport/getinstqtystat.xsp")).getJSONArray("rows").stream()
				.map(row -> (JSONObject) row).filter(row -> "KPI".equals(row.getString("workflowCode"))).findFirst().get();
		assertEquals(Arrays.asList(2, 1, 1), Arrays.asList(qty.getIntValue("instanceTtlCount"), qty.getIntValue("completeCount"), qty.getIntValue("activeCount")));
		// wfidCode is workflowId@@workflowCode. Each activity's cost appears in a column named
		// after the node id without punctuation: bpdid:kpi-review becomes
		// bpdidkpireview_ttlcostime.
		JSONArray costs = JSON.parseObject(json("/console/bpm/kpireport/getactycostime.xsp", "wfidCode", "bpm_procmeta:kpi@@KPI")).getJSONArray("rows");
		assertEquals(Arrays.asList(10.0, 20.0), Arrays.asList(costs.getJSONObject(0).getDouble("bpdidkpireview_ttlcostime"),
				costs.getJSONObject(1).getDouble("bpdidkpireview_ttlcostime")));

		List<String> errors = new ArrayList<>();
		// Collects the ERROR events of BpmKpiReportService, so the test can assert that averaging
		// logged none.
		AppenderSkeleton appender = new AppenderSkeleton() {
			@Override
			protected void append(LoggingEvent event) {
				if (event.getLevel().isGreaterOrEqual(Level.ERROR)) {
					errors.add(event.getRenderedMessage());
				}
			}

			@Override
			public void close() {
			}

			@Override
			public boolean requiresLayout() {
				return false;
			}
		};
		org.apache.log4j.Logger.getLogger(BpmKpiReportService.class).addAppender(appender);
		try {
			// (10 + 20) / 2 = 15 s, which must be shown as the text for under one minute.
			JSONObject avg = JSON.parseObject(json("/console/bpm/kpireport/getactyavgcostime.xsp", "wfidCode", "bpm_procmeta:kpi@@KPI"))
					.getJSONArray("rptdatas").getJSONObject(0);
			assertEquals("审核", avg.getString("actyBpdName"));
			assertEquals("小于1分钟", avg.getString("avgcostime"));
		} finally {
			// Removed in finally, so the appender does not outlive this test.
			org.apache.log4j.Logger.getLogger(BpmKpiReportService.class).removeAppender(appender);
		}
		assertEquals("the average 15.0 is read as a number", Collections.emptyList(), errors);
	}

	@Test
	public void kpiReportsTakeATaskOpenEightMinutesFortyThreeSecondsWhole() throws Exception {
		BpmProcessMeta meta = new BpmProcessMeta();
		meta.setWorkflowId("bpm_procmeta:kpicost");
		meta.setWorkflowCode("KPICOST");
		meta.setBpdId("25.kpicost");
		BpmActivityMeta acty = new BpmActivityMeta();
		acty.setActivityId("bpm_actymeta:kpicost");
		acty.setBpdId(meta.getBpdId());
		acty.setActivityBpdId("bpdid:kpicost");
		acty.setActivityType("activity");
		acty.setBpmTaskType("UserTask");
		acty.setType("activity");
		BpmTaskInfo task = new BpmTaskInfo();
		task.setInfoId("taskinfo:kpicost");
		task.setTaskId("922001");
		task.setInstanceId("92200");
		task.setBpdId(meta.getBpdId());
		task.setNodeId(acty.getActivityBpdId());
		// 523000 ms ago is 8 min 43 s. With no submit record the task is still open, so its cost
		// must fall between 522 and 540 s, leaving room for run time.
		task.setCreateTime(new Timestamp(System.currentTimeMillis() - 523000));
		gdao.save(Arrays.asList(meta, acty, task));
		double cost = JSON.parseObject(json("/console/bpm/kpireport/getactycostime.xsp", "wfidCode", "bpm_procmeta:kpicost@@KPICOST"))
				.getJSONArray("rows").getJSONObject(0).getDoubleValue("bpdidkpicost_ttlcostime");
		assertTrue("an open task of 8 min 43 s costs about 523 s, not " + cost, cost >= 522 && cost < 540);
		assertEquals("0.14", JSON.parseObject(json("/console/bpm/kpireport/getactyavgcostime.xsp", "wfidCode", "bpm_procmeta:kpicost@@KPICOST"))
				.getJSONArray("rptdatas").getJSONObject(0).getString("avgcostime"));
	}

	/**
	 * Same as post_, but as a GET.
	 */
	private String json(String url, String... kv) throws Exception {
		MockHttpServletRequestBuilder req = get(url).session(session);
		for (int i = 0; i < kv.length; i += 2) {
			req.param(kv[i], kv[i + 1]);
		}
		return mvc.perform(req).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
	}

	@Test
	public void theRedoLogThePushMessageLogWithBodiesAndTheTaskInfoListAreRead() throws Exception {
		String docId = doc("日志");
		JSONObject data = start(docId, "superAdmin");
		String piid = data.getString("piid");
		JSONObject comment = new JSONObject();
		comment.put("actionType", "submit");
		comment.put("note", "提交申请");
		comment.put("creator", me());
		comment.put("createTime", System.currentTimeMillis());
		// Adds a comment JSON to the instance. The redo log for the document must return it, with
		// the creator shown as the display name followed by the employee number in parentheses.
		new BpmInstanceUtils(cfg, true).addComment(request, piid, comment.toJSONString());
		JSONObject log = JSON.parseArray(post_("/console/bpm/redolog/getLogs.xsp", "documentId", docId)).getJSONObject(0);
		assertEquals("submit", log.getString("actionType"));
		assertEquals("系统超级管理员(" + me() + ")", log.getString("creator"));

		// The second push message is pulled once, then must appear in the push log for today's
		// range.
		String msgId = msgs(piid).get(1);
		pull(msgId);
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
		assertTrue(post_("/console/bpm/pushMsgLog/getPushMsgLog.xsp", "page", "1", "rows", "1000", "sdate", today, "edate", today).contains(msgId));
		BpmOriginalPushMsg body = (BpmOriginalPushMsg) mvc.perform(get("/console/bpm/pushMsgLog/viewMsgBody.xsp").session(session).param("msgId", msgId))
				.andReturn().getModelAndView().getModel().get("msgBody");
		// The stored body is the raw event XML, whose kind element names the activity-ready event.
		assertTrue(body.getMsgBody().contains("<mon:kind mon:version=\"2010-11-11\">bpmnx:ACTIVITY_READY</mon:kind>"));
		// Filters by the application and form name that doc() sets. The list must include the
		// first task under TASKID.
		JSONArray todo = JSON.parseObject(post_("/console/bpm/taskInfo/findByPage.xsp", "page", "1", "rows", "100", "appId", DEMO_APP, "formName", "leave"))
				.getJSONArray("data");
		assertTrue(todo.stream().anyMatch(row -> firstTask(data).equals(((JSONObject) row).getString("TASKID"))));
	}

	@Test
	public void aTaskCreatedEventMakesAToDoAndOnceClosedTheSyncClosesIt() throws Exception {
		String docId = doc("待办");
		String piid = start(docId, "superAdmin").getString("piid");
		String tkiid = firstTask(instance(piid));
		// The task-created message makes a Received record. After the commit, the next message
		// answers undone and leaves the record open. The two syncs then close it as STATE_FINISHED
		// while keeping a single row.
		assertEquals("done", pull(msgs(piid).get(1)));
		assertEquals("Received", tasks(tkiid).get(0).getTaskStatus());
		assertTrue(commit(tkiid, docId, "superAdmin"));
		assertEquals("undone", pull(msgs(piid).get(2)));
		bpmBatchOperationService.updateSyncInstanceTaskStatus(docId);
		bpmInstanceSyncSignalService.updateSyncInstance(false);
		assertEquals(1, tasks(tkiid).size());
		assertEquals("Closed", tasks(tkiid).get(0).getTaskStatus());
		assertEquals("STATE_FINISHED", tasks(tkiid).get(0).getTaskState());
	}

	@Test
	public void aMessageAlreadyProcessedIsNotProcessedTwice() throws Exception {
		String piid = start(doc("重复"), "superAdmin").getString("piid");
		String msgId = msgs(piid).get(1);
		// Pulling the same message a second time answers undone and adds no second task row.
		assertEquals("done", pull(msgId));
		assertEquals("undone", pull(msgId));
		assertEquals(1, tasks(firstTask(instance(piid))).size());
	}

	@Test
	public void aPausedInstanceRefusesACommitUntilResumed() throws Exception {
		String docId = doc("暂停");
		String piid = start(docId, "superAdmin").getString("piid");
		String tkiid = firstTask(instance(piid));
		// While paused, the commit is refused and the task stays Received. After resume the same
		// commit succeeds, and the next step appears as tasks[1].
		post_("/console/bpm/instanceadmin/pause.xsp", "instanceIds[]", piid);
		assertFalse(commit(tkiid, docId, "superAdmin"));
		assertEquals("Received", instance(piid).getJSONArray("tasks").getJSONObject(0).getString("status"));
		post_("/console/bpm/instanceadmin/resume.xsp", "instanceIds[]", piid);
		assertTrue(commit(tkiid, docId, "superAdmin"));
		assertEquals("部门经理审批", instance(piid).getJSONArray("tasks").getJSONObject(1).getString("name"));
	}
}
