/*
 * Runs forms as a user would: opening new and existing documents, saving with plugin classes
 * attached, listing, viewing, editing, recovering and sharing documents, and rendering sot tags.
 * It also checks refused saves, users without rights and deleted documents. The @Before installs
 * the Shiro filter and WebRequestArgsFilter, signs in, and on first run creates RUNAPP with
 * manager rights for the signed-in user and three forms. RUNFORM supports mobile, RUNPLUG has
 * open, save and after-save classes, and RUNNOSAVE has a save class. Requests checked by docAcl
 * pass through acl; save returns the redirect URL that tells success from refusal; field reads a
 * stored value back through DatDocumentService.
 */
package com.taldelor.smartforms.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.jsp.tagext.SimpleTagSupport;
import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockPageContext;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.servlet.ModelAndView;

import com.taldelor.smartforms.entity.DatDocument;
import com.taldelor.smartforms.service.DatApplicationService;
import com.taldelor.smartforms.service.DatDeletedDocumentService;
import com.taldelor.smartforms.service.DatDocumentRightService;
import com.taldelor.smartforms.service.DatDocumentService;
import com.taldelor.smartforms.service.DatTableRowService;
import com.taldelor.smartforms.service.DetFormDefineService;
import com.taldelor.smartforms.taglib.CheckBoxTag;
import com.taldelor.smartforms.taglib.ComboboxTag;
import com.taldelor.smartforms.taglib.CurrencyTag;
import com.taldelor.smartforms.taglib.FormPostOpenEventTag;
import com.taldelor.smartforms.taglib.TextFieldTag;
import com.taldelor.smartforms.taglib.UserDialogTag;
import com.taldelor.smartforms.taglib.sqlView.SqlQueryConditionTag;
import com.taldelor.smartforms.taglib.sqlView.SqlQueryTag;
import com.taldelor.smartforms.webload.WebRequestArgsFilter;

/** 表单运行: 打开表单/文档, 保存(含插件), 文档管理, 控件渲染; 拒绝保存的插件, 无权用户, 只读控件, 删除的文档 */
public class FormRuntimeTest extends DesignerTestSupport {

	/**
	 * Package prefix of the extension classes named by forms and tags below.
	 */
	private static final String EXT = "com.taldelor.smartforms.extproperty.";
	private String appId;

	@Before
	public void appWithForms() throws Exception {
		// web.xml 中 Shiro 之后的 WebRequestArgsFilter: 保存和删除文档时服务读取它记下的当前用户
		mvc = MockMvcBuilders.webAppContextSetup(wac).addFilters(wac.getBean("shiroFilter", Filter.class), new WebRequestArgsFilter()).build();
		session = signIn();
		DatApplicationService apps = wac.getBean(DatApplicationService.class);
		// Forms are created only when RUNAPP is missing; RUNMULTI is instead created on demand by
		// its own test.
		if (apps.getDatApplicationByName("RUNAPP") == null) {
			json("/console/datapp/createdatapp.action", "appName", "RUNAPP", "appTitle", "表单运行");
			appId = apps.getDatApplicationByName("RUNAPP").getAppId();
			json("/console/datapp/authority/add.action", "appid", appId, "authorityType", "manager", "type", "employee",
					"docPermit[]", "create", "docPermit[]", "delete", "objId[]", (String) session.getAttribute("_currUserNum"));
			String content = "<sot:textfield name=\"f_text\" id=\"f_text\"/>";
			createForm("RUNFORM", "formContent", content, "supportMui", "on");
			createForm("RUNPLUG", "formContent", content, "queryOpenEventCls", EXT + "Form1OpenAgent",
					"querySaveEventCls", EXT + "SaveDocumentRightExtProperty", "querySaveEventAfterCls", EXT + "DemoForm1PostSave");
			createForm("RUNNOSAVE", "formContent", content, "querySaveEventCls", EXT + "CtrlExtPropertyFalse");
		}
		// Read again outside the guard so appId is set when setup was skipped.
		appId = apps.getDatApplicationByName("RUNAPP").getAppId();
	}

	private void createForm(String name, String... kv) throws Exception {
		// The form is created through the controller and the response is not checked; formId reads
		// it back by name.
		mvc.perform(req("/console/detform/createform/" + appId + ".action", kv)
				.param("datApplication.appId", appId).param("formName", name).param("formTitle", name));
	}

	private String formId(String name) {
		return wac.getBean(DetFormDefineService.class).loadByName(appId, name).getFormId();
	}

	/** docAcl 按 servletPath 判断, MockMvc 需给出 */
	private MockHttpServletRequestBuilder acl(MockHttpServletRequestBuilder b, String path) {
		return b.servletPath(path).session(session);
	}

	private MvcResult openForm(String form, String userAgent) throws Exception {
		String path = "/console/template/engine/openform/" + appId + "/" + formId(form) + ".xsp";
		// The User-Agent decides the template: a desktop agent gives the form's view, while an
		// iPhone agent gives the __mui_ view of a form with supportMui on.
		return mvc.perform(acl(get(path), path).header("User-Agent", userAgent)).andReturn();
	}

	/** 表单提交到保存地址, 返回重定向地址 */
	private String save(String form, String docId, String... kv) throws Exception {
		String path = "/console/datdoc/save/" + appId + "/" + docId + ".action";
		// The redirect URL is the result: the edit page with mode=edit on success, the openform
		// page when a save plugin refuses, and the 403 page when docAcl denies.
		return mvc.perform(acl(req(path, kv), path).param("__docuid", docId).param("__appid", appId).param("__formname", form))
				.andReturn().getResponse().getRedirectedUrl();
	}

	private String newDoc(String form) throws Exception {
		// Opening the form hands out a docUid but stores nothing; the refused-save test loads null
		// for such an id.
		return (String) openForm(form, "Mozilla/5.0 (X11; Linux x86_64)").getModelAndView().getModel().get("docUid");
	}

	private String field(String docId, String name) {
		// Appending "" turns a missing value into the text "null" instead of throwing.
		return wac.getBean(DatDocumentService.class).getDocumentById(docId).get(name) + "";
	}

	/** 以表单JSP中的方式渲染一个sot标签: request属性docUid, 地址栏参数mode */
	private String render(SimpleTagSupport tag, String docId, String mode) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest(servletContext);
		request.setAttribute("docUid", docId);
		request.setAttribute("appId", appId);
		// With mode null no mode parameter is set; the tests pass edit when they expect saved
		// values to be shown.
		if (mode != null) {
			request.setParameter("mode", mode);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		response.setCharacterEncoding("UTF-8");
		MockPageContext page = new MockPageContext(servletContext, request, response);
		tag.setJspContext(page);
		tag.doTag();
		page.getOut().flush();
		return response.getContentAsString();
	}

	@Test
	public void opensNewDocumentExistingDocumentMobileFormAndAgentPage() throws Exception {
		ModelAndView mav = openForm("RUNFORM", "Mozilla/5.0 (X11; Linux x86_64)").getModelAndView();
		assertEquals("/console/templates/RUNAPP/RUNFORM", mav.getViewName());
		// Opening the form writes its JSP under WEB-INF/views; the file keeps the sot tag and a
		// form action ending in }.action.
		String jsp = FileUtils.readFileToString(new File(servletContext.getRealPath("/WEB-INF/views/console/templates/RUNAPP/RUNFORM.jsp")), "UTF-8");
		assertTrue(jsp.contains("<sot:textfield name=\"f_text\"") && jsp.contains("}.action\">"));
		String docId = (String) mav.getModel().get("docUid");
		assertTrue(docId.startsWith("docid:"));
		assertEquals("/console/templates/RUNAPP/__mui_RUNFORM",
				openForm("RUNFORM", "Mozilla/5.0 (iPhone; CPU iPhone OS 16_0 like Mac OS X) Mobile/15E148").getModelAndView().getViewName());

		save("RUNFORM", docId, "f_text", "打开");
		// opendocument reuses the desktop template and puts the saved data in docData, where each
		// field under root holds its value as content.
		mav = mvc.perform(get("/console/template/engine/opendocument/" + appId + "/" + docId + ".xsp").session(session)).andReturn().getModelAndView();
		assertEquals("/console/templates/RUNAPP/RUNFORM", mav.getViewName());
		assertEquals("打开", ((org.json.JSONObject) mav.getModel().get("docData")).getJSONObject("root").getJSONObject("f_text").get("content"));

		json("/console/detFormAgent/createOrUpdate.action", "name", "RUNAGENT", "content", "<p>agent</p>");
		// The agent created by name is found in the list to get its agentId, whose .xsp page
		// resolves to a det-form-agent template.
		String agentId = json("/console/detFormAgent/shows.action", "page", "1", "rows", "50", "name", "RUNAGENT").getJSONArray("rows").getJSONObject(0).getString("agentId");
		assertEquals("/console/templates/det-form-agent/RUNAGENT",
				mvc.perform(get("/console/detFormAgent/" + agentId + ".xsp").session(session)).andReturn().getModelAndView().getViewName());
	}

	@Test
	public void savesNewDocumentAndChangesRunningTheFormPlugins() throws Exception {
		MvcResult open = openForm("RUNPLUG", "Mozilla/5.0");
		// The open plugin Form1OpenAgent sets the request attribute comboData, so its presence
		// shows the plugin ran.
		assertNotNull("query-open ran", open.getRequest().getAttribute("comboData"));
		String docId = (String) open.getModelAndView().getModel().get("docUid");

		// rowJsonData is used by the after-save plugin, which stores one table1 row checked below.
		String back = save("RUNPLUG", docId, "f_text", "一", "rowJsonData", "{\"root\":[{\"item\":\"a\"}]}");
		assertEquals("/console/datdoc/edit/" + appId + "/" + docId + ".xsp?mode=edit", back);
		assertEquals("一", field(docId, "f_text"));
		// The save plugin adds a document right for a fixed object id, so finding that id shows it
		// ran.
		assertTrue("query-save ran", wac.getBean(DatDocumentRightService.class).getDocumentRights(docId).stream()
				.anyMatch(r -> "10045510000000000002".equals(r.getRightObjectId())));
		assertEquals("after-save ran", 1, wac.getBean(DatTableRowService.class).getTableDatas(docId, "table1").size());

		// Saving again under the same docId updates the stored field instead of making a new
		// document.
		save("RUNPLUG", docId, "f_text", "二");
		assertEquals("二", field(docId, "f_text"));
	}

	@Test
	public void listsViewsEditsUpdatesRecoversAndSharesDocuments() throws Exception {
		String docId = newDoc("RUNFORM");
		save("RUNFORM", docId, "f_text", "原文");
		ModelAndView list = mvc.perform(get("/console/datdoc/index/" + appId + ".xsp").session(session)).andReturn().getModelAndView();
		assertEquals("/console/datdocument/index", list.getViewName());
		assertTrue(((List<?>) list.getModel().get("docList")).stream().anyMatch(d -> docId.equals(((DatDocument) d).getDocumentId())));
		ModelAndView view = mvc.perform(get("/console/datdoc/view/" + docId + ".xsp").session(session)).andReturn().getModelAndView();
		assertEquals("原文", ((Map<?, ?>) view.getModel().get("data")).get("f_text"));
		String edit = "/console/datdoc/edit/" + appId + "/" + docId + ".xsp";
		assertEquals("/console/template/engine/opendocument/" + appId + "/" + docId + ".xsp?mode=edit",
				mvc.perform(acl(get(edit + "?mode=edit"), edit)).andReturn().getResponse().getRedirectedUrl());

		assertTrue(json("/console/datdoc/adminUpdateDocument.action", "__docuid", docId, "f_text", "管理员改").getBooleanValue("state"));
		assertEquals("管理员改", field(docId, "f_text"));
		// The admin update keeps the earlier version in history; the first history entry holds 原文,
		// so recovering it restores that text.
		String histId = ((List<Map<String, String>>) mvc.perform(get("/console/datdoc/view/" + docId + ".xsp").session(session))
				.andReturn().getModelAndView().getModel().get("history")).get(0).get("histId");
		assertTrue(json("/console/datdoc/updateRecover.action", "histId", histId).getBooleanValue("state"));
		assertEquals("原文", field(docId, "f_text"));

		String me = (String) session.getAttribute("_currUserNum");
		// peopleRead is text of name(number) entries, each ending in ";", and the number ends up
		// in empReadId.
		assertTrue(json("/console/datdoc/saveDocumentRight.action", "documentId", docId, "peopleRead", "我(" + me + ");").getBooleanValue("state"));
		assertTrue(wac.getBean(DatDocumentRightService.class).documentRights(docId).get("empReadId").contains(me));
	}

	@Test
	public void controlsRenderTheirNamesAndShowPostedValues() throws Exception {
		String docId = newDoc("RUNFORM");
		TextFieldTag text = new TextFieldTag();
		text.setName("f_text");
		assertTrue(render(text, docId, null).contains("name=\"f_text\""));

		// f_check is posted twice for two checked values; users and users_num carry the shown text
		// and the coded value.
		save("RUNFORM", docId, "f_text", "已存", "f_check", "x", "f_check", "z", "f_cur", "1234.5", "users", "张三", "users_num", "张三(e1);");
		text = new TextFieldTag();
		text.setName("f_text");
		assertTrue(render(text, docId, "edit").contains("value=\"已存\""));
		CheckBoxTag check = new CheckBoxTag();
		check.setName("f_check");
		check.setStaticvalue("x|X,y|Y,z|Z");
		// Splitting on checked="checked" gives one more piece than there are matches, so length -
		// 1 counts the two ticked options x and z.
		assertEquals(2, render(check, docId, "edit").split("checked=\"checked\"").length - 1);
		CurrencyTag cur = new CurrencyTag();
		cur.setId("f_cur");
		cur.setName("f_cur");
		assertTrue(render(cur, docId, "edit").contains("value=\"1234.5\""));
		UserDialogTag users = new UserDialogTag();
		users.setName("users");
		assertTrue(render(users, docId, "edit").contains("value=\"张三(e1);\""));
		ComboboxTag combo = new ComboboxTag();
		combo.setName("d_combo");
		combo.setDynamicData(EXT + "DynamicDataExtProperty");
		// The dynamic data class supplies the options, one of which is labelled 测试3.
		assertTrue(render(combo, docId, "edit").contains("测试3"));
		FormPostOpenEventTag postOpen = new FormPostOpenEventTag();
		postOpen.setDynamicAttribute(null, "postOpenCls", EXT + "Form1OpenAgent");
		MockHttpServletRequest request = new MockHttpServletRequest(servletContext);
		request.setAttribute("docUid", docId);
		// The post-open tag only needs a request with docUid; the class sets comboData on that
		// request.
		postOpen.setJspContext(new MockPageContext(servletContext, request));
		postOpen.doTag();
		assertNotNull("post-open ran", request.getAttribute("comboData"));
	}

	@Test
	public void comboboxShowsTheOptionsOfItsGroovyScript() throws Exception {
		String id = json("/console/detGroovy/save.action", "className", "RunCombo", "groovyType", "CustomTag").getString("groovyId");
		// From className RunCombo the class is GroovyScriptRunCombo; execute returns a list of
		// value/text maps that the combobox renders as options.
		json("/console/detGroovy/update.action", "groovyId", id, "groovyScript",
				"class GroovyScriptRunCombo { def execute(Object wac, String docId, Object request, String param) { [[value: 'g1', text: '甲G']] } }");
		ComboboxTag combo = new ComboboxTag();
		combo.setName("d_combo");
		combo.setDynamicData("GroovyScriptRunCombo");
		assertTrue(render(combo, newDoc("RUNFORM"), "edit").contains("value='g1'>甲G</option>"));
	}

	@Test
	public void querySavePluginThatRefusesStopsTheSave() throws Exception {
		String docId = newDoc("RUNNOSAVE");
		// A refusing save class sends the user back to openform, and nothing is stored under the
		// docId.
		assertEquals("/console/template/engine/openform/" + appId + "/" + formId("RUNNOSAVE") + ".xsp", save("RUNNOSAVE", docId, "f_text", "x"));
		assertNull(wac.getBean(DatDocumentService.class).load(docId));
	}

	@Test
	public void userWithoutDocumentRightsIsRefusedByDocumentAcl() throws Exception {
		String docId = newDoc("RUNFORM");
		save("RUNFORM", docId, "f_text", "他人的");
		// Inserts the platform user runner only when missing, so reruns don't add a duplicate; the
		// app grants it no rights.
		new JdbcTemplate(wac.getBean("dataSource", DataSource.class)).update("insert into ORG_EMPLOYEE (EMP_NUM, EMP_NAME, EMP_PASSWORD, EMP_TYPE) select 'empid:runner', 'runner',"
				+ " '5f4dcc3b5aa765d61d8327deb882cf99', 'platform' from dual where not exists (select 1 from ORG_EMPLOYEE where EMP_NUM = 'empid:runner')");
		session = new MockHttpSession();
		// A new session is logged in as runner and replaces the session field, so every request
		// after this runs as that user.
		mvc.perform(post("/console/user/login.xsp").session(session).param("username", "runner").param("password", "password"));
		assertEquals("empid:runner", session.getAttribute("_currUserNum"));
		// docAcl turns away both the save and the edit page with a redirect to the 403 page, and
		// the stored value stays unchanged.
		assertTrue(save("RUNFORM", docId, "f_text", "改").endsWith("/console/error/403.xsp"));
		String edit = "/console/datdoc/edit/" + appId + "/" + docId + ".xsp";
		assertTrue(mvc.perform(acl(get(edit), edit)).andReturn().getResponse().getRedirectedUrl().endsWith("/console/error/403.xsp"));
		assertEquals("他人的", field(docId, "f_text"));
	}

	@Test
	public void writeRightOnOneDocumentDoesNotReachAnother() throws Exception {
		String docA = newDoc("RUNFORM");
		save("RUNFORM", docA, "f_text", "甲");
		String docB = newDoc("RUNFORM");
		save("RUNFORM", docB, "f_text", "乙");
		// peopleWrite grants write on docA only; userDocumentRights counts matching rights, 1 for
		// docA and 0 for docB.
		assertTrue(json("/console/datdoc/saveDocumentRight.action", "documentId", docA, "peopleWrite", "跑者(empid:writer);").getBooleanValue("state"));
		DatDocumentRightService rights = wac.getBean(DatDocumentRightService.class);
		assertEquals(1, rights.userDocumentRights(docA, "empid:writer", "write"));
		assertEquals(0, rights.userDocumentRights(docB, "empid:writer", "write"));
	}

	@Test
	public void readonlyControlRendersItsValueWithoutAnInput() throws Exception {
		TextFieldTag text = new TextFieldTag();
		text.setName("f_ro");
		text.setValue("固定值");
		text.setReadonly("true");
		// With readonly true the value is written as text and no input element is produced.
		String html = render(text, newDoc("RUNFORM"), null);
		assertTrue(html.contains("固定值"));
		assertFalse(html.contains("<input"));
	}

	@Test
	public void dateQueryConditionOnOneFieldRenders() throws Exception {
		SqlQueryTag query = new SqlQueryTag();
		query.setViewType("1");
		SqlQueryConditionTag date = new SqlQueryConditionTag();
		// The condition tag finds its query tag through setParent and registers with it, so
		// getConditions has one entry; a date input named created renders as date[_created_].
		date.setParent(query);
		date.setName("created");
		date.setInputType("date");
		// A query condition needs no document, so docId is null.
		String html = render(date, null, null);
		assertTrue(html, html.contains("name=\"date[_created_]\""));
		assertEquals(1, query.getConditions().size());
	}

	@Test
	public void deletedDocumentIsMarkedThenKeptForRecovery() throws Exception {
		String docId = newDoc("RUNFORM");
		save("RUNFORM", docId, "f_text", "将删除");
		// deleteStatus only marks the document as deleted; it still loads with status deleted.
		assertTrue(json("/console/datdoc/deleteStatus.action", "documentIds[]", docId).getBooleanValue("state"));
		assertEquals("deleted", wac.getBean(DatDocumentService.class).load(docId).getDocumentStatus());

		String delete = "/console/datdoc/delete/" + appId + "/" + docId + ".action";
		// The delete action removes the document, and a copy with its data goes to the
		// deleted-document store, which XmlDataUtils turns back into text.
		assertTrue(mvc.perform(acl(post(delete), delete)).andReturn().getResponse().getContentAsString().contains("\"state\":true"));
		assertNull(wac.getBean(DatDocumentService.class).load(docId));
		assertTrue(com.taldelor.smartforms.utils.XmlDataUtils.toString(
				wac.getBean(DatDeletedDocumentService.class).load(docId).getDocumentData()).contains("将删除"));
	}

	@Test
	public void multiValueFieldIsSplitOnItsSeparatorAsText() throws Exception {
		// RUNMULTI is not made in the @Before, so it and its multi-value field are created here
		// once.
		if (wac.getBean(DetFormDefineService.class).loadByName(appId, "RUNMULTI") == null) {
			createForm("RUNMULTI", "formContent", "<sot:textfield name=\"f_tags\"/>");
			json("/console/detformfield/createfield/" + appId + "/" + formId("RUNMULTI") + ".action", "fieldName", "f_tags",
					"multiValue", "yes", "multiSeparator", "|", "detFormDefine.formId", formId("RUNMULTI"));
		}
		String docId = newDoc("RUNMULTI");
		save("RUNMULTI", docId, "f_tags", "a|b");
		// With multiValue yes and separator |, a|b is stored as the two values joined by
		// ###@@@@###.
		assertEquals("a###@@@@###b", field(docId, "f_tags"));
	}
}
