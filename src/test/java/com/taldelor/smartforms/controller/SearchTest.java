/*
 * Runs search management, document search, the configurable search page and code search against an
 * in-process search server started once per class. Before each test, seed points the system
 * configuration's searchCfg at that server. On first use it also creates application searchapp,
 * form notice and three documents whose titles use different words. Index tests create an index,
 * bind notice to it, then poll until the management list reports the expected document count,
 * because pushing documents runs on a background thread.
 */
package com.taldelor.smartforms.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taldelor.smartforms.SpringWebTestBase;
import com.taldelor.smartforms.entity.DatApplication;
import com.taldelor.smartforms.service.DatApplicationService;
import com.taldelor.smartforms.service.SysConfigurationService;
import com.taldelor.smartforms.utils.SearchIndexUtils;

import search.SearchStandIn;

/**
 * 全文检索: 索引管理(建索引、绑定表单推送文档、解绑移除文档、删索引)、文档检索、配置检索页、代码检索, 对着进程内的Elasticsearch替身
 */
public class SearchTest extends SpringWebTestBase {

	/**
	 * Static, so one server serves every test in the class.
	 */
	private static SearchStandIn es;
	private static String appId;
	private MockHttpSession session;

	@BeforeClass
	public static void startSearch() throws Exception {
		// The port actually used is read back with getPort when building searchCfg.
		es = SearchStandIn.start(0);
	}

	@AfterClass
	public static void stopSearch() {
		es.stop();
	}

	/** syscfg searchCfg 指向替身; 一个应用、一个表单 notice 和三篇不同词的文档 */
	@Before
	public void seed() throws Exception {
		session = signIn();
		SysConfigurationService cfgService = wac.getBean(SysConfigurationService.class);
		Map<String, Object> cfg = cfgService.getSysConfiguration("syscfg");
		org.json.JSONObject content = new org.json.JSONObject(cfg == null ? Map.of() : cfg).put("searchCfg", "http://localhost:" + es.getPort());
		// cfgId from the loaded map is removed from content; the id goes to saveOrUpdate as its
		// own argument.
		content.remove("cfgId");
		cfgService.saveOrUpdate(cfg == null ? null : (String) cfg.get("cfgId"), content, "syscfg", "superAdmin", null, null);
		// The configuration is refreshed before every test, but appId is static, so the
		// application, form and documents are created only once per class.
		if (appId != null) {
			return;
		}
		mvc.perform(post("/console/datapp/createdatapp.xsp").session(session).param("appName", "searchapp").param("appTitle", "检索"));
		// The id is found by scanning all applications by name; if several share it, the last
		// match wins.
		for (DatApplication app : wac.getBean(DatApplicationService.class).listAll()) {
			if ("searchapp".equals(app.getAppName())) {
				appId = app.getAppId();
			}
		}
		mvc.perform(post("/console/detform/createform/" + appId + ".xsp").session(session).param("datApplication.appId", appId)
				.param("formName", "notice").param("formTitle", "通知").param("formContent", "<sot:TextFieldTag name=\"docTitle\"/>"));
		// Each title carries a word no other has, which is what lets searches expect totals of
		// exactly one or zero.
		for (String title : new String[] {"quarterly apple report", "banana shipment", "cherry orchard"}) {
			String docId = "docid:" + UUID.randomUUID();
			String path = "/console/datdoc/save/" + appId + "/" + docId + ".action";
			mvc.perform(post(path).servletPath(path).session(session).param("__docuid", docId).param("__appid", appId)
					.param("__formname", "notice").param("docTitle", title));
		}
	}

	private JSONObject json(MockHttpServletRequestBuilder req) throws Exception {
		return JSON.parseObject(mvc.perform(req.session(session)).andReturn().getResponse().getContentAsString());
	}

	/** 建索引并绑定表单 notice, 等后台线程推送完文档 */
	private String boundIndex(String index) throws Exception {
		// An empty searchId creates a new index entry, and its row is then found by name to learn
		// its id.
		assertTrue(json(post("/console/searchManage/saveOrUpdate.xsp").param("indexs", index).param("searchId", "")
				.param("indexName", index).param("indexDescribe", index).param("indexDisable", "0")).getBooleanValue("success"));
		String searchId = searchRow(index).getString("searchId");
		bind(index, searchId, "notice", "3");
		return searchId;
	}

	private void bind(String index, String searchId, String formName, String docs) throws Exception {
		// Documents are pushed in the background after binding, so the count is polled afterwards.
		// The manage test passes ##_isEmptyList with a count of "0" to unbind.
		json(post("/console/searchManage/binding.xsp").param("formName[]", formName).param("appId", appId).param("searchId", searchId).param("index", index));
		waitForDocs(index, docs);
	}

	private JSONObject searchRow(String index) throws Exception {
		// The describe filter narrows the list, but only a row whose indexs equals the name
		// exactly is returned, and null when none does.
		for (Object row : json(post("/console/searchManage/shows.xsp").param("page", "1").param("rows", "50").param("describe", index)).getJSONArray("rows")) {
			if (index.equals(((JSONObject) row).getString("indexs"))) {
				return (JSONObject) row;
			}
		}
		return null;
	}

	private void waitForDocs(String index, String count) throws Exception {
		// Polls docsNum as a string up to 100 times at 100 ms, about 10 seconds. The final assert
		// makes a timeout fail showing the last value.
		for (int i = 0; i < 100 && !count.equals(searchRow(index).getString("docsNum")); i++) {
			Thread.sleep(100);
		}
		assertEquals(count, searchRow(index).getString("docsNum"));
	}

	@Test
	public void manageIndexBindPushRemoveAndDelete() throws Exception {
		mvc.perform(get("/console/searchManage/index.xsp").session(session)).andExpect(view().name("/console/searchManage/index"));
		String searchId = boundIndex("manage");
		// Saving a second index with an existing name must fail.
		assertFalse(json(post("/console/searchManage/saveOrUpdate.xsp").param("indexs", "manage").param("searchId", "")).getBooleanValue("success"));
		json(post("/console/searchManage/rebuild.xsp").param("searchIds[]", searchId));
		waitForDocs("manage", "3");
		// 解绑: 表单的文档从索引中移除, 不再搜得到
		bind("manage", searchId, "##_isEmptyList", "0");
		Object rows = json(post("/console/search/getSearchContent.xsp").param("keyword", "banana").param("formName", "notice")
				.param("searchIndex", "manage")).get("rows");
		// After unbinding, the response may hold no rows field, an empty string or an empty list;
		// each counts as no hit.
		assertTrue(rows == null || "".equals(rows) || ((List<?>) rows).isEmpty());
		// This wait does not assert and stops early once manage is absent; the rebind below must
		// make it present again either way.
		for (int i = 0; i < 100 && SearchIndexUtils.getIndexState().containsKey("manage"); i++) {
			Thread.sleep(100); // 解绑后的后台重建删去了空索引
		}
		// 再绑定后删索引: 不在 _stats 里
		bind("manage", searchId, "notice", "3");
		assertTrue(SearchIndexUtils.getIndexState().containsKey("manage"));
		json(post("/console/searchManage/delete.xsp").param("searchIds[]", searchId));
		// Deletion takes effect at once, so the state and the list are checked without waiting.
		assertFalse(SearchIndexUtils.getIndexState().containsKey("manage"));
		assertEquals(null, searchRow("manage"));
	}

	@Test
	public void searchDocumentsAndOpenAHit() throws Exception {
		mvc.perform(get("/console/search/indexForformName.xsp").session(session).param("formName", "notice").param("searchIndex", "docs"))
				.andExpect(view().name("/console/search/formName")).andExpect(model().attribute("searchIndex", "docs"));
		boundIndex("docs");
		JSONObject found = json(post("/console/search/getSearchContent.xsp").param("page", "1").param("rows", "10")
				.param("keyword", "banana").param("formName", "notice").param("searchIndex", "docs"));
		// Totals come back as strings here, and only the banana document matches.
		assertEquals("1", found.getString("total"));
		String docId = found.getJSONArray("rows").getJSONObject(0).getString("documentId");
		assertEquals("0", json(post("/console/search/getSearchContent.xsp").param("keyword", "durian").param("formName", "notice")
				.param("searchIndex", "docs")).getString("total"));
		// findSearchInfo gets no index or form, so any indexed document containing orchard counts.
		assertTrue(json(post("/console/search/findSearchInfo.xsp").param("page", "1").param("rows", "10").param("keyword", "orchard"))
				.getIntValue("totalElements") > 0);
		// openPage returns the raw hit for the document id, whose source keeps each field's value
		// under content.
		mvc.perform(post("/console/search/openPage.xsp").session(session).param("id", docId))
				.andExpect(jsonPath("$.hits.hits[0]._source.root.__appid.content").value(appId));
	}

	@Test
	public void configurableSearchPageUsesTheNamedMapper() throws Exception {
		mvc.perform(get("/console/searchConfig/indexEasyUI.xsp").session(session)).andExpect(view().name("/console/searchSot/easyui"));
		boundIndex("sot");
		// SampleSot with acl true returns root.docTitle.content flattened to docTitle for the one
		// apple document.
		mvc.perform(post("/console/searchConfig/getSearchContent.xsp").session(session).param("index", "sot").param("page", "1").param("rows", "10")
				.param("viewType", "1").param("acl", "true").param("cls", "com.taldelor.smartforms.extproperty.search.SampleSot")
				.param("columns", "root.docTitle.content,").param("root.docTitle.content", "apple").param("root.docTitle.content_type_", "like"))
				.andExpect(jsonPath("$.total").value("1")).andExpect(jsonPath("$.rows[0].docTitle").value("quarterly apple report"));
		// The same query through DemoWSMapper is expected to give a numeric total of 0.
		mvc.perform(post("/console/searchConfig/getSearchContent.xsp").session(session).param("index", "sot").param("page", "1").param("rows", "10")
				.param("viewType", "1").param("cls", "com.taldelor.smartforms.extproperty.DemoWSMapper")
				.param("columns", "root.docTitle.content,").param("root.docTitle.content", "apple").param("root.docTitle.content_type_", "like"))
				.andExpect(jsonPath("$.total").value(0));
	}

	@Test
	public void codeSearchFindsIndexedFormCode() throws Exception {
		mvc.perform(get("/console/searchCode/index.xsp").session(session)).andExpect(view().name("/console/searchCode/index"));
		String doc = "{\"type\":\"form\",\"formId\":\"f1\",\"formName\":\"leave\",\"code\":{\"content\":\"<sot:DateFieldTag name=\\\"start\\\"/>\"}}";
		// The body is in bulk format: an action line carrying the id, then the document, each
		// ended by a newline.
		SearchIndexUtils.addIndexDocs("codeinfo", "form", "{\"index\":{\"_id\":\"f1\"}}\n" + doc + "\n");
		mvc.perform(post("/console/searchCode/getSearchInfo.xsp").session(session).param("Keyword", "DateFieldTag").param("page", "1").param("rows", "10"))
				.andExpect(jsonPath("$.total").value("1")).andExpect(jsonPath("$.rows[0].formName").value("leave"));
		// The parameter name is capitalized Keyword. A tag name absent from the indexed code gives
		// total "0".
		assertEquals("0", json(post("/console/searchCode/getSearchInfo.xsp").param("Keyword", "TextAreaTag").param("page", "1").param("rows", "10")).getString("total"));
	}
}
