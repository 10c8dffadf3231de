/*
 * Drives form parts through MockMvc and the Spring context: attachments, dynamic tables, data and
 * SQL views, form document search and stored server scripts. appWithForm signs in and ensures that
 * application PARTAPP with form PARTFORM and fields f_no and docuser exists, creating it only on
 * first use. Most tests then create documents with saveNewDoc, which opens the form and posts a
 * save, while tag tests call taglib classes directly through render. View parameters are encrypted
 * with AESUtil's default key, so the server has to decrypt with that same key.
 */
package com.taldelor.smartforms.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.Filter;
import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.JspFragment;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.mock.web.MockPageContext;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taldelor.smartforms.entity.DatDocAttachment;
import com.taldelor.smartforms.service.DatApplicationService;
import com.taldelor.smartforms.service.DatDocAttachmentService;
import com.taldelor.smartforms.service.DetFormDefineService;
import com.taldelor.smartforms.service.SysConfigurationService;
import com.taldelor.smartforms.taglib.FileUploadTag;
import com.taldelor.smartforms.taglib.TableV2Tag;
import com.taldelor.smartforms.utils.AESUtil;
import com.taldelor.smartforms.webload.WebClientBean;
import com.taldelor.smartforms.webload.WebRequestArgsFilter;

/** 表单部件: 附件, 动态表格, 数据视图, SQL视图, 表单文档查询, 服务端脚本; 不允许的文件类型, 行的顺序, 视图条件, 脚本出错 */
public class FormPartsTest extends DesignerTestSupport {

	private static final String APP = "PARTAPP";
	private String appId;
	private String me;

	@Before
	public void appWithForm() throws Exception {
		// web.xml 中 Shiro 之后的 WebRequestArgsFilter: 文档权限的保存读取它记下的当前用户
		mvc = MockMvcBuilders.webAppContextSetup(wac).addFilters(wac.getBean("shiroFilter", Filter.class), new WebRequestArgsFilter()).build();
		session = signIn();
		// me is the signed-in user's number, reused as the grantee of application authority and of
		// document read rights.
		me = (String) session.getAttribute("_currUserNum");
		DatApplicationService apps = wac.getBean(DatApplicationService.class);
		// The application is created only when missing, so data from an earlier run is reused.
		// appId is looked up again afterwards in both cases.
		if (apps.getDatApplicationByName(APP) == null) {
			json("/console/datapp/createdatapp.action", "appName", APP, "appTitle", "表单部件");
			appId = apps.getDatApplicationByName(APP).getAppId();
			// Grants the signed-in user manager authority with create and delete document permits;
			// the repeated docPermit[] parameters form the array.
			json("/console/datapp/authority/add.action", "appid", appId, "authorityType", "manager", "type", "employee",
					"docPermit[]", "create", "docPermit[]", "delete", "objId[]", me);
			mvc.perform(req("/console/detform/createform/" + appId + ".action", "formContent", "<sot:textfield name=\"f_no\"/>")
					.param("datApplication.appId", appId).param("formName", "PARTFORM").param("formTitle", "部件"));
			// formId() looks the form up by name, so fields can only be registered after the form
			// has been created.
			String formId = formId();
			for (String field : new String[] {"f_no", "docuser"}) {
				json("/console/detformfield/createfield/" + appId + "/" + formId + ".action", "fieldName", field, "detFormDefine.formId", formId);
			}
		}
		appId = apps.getDatApplicationByName(APP).getAppId();
	}

	private String formId() {
		return wac.getBean(DetFormDefineService.class).loadByName(appId, "PARTFORM").getFormId();
	}

	/** 打开表单得到新文档ID, 以表单的方式提交保存 */
	private String saveNewDoc(String... kv) throws Exception {
		String open = "/console/template/engine/openform/" + appId + "/" + formId() + ".xsp";
		// The open request puts a new document id into the model as docUid. servletPath is set
		// explicitly since a mock request's servlet path is empty by default.
		String docId = (String) mvc.perform(get(open).servletPath(open).session(session)).andReturn().getModelAndView().getModel().get("docUid");
		String save = "/console/datdoc/save/" + appId + "/" + docId + ".action";
		// kv holds form field name/value pairs. The three hidden parameters name the document,
		// application and form the save applies to.
		mvc.perform(req(save, kv).servletPath(save).param("__docuid", docId).param("__appid", appId).param("__formname", "PARTFORM"));
		return docId;
	}

	private JSONObject upload(String url, MockMultipartFile file, String... kv) throws Exception {
		MockHttpServletRequestBuilder b = multipart(url).file(file).session(session);
		// kv must hold name/value pairs; an odd count throws ArrayIndexOutOfBoundsException at the
		// last name.
		for (int i = 0; i < kv.length; i += 2) {
			b.param(kv[i], kv[i + 1]);
		}
		String body = mvc.perform(b).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
		// An empty response body yields null instead of a parse error.
		return body.isEmpty() ? null : JSONObject.parseObject(body);
	}

	private JSONArray attachments(String docId) throws Exception {
		// Lists the document's attachments for an empty folder parameter as a JSON array.
		return JSONArray.parseArray(mvc.perform(req("/console/file/getDownloadAttachment.action", "docUid", docId, "folder", ""))
				.andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
	}

	/** 以表单JSP中的方式渲染标签, body 为标签体的HTML */
	private String render(SimpleTagSupport tag, String docId, String body) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest(servletContext);
		request.setAttribute("docUid", docId);
		MockHttpServletResponse response = new MockHttpServletResponse();
		response.setCharacterEncoding("UTF-8");
		MockPageContext page = new MockPageContext(servletContext, request, response);
		tag.setJspContext(page);
		// The fragment writes the given HTML. Under the JSP fragment contract, a null writer means
		// the page's own output.
		tag.setJspBody(new JspFragment() {
			public void invoke(Writer out) throws JspException, IOException {
				(out == null ? page.getOut() : out).write(body);
			}

			public JspContext getJspContext() {
				return page;
			}
		});
		tag.doTag();
		// Flushing moves whatever the page writer buffered into the mock response before its text
		// is read.
		page.getOut().flush();
		return response.getContentAsString();
	}

	@Test
	public void eleventhUploadOfAFileIsVersionEleven() throws Exception {
		DatDocAttachmentService attachments = wac.getBean(DatDocAttachmentService.class);
		// System.nanoTime makes the document id new on each run, so attachments from earlier runs
		// do not add to the count.
		String docId = "docid:versions" + System.nanoTime();
		DatDocAttachment attachment = null;
		// Eleven attachments with the same file name are saved on one document. The last returned
		// entity must carry version "11", so numbering keeps counting past 10.
		for (int i = 0; i < 11; i++) {
			attachment = new DatDocAttachment();
			attachment.setFileName("v.txt");
			attachment.setDocumentId(docId);
			attachment = attachments.save(attachment);
		}
		assertEquals("11", attachment.getAttachmentVersion());
	}

	@Test
	public void uploadsChunksListsDownloadsPreviewsAndDeletesAttachments() throws Exception {
		File dir = Files.createTempDirectory("attach").toFile();
		SysConfigurationService cfg = wac.getBean(SysConfigurationService.class);
		Map<String, Object> old = cfg.getSysConfiguration("syscfg");
		// Copies the current system configuration and replaces only uploadFileDir with a fresh
		// temp directory, so uploaded files land there and other settings stay.
		org.json.JSONObject content = new org.json.JSONObject(old == null ? Map.of() : old).put("uploadFileDir", dir.getPath());
		cfg.saveOrUpdate(old == null ? null : (String) old.get("cfgId"), content, "syscfg", "superAdmin", null, null);
		String docId = saveNewDoc("f_no", "A-1");

		MockMultipartFile note = new MockMultipartFile("file", "note.txt", "text/plain", "附件内容".getBytes(StandardCharsets.UTF_8));
		assertTrue(upload("/console/file/upload.action", note, "docUid", docId, "folder", "").getBooleanValue("state"));
		// Two one-byte chunks, numbered 0 and 1, are uploaded under the same fileMd5. The merge
		// call joins them, which is why big.pdf is listed with fileSize 2.
		for (int chunk = 0; chunk < 2; chunk++) {
			assertTrue(upload("/console/file/breakpoint/upload.action", new MockMultipartFile("file", "big.pdf", "application/pdf", new byte[] {(byte) ('a' + chunk)}),
					"docUid", docId, "folder", "", "chunk", String.valueOf(chunk), "fileMd5", "md5big").getBooleanValue("state"));
		}
		mvc.perform(req("/console/file/breakpoint/merge.action", "action", "mergeChunks", "fileMd5", "md5big", "docUid", docId));

		// Keys attachments by file name; toMap throws on a duplicate, so each name must appear
		// once.
		Map<String, JSONObject> byName = attachments(docId).stream().map(o -> (JSONObject) o).collect(Collectors.toMap(o -> o.getString("fileName"), o -> o));
		assertEquals(2, byName.get("big.pdf").getIntValue("fileSize"));
		String noteId = byName.get("note.txt").getString("attachmentId");
		assertEquals("附件内容", mvc.perform(req("/console/file/download.action", "attachmentId", noteId)).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
		assertEquals("/console/pdfIndex", mvc.perform(req("/console/file/officeView.action", "attachmentId", byName.get("big.pdf").getString("attachmentId")))
				.andReturn().getModelAndView().getViewName());

		assertTrue(json("/console/file/deleteAttachment.action", "attachmentId", noteId).getBooleanValue("state"));
		// After note.txt is deleted, only big.pdf is left.
		assertEquals(1, attachments(docId).size());
	}

	@Test
	public void uploadControlRefusesFileTypesNotAllowed() throws Exception {
		FileUploadTag tag = new FileUploadTag();
		tag.setId("up");
		tag.setSuffixes("txt,docx");
		String html = render(tag, "docid:none", "");
		// Each configured suffix gets a leading dot in the accept attribute, and the refusal
		// message quotes the list as written.
		assertTrue(html.contains("accept=\".txt,.docx\""));
		assertTrue(html.contains("只允许上传后缀名为txt,docx的文件"));
	}

	@Test
	public void dynamicTablesAreSavedWithTheDocumentAndRenderedAgain() throws Exception {
		// Two table formats arrive in one save. items goes through the __dynamicTable__ parameter,
		// and lines goes as JSON under the v2 data parameter, with its save format given
		// separately.
		String docId = saveNewDoc("__dynamicTable__items", "[{\"item\":\"笔\",\"qty\":\"1\"},{\"item\":\"纸\",\"qty\":\"2\"},{\"item\":\"墨\",\"qty\":\"3\"}]",
				"__dyntab_v2_data__lines", "[{\"date1\":\"2026-01-01\",\"task\":\"一\"}]", "__dyntab_v2_savefmt__lines", "json");
		JSONArray items = json("/console/datTableRow/getTableDatas.action", "documentId", docId, "tableId", "items").getJSONArray("data");
		assertEquals("笔,纸,墨", items.stream().map(r -> ((JSONObject) r).getString("item")).collect(Collectors.joining(",")));

		TableV2Tag table = new TableV2Tag();
		table.setDynamicAttribute(null, "id", "lines");
		table.setDynamicAttribute(null, "serverRender", "true");
		table.setDynamicAttribute(null, "rowRenderer", "com.taldelor.smartforms.extproperty.DemoTableV2RenderRow");
		// The body is the row template. With serverRender, the tag fills it from the saved rows of
		// table lines for docUid, and DemoTableV2RenderRow renders date1 as a span.
		String html = render(table, docId, "<tbody><tr><td><input name=\"date1\"/></td><td><input name=\"task\"/></td></tr></tbody>");
		assertTrue(html.contains("<span>2026-01-01</span>"));
		// Rendered inputs are renamed with a full-width ＃ and a row number, and the first saved
		// row gets 2.
		assertTrue(html.contains("name=\"task＃2\" value=\"一\""));
	}

	@Test
	public void dynamicTableRendersRowsWhoseSelectValueHasAQuote() throws Exception {
		String docId = saveNewDoc("__dyntab_v2_data__lines", "[{\"kind\":\"O'Neil\"},{\"kind\":\"b\"}]", "__dyntab_v2_savefmt__lines", "json");
		TableV2Tag table = new TableV2Tag();
		table.setDynamicAttribute(null, "id", "lines");
		table.setDynamicAttribute(null, "serverRender", "true");
		String html = render(table, docId, "<tbody><tr><td><select name=\"kind\"><option value=\"O'Neil\">O</option><option value=\"b\">B</option></select></td></tr></tbody>");
		// The apostrophe in the first row's option value must not stop rendering: both rows,
		// numbered 2 and 3, have to appear. Passing the HTML as the failure message shows the
		// output on a miss.
		assertTrue(html, html.contains("name=\"kind＃2\"") && html.contains("name=\"kind＃3\""));
	}

	@Test
	public void dynamicTableKeepsItsRowsOrder() throws Exception {
		// The expected order 丙,甲,乙 is the submitted order and differs from any sort of the values,
		// so the XML save format must keep rows as submitted.
		String docId = saveNewDoc("__dyntab_v2_data__lines", "[{\"task\":\"丙\"},{\"task\":\"甲\"},{\"task\":\"乙\"}]", "__dyntab_v2_savefmt__lines", "xml");
		JSONArray rows = json("/console/datTableRow/getTableDatas.action", "documentId", docId, "tableId", "lines").getJSONArray("data");
		assertEquals("丙,甲,乙", rows.stream().map(r -> ((JSONObject) r).getString("task")).collect(Collectors.joining(",")));
	}

	private JSONObject dataView(String formNo) throws Exception {
		// Each SQL fragment sent to the view is AES-encrypted with the default key. The one
		// condition binds its value to the f_no element of the document XML, and an empty value is
		// expected to leave rows unfiltered.
		String querys = "[{\"name\":\"params[*_no_*]\",\"binding\":\"" + AESUtil.encrypt("extractvalue(DOCUMENT_DATA,'/root/f_no')") + "\",\"value\":\"" + formNo + "\"}]";
		// The view argument joins the PARTAPP application view name and a FORM_NAME condition with
		// ####.
		return json("/console/dataViewTag/view.action", "page", "1", "row", "50", "view", AESUtil.encrypt("SMF_APPVIEW_" + APP + "####FORM_NAME='PARTFORM'"),
				"fields", AESUtil.encrypt("[\"DOCUMENT_ID as docid\"]"), "order", AESUtil.encrypt("default"), "querys", querys);
	}

	@Test
	public void dataViewShowsTheApplicationsDocuments() throws Exception {
		String docId = saveNewDoc("f_no", "DV-1");
		// The alias docid comes back under the key DOCID.
		assertTrue(dataView("").getJSONArray("data").stream().anyMatch(r -> docId.equals(((JSONObject) r).getString("DOCID"))));
	}

	@Test
	public void dataViewConditionNarrowsItsRows() throws Exception {
		saveNewDoc("f_no", "NARROW-1");
		saveNewDoc("f_no", "WIDE-1");
		JSONObject all = dataView(""), narrowed = dataView("NARROW");
		assertTrue(all.getLongValue("totalCount") >= 2);
		// NARROW matches NARROW-1 but not WIDE-1, so the condition matches part of the stored
		// value.
		assertEquals(1, narrowed.getLongValue("totalCount"));
	}

	@Test
	public void sqlViewRunsItsSqlAndPostProcessClass() throws Exception {
		String docId = saveNewDoc("f_no", "SQL-1");
		// The binding restricts the SQL to the new document's id, which gives exactly one row.
		String querys = "[{\"name\":\"params[_id_]\",\"binding\":\"" + AESUtil.encrypt("DOCUMENT_ID") + "\",\"value\":\"" + docId + "\"}]";
		JSONObject page = json("/console/sqlViewTag/view.action", "page", "1", "rows", "10", "viewType", "1", "querys", querys,
				"view", AESUtil.encrypt("select DOCUMENT_ID, FORM_NAME from DAT_DOCUMENT"), "showfields", AESUtil.encrypt("DOCUMENT_ID as DOCUMENTID,FORM_NAME as FNAME"),
				"order", AESUtil.encrypt("default"), "cls", AESUtil.encrypt("com.taldelor.smartforms.extproperty.sqlData.SampleSot"));
		assertEquals(1, page.getIntValue("total"));
		JSONObject row = page.getJSONArray("rows").getJSONObject(0);
		assertEquals("PARTFORM", row.getString("FNAME"));
		// APPID appears in neither the SQL nor showfields, so it must come from the SampleSot
		// post-process class named in cls.
		assertEquals(appId, row.getString("APPID"));
	}

	@Test
	public void formDocumentSearchFindsReadableDocumentsThroughItsFilter() throws Exception {
		String docId = saveNewDoc("f_no", "FIND-ME", "docuser", "张三");
		// Read rights are passed as text in the form 我(number); naming the signed-in user.
		json("/console/datdoc/saveDocumentRight.action", "documentId", docId, "peopleRead", "我(" + me + ");");
		String cond = "[{\"name\":\"c\",\"qname\":\"extractvalue(d.documentData, '/root/f_no')\",\"operator\":\"like\",\"value\":\"%FIND%\"}]";
		JSONObject result = json("/console/formDocSearch/search.action", "formId", formId(), "formcols", "f_no,docuser", "advConditions", cond,
				"page", "1", "rows", "10", "rowsFilter", "com.taldelor.smartforms.extproperty.DemoFormDocSearchFilter");
		assertEquals(1, result.getIntValue("total"));
		// The docuser value saved above comes back with a suffix added by the rows filter class.
		assertEquals("张三 - 数据改造！！！", result.getJSONArray("rows").getJSONObject(0).getString("docuser"));
	}

	private Object script(String function, String arg) throws Exception {
		// Saves the library again on every call. add coerces both arguments with Number and
		// returns a string, and boom always throws.
		json("/console/detScriptLib/global/saveOrUpdate.action", "scriptName", "partLib", "scriptType", "nashorn",
				"scriptCode", "function add(a, b) { return '和=' + (Number(a) + Number(b)); }\nfunction boom(x) { throw new Error('坏了' + x); }");
		MockHttpServletRequest request = new MockHttpServletRequest(servletContext);
		// The second argument is "3" only when a first one is given, so add with "2" yields 和=5
		// and boom receives no arguments.
		return wac.getBean(WebClientBean.class).globalScript("partLib", function, arg, arg == null ? null : "3", null, null, null, null, null, request);
	}

	@Test
	public void browserRunsAStoredScriptFunctionOverDwr() throws Exception {
		// The DWR configuration bean must exist, since the browser reaches globalScript over DWR.
		assertTrue(wac.containsBean("__dwrConfiguration"));
		assertEquals("和=5", script("add", "2"));
	}

	@Test
	public void scriptErrorComesBackAsTheError() throws Exception {
		assertTrue(String.valueOf(script("boom", null)).startsWith("Error: 坏了"));
		// A name not defined in the library, even a JavaScript built-in, comes back as this text
		// instead of being called.
		assertEquals("No such function parseInt", script("parseInt", "42"));
	}

	@Test
	public void storedScriptIsRunAsWritten() throws Exception {
		json("/console/detScriptLib/global/saveOrUpdate.action", "scriptName", "reLib", "scriptType", "nashorn",
				"scriptCode", "function digits(a) { return String(a).replace(/\\D/g, ''); }");
		assertEquals("12", wac.getBean(WebClientBean.class).globalScript("reLib", "digits", "a1b2", null, null, null, null, null, null,
				new MockHttpServletRequest(servletContext)));
	}
}
