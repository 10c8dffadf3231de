package com.taldelor.smartforms.controller;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taldelor.smartforms.SpringWebTestBase;
import com.taldelor.smartforms.dao.GenericDao;
import com.taldelor.smartforms.entity.DatApplication;
import com.taldelor.smartforms.entity.DatDocument;
import com.taldelor.smartforms.entity.DetFormDefine;
import com.taldelor.smartforms.entity.Webhook;
import com.taldelor.smartforms.service.SysConfigurationService;
import com.taldelor.smartforms.service.WebHookService;
import com.taldelor.smartforms.taglib.EsbApiTools;
import com.taldelor.smartforms.utils.XmlDataUtils;

import esb.EsbStandIn;

/**
 * 集成: ESB适配器与服务、注册API与日志、Webhook, 对着进程内的ESB替身
 */
public class IntegrationTest extends SpringWebTestBase {

	/**
	 * Shared by every test in the class: created in startEsb before any test runs and stopped in
	 * stopEsb after all have run.
	 */
	private static EsbStandIn esb;
	private static String base;

	@Autowired
	private SysConfigurationService sysConfigurationService;
	@Autowired
	private GenericDao gdao;
	@Autowired
	private WebHookService webHookService;

	/**
	 * Fresh signed-in session per test, attached to every console request so the controllers see a
	 * logged-in user.
	 */
	private MockHttpSession session;

	@BeforeClass
	public static void startEsb() throws Exception {
		// Port 0 is passed, and base is built from port() rather than a fixed number; the
		// credentials here must match those written into syscfg by pointAtEsb.
		esb = EsbStandIn.start(0, "esbadmin", "esbpass", Paths.get("stubs/esb"));
		base = "http://localhost:" + esb.port();
	}

	@AfterClass
	public static void stopEsb() {
		esb.stop();
	}

	/** syscfg 的 ESB 设置指向替身 (保留该行已有的其它设置) */
	@Before
	public void pointAtEsb() throws Exception {
		session = signIn();
		// When no syscfg row exists, content starts empty and a null id is passed; otherwise the
		// existing map and its cfgId are reused, so only the three ESB keys change.
		Map<String, Object> cfg = sysConfigurationService.getSysConfiguration("syscfg");
		org.json.JSONObject content = cfg == null ? new org.json.JSONObject() : new org.json.JSONObject(cfg);
		content.put("esbApiCfg", base).put("esbApiUnameCfg", "esbadmin").put("esbApiUpwdCfg", "esbpass");
		sysConfigurationService.saveOrUpdate(cfg == null ? null : (String) cfg.get("cfgId"), content, "syscfg", "test", null, null);
	}

	/**
	 * Decodes the body explicitly as UTF-8 so Chinese messages such as 添加成功 compare correctly,
	 * then parses it with fastjson.
	 */
	private JSONObject json(org.springframework.test.web.servlet.RequestBuilder req) throws Exception {
		return JSON.parseObject(mvc.perform(req).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
	}

	/**
	 * Saves a new adapter (empty adapterId) aimed at the stub's /adapter/calc, then finds its
	 * database id by listing with the ESB id as the name filter and taking the first row. Each
	 * test uses a distinct ESB id (crud, calcdel, calc).
	 */
	private String adapter(String esbId) throws Exception {
		mvc.perform(post("/console/esbAdapter/saveOrUpdate.xsp").session(session).param("adapterId", "").param("adapterEsbId", esbId)
				.param("adapterName", "计算").param("adapterExplain", "").param("adapterUrl", base + "/adapter/calc")
				.param("apdapterUserName", "").param("apdapterPwd", "")).andExpect(jsonPath("$.success").value(true));
		return json(post("/console/esbAdapter/shows.xsp").session(session).param("page", "1").param("rows", "10").param("adaperName", esbId))
				.getJSONArray("rows").getJSONObject(0).getString("adapterId");
	}

	/**
	 * Random UUID ids keep each call's application, form and document apart from those of other
	 * tests. The document belongs to the form named calcform; for example, document("14", "5")
	 * stores a=14 and b=5.
	 */
	private DatDocument document(String a, String b) throws Exception {
		DatApplication app = new DatApplication();
		app.setAppId("appid:" + UUID.randomUUID());
		app.setAppName("calcapp");
		gdao.save(app);
		DetFormDefine form = new DetFormDefine();
		form.setFormId("formid:" + UUID.randomUUID());
		form.setDatApplication(app);
		form.setFormName("calcform");
		gdao.save(form);
		DatDocument doc = new DatDocument();
		doc.setDocumentId("docid:" + UUID.randomUUID());
		doc.setDatApplication(app);
		doc.setFormName("calcform");
		// Field values go into CDATA sections as text elements a and b, the names the ${a} and
		// ${b} service placeholders refer to.
		doc.setDocumentData(XmlDataUtils.toW3CDocument("<root><a datatype=\"text\"><![CDATA[" + a + "]]></a><b datatype=\"text\"><![CDATA[" + b + "]]></b></root>"));
		doc.setCreateTime(new Timestamp(System.currentTimeMillis()));
		doc.setUpdateTime(doc.getCreateTime());
		gdao.save(doc);
		return doc;
	}

	/**
	 * Returns only the response's msg, which callers compare with 添加成功 when they check that a new
	 * registration was added.
	 */
	private String register(String reqCode, String reqType, String reqPath, String pathStr, String requestMsg) throws Exception {
		return json(post("/console/regApi/saveOrUpdate.xsp").session(session).param("reqCode", reqCode).param("reqType", reqType)
				.param("reqPath", reqPath).param("pathStr", pathStr).param("requestMsg", requestMsg)).getString("msg");
	}

	@Test
	public void adaptersAreCreatedUpdatedAndDeleted() throws Exception {
		String id = adapter("crud");
		// Re-saving with the returned adapterId updates the same row, and the reply message is
		// 更新成功 rather than a new insert.
		mvc.perform(post("/console/esbAdapter/saveOrUpdate.xsp").session(session).param("adapterId", id).param("adapterEsbId", "crud")
				.param("adapterName", "改名").param("adapterExplain", "").param("adapterUrl", "").param("apdapterUserName", "").param("apdapterPwd", ""))
				.andExpect(jsonPath("$.msg").value("更新成功"));
		mvc.perform(post("/console/esbAdapter/shows.xsp").session(session).param("page", "1").param("rows", "10").param("adaperName", "crud"))
				.andExpect(jsonPath("$.rows[0].adapterName").value("改名"));
		// Delete takes ids as the array parameter adapterId[]; afterwards a search for crud finds
		// no rows.
		mvc.perform(post("/console/esbAdapter/delete.xsp").session(session).param("adapterId[]", id)).andExpect(jsonPath("$.code").value(200));
		mvc.perform(post("/console/esbAdapter/shows.xsp").session(session).param("page", "1").param("rows", "10").param("adaperName", "crud"))
				.andExpect(jsonPath("$.total").value(0));
	}

	@Test
	public void deletingAnAdapterDeletesItsServices() throws Exception {
		String id = adapter("calcdel");
		// Services are linked by the adapter's ESB id (calcdel), not by the database id returned
		// by adapter(). Deleting the adapter by database id must still leave no services listed
		// under calcdel.
		mvc.perform(post("/console/esbService/imports.xsp").session(session).param("servIds", "calc.add").param("adapterId", "calcdel")
				.param("serviceName", "加法").param("serviceDec", "")).andExpect(jsonPath("$.success").value(true));
		mvc.perform(post("/console/esbAdapter/delete.xsp").session(session).param("adapterId[]", id)).andExpect(jsonPath("$.code").value(200));
		mvc.perform(post("/console/esbService/shows.xsp").session(session).param("page", "1").param("rows", "10").param("adapterId", "calcdel"))
				.andExpect(jsonPath("$.total").value(0));
	}

	@Test
	public void esbServicesAreImportedEditedBoundAndCalled() throws Exception {
		adapter("calc");
		// subShows searches the stub's service catalogue; the filter 乘 must match exactly one
		// service, calc.multiply.
		mvc.perform(post("/console/esbService/subShows.xsp").session(session).param("page", "1").param("adapterId", "calc").param("serviceNameSearch", "乘"))
				.andExpect(jsonPath("$.total").value(1)).andExpect(jsonPath("$.rows[0].servId").value("calc.multiply"));
		mvc.perform(post("/console/esbService/imports.xsp").session(session).param("servIds", "calc.multiply").param("adapterId", "calc")
				.param("serviceName", "乘法").param("serviceDec", "")).andExpect(jsonPath("$.success").value(true));
		// The service list returns its id under the upper-case key SERVICE_ID.
		String id = json(post("/console/esbService/shows.xsp").session(session).param("page", "1").param("rows", "10").param("serviceNameSearch", "乘法")
				.param("adapterId", "calc")).getJSONArray("rows").getJSONObject(0).getString("SERVICE_ID");
		// The imported template holds the placeholder ${a}, shown in the edit page's json model
		// attribute.
		mvc.perform(post("/console/esbService/openEditPage.xsp").session(session).param("serviceId", id))
				.andExpect(model().attribute("json", containsString("\"${a}\"")));
		// The edited template keeps a as ${a} and fixes b to 3. With the document below, a=14, so
		// the call computes 14 × 3 = 42.
		mvc.perform(post("/console/esbService/saveEdit.xsp").session(session).param("serviceId", id)
				.param("json", "{\"servId\":\"calc.multiply\",\"a\":\"${a}\",\"b\":\"3\"}")).andExpect(jsonPath("$.code").value(200));
		DatDocument doc = document("14", "5");
		// Binding uses the document's app id and the form name calcform, which is the form name
		// document() gives every document.
		mvc.perform(post("/console/esbService/binding.xsp").session(session).param("serviceId", id).param("appId", doc.getDatApplication().getAppId())
				.param("formName", "calcform")).andExpect(jsonPath("$.success").value(true));
		mvc.perform(post("/console/esbService/esbAdapterService.xsp").session(session).param("documentId", doc.getDocumentId()).param("esbServiceId", id))
				.andExpect(jsonPath("$.msg").value(containsString("\"result\":\"42\"")));
		// EsbServiceFileld 标签走的路径
		JSONObject paras = new JSONObject().fluentPut("esbServiceId", id).fluentPut("documentId", doc.getDocumentId());
		// Calls the same service statically with the service and document ids in paras, and
		// expects the same result 42.
		assertThat(EsbApiTools.getResultValue("3", paras, "来自表单控件的请求", "127.0.0.1"), containsString("\"result\":\"42\""));
		mvc.perform(post("/console/esbService/synSelectService.xsp").session(session).param("serviceIds[]", id)).andExpect(jsonPath("$.success").value(true));
		mvc.perform(post("/console/esbService/openEditPage.xsp").session(session).param("serviceId", id))
				.andExpect(model().attribute("json", containsString("\"${b}\"")));
	}

	@Test
	public void restAndSoapApisAreRegisteredAndUnitTested() throws Exception {
		// Reading the Swagger document lists 4 operations, the same count
		// aSwaggerDocumentsPathsBecomeRegisteredOperations expects.
		mvc.perform(post("/console/regApi/attr/shows.xsp").session(session).param("page", "1").param("rows", "10")
				.param("reqPath", base + "/api/swagger.json").param("reqType", "1")).andExpect(jsonPath("$.total").value(4));
		assertEquals("添加成功", register("restAdd", "1", base + "/api/swagger.json", base + "/api/calc/add", "{\"a\":\"{1}\",\"b\":\"{0}\"}"));
		// The unit test sends concrete values instead of the registered {1}/{0} template: 2.5 + 4
		// = 6.5, and msg comes back as a JSON object with a result field.
		mvc.perform(post("/console/regApi/unitTest.xsp").session(session).param("reqType", "1").param("reqCode", "restAdd")
				.param("pathStr", base + "/api/calc/add").param("requestMsg", "{\"a\":\"2.5\",\"b\":\"4\"}")).andExpect(jsonPath("$.msg.result").value("6.5"));
		String wsdl = base + "/soap/calculator?wsdl";
		// Takes the generated SOAP envelope of the Multiply operation as the registered request
		// message.
		String requestMsg = OpenApiController.getWsdlMsg2(wsdl).stream().filter(op -> "Multiply".equals(op.get("optName"))).findFirst().get().get("requestMsg").toString();
		assertEquals("添加成功", register("soapMultiply", "2", wsdl, "urn:esb:calculator/Multiply", requestMsg));
		mvc.perform(post("/console/regApi/unitTestPage.xsp").session(session).param("reqCode", "soapMultiply"))
				.andExpect(model().attribute("requestMsg", containsString("urn:intA")));
		// The SOAP unit test takes a JSON request keyed by prefixed element names; 6 × 7 = 42
		// appears in a pretty-printed reply with a space after the colon.
		mvc.perform(post("/console/regApi/unitTest.xsp").session(session).param("reqType", "2").param("reqCode", "soapMultiply").param("pathStr", wsdl)
				.param("requestMsg", "{\"urn:Multiply\":{\"urn:intA\":6,\"urn:intB\":7}}")).andExpect(jsonPath("$.msg").value(containsString("\"MultiplyResult\": 42")));
	}

	@Test
	public void requestLogShowsTheFormattedParameters() throws Exception {
		// The ?log suffix gives this registration a path that no other test uses, so the log
		// search below by calc/add?log finds this call.
		register("logAdd", "1", base + "/api/swagger.json", base + "/api/calc/add?log", "{}");
		// 1 + 2 = 3; here msg is the raw response string, not a parsed object.
		mvc.perform(post("/console/regApi/getReqApiResult.xsp").session(session).param("reqType", "1").param("reqCode", "logAdd")
				.param("requestMsg", "{\"a\":\"1\",\"b\":\"2\"}")).andExpect(jsonPath("$.msg").value("{\"result\":\"3\"}"));
		String id = json(post("/console/openApiLog/logShows.xsp").session(session).param("page", "1").param("rows", "10").param("reqPath", "calc/add?log"))
				.getJSONArray("rows").getJSONObject(0).getString("reqLogId");
		// The log detail page shows the parameters pretty-printed with newlines and four-space
		// indentation.
		mvc.perform(post("/console/openApiLog/openReqLogId.xsp").session(session).param("id", id))
				.andExpect(model().attribute("params", "{\n    \"a\": \"1\",\n    \"b\": \"2\"\n}"));
	}

	@Test
	public void aFailingApiCallIsWrittenToTheErrorLog() throws Exception {
		// Dividing 1 by 0 on the ?fail path yields a failed call. Its response is not checked;
		// only the error log row is.
		register("failDivide", "1", base + "/api/swagger.json", base + "/api/calc/divide?fail", "{}");
		mvc.perform(post("/console/regApi/getReqApiResult.xsp").session(session).param("reqType", "1").param("reqCode", "failDivide")
				.param("requestMsg", "{\"a\":\"1\",\"b\":\"0\"}"));
		JSONObject row = json(post("/console/openApiLog/logErrShows.xsp").session(session).param("page", "1").param("rows", "10")
				.param("reqPath", "divide?fail")).getJSONArray("rows").getJSONObject(0);
		// The error row keeps the HTTP status and the request parameters exactly as sent, without
		// reformatting.
		assertEquals(500, (int) row.getInteger("state"));
		assertEquals("{\"a\":\"1\",\"b\":\"0\"}", row.getString("param"));
		mvc.perform(post("/console/openApiLog/openErrLog.xsp").session(session).param("id", row.getString("reqLogId")))
				.andExpect(model().attribute("errInfo", containsString("请求接口报500异常")));
	}

	@Test
	public void aWsdlOperationYieldsItsSoapRequestMessage() throws Exception {
		// The first operation in the WSDL is Add, with a SOAP action built from the namespace and
		// the operation name.
		Map<String, Object> add = OpenApiController.getWsdlMsg2(base + "/soap/calculator?wsdl").get(0);
		assertEquals("Add", add.get("optName"));
		assertEquals("urn:esb:calculator/Add", add.get("soapAction"));
		// Whitespace runs are collapsed to single spaces so the envelope can be matched regardless
		// of line breaks and indentation; the sample values of intA and intB are digits.
		String msg = add.get("requestMsg").toString().replaceAll("\\s+", " ");
		assertTrue(msg, msg.startsWith("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:esb:calculator\">"));
		assertTrue(msg, msg.matches(".*<soapenv:Body> <urn:Add> <urn:intA>\\d+</urn:intA> <urn:intB>\\d+</urn:intB> </urn:Add> </soapenv:Body>.*"));
	}

	@Test
	public void aSwaggerDocumentsPathsBecomeRegisteredOperations() throws Exception {
		List<Map<String, Object>> ops = OpenApiController.getSwaggerMsg(base + "/api/swagger.json");
		assertEquals(4, ops.size());
		// pathStr holds the path relative to the spec, while pathUtl is the full URL (base + /api
		// + path). paramMap is compared as parsed JSON, so key order does not matter.
		Map<String, Object> divide = ops.stream().filter(op -> "/calc/divide".equals(op.get("pathStr"))).findFirst().get();
		assertEquals("除法", divide.get("optName"));
		assertEquals(base + "/api/calc/divide", divide.get("pathUtl"));
		assertEquals(JSON.parseObject("{\"a\":\"{1}\",\"b\":\"{0}\"}"), JSON.parseObject(divide.get("paramMap").toString()));
	}

	@Test
	public void webhooksAreKeptAndTestSent() throws Exception {
		mvc.perform(post("/console/webhook/saveOrUpdate.xsp").session(session).param("hookType", "0").param("type", "2")
				.param("url", base + "/webhook/crud").param("state", "true").param("empName", "someone")).andExpect(jsonPath("$.state").value(true));
		// Up to 100 rows are listed and filtered by URL suffix, because webhooks saved by other
		// tests may be in the list too.
		String id = json(post("/console/webhook/shows.xsp").session(session).param("page", "1").param("rows", "100").param("pusher", "").param("reqType", "1"))
				.getJSONArray("rows").stream().map(r -> (JSONObject) r).filter(r -> r.getString("url").endsWith("/webhook/crud")).findFirst().get().getString("hookId");
		mvc.perform(post("/console/webhook/test.xsp").session(session).param("type", "2").param("url", base + "/webhook/crud"))
				.andExpect(jsonPath("$.resultCode").value(200));
		// Each recorded post starts with its path and content type; the test payload carries the
		// text 来自系统测试.
		assertTrue(esb.webhookPosts().stream().anyMatch(p -> p.startsWith("/webhook/crud application/json") && p.contains("来自系统测试")));
		mvc.perform(post("/console/webhook/delete.xsp").session(session).param("hookIds[]", id)).andExpect(jsonPath("$.code").value(200));
	}

	@Test
	public void aWebhookPushPostsTheDocumentsData() throws Exception {
		DatDocument doc = document("1", "2");
		String formId = saveHook(doc, "2", "/webhook/push");
		// The title argument 计算单 is expected as the pushed title, and the document id is expected
		// inside the pushed link.
		webHookService.sendWebHook("待阅", "系统超级管理员", null, doc.getDocumentId(), "http://localhost:8080/smartforms", "同意", "计算单",
				Collections.singletonList("superAdmin"));
		// The body is read from the first '{' of the recorded post, after its path and header
		// prefix.
		String post = esb.webhookPosts().stream().filter(p -> p.startsWith("/webhook/push ")).findFirst().get();
		JSONObject pushed = JSON.parseObject(post.substring(post.indexOf('{')));
		assertEquals(doc.getDatApplication().getAppId(), pushed.getString("appId"));
		assertEquals(formId, pushed.getString("formId"));
		assertEquals("计算单", pushed.getString("title"));
		assertThat(pushed.getString("link"), containsString(doc.getDocumentId()));
	}

	@Test
	public void aMarkdownWebhookCarriesATitleWithQuotes() throws Exception {
		DatDocument doc = document("1", "2");
		// A type 1 hook is expected to send a body with markdown.text instead of the flat fields
		// of the type 2 push.
		saveHook(doc, "1", "/webhook/markdown");
		webHookService.sendWebHook("待阅", "系统超级管理员", null, doc.getDocumentId(), "http://localhost:8080/smartforms", "同意", "关于\"五一\"放假",
				Collections.singletonList("superAdmin"));
		String post = esb.webhookPosts().stream().filter(p -> p.startsWith("/webhook/markdown ")).findFirst().get();
		// The title with embedded double quotes must appear in brackets inside the markdown text,
		// and the body must still parse as JSON.
		assertThat(JSON.parseObject(post.substring(post.indexOf('{'))).getJSONObject("markdown").getString("text"), containsString("[关于\"五一\"放假]"));
	}

	/** 为文档所在表单登记一个指向ESB替身的webhook, 返回表单id */
	private String saveHook(DatDocument doc, String type, String path) {
		// document() creates exactly one form per application, so the first row is that document's
		// form.
		String formId = ((DetFormDefine) gdao.queryHQL("from DetFormDefine where datApplication.appId=?", doc.getDatApplication().getAppId()).get(0)).getFormId();
		Webhook hook = new Webhook();
		hook.setHookId("hookId:" + UUID.randomUUID());
		hook.setType(type);
		hook.setState("true");
		// Trigger time is set to the epoch (Timestamp 0).
		hook.setTriggerTime(new Timestamp(0));
		hook.setUrl(base + path);
		hook.setAppId(doc.getDatApplication().getAppId());
		hook.setFormId(formId);
		// superAdmin is also the single recipient the tests pass to sendWebHook.
		hook.setEmpName("superAdmin");
		webHookService.save(hook);
		return formId;
	}
}
