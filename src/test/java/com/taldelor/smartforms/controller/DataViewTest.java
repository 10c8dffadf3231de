/*
 * Tests data views of application VIEWAPP through the console controllers. Setup signs in and,
 * only when the app is missing, creates it and inserts three documents directly with JDBC; because
 * the database persists across tests, later tests reuse them. The tests create views and columns,
 * then check opening, paging, column order, zip export and re-import, and query-filtered paging.
 */
package com.taldelor.smartforms.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.hamcrest.CoreMatchers;
import org.junit.Before;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taldelor.smartforms.entity.DetViewColumn;
import com.taldelor.smartforms.service.DatApplicationService;

/** 数据视图: 建视图和列, 打开分页, 导出导入zip; 查询条件筛选后分页 */
public class DataViewTest extends DesignerTestSupport {

	private String appId;

	@Before
	public void appWithDocuments() throws Exception {
		session = signIn();
		// The database outlives each test, so the app and its documents are created only on the
		// first run.
		if (wac.getBean(DatApplicationService.class).getDatApplicationByName("VIEWAPP") == null) {
			json("/console/datapp/createdatapp.action", "appName", "VIEWAPP", "appTitle", "视图应用");
			appId = wac.getBean(DatApplicationService.class).getDatApplicationByName("VIEWAPP").getAppId();
			JdbcTemplate jdbc = new JdbcTemplate(wac.getBean("dataSource", DataSource.class));
			// Three documents: two of form F1 and one of F2, with ids "docid:v0" to "docid:v2",
			// all created by 'tester'.
			String[] forms = {"F1", "F1", "F2"};
			for (int i = 0; i < forms.length; i++) {
				jdbc.update("insert into DAT_DOCUMENT (DOCUMENT_ID, APP_ID, FORM_NAME, CREATOR, CREATE_TIME, UPDATE_TIME) values (?, ?, ?, 'tester', sysdate, sysdate)",
						"docid:v" + i, appId, forms[i]);
			}
		}
		// appId is re-read on every run because JUnit builds a new instance for each test, so the
		// field starts empty.
		appId = wac.getBean(DatApplicationService.class).getDatApplicationByName("VIEWAPP").getAppId();
	}

	private String createView(String name, String filter) throws Exception {
		// Each view gets a page size of 2, which the open test checks, and the given queryFilter
		// text.
		json("/console/detview/createdetview/" + appId + ".action", "datApplication.appId", appId, "viewName", name, "pageSize", "2", "queryFilter", filter);
		return viewId(name);
	}

	private String viewId(String name) throws Exception {
		// Scans only the first 50 views by name; a missing name fails the test with an
		// AssertionError carrying that name.
		for (Object v : json("/console/detview/getviews/" + appId + ".action", "page", "1", "rows", "50").getJSONArray("rows")) {
			if (name.equals(((JSONObject) v).getString("viewName"))) {
				return ((JSONObject) v).getString("viewId");
			}
		}
		throw new AssertionError(name);
	}

	@Test
	public void viewWithTwoColumnsOpensPagesExportsAndImports() throws Exception {
		String viewId = createView("v_all", "");
		String cols = "/console/detviewcol/%s/" + appId + "/" + viewId + ".action";
		// A new view comes with one default column; it is rebound to FORM_NAME, and one more is
		// created for CREATOR, so the view ends up with two columns.
		String defaultCol = json(String.format(cols, "getcolumns")).getJSONArray("rows").getJSONObject(0).getString("columnId");
		json(String.format(cols, "updatecolumn"), "columnId", defaultCol, "columnName", "form", "columnTitle", "表单", "dataBinding", "FORM_NAME", "columnOrder", "1");
		json(String.format(cols, "createcolumn"), "detDataView.viewId", viewId, "columnName", "creator", "columnTitle", "创建人", "dataBinding", "CREATOR", "columnOrder", "2");
		mvc.perform(get("/console/detview/open/" + appId + "/" + viewId + ".xsp").session(session))
				.andExpect(model().attribute("viewPageSize", "2")).andExpect(model().attribute("viewColumns", CoreMatchers.instanceOf(List.class)));

		String data = "/console/detview/getviewdata/" + appId + "/" + viewId + ".action";
		JSONObject page1 = json(data, "page", "1", "rows", "2");
		// Three documents with 2 rows per page: page 1 holds 2 rows and page 2 the remaining 1.
		assertEquals(3, page1.getIntValue("total"));
		assertEquals(2, page1.getJSONArray("rows").size());
		assertEquals("tester", page1.getJSONArray("rows").getJSONObject(0).getString("CREATOR"));
		assertEquals(1, json(data, "page", "2", "rows", "2").getJSONArray("rows").size());

		// The exported zip bytes are re-imported after the view is deleted, so the import must
		// recreate the view together with both columns.
		byte[] zip = mvc.perform(req("/console/detview/export.action", "viewIds", "[\"" + viewId + "\"]")).andReturn().getResponse().getContentAsByteArray();
		json("/console/detview/deleteview/" + appId + ".action", "viewIds[]", viewId);
		String imported = mvc.perform(MockMvcRequestBuilders.multipart("/console/detview/" + appId + "/import.action")
				.file(new MockMultipartFile("file", "views.zip", "application/zip", zip)).session(session))
				.andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
		assertTrue(imported, imported.contains("\"state\":true"));
		// The imported view is found again by name instead of reusing the old viewId.
		String again = viewId("v_all");
		JSONArray columns = json("/console/detviewcol/getcolumns/" + appId + "/" + again + ".action").getJSONArray("rows");
		assertEquals(2, columns.size());
	}

	@Test
	public void openedViewHasItsColumnsInTheirOrder() throws Exception {
		String viewId = createView("v_order", "");
		String cols = "/console/detviewcol/%s/" + appId + "/" + viewId + ".action";
		String defaultCol = json(String.format(cols, "getcolumns")).getJSONArray("rows").getJSONObject(0).getString("columnId");
		json(String.format(cols, "updatecolumn"), "columnId", defaultCol, "columnName", "c1", "dataBinding", "FORM_NAME", "columnOrder", "1");
		// Five more columns, c2 to c6, with order values 2 to 6 bound to expressions, so the
		// opened view must list orders 1 to 6 in sequence.
		for (int i = 2; i <= 6; i++) {
			json(String.format(cols, "createcolumn"), "detDataView.viewId", viewId, "columnName", "c" + i,
					"dataBinding", "extractvalue(document_data, '/root/t') as T" + i, "columnOrder", String.valueOf(i));
		}
		// The model attribute is cast unchecked to a list of DetViewColumn.
		List<DetViewColumn> opened = (List<DetViewColumn>) mvc.perform(get("/console/detview/open/" + appId + "/" + viewId + ".xsp").session(session))
				.andReturn().getModelAndView().getModel().get("viewColumns");
		assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6), opened.stream().map(DetViewColumn::getColumnOrder).collect(Collectors.toList()));
	}

	@Test
	public void queryFilterPagesOnlyMatchingDocuments() throws Exception {
		// FORM_NAME='F1' matches 2 of the 3 documents, so at 1 row per page, page 2 holds the
		// second F1 document and page 3 is empty.
		String viewId = createView("v_f1", "FORM_NAME='F1'");
		String data = "/console/detview/getviewdata/" + appId + "/" + viewId + ".action";
		JSONObject page2 = json(data, "page", "2", "rows", "1");
		assertEquals(2, page2.getIntValue("total"));
		assertEquals("F1", page2.getJSONArray("rows").getJSONObject(0).getString("FORM_NAME"));
		assertEquals(0, json(data, "page", "3", "rows", "1").getJSONArray("rows").size());
	}

}
