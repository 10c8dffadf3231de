/*
 * Drives the designer's style library, script library and Groovy script endpoints end to end
 * through MockMvc, using the json and zip helpers from DesignerTestSupport so every request
 * carries the signed-in session. Each test creates its own record and finds its id in a
 * name-filtered list response. It then edits, exports and deletes the record, and checks that the
 * list total falls back to zero. The script test also shows that a script bound to an application
 * is listed separately from a global one. The Groovy test shows that a script which fails to
 * compile leaves the previously loaded class answering agent calls.
 */
package com.taldelor.smartforms.controller;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

/** 样式库、全局与应用脚本库、Groovy脚本 */
public class DesignerLibrariesTest extends DesignerTestSupport {

	/**
	 * Runs before every test so the inherited session field holds a signed-in session; each json
	 * and zip call then posts with it.
	 */
	@Before
	public void signInFirst() throws Exception {
		session = signIn();
	}

	@Test
	public void cssLibraryIsCreatedUpdatedExportedAndDeleted() throws Exception {
		assertTrue(json("/console/detCssLib/saveOrUpdate.action", "cssName", "t_css", "cssCode", "b{color:red}").getBoolean("state"));
		// The list is filtered by cssName, so row 0 is the record just saved; its cssId is needed
		// for the update, export and delete calls below.
		JSONObject row = json("/console/detCssLib/shows.action", "page", "1", "rows", "10", "cssName", "t_css").getJSONArray("rows").getJSONObject(0);
		String id = row.getString("cssId");
		// Sending cssId makes saveOrUpdate edit the existing row; the total of 0 after a single
		// delete at the end depends on no second row having been added here.
		assertTrue(json("/console/detCssLib/saveOrUpdate.action", "cssId", id, "cssName", "t_css", "cssCode", "b{color:blue}").getBoolean("state"));
		// Export takes the ids as one JSON array string, and the zip entry is named by cssName
		// plus ".css", so the edited code is found under t_css.css.
		Map<String, String> exported = zip("/console/detCssLib/export.action", "cssId", "[\"" + id + "\"]");
		assertTrue(exported.get("t_css.css").contains("b{color:blue}"));
		// Delete takes the ids as repeated cssIds[] parameters, not as a JSON array like export.
		assertTrue(json("/console/detCssLib/delete.action", "cssIds[]", id).getBoolean("state"));
		assertEquals(0, json("/console/detCssLib/shows.action", "page", "1", "rows", "10", "cssName", "t_css").getIntValue("total"));
	}

	@Test
	public void globalAndApplicationScriptLibrariesAreKeptApart() throws Exception {
		json("/console/datapp/createdatapp.action", "appName", "SCRIPTAPP", "appTitle", "脚本应用");
		// The application id is read back through the service bean because the createdatapp
		// response is not parsed.
		String appId = wac.getBean(com.taldelor.smartforms.service.DatApplicationService.class).getDatApplicationByName("SCRIPTAPP").getAppId();
		json("/console/detScriptLib/global/saveOrUpdate.action", "scriptName", "t_g", "scriptCode", "var g;");
		json("/console/detScriptLib/global/saveOrUpdate.action", "appId", appId, "scriptName", "t_a", "scriptCode", "var a;");
		// Filtering with name set to the appId counts only scripts bound to that application, so a
		// total of 1 shows the global t_g script is not included.
		JSONObject app = json("/console/detScriptLib/global/shows.action", "page", "1", "rows", "10", "name", appId);
		assertEquals(1, app.getIntValue("total"));
		String id = app.getJSONArray("rows").getJSONObject(0).getString("scriptId");
		// The update resends appId and scriptName with the new code. exportJs then returns the raw
		// code under scriptName plus ".js", while export returns a record file whose text names
		// the application.
		json("/console/detScriptLib/global/saveOrUpdate.action", "scriptId", id, "appId", appId, "scriptName", "t_a", "scriptType", "script", "scriptCode", "var b;");
		assertEquals("var b;", zip("/console/detScriptLib/exportJs.action", "scriptId", "[\"" + id + "\"]").get("t_a.js"));
		assertTrue(zip("/console/detScriptLib/export.action", "scriptId", "[\"" + id + "\"]").get("t_a.detScriptLib").contains("SCRIPTAPP"));
		json("/console/detScriptLib/global/delete.action", "scriptIds[]", id);
		assertEquals(0, json("/console/detScriptLib/global/shows.action", "page", "1", "rows", "10", "name", appId).getIntValue("total"));
		// Deleting the application script leaves the global one in place, still found by its
		// scriptName.
		assertEquals(1, json("/console/detScriptLib/global/shows.action", "page", "1", "rows", "10", "scriptName", "t_g").getIntValue("total"));
	}

	@Test
	public void groovyScriptIsWrittenRunAndCalledAsAgent() throws Exception {
		// Saving with groovyType agent returns the new groovyId; opening that id as an .xsp page
		// yields a template whose execute method takes request, response and currentEmpId.
		String id = json("/console/detGroovy/save.action", "className", "T1", "groovyType", "agent").getString("groovyId");
		mvc.perform(get("/console/detGroovy/" + id + ".xsp").session(session))
				.andExpect(model().attribute("template", containsString("def execute(HttpServletRequest request, HttpServletResponse response, String currentEmpId)")));
		// The class name is "GroovyScript" followed by the className given at save time, and both
		// execute.action and the agent URL use that full name.
		String script = "class GroovyScriptT1 { def execute(javax.servlet.http.HttpServletRequest request, Object response, String emp) { [hello: request.getParameter('name')] } }";
		assertTrue(json("/console/detGroovy/update.action", "groovyId", id, "groovyScript", script).getBoolean("state"));
		assertTrue(json("/console/detGroovy/execute.action", "className", "GroovyScriptT1").getBoolean("state"));
		// The agent call answers with the map returned by execute under data, so hello echoes the
		// name parameter x.
		assertEquals("x", json("/console/detGroovy/agent/GroovyScriptT1.action", "name", "x").getJSONObject("data").getString("hello"));
		assertTrue(zip("/console/detGroovy/export.action", "groovyIds", "[\"" + id + "\"]").values().iterator().next().contains("GroovyScriptT1"));

		// 语法错误的脚本: 保存时报告错误, 不保存也不运行, 接口仍运行原脚本
		JSONObject bad = json("/console/detGroovy/update.action", "groovyId", id, "groovyScript", "class GroovyScriptT1 { def execute( {");
		assertFalse(bad.getBoolean("state"));
		// The message is also the assertion text, so a failure prints the server's reply; "startup
		// failed" is how Groovy compile errors begin.
		assertTrue(bad.getString("msg"), bad.getString("msg").contains("startup failed"));
		assertEquals("x", json("/console/detGroovy/agent/GroovyScriptT1.action", "name", "x").getJSONObject("data").getString("hello"));

		// Ids go as repeated groovyIds[] parameters; afterwards a search by class name finds no
		// record.
		json("/console/detGroovy/deletGroovy.action", "groovyIds[]", id);
		assertEquals(0, json("/console/detGroovy/shows.action", "page", "1", "rows", "10", "className", "GroovyScriptT1").getIntValue("total"));
	}
}
