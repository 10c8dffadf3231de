/*
 * Checks that a rule definition filed under a rule category records which roles and departments it
 * is scoped to. The test creates the category, a role and a department through their own endpoints
 * and collects their ids with name filters. It then saves the definition with those ids and
 * confirms each one comes back checked. It ends by showing that a category can only be deleted
 * once its definitions are gone. Every id is read from a reply, so the calls must run in the order
 * written.
 */
package com.taldelor.smartforms.rules;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

import com.jayway.jsonpath.JsonPath;
import com.taldelor.smartforms.SpringWebTestBase;

/** 规则分类下、按角色和部门限定范围的规则定义 */
public class DetRuleDefinitionTest extends SpringWebTestBase {

	/**
	 * Posts params as alternating name/value pairs and returns the value at path as text. An odd
	 * number of params throws ArrayIndexOutOfBoundsException when the last name has no value.
	 */
	private String json(MockHttpSession session, String url, String path, String... params) throws Exception {
		org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder req = post(url).session(session);
		for (int i = 0; i < params.length; i += 2) {
			req.param(params[i], params[i + 1]);
		}
		// A filter path returns a list whose text form is bracketed and quoted, so callers strip
		// brackets and quotes. One match such as ["abc"] becomes abc, while two matches would
		// merge into abc,def.
		return JsonPath.read(mvc.perform(req).andReturn().getResponse().getContentAsString(java.nio.charset.StandardCharsets.UTF_8), path).toString();
	}

	@Test
	public void ruleDefinitionIsScopedToRoleAndDepartmentInItsCategory() throws Exception {
		MockHttpSession s = signIn();
		// A category with parent id "0" is created at the top level. Only the state is read, and
		// it is not asserted.
		json(s, "/console/detRuleType/createOrUpdate.action", "$.state", "typeName", "报销规则", "typeParentId", "0");
		String typeId = json(s, "/console/detRuleType/getDetRuleType.action", "$.data[?(@.name == '报销规则')].id").replaceAll("[\\[\\]\"]", "");
		json(s, "/console/role/saveOrUpdate.action", "$.state", "roleName", "规则审批人", "roleCode", "ruleApprover");
		String roleNum = json(s, "/console/role/shows.action", "$.rows[?(@.roleCode == 'ruleApprover')].roleNum", "page", "1", "rows", "100").replaceAll("[\\[\\]\"]", "");
		json(s, "/console/department/add.action", "$.state", "deptName", "规则财务部", "parentDeptNum", "0");
		String deptNum = json(s, "/console/detRuleDefinition/getDepts.action", "$.data[?(@.name == '规则财务部')].id", "deptName", "规则财务部").replaceAll("[\\[\\]\"]", "");

		// roles[] and depts[] each carry two values, "0" and the real id. Only the real ids are
		// checked afterwards.
		mvc.perform(post("/console/detRuleDefinition/createOrUpdate.action").session(s).param("ruleName", "差旅报销").param("typeId", typeId)
				.param("visible", "1").param("roles[]", "0", roleNum).param("depts[]", "0", deptNum)).andExpect(jsonPath("$.state").value(true));
		String ruleNum = json(s, "/console/detRuleDefinition/findByPage.action", "$.rows[0].ruleNum", "page", "1", "rows", "10", "typeId", typeId);
		// Asked for the roles of a given ruleNum, the endpoint marks the roles bound to that
		// definition as checked. The next request does the same for departments.
		mvc.perform(post("/console/detRuleDefinition/getRoles.action").session(s).param("ruleNum", ruleNum))
				.andExpect(jsonPath("$.data[?(@.id == '" + roleNum + "')].checked").value(true));
		mvc.perform(post("/console/detRuleDefinition/getDepts.action").session(s).param("ruleNum", ruleNum))
				.andExpect(jsonPath("$.data[?(@.id == '" + deptNum + "')].checked").value(true));
		// 分类下有规则时不能删除
		mvc.perform(post("/console/detRuleType/deletRuleType.action").session(s).param("typeId", typeId)).andExpect(jsonPath("$.state").value(false));
		// Once the definition is deleted, the category has no rules left and its deletion now
		// succeeds.
		mvc.perform(post("/console/detRuleDefinition/delete.action").session(s).param("ruleNum[]", ruleNum)).andExpect(jsonPath("$.state").value(true));
		mvc.perform(post("/console/detRuleType/deletRuleType.action").session(s).param("typeId", typeId)).andExpect(jsonPath("$.state").value(true));
	}
}
