/*
 * Exercises the workflow-design console pages and the BPM client utilities against BpmStandIn and
 * SchedulerStandIn servers. Both servers run in the test JVM, start once per class and are
 * addressed through their port() values. Before each test, @Before signs in again and rewrites the
 * first active global config to point at those servers, which undoes any host or admin changes an
 * earlier test saved. Most tests first call snapshot() for a synced process snapshot. They then
 * drive controllers through the post_, view and json helpers, and check results through responses,
 * services or GenericDao. Some tests skip the controllers and call BpmProcessUtils, BpmTaskUtils
 * and BpmInstanceUtils with a bare MockHttpServletRequest.
 */
package com.taldelor.smartforms.controller.bpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.flash;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.ResultActions;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jayway.jsonpath.JsonPath;
import com.taldelor.smartforms.SpringWebTestBase;
import com.taldelor.smartforms.constant.bpm.InstanceTokenType;
import com.taldelor.smartforms.dao.GenericDao;
import com.taldelor.smartforms.entity.DatApplication;
import com.taldelor.smartforms.entity.DatBpmGatewayRule;
import com.taldelor.smartforms.entity.DetFormDefine;
import com.taldelor.smartforms.entity.bpm.BpmActivityMeta;
import com.taldelor.smartforms.entity.bpm.BpmEmailNotification;
import com.taldelor.smartforms.entity.bpm.BpmGlobalConfig;
import com.taldelor.smartforms.exentity.BpmCommonBusObject;
import com.taldelor.smartforms.exentity.BpmInstanceToken;
import com.taldelor.smartforms.exentity.BpmRouteConditionResult;
import com.taldelor.smartforms.exentity.HttpReturnStatus;
import com.taldelor.smartforms.service.DatBpmGatewayRuleService;
import com.taldelor.smartforms.service.DatRuleService;
import com.taldelor.smartforms.service.DroolsEngineService;
import com.taldelor.smartforms.service.bpm.BpmActivityMetaService;
import com.taldelor.smartforms.service.bpm.BpmGlobalConfigService;
import com.taldelor.smartforms.utils.HttpClientUtils;
import com.taldelor.smartforms.utils.bpm.BpmClientUtils;
import com.taldelor.smartforms.utils.bpm.BpmInstanceTokenUtils;
import com.taldelor.smartforms.utils.bpm.BpmInstanceUtils;
import com.taldelor.smartforms.utils.bpm.BpmOrganizeUtils;
import com.taldelor.smartforms.utils.bpm.BpmProcessUtils;
import com.taldelor.smartforms.utils.bpm.BpmRoutingBoVarUtils;
import com.taldelor.smartforms.utils.bpm.BpmTaskUtils;

import bpm.BpmStandIn;
import scheduler.SchedulerStandIn;

/**
 * Workflow design against the IBM BPM and Quartz scheduler stand-ins run in-process on the test's database.
 */
public class BpmWorkflowDesignTest extends SpringWebTestBase {

	/**
	 * Used as the processAppId and bpdId in snapshot queries, diagram pages and startProcess
	 * calls.
	 */
	private static final String APP = "2066.sf-demo-app", BPD = "25.sf-demo-leave";
	private static BpmStandIn bpm;
	private static SchedulerStandIn scheduler;

	@Autowired
	private BpmGlobalConfigService bpmGlobalConfigService;
	@Autowired
	private BpmActivityMetaService bpmActivityMetaService;
	@Autowired
	private DatBpmGatewayRuleService datBpmGatewayRuleService;
	@Autowired
	private DatRuleService datRuleService;
	@Autowired
	private GenericDao gdao;

	/**
	 * Replaced before every test by a new signIn().
	 */
	private MockHttpSession session;

	@BeforeClass
	public static void startStandIns() throws Exception {
		// The port actually used is read back through port() rather than assumed.
		bpm = BpmStandIn.start(0);
		scheduler = SchedulerStandIn.start(0);
	}

	@AfterClass
	public static void stopStandIns() {
		// Stopped only after the whole class has run, so no test may stop them.
		bpm.stop();
		scheduler.stop();
	}

	@Before
	public void pointConfigAtStandIns() throws Exception {
		session = signIn();
		// Config is persisted, so these fields are reset every time. One test saves bpmadmin as
		// the admin and another saves localhost:1 as the host. Without this reset, later tests
		// would inherit those values.
		BpmGlobalConfig cfg = bpmGlobalConfigService.getFirstActConfig();
		cfg.setConfigStatus("on");
		cfg.setBpmServerHost("http://localhost:" + bpm.port() + "/");
		cfg.setSchedulerHost("http://localhost:" + scheduler.port() + "/");
		cfg.setBpmAdminName("superAdmin");
		cfg.setBpmAdminPsw("password");
		bpmGlobalConfigService.save(cfg);
	}

	/**
	 * Params alternate name and value, so an odd count throws ArrayIndexOutOfBoundsException. The
	 * trailing underscore keeps this method from hiding the statically imported post.
	 */
	private ResultActions post_(String url, String... params) throws Exception {
		org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder req = post(url).session(session);
		for (int i = 0; i < params.length; i += 2) {
			req.param(params[i], params[i + 1]);
		}
		return mvc.perform(req);
	}

	/**
	 * Only for handlers that return a view. getModelAndView() is null for JSON replies, and the
	 * chained call would throw NullPointerException.
	 */
	private Map<String, Object> view(String url, String... params) throws Exception {
		org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder req = get(url).session(session);
		for (int i = 0; i < params.length; i += 2) {
			req.param(params[i], params[i + 1]);
		}
		return mvc.perform(req).andReturn().getModelAndView().getModel();
	}

	/**
	 * Decodes the body as UTF-8 so that Chinese names in JsonPath filters match.
	 */
	private String json(String url, String... params) throws Exception {
		return post_(url, params).andReturn().getResponse().getContentAsString(java.nio.charset.StandardCharsets.UTF_8);
	}

	/** 流程分类、流程元数据和缺省快照（同步过环节），与其他流程测试共用 */
	private String snapshot() throws Exception {
		// meta() calls this on every lookup. Later assertions (such as a total of 1 after a copy
		// is deleted) rely on repeated calls returning the same snapshot rather than adding
		// another.
		return LeaveProcess.snapshot(mvc, session);
	}

	private BpmActivityMeta meta(String activityBpdId) throws Exception {
		// Takes the first match and throws IndexOutOfBoundsException if the activity is absent
		// from the snapshot.
		return bpmActivityMetaService.getBpmActivityMetaBySnapshot(activityBpdId, snapshot()).get(0);
	}

	@Test
	public void globalConfigCreatesTheBpmAdminAndAppliesThePool() throws Exception {
		// The account must exist before save.xsp points the config at it.
		post_("/console/bpm/config/createbpmadmin.xsp", "adminName", "bpmadmin", "adminPsw", "secret1").andExpect(jsonPath("$.success").value(true));
		// The config's bpmClientTimeout of 12345 is checked below as the socket timeout of the
		// shared connection pool, so saving the config must also reconfigure that pool.
		post_("/console/bpm/config/save.xsp", "configId", bpmGlobalConfigService.getFirstActConfig().getConfigId(), "bpmServerHost", "http://localhost:" + bpm.port() + "/",
				"bpmAdminName", "bpmadmin", "bpmAdminPsw", "secret1", "bpmClientTimeout", "12345", "bpmLoginType", "basic", "pushWebhook", "disabled", "psubMsg", "disabled")
				.andExpect(model().attribute("success", true));
		assertEquals("bpmadmin", ((BpmGlobalConfig) view("/console/bpm/config/index.xsp").get("bpmCfg")).getBpmAdminName());
		assertEquals(12345, HttpClientUtils.getConnectionPool(servletContext).getDefaultSocketConfig().getSoTimeout());
		// the stand-in knows the new admin account: it checks the program's accounts
		HttpReturnStatus user = new BpmOrganizeUtils(bpmGlobalConfigService.getFirstActConfig(), true).getCurrentUser(new MockHttpServletRequest());
		assertEquals("bpmadmin", JSON.parseObject(user.getMsg()).getJSONObject("data").getString("userName"));
	}

	@Test
	public void snapshotSyncCreatesActivityMetadataAndDiagramThenCopiesAndDeletes() throws Exception {
		String sid = snapshot();
		List<BpmActivityMeta> metas = bpmActivityMetaService.getBpmActivityMetaBySnapshot(sid);
		// The snapshot holds six activity metas, yet the queryBySnapshotId listing below yields
		// only three names, in this order.
		assertEquals(6, metas.size());
		assertEquals(Arrays.asList("提交申请", "部门经理审批", "总监审批"), bpmActivityMetaService.queryBySnapshotId(sid, BPD, APP, null).stream()
				.map(BpmActivityMeta::getActivityName).collect(Collectors.toList()));
		// The gateway's activityTo lists both outgoing targets, comma-separated, with the director
		// branch first.
		assertEquals("bpdid:sf-director,bpdid:sf-end", meta("bpdid:sf-gateway").getActivityTo());
		// The manager task reads its owners from nextOwners_0, which is the slot that
		// setNextOwners(0, ...) fills in runPastGateway.
		assertEquals("nextOwners_0", meta("bpdid:sf-manager").getAssignVarName());

		// Syncing the visual model is what makes diagramShow contain the gateway's bpd id.
		post_("/console/bpm/processSnapshot/syncVisualProcessModel.xsp", "snapshotIds[]", sid).andExpect(jsonPath("$.state").value(true));
		mvc.perform(get("/console/diagram/diagramShow.xsp").session(session).param("bpdId", BPD).param("processAppId", APP))
				.andExpect(model().attribute("diagramData", org.hamcrest.CoreMatchers.containsString("bpdid:sf-gateway")));

		// Copying under a new snapshotBpdId creates a second snapshot row for the same workflow
		// code.
		post_("/console/bpm/processSnapshot/copy.xsp", "sourceSnapshotId", sid, "targetSnapshotBpdId", "2064.sf-demo-v1").andExpect(jsonPath("$.state").value(true));
		// The filter returns a JSON array such as ["id"]; stripping brackets and quotes leaves the
		// bare id.
		String copy = JsonPath.read(json("/console/bpm/processSnapshot/findByPage.xsp", "page", "1", "rows", "10", "workflowCode", "LEAVE"),
				"$.rows[?(@.SNAPSHOT_BPD_ID == '2064.sf-demo-v1')].SNAPSHOT_ID").toString().replaceAll("[\\[\\]\"]", "");
		// The copy carries all six activity metas of the source.
		assertEquals(6, bpmActivityMetaService.getBpmActivityMetaBySnapshot(copy).size());
		post_("/console/bpm/processSnapshot/delete.xsp", "snapshotIds[]", copy).andExpect(jsonPath("$.state").value(true));
		// After the copy is deleted, only the original snapshot is left, so the total is 1.
		post_("/console/bpm/processSnapshot/findByPage.xsp", "page", "1", "rows", "10", "workflowCode", "LEAVE").andExpect(jsonPath("$.total").value(1));
	}

	@Test
	public void categoriesAndProcessFormMapping() throws Exception {
		snapshot();
		// parentCataId "0" creates a top-level category.
		post_("/console/bpm/processcata/createOrUpdate.xsp", "cataName", "临时分类", "parentCataId", "0").andExpect(jsonPath("$.state").value(true));
		String cataId = JsonPath.read(json("/console/bpm/processcata/getBpmProcessCatas.xsp"), "$.data[?(@.name == '临时分类')].id").toString().replaceAll("[\\[\\]\"]", "");
		post_("/console/bpm/processcata/deletBpmProcessCata.xsp", "cataId", cataId).andExpect(jsonPath("$.state").value(true));

		// The form mapping refers to an application and form by id, so both are saved directly
		// through GenericDao first.
		DatApplication app = new DatApplication();
		app.setAppId("app:leave");
		app.setAppName("leaveapp");
		app.setAppTitle("请假");
		gdao.save(app);
		DetFormDefine form = new DetFormDefine();
		form.setFormId("form:leave");
		form.setFormName("leaveform");
		form.setFormTitle("请假单");
		form.setDatApplication(app);
		gdao.save(form);
		// The ids are sent as appName and formName. The listing below returns the form's name and
		// title, so the mapping resolves ids to those fields.
		post_("/console/bpm/processFormMap/createOrUpdate.xsp", "workflowCode", "LEAVE", "appName", "app:leave", "formName", "form:leave")
				.andExpect(jsonPath("$.state").value(true));
		post_("/console/bpm/processFormMap/findByPage.xsp", "page", "1", "rows", "10")
				.andExpect(jsonPath("$.rows[0].formName").value("leaveform")).andExpect(jsonPath("$.rows[0].formTitle").value("请假单"));
		// A workflowName that matches nothing gives a total of 0, not an error.
		post_("/console/bpm/processFormMap/findByPage.xsp", "page", "1", "rows", "10", "workflowName", "无此流程").andExpect(jsonPath("$.total").value(0));
	}

	@Test
	public void activitySettingsPassByMailAndStartPermissions() throws Exception {
		String sid = snapshot();
		String emp = (String) session.getAttribute("_currUserNum");
		String managerId = meta("bpdid:sf-manager").getActivityId();
		// The node page counts exactly one gateway in this process.
		mvc.perform(get("/console/bpm/activitymeta/node.xsp").session(session).param("snapshotId", sid).param("bpdId", BPD).param("processAppId", APP))
				.andExpect(model().attribute("gatewayActyCount", 1));
		// Owner strings use the form displayName(employeeNumber); with a trailing semicolon.
		String params = "[{\"activityId\":\"" + managerId + "\",\"activityAltName\":\"经理审批\",\"defaultOwnerType\":\"A\",\"defaultOwnersName\":\"超级管理员(" + emp + ");\"}]";
		post_("/console/bpm/activitymeta/createOrUpdate.xsp", "processSnapshotId", sid, "params", params, "formSnapshotSlaCfg", "{\"processSnapshotId\":\"" + sid + "\"}",
				"formSnapshotCfg", "{\"redoWithTransfer\":\"yes\"}", "formEventCfg", "{}").andExpect(jsonPath("$.state").value(true));
		// Index 1 is the manager activity, given the listing order asserted in the snapshot test.
		assertEquals("超级管理员(" + emp + ");", bpmActivityMetaService.queryBySnapshotId(sid, BPD, APP, null).get(1).getDefaultOwnersName());

		post_("/console/bpm/activityBizPanel/update.xsp", "bizpanelId", "panel:1", "activityId", managerId, "bizMode", "edit").andExpect(jsonPath("$.state").value(true));
		post_("/console/bpm/defaultPassBy/saveDefaultPassBy.xsp", "activityId", managerId, "peopleRead", "超级管理员(" + emp + ");", "title", "知会")
				.andExpect(jsonPath("$.state").value(true));
		// The saved pass-by title appears in the rights map of the index page.
		assertEquals("知会", ((Map<?, ?>) view("/console/bpm/defaultPassBy/index.xsp", "activityId", managerId).get("rights")).get("title"));
		post_("/console/bpm/email/notification/saveOrUpdate.xsp", "activityId", managerId, "recipients", "boss@example.com", "title", "待办", "interval", "30")
				.andExpect(jsonPath("$.state").value(true));
		assertEquals("boss@example.com", ((BpmEmailNotification) view("/console/bpm/email/notification/index.xsp", "activityId", managerId)
				.get("bpmEmailNotification")).getRecipients());
		post_("/console/startPermissions/saveOrUpdate.xsp", "snapshotId", sid, "people", "超级管理员(" + emp + ");").andExpect(jsonPath("$.state").value(true));
		// The page shows a different label than the one submitted. Only the employee number in
		// parentheses matches the input.
		assertEquals("系统超级管理员(" + emp + ");", ((Map<?, ?>) view("/console/startPermissions/index.xsp", "snapshotId", sid).get("datas")).get("employeeId"));
	}

	@Test
	public void gatewayConditionPicksTheBranch() throws Exception {
		String sid = snapshot();
		BpmActivityMeta gateway = meta("bpdid:sf-gateway");
		// The rule routes on result_0 and compares the int field days with 3 using '>'.
		String params = "[{\"activityId\":\"" + gateway.getActivityId() + "\",\"sortNum\":0,\"routeVarName\":[\"result_0\"],\"routeConditons\":[{\"routeVarName\":\"result_0\","
				+ "\"fieldName\":\"days\",\"compareOptr\":\">\",\"fieldVal\":\"3\",\"fieldValType\":\"int\"}]}]";
		post_("/console/bpm/activitymeta/saveGatewayCfg.xsp", "snapshotUid", sid, "params", params, "bpdId", BPD, "procAppId", APP)
				.andExpect(flash().attribute("success", true));
		// With days 5 the condition holds and a third task (总监审批) appears. With days 2 it fails,
		// the process reaches its end, and the instance state is Completed.
		assertEquals("总监审批", runPastGateway(gateway, 5));
		assertEquals("Completed", runPastGateway(gateway, 2));
	}

	/** 按网关条件算出routeBo（如CommitTaskRouterService），在流程上提交两个任务，返回网关后的任务名或实例状态 */
	private String runPastGateway(BpmActivityMeta gateway, int days) {
		// Assumes the gateway has at least one rule and uses the first.
		DatBpmGatewayRule rule = datBpmGatewayRuleService.listAll(gateway.getActivityId()).get(0);
		Map<String, Object> facts = new HashMap<>();
		facts.put("days", days);
		BpmRouteConditionResult routeBo = new BpmRouteConditionResult();
		routeBo.setUsed(true);
		// Drools evaluates the facts against the gateway's rule. Its "state" result is stored in
		// routeBo under the rule's route variable, and the process reads that value at the
		// gateway.
		BpmRoutingBoVarUtils.setRouteResult(rule.getRouteVarName(), routeBo,
				DroolsEngineService.execute(facts, datRuleService.getDatRuleById(rule.getDatRuleId()), false).get("state").toString());
		BpmCommonBusObject pubBo = new BpmCommonBusObject();
		pubBo.setDocumentId("doc:" + days);
		// Fills nextOwners_0, the variable the manager task takes its owners from.
		BpmRoutingBoVarUtils.setNextOwners(0, pubBo, Arrays.asList("superAdmin"));

		BpmGlobalConfig cfg = bpmGlobalConfigService.getFirstActConfig();
		MockHttpServletRequest request = new MockHttpServletRequest();
		JSONObject started = JSON.parseObject(new BpmProcessUtils(cfg, true).startProcess(request, APP, BPD, "", pubBo, routeBo).get("startProcessMsg").getMsg());
		// piid identifies the started instance for every later lookup.
		String piid = started.getJSONObject("data").getString("piid");
		BpmTaskUtils taskUtils = new BpmTaskUtils(cfg, true);
		BpmInstanceUtils instUtils = new BpmInstanceUtils(cfg, true);
		// Commits the submit task and then the manager task. The instance is re-read on each pass
		// because the next task exists only after the previous commit.
		for (int i = 0; i < 2; i++) {
			JSONObject inst = JSON.parseObject(instUtils.getInstance(request, piid, true).getMsg()).getJSONObject("data");
			String tkiid = inst.getJSONArray("tasks").getJSONObject(i).getString("tkiid");
			// An empty result from findErrorResult means no reply in the commit's result map was
			// an error.
			assertTrue(BpmClientUtils.findErrorResult(taskUtils.commitTask(request, tkiid, "同意", pubBo, routeBo)).isEmpty());
		}
		JSONObject inst = JSON.parseObject(instUtils.getInstance(request, piid, true).getMsg()).getJSONObject("data");
		// A third task exists only when the gateway chose the director branch. Otherwise the
		// instance has finished and its executionState is returned.
		return inst.getJSONArray("tasks").size() > 2 ? inst.getJSONArray("tasks").getJSONObject(2).getString("name") : inst.getString("executionState");
	}

	@Test
	public void executionTreeParsingFindsTheTaskToken() {
		BpmGlobalConfig cfg = bpmGlobalConfigService.getFirstActConfig();
		MockHttpServletRequest request = new MockHttpServletRequest();
		BpmCommonBusObject pubBo = new BpmCommonBusObject();
		pubBo.setDocumentId("doc:token");
		// Starts without a route object, which is enough to reach the first task.
		JSONObject data = JSON.parseObject(new BpmProcessUtils(cfg, true).startProcess(request, APP, BPD, null, pubBo, null).get("startProcessMsg").getMsg())
				.getJSONObject("data");
		String tkiid = data.getJSONArray("tasks").getJSONObject(0).getString("tkiid");
		String instanceMsg = new BpmInstanceUtils(cfg, true).getInstance(request, data.getString("piid"), true).getMsg();
		// Walks the instance's execution tree and maps token types to the tokens related to the
		// given task.
		Map<String, BpmInstanceToken> tokens = BpmInstanceTokenUtils.getTokenIdWithInstance(instanceMsg, tkiid);
		BpmInstanceToken token = tokens.get(InstanceTokenType.TASK);
		// The task token is the first child of the tree's root.
		assertEquals(data.getJSONObject("executionTree").getJSONObject("root").getJSONArray("children").getJSONObject(0).getString("tokenId"), token.getTokenId());
		// In this single-branch instance, the token reported as ROOT is the same token as the
		// task's.
		assertEquals(token.getTokenId(), tokens.get(InstanceTokenType.ROOT).getTokenId());
		assertEquals(1, BpmInstanceTokenUtils.getAllRootTokens(instanceMsg).size());
	}

	@Test
	public void bpmErrorRepliesAndAClosedPortBecomeErrorResults() throws Exception {
		BpmGlobalConfig cfg = bpmGlobalConfigService.getFirstActConfig();
		// Asking for an instance id that does not exist makes the BpmStandIn server reply 404,
		// which isErrorResult treats as an error.
		HttpReturnStatus missing = new BpmInstanceUtils(cfg, true).getInstance(new MockHttpServletRequest(), "404404", true);
		assertEquals(404, missing.getCode());
		assertTrue(BpmClientUtils.isErrorResult(missing));
		HttpReturnStatus ok = new BpmProcessUtils(cfg, true).getAllExposedProcess(new MockHttpServletRequest());
		assertFalse(BpmClientUtils.isErrorResult(ok));
		Map<String, HttpReturnStatus> results = new HashMap<>();
		results.put("exposed", ok);
		results.put("instance", missing);
		// Among several replies, findErrorResult returns the failing one under the key
		// errorResult.
		assertEquals(missing, BpmClientUtils.findErrorResult(results).get("errorResult"));

		// Nothing listens on port 1, so the connection is refused. The sync reports state false
		// with the connection message, instead of throwing. @Before restores the host for the next
		// test.
		cfg.setBpmServerHost("http://localhost:1/");
		bpmGlobalConfigService.save(cfg);
		post_("/console/bpm/processSnapshot/syncVisualProcessModel.xsp", "snapshotIds[]", snapshot())
				.andExpect(jsonPath("$.state").value(false)).andExpect(jsonPath("$.msg").value(org.hamcrest.CoreMatchers.containsString("Connect")));
	}

	@Test
	public void archiveStrategyIsRegisteredOnTheSchedulerAndDeleted() throws Exception {
		snapshot();
		// The strategy is assigned to the LEAVE workflow by its workflowId.
		String workflowId = JsonPath.read(json("/console/bpm/processmeta/findByPage.xsp", "workflowCode", "LEAVE"), "$.rows[0].workflowId");
		// daynum with span 1 at 2:30 means every day at 2:30.
		post_("/console/bpm/archivestrategy/savestrategy.xsp", "strategyName", "每晚归档", "runScheduleType", "daynum", "runTimeSpan", "1", "runTimePoint", "2:30",
				"finishedDay", "30", "strategyAssigns", "[{\"workflowId\":\"" + workflowId + "\"}]").andExpect(jsonPath("$.success").value(true));
		String strategies = json("/console/bpm/archivestrategy/getstrategies.xsp", "page", "1", "rows", "10");
		String jobId = JsonPath.read(strategies, "$.rows[0].scheduleJobId");
		// 2:30 every day becomes seconds 0, minute 30, hour 2, day-of-month 1/1 (every day from
		// the 1st), any month, and '?' for day-of-week. The trailing space is part of the
		// generated string.
		assertEquals("0 30 2 1/1 * ? ", JsonPath.read(strategies, "$.rows[0].cronExpression"));
		// Saving the strategy registers its job on the scheduler server.
		assertTrue(jobsOnScheduler().contains(jobId));
		post_("/console/bpm/archivestrategy/deletestrategy.xsp", "strategyIds[]", (String) JsonPath.read(strategies, "$.rows[0].strategyId"))
				.andExpect(jsonPath("$.success").value(true));
		// Deleting the strategy also removes its job from the scheduler.
		assertFalse(jobsOnScheduler().contains(jobId));
	}

	private String jobsOnScheduler() {
		// The body of the scheduler's root page is searched for job ids as plain text.
		return HttpClientUtils.doGet("http://localhost:" + scheduler.port() + "/", null).getMsg();
	}

	@Test
	public void processDiagramsAreDrawnShownAndGetLanguageVersions() throws Exception {
		String sid = snapshot();
		// A minimal diagram with a single start node n1 and no links.
		String data = "{\"items\":[{\"id\":\"n1\",\"name\":\"开始\",\"type\":\"start\",\"x\":10,\"y\":10}],\"links\":[]}";
		String diagramId = JsonPath.read(json("/console/diagram/saveCreatedDiagram.xsp", "diagramAltName", "草图", "diagramData", data), "$.diagramId");
		// Opening the saved diagram by id returns exactly the stored data and alternate name.
		mvc.perform(get("/console/diagram/createDiagram.xsp").session(session).param("diagramId", diagramId))
				.andExpect(model().attribute("diagramData", data)).andExpect(model().attribute("diagramAltName", "草图"));
		post_("/console/diagram/listCreatedDiagram.xsp", "page", "1", "rows", "10").andExpect(jsonPath("$.rows[0].diagramId").value(diagramId));

		// Saves a diagram for the BPD itself, with an empty snapshotId and the zh_CN language
		// resource.
		post_("/console/diagram/saveOrUpdateDiagram.xsp", "bpdId", BPD, "processAppId", APP, "snapshotId", "", "parentNodeBpdId", "", "diagramData", data,
				"langResVer", "messages_zh_CN", "snapshotUid", sid).andExpect(jsonPath("$.msg").value("success"));
		// optrId takes the snapshot uid to attach the new en_US language version to it.
		post_("/console/diagram/createLangVer.xsp", "langResName", "messages_en_US", "optrId", sid).andExpect(jsonPath("$.success").value(true));
		mvc.perform(get("/console/diagram/getDiagramLangVersions.xsp").session(session).param("snapshotId", sid))
				.andExpect(jsonPath("$.rows[?(@.langResName == 'messages_en_US')]").exists());
		// diagramShow for the BPD now returns the just-saved diagram, so it contains node n1.
		mvc.perform(get("/console/diagram/diagramShow.xsp").session(session).param("bpdId", BPD).param("processAppId", APP))
				.andExpect(model().attribute("diagramData", org.hamcrest.CoreMatchers.containsString("n1")));
	}
}
