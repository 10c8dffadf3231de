/*
 * Checks business panel display rules and the authorization report built from them. The @Before
 * method creates an application, a form, a panel with an owner role and a department. It adds the
 * signed-in user to that department, stores a document that user created, and creates a second
 * user outside the rule. Finally it ties the panel to a rule whose conditions name the first user
 * and the department. The tests then ask the panel service for each user's display mode and query
 * the report endpoints by application, by form and by user. Every id lives in an instance field
 * set up before each test.
 */
package com.taldelor.smartforms.rules;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.jayway.jsonpath.JsonPath;
import com.taldelor.smartforms.SpringWebTestBase;
import com.taldelor.smartforms.entity.DatApplication;
import com.taldelor.smartforms.entity.DatDocument;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.service.DatDocumentService;
import com.taldelor.smartforms.service.DetFormPanelBizctrlService;
import com.taldelor.smartforms.service.OrgEmployeeService;
import com.taldelor.smartforms.utils.XmlDataUtils;

/** 业务面板显示规则（按数据规则条件经 Drools 判断）与授权报表 */
public class PanelRuleTest extends SpringWebTestBase {

	private MockHttpSession s;
	private String empNum, appId, formId, panelId, documentId, otherEmpNum;

	/**
	 * Posts alternating name/value pairs in the current session. A list result is written back as
	 * JSON text so callers can run JsonPath on it again, and any other result goes through
	 * String.valueOf.
	 */
	private String json(String url, String path, String... params) throws Exception {
		MockHttpServletRequestBuilder req = post(url).session(s);
		for (int i = 0; i < params.length; i += 2) {
			req.param(params[i], params[i + 1]);
		}
		Object v = JsonPath.read(mvc.perform(req).andReturn().getResponse().getContentAsString(java.nio.charset.StandardCharsets.UTF_8), path);
		return v instanceof java.util.List ? com.alibaba.fastjson.JSON.toJSONString(v) : String.valueOf(v);
	}

	/** 应用、表单、业务面板、部门、该部门的superAdmin建的单据，及一个不在规则中的用户 */
	@Before
	public void panelOfADocument() throws Exception {
		s = signIn();
		// The signed-in user's employee number is read from the session, and the rule's empNum
		// condition is built from it.
		empNum = (String) s.getAttribute("_currUserNum");
		String name = "panelapp" + System.nanoTime();
		json("/console/datapp/createdatapp.action", "$.success", "appName", name, "appTitle", "面板应用");
		// Filtering by the unique nanoTime name with one row per page makes the first row this
		// app.
		appId = json("/console/datapp/getalldatapps.action", "$.rows[0].appId", "page", "1", "rows", "1", "name", name);
		json("/console/detform/createform/" + appId + ".action", "$.success", "formName", "expense", "formTitle", "报销单", "datApplication.appId", appId);
		String forms = mvc.perform(get("/console/detform/getforms/" + appId + ".action").session(s).param("page", "1").param("rows", "10"))
				.andReturn().getResponse().getContentAsString(java.nio.charset.StandardCharsets.UTF_8);
		formId = JsonPath.read(forms, "$.rows[0].formId");
		json("/console/detFormBizPanel/saveOrUpdate.action", "$.state", "formId", formId, "appId", appId, "name", "cost", "description", "费用");
		panelId = json("/console/detFormBizPanel/listAll.action", "$.rows[0].bizpanelId", "formId", formId);
		// The panel is given the owner role roleid:owner, which the last test's extra panel does
		// not get.
		json("/console/detFormBizPanel/updateFieldOwner.action", "$.state", "bizpanelId[]", panelId, "adminRoleNum", "roleid:owner", "formId", formId, "appId", appId);
		json("/console/department/add.action", "$.state", "deptName", name, "parentDeptNum", "0");
		// The department list is filtered by the unique name, and its first entry is taken as the
		// new department.
		String deptNum = json("/console/detRuleDefinition/getDepts.action", "$.data[0].id", "deptName", name);
		// The signed-in user joins the department with majorDept "0". The rule's deptNum condition
		// depends on this membership.
		json("/console/orgDept/member/addDeptEmp.action", "$.state", "empIds", empNum, "majorDept", "0", "deptId", deptNum);

		DatDocument doc = new DatDocument();
		doc.setDatApplication(wac.getBean(com.taldelor.smartforms.service.DatApplicationService.class).load(appId));
		doc.setFormName("expense");
		doc.setCreator(empNum);
		doc.setDocumentData(XmlDataUtils.toW3CDocument("<root><amount>100</amount></root>"));
		// The document is stored straight through the service, with XML data holding an amount of
		// 100 and the signed-in user as creator. The returned id is used when the display mode is
		// asked for.
		documentId = wac.getBean(DatDocumentService.class).createFast(doc);
		OrgEmployee other = new OrgEmployee();
		other.setEmpName("other" + System.nanoTime());
		// This user is not added to the department and is not named in the rule's empNum
		// condition.
		otherEmpNum = wac.getBean(OrgEmployeeService.class).create(other);

		// 面板规则：查看人是superAdmin且单据创建人在该部门
		String ruleId = json("/console/panelBizctrl/addPanelBizCtrl.action", "$.datRuleId", "bizPanelId", panelId);
		// The conditions go as a JSON array in the request body, not as form parameters. Both are
		// joined by &&, so the rule holds only for this empNum together with this deptNum.
		mvc.perform(post("/console/panelBizctrl/saveRuleCondition.action").session(s).contentType(MediaType.APPLICATION_JSON).content("["
				+ "{\"ruleId\":\"" + ruleId + "\",\"leftValue\":\"empNum\",\"valueOperator\":\"==\",\"rightValue\":\"" + empNum + "\",\"conditionOperator\":\"&&\",\"sortNum\":1},"
				+ "{\"ruleId\":\"" + ruleId + "\",\"leftValue\":\"deptNum\",\"valueOperator\":\"==\",\"rightValue\":\"" + deptNum + "\",\"conditionOperator\":\"&&\",\"sortNum\":2}]"))
				.andExpect(jsonPath("$.state").value(true));
		// Saving ties the rule to the panel under the name cost. This is the row the authorization
		// record and report tests read back.
		json("/console/panelBizctrl/saveOrUpdate.action", "$.state", "bizpanelId", panelId, "panelName", "cost", "datRuleId", ruleId, "empNum", empNum);
	}

	/**
	 * Asks the panel service about one viewer with hidden as the starting mode. The test expects
	 * read when the rule holds for that viewer and hidden when it does not.
	 */
	private String mode(String viewer) {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("bizpanelId", panelId);
		data.put("empNum", viewer);
		data.put("mode", "hidden");
		data.put("documentId", documentId);
		return wac.getBean(DetFormPanelBizctrlService.class).isPermittedToDispaly(data);
	}

	@Test
	public void panelIsShownToTheUserTheRuleNamesOnly() throws Exception {
		// The panel's authorization record lists the saved panel by its name.
		mvc.perform(post("/console/panelBizctrl/getAuthRecordById.action").session(s).param("bizPanelId", panelId))
				.andExpect(jsonPath("$[0].panelName").value("cost"));
		assertEquals("read", mode(empNum));
		assertEquals("hidden", mode(otherEmpNum));
	}

	@Test
	public void reportListsWhoMayReadThePanelAndExportsIt() throws Exception {
		// The read-authorization tree contains this app, with the form as its first child. For the
		// other user, the tree is an empty array.
		mvc.perform(post("/console/authorizationRreport/getAppTree/byReadAuthorization.action").session(s).param("parentId", "0"))
				.andExpect(jsonPath("$[?(@.id == '" + appId + "')].children[0].id").value(formId));
		mvc.perform(post("/console/authorizationRreport/getAppTree/byReadAuthorization.action").session(s).param("parentId", "0").param("empNum", otherEmpNum))
				.andExpect(jsonPath("$.length()").value(0));
		// The report rows come back as JSON text and are passed unchanged as the export's data.
		String rows = json("/console/authorizationRreport/getBizPanelByAppId.action", "$.rows", "appId", appId, "page", "1", "rows", "10");
		assertEquals("cost", JsonPath.read(rows, "$[0].panelName"));
		// 导出页面上的数据（未给数据时按 method 取数, 需要 ContextLoader 的根上下文, 测试里没有）
		mvc.perform(post("/console/authorizationRreport/exportExcel.action").session(s).param("fileName", "授权报表")
				.param("columnNames", "{\"appName\":\"应用库\",\"panelName\":\"面板\"}").param("data", rows))
				.andExpect(content().contentTypeCompatibleWith("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"));
	}

	@Test
	public void reportOfAnApplicationListsAPanelThatHasNoOwnerYet() throws Exception {
		json("/console/detFormBizPanel/saveOrUpdate.action", "$.state", "formId", formId, "appId", appId, "name", "pnl", "description", "无所有者");
		// A filter path returns a list, which the helper turns into JSON array text. The next line
		// reads its first element to get the plain id.
		String pnl = json("/console/detFormBizPanel/listAll.action", "$.rows[?(@.name == 'pnl')].bizpanelId", "formId", formId);
		pnl = JsonPath.<java.util.List<String>>read(pnl, "$").get(0);
		String ruleId = json("/console/panelBizctrl/addPanelBizCtrl.action", "$.datRuleId", "bizPanelId", pnl);
		mvc.perform(post("/console/panelBizctrl/saveRuleCondition.action").session(s).contentType(MediaType.APPLICATION_JSON).content("[{\"ruleId\":\""
				+ ruleId + "\",\"leftValue\":\"empNum\",\"valueOperator\":\"==\",\"rightValue\":\"" + empNum + "\",\"conditionOperator\":\"&&\",\"sortNum\":1}]"))
				.andExpect(jsonPath("$.state").value(true));
		json("/console/panelBizctrl/saveOrUpdate.action", "$.state", "bizpanelId", pnl, "panelName", "pnl", "datRuleId", ruleId, "empNum", empNum);
		// Listing by form and by application must give the same panel names. The total of 2 counts
		// cost from the setup plus pnl, even though pnl was never given an owner.
		String byForm = json("/console/authorizationRreport/getBizPanelByFormId.action", "$.rows[*].panelName", "formId", formId, "page", "1", "rows", "10");
		assertEquals(byForm, json("/console/authorizationRreport/getBizPanelByAppId.action", "$.rows[*].panelName", "appId", appId, "page", "1", "rows", "10"));
		assertEquals("2", json("/console/authorizationRreport/getBizPanelByAppId.action", "$.total", "appId", appId, "page", "1", "rows", "10"));
	}
}
