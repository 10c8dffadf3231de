/*
 * Exercises the operation-log search. A sign-in and an app creation each leave a log row. The date
 * range comes from the index page's model. Searches by type are compared with the unfiltered
 * search over the same range, and then every log in that range is deleted.
 */
package com.taldelor.smartforms.controller;

import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taldelor.smartforms.SpringWebTestBase;

public class SysOptrLogControllerTest extends SpringWebTestBase {

	/**
	 * Sends the same page, row count and date range for every type, so that totals are comparable.
	 * 1000 rows keeps all matches on one page. dates must hold string values under sdate and
	 * edate.
	 */
	private JSONObject search(MockHttpSession session, Map<String, Object> dates, String type) throws Exception {
		return JSON.parseObject(mvc.perform(post("/console/sysoptrlog/getAllOptrLog.xsp").session(session).param("page", "1").param("rows", "1000")
				.param("sdate", (String) dates.get("sdate")).param("edate", (String) dates.get("edate")).param("optrtype", type))
				.andReturn().getResponse().getContentAsString());
	}

	@Test
	public void searchByTypeNarrowsTheRowsAndDeleteClearsTheDates() throws Exception {
		MockHttpSession session = signIn(); // the sign-in writes a loginact row
		// Creating an app is expected to write an appact row naming the app, which is checked
		// below.
		mvc.perform(post("/console/datapp/createdatapp.xsp").session(session).param("appName", "optrlogapp").param("appTitle", "t"));
		// The whole model of the index page serves as the date map; only sdate and edate are read
		// from it.
		Map<String, Object> dates = mvc.perform(get("/console/sysoptrlog/index.xsp").session(session)).andReturn().getModelAndView().getModel();

		JSONObject all = search(session, dates, "all");
		JSONObject apps = search(session, dates, "appact");
		// appact must count at least the app-creation row, and fewer than all, since the sign-in
		// row is of another type.
		assertTrue(apps.getLongValue("total") >= 1 && apps.getLongValue("total") < all.getLongValue("total"));
		List<JSONObject> rows = apps.getJSONArray("rows").toJavaList(JSONObject.class);
		assertTrue(rows.stream().allMatch(r -> "appact".equals(r.getString("logType"))));
		// At least one appact row must name the app in logAction and superAdmin as operateMan, so
		// the test expects the signIn session to belong to superAdmin.
		assertTrue(rows.stream().anyMatch(r -> r.getString("logAction").contains("optrlogapp") && "superAdmin".equals(r.getString("operateMan"))));

		// Deletion uses the same range as the searches. Afterwards an appact search over that
		// range must report a total of 0.
		mvc.perform(post("/console/sysoptrlog/deleteLog.xsp").session(session).param("sdate", (String) dates.get("sdate")).param("edate", (String) dates.get("edate")))
				.andExpect(jsonPath("$.success").value(true));
		assertTrue(search(session, dates, "appact").getLongValue("total") == 0);
	}
}
