/*
 * Covers DMN decision tables end to end against a local decision service started once for the
 * class. The service is a stub serving tables from a folder, and the app is pointed at it through
 * the system configuration. The test saves a table, edits its attributes, binds it to a form and
 * grants access. It then exports the table as JSON and re-imports it under a new name, also
 * imports the raw DMN XML, and evaluates the copy with two sets of inputs. The server and the XML
 * are static so they are set up once and shared.
 */
package com.taldelor.smartforms.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;

import com.alibaba.fastjson.JSONObject;
import com.jayway.jsonpath.JsonPath;
import com.sun.net.httpserver.HttpServer;
import com.taldelor.smartforms.SpringWebTestBase;
import com.taldelor.smartforms.service.SysConfigurationService;

import dmn.DmnServer;

/** DMN决策表: 增改删、权限、绑定表单、XML导入导出, 经决策服务(stubs/dmn)调用 */
public class DmnTest extends SpringWebTestBase {

	private static HttpServer server;
	private static String xml;

	@BeforeClass
	public static void startDecisionService() throws Exception {
		// Port 0 lets the system pick a free port. The actual port is read back later from the
		// server's address.
		server = DmnServer.start(0, new File("stubs/dmn/tables"));
		// The same approval.dmn text is used both as the saved table's content and as the file for
		// the XML import.
		xml = new String(Files.readAllBytes(Paths.get("stubs/dmn/tables/demo/approval.dmn")), StandardCharsets.UTF_8);
	}

	@AfterClass
	public static void stopDecisionService() {
		// A delay of zero stops the server at once, without waiting for open exchanges.
		server.stop(0);
	}

	/**
	 * Finds a decision id by name among the first 100 rows, sending an empty tag. The first match
	 * is returned, so names must be unique there.
	 */
	private String id(MockHttpSession s, String name) throws Exception {
		String list = mvc.perform(post("/console/dmn/shows.action").session(s).param("page", "1").param("rows", "100").param("tag", ""))
				.andReturn().getResponse().getContentAsString(java.nio.charset.StandardCharsets.UTF_8);
		return JsonPath.<java.util.List<String>>read(list, "$.rows[?(@.decisionName == '" + name + "')].decisionId").get(0);
	}

	/**
	 * Posts the input values as JSON in paramMap and reads the level field of the result.
	 */
	private String level(MockHttpSession s, String dmnId, String paramMap) throws Exception {
		return JsonPath.read(mvc.perform(post("/console/dmn/dmnApi.action").session(s).param("dmnId", dmnId).param("paramMap", paramMap))
				.andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8), "$.result.level");
	}

	@Test
	public void decisionTableIsManagedBoundExportedAndCalled() throws Exception {
		JSONObject cfg = new JSONObject();
		// dmnCfg points at the stub on its chosen port plus DMN_PATH. It is saved before any DMN
		// call so that dmnApi has a service to reach.
		cfg.put("dmnCfg", "http://localhost:" + server.getAddress().getPort() + DmnServer.DMN_PATH);
		// The fastjson object is turned into text and parsed again into an org.json object, which
		// is the type the config service accepts.
		wac.getBean(SysConfigurationService.class).saveOrUpdate(null, new org.json.JSONObject(cfg.toJSONString()), "syscfg", "test", null, null);
		MockHttpSession s = signIn();
		mvc.perform(post("/console/dmn/saveDmn.action").session(s).param("dmnName", "审批级别").param("Dataxml", xml).param("tag", "demo")
				.param("uname", "superAdmin")).andExpect(jsonPath("$.success").value(true));
		String id = id(s, "审批级别");
		// 列表不清空XML; 改属性、绑定表单、授权
		String found = mvc.perform(post("/console/dmn/findDmn.action").session(s).param("id", id).param("callback", "cb")).andReturn().getResponse().getContentAsString(java.nio.charset.StandardCharsets.UTF_8);
		assertTrue(found.contains("decisionTable"));
		mvc.perform(post("/console/dmn/updateDmnAttr.action").session(s).param("decisionId", id).param("decisionName", "审批级别")
				.param("decisionDec", "按金额和类型").param("tag", "demo")).andExpect(jsonPath("$.success").value(true));
		mvc.perform(post("/console/dmn/binding.action").session(s).param("decisionId", id).param("appId", "appid:x").param("formName", "expense"))
				.andExpect(jsonPath("$.success").value(true));
		// The grant names the signed-in user through the _currUserNum session attribute. The
		// emp_shows list that follows must then show this decision as its first row.
		mvc.perform(post("/console/dmn/add.action").session(s).param("decisionId", id).param("authorityType", "manager").param("type", "employee")
				.param("docPermit[]", "update").param("objId[]", (String) s.getAttribute("_currUserNum"))).andExpect(jsonPath("$.state").value(true));
		mvc.perform(post("/console/dmn/emp_shows.action").session(s).param("page", "1").param("rows", "10"))
				.andExpect(jsonPath("$.rows[0].decisionId").value(id));

		// 导出为数据文件, 改名后导入; 导入dmn-js的XML
		String exported = mvc.perform(post("/console/dmn/down.action").session(s).param("decisionId", id)).andReturn().getResponse()
				.getContentAsString(StandardCharsets.UTF_8);
		// The export is JSON. Renaming it before upload lets the copy be found apart from the
		// original.
		JSONObject data = JSONObject.parseObject(exported);
		data.put("decisionName", "审批级别-副本");
		mvc.perform(multipart("/console/dmn/upload.action").file(new MockMultipartFile("file", "d.json", "application/json", data.toJSONString().getBytes(StandardCharsets.UTF_8)))
				.session(s)).andExpect(jsonPath("$.state").value(true));
		// The XML import is only checked for state; the table it creates is not looked up.
		mvc.perform(multipart("/console/dmn/dmnXmlImport.action").file(new MockMultipartFile("file", "d.dmn", "text/xml", xml.getBytes(StandardCharsets.UTF_8)))
				.session(s)).andExpect(jsonPath("$.state").value(true));
		String copy = id(s, "审批级别-副本");

		// 两个输入（金额、类型）的两组值给出不同的决策
		assertEquals("部门经理", level(s, copy, "{\"amount\": 500, \"type\": \"办公\"}"));
		// Worked cases from the stub's table: an amount of 500 of type 办公 gives 部门经理, and 5000 of
		// type 培训费用 gives 财务总监.
		assertEquals("财务总监", level(s, copy, "{\"amount\": 5000, \"type\": \"培训费用\"}"));
		// The original and the uploaded copy are deleted together as two decisionIds[] values.
		mvc.perform(post("/console/dmn/delete.action").session(s).param("decisionIds[]", id, copy)).andExpect(jsonPath("$.success").value(true));
	}
}
