/*
 * Drives the console's organisation-data endpoints through MockMvc, with a fresh signed-in session
 * for each test. Almost every request is a form POST built by call. first reads a single value out
 * of a JSON reply, so ids the server generates can be passed to the next request. area chains a
 * new tenant and a top-level area. The tests assert on the state, msg, code and total fields that
 * the controllers return. Two tests round-trip data: an Excel department export and a role zip are
 * downloaded, the original is deleted, and the file is re-imported.
 */
package com.taldelor.smartforms.controller;

import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.CoreMatchers.hasItems;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.jayway.jsonpath.JsonPath;
import com.taldelor.smartforms.SpringWebTestBase;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.service.OrgEmployeeService;

/** Organisation master data from the console: companies, organisations, areas, departments, relations, roles, LDAP sources. */
public class OrgDataTest extends SpringWebTestBase {

	/**
	 * Set before each test by signInFirst. call attaches it to every request, and tests read the
	 * signed-in user's number from its _currUserNum attribute.
	 */
	private MockHttpSession session;

	/**
	 * JUnit makes a new instance for each test, so this gives every test its own newly signed-in
	 * session.
	 */
	@Before
	public void signInFirst() throws Exception {
		session = signIn();
	}

	/**
	 * Posts to url on the shared session, reading params as alternating name and value, so
	 * ("a","1","b","2") sets a=1 and b=2. An odd count makes params[i + 1] run past the end and
	 * throws ArrayIndexOutOfBoundsException. The ResultActions is returned so that callers can
	 * chain expectations.
	 */
	private ResultActions call(String url, String... params) throws Exception {
		MockHttpServletRequestBuilder req = post(url).session(session);
		for (int i = 0; i < params.length; i += 2) {
			req.param(params[i], params[i + 1]);
		}
		return mvc.perform(req);
	}

	/** the first value the JSON path finds in the reply */
	private String first(String url, String path, String... params) throws Exception {
		// A filter path such as $[?(@.areaCode == 'AT1')].adminAreaNum yields a list even for one
		// match, while a plain path such as $.rows[0].tenentId yields the value itself.
		Object found = JsonPath.read(call(url, params).andReturn().getResponse().getContentAsString(), path);
		// Only the first list entry is kept. An empty list throws IndexOutOfBoundsException, and a
		// null value becomes the string "null".
		return String.valueOf(found instanceof List ? ((List<?>) found).get(0) : found);
	}

	/**
	 * Same POST as call, but returns the raw body; it is used for the Excel and zip exports that
	 * are later fed back to the import endpoints.
	 */
	private byte[] download(String url, String... params) throws Exception {
		return call(url, params).andReturn().getResponse().getContentAsByteArray();
	}

	/**
	 * Saves a tenant named "t" + code and looks its id up by that name. It then adds a top-level
	 * area (parentId 0, states false) under that tenant and returns the area's adminAreaNum, found
	 * by filtering the whole area list on areaCode. For "AT1" the tenant is "tAT1" with base dn
	 * "dc=AT1".
	 */
	private String area(String code) throws Exception {
		call("/console/tenent/saveOrUpdate.action", "tenentName", "t" + code, "ldapUrl", "ldap://localhost:1", "ldapBasedn", "dc=" + code);
		String tenentId = first("/console/tenent/shows.action", "$.rows[0].tenentId", "page", "1", "rows", "1", "tenentName", "t" + code);
		call("/console/adminArea/add.action", "areaCode", code, "areaName", code, "areaFullName", "区域" + code, "parentId", "0", "tenentId", tenentId, "states", "false");
		return first("/console/adminArea/shows.action", "$[?(@.areaCode == '" + code + "')].adminAreaNum");
	}

	@Test
	public void companiesAreCreatedSearchedAndShownAsTree() throws Exception {
		call("/console/orgCompany/saveOrUpdate.action", "companyCode", "CT1", "companyName", "测试甲公司", "companyNick", "甲").andExpect(jsonPath("$.state").value(true));
		call("/console/orgCompany/saveOrUpdate.action", "companyCode", "CT2", "companyName", "测试乙公司", "companyNick", "乙");
		// The name filter 乙公司 is a substring of CT2's name only, so the rows must hold CT2 and
		// leave CT1 out.
		call("/console/orgCompany/shows.action", "page", "1", "rows", "10", "name", "乙公司").andExpect(jsonPath("$.rows[*].companyCode").value(hasItem("CT2")))
				.andExpect(jsonPath("$.rows[*].companyCode").value(not(hasItem("CT1"))));
		// The tree is expected to carry the companyNick 甲 as the node text, not the full company
		// name.
		call("/console/orgCompany/getCompanyTree.action").andExpect(jsonPath("$[*].text").value(hasItem("甲")));
		// The page for /console/orgCompany resolves to a view under /console/company.
		mvc.perform(get("/console/orgCompany/index.xsp").session(session)).andExpect(view().name("/console/company/index"));
	}

	@Test
	public void companyWithAnExistingCodeIsRefused() throws Exception {
		call("/console/orgCompany/saveOrUpdate.action", "companyCode", "CT9", "companyName", "测试丙公司");
		// The second save reuses code CT9 with a different name and must be refused with state
		// false and the duplicate-code message; the first save is not asserted.
		call("/console/orgCompany/saveOrUpdate.action", "companyCode", "CT9", "companyName", "另一家").andExpect(jsonPath("$.state").value(false))
				.andExpect(jsonPath("$.msg").value("公司编码已存在"));
	}

	@Test
	public void areasAreAddedDisabledWithTheirChildrenAndDeleted() throws Exception {
		String parent = area("AT1");
		// The tenant id is read back from the area list, because area returns only the area
		// number.
		String tenentId = first("/console/adminArea/shows.action", "$[?(@.areaCode == 'AT1')].tenentId");
		// AT2 is added under AT1 so that the parent delete below meets a child.
		call("/console/adminArea/add.action", "areaCode", "AT2", "areaName", "子区", "areaFullName", "子区AT2", "parentId", parent, "tenentId", tenentId, "states", "false");
		call("/console/adminArea/parentOrgAdminArea.action", "id", parent).andExpect(jsonPath("$[*].text").value(hasItem("子区AT2")));
		// Deleting an area that still has a child is refused with a message.
		call("/console/adminArea/del.action", "adminAreaNum", parent).andExpect(jsonPath("$.msg").value("区域下有下属区域，无法删除"));
		// Passing adminAreaNum makes add update AT1 instead of creating one. States switches to
		// true, and the next check expects the child AT2 to show states true as well.
		call("/console/adminArea/add.action", "adminAreaNum", parent, "areaCode", "AT1", "areaName", "AT1", "areaFullName", "区域AT1", "parentId", "0",
				"tenentId", tenentId, "states", "true").andExpect(jsonPath("$.state").value(true));
		call("/console/adminArea/shows.action").andExpect(jsonPath("$[?(@.areaCode == 'AT2')].states").value(hasItem(true)));
		call("/console/adminArea/getStarStop.action", "districtId", "", "parentId", parent).andExpect(jsonPath("$.states").value(2));
		String child = first("/console/adminArea/shows.action", "$[?(@.areaCode == 'AT2')].adminAreaNum");
		// AT2 has no children, so its delete succeeds with code 200.
		call("/console/adminArea/del.action", "adminAreaNum", child).andExpect(jsonPath("$.code").value(200));
	}

	@Test
	public void anAreaWithoutATenantIsListed() throws Exception {
		// No tenentId is sent; the add must still succeed and the area must appear in the list,
		// where its number is found for the delete.
		call("/console/adminArea/add.action", "areaCode", "AN1", "areaName", "AN1", "areaFullName", "区域AN1", "parentId", "0", "states", "false")
				.andExpect(jsonPath("$.state").value(true));
		String num = first("/console/adminArea/shows.action", "$[?(@.areaCode == 'AN1')].adminAreaNum");
		call("/console/adminArea/del.action", "adminAreaNum", num).andExpect(jsonPath("$.code").value(200));
	}

	@Test
	public void organisationsAreAddedDisabledAndDeleted() throws Exception {
		String areaNum = area("AO1");
		call("/console/organize/add.action", "orgName", "测试机构", "orgFullName", "测试机构全称", "adminAreaNum", areaNum, "parentId", "0", "states", "false")
				.andExpect(jsonPath("$.state").value(true));
		String orgNum = first("/console/organize/shows.action", "$[?(@.orgFullName == '测试机构全称')].orgNum");
		// With id 0 and type t the first tree node must list the new top-level organisation among
		// its children by full name.
		call("/console/organize/parentOrganize.action", "id", "0", "type", "t").andExpect(jsonPath("$[0].children[*].text").value(hasItem("测试机构全称")));
		// The organisation's area resolves back to AO1, the code passed to area.
		call("/console/organize/getAreaByOrgNum.action", "orgNum", orgNum).andExpect(jsonPath("$.areaCode").value("AO1"));
		// Passing orgNum turns add into an update that switches states to true before getStarStop
		// is read.
		call("/console/organize/add.action", "orgNum", orgNum, "orgName", "测试机构", "orgFullName", "测试机构全称", "adminAreaNum", areaNum, "parentId", "0", "states", "true");
		call("/console/organize/getStarStop.action", "districtId", "", "parentId", orgNum).andExpect(jsonPath("$.states").value(2));
		call("/console/organize/del.action", "orgNum", orgNum).andExpect(jsonPath("$.code").value(200));
		// After the delete the orgNum must be missing from the full organisation list.
		call("/console/organize/shows.action").andExpect(jsonPath("$[*].orgNum").value(not(hasItem(orgNum))));
	}

	@Test
	public void departmentsWithMembersGoThroughExcelExportAndImport() throws Exception {
		call("/console/department/add.action", "deptName", "测试部", "deptNumCode", "DT1", "parentDeptNum", "0").andExpect(jsonPath("$.state").value(true));
		String parent = first("/console/department/shows.action", "$[?(@.deptNumCode == 'DT1')].deptNum");
		// DT2 is made a child of DT1, named both by the parent's deptNum and by its code.
		call("/console/department/add.action", "deptName", "测试组", "deptNumCode", "DT2", "parentDeptNum", parent, "parentDeptNumCode", "DT1");
		String child = first("/console/department/shows.action", "$[?(@.deptNumCode == 'DT2')].deptNum");
		call("/console/department/getOrgDepartmentTreeById.action", "id", parent).andExpect(jsonPath("$[*].name").value(hasItem("测试组")));
		String admin = (String) session.getAttribute("_currUserNum");
		// The member is added to the child only, yet the next check lists the parent and expects
		// superAdmin there.
		call("/console/orgDept/member/addDeptEmp.action", "deptId", child, "empIds", admin, "majorDept", "0").andExpect(jsonPath("$.state").value(true));
		call("/console/orgDept/member/deptMember.action", "page", "1", "rows", "10", "deptId", parent).andExpect(jsonPath("$.rows[*].empName").value(hasItem("superAdmin")));
		call("/console/orgDept/member/removeDeptEmp.action", "deptId", child, "empIds", admin);
		// After removal the child reports a member total of 0.
		call("/console/orgDept/member/deptMember.action", "page", "1", "rows", "10", "deptId", child).andExpect(jsonPath("$.total").value(0));

		// The full export is taken while DT2 still exists. Importing it after DT2 is deleted must
		// bring DT2 back, and the final assert checks it returns under the same parent deptNum.
		byte[] xlsx = download("/console/department/exportAll.xsp");
		call("/console/department/delete.action", "departmentIds[]", child).andExpect(jsonPath("$.state").value(true));
		mvc.perform(multipart("/console/department/importDepartment.action").file(new MockMultipartFile("file", "dept.xlsx", null, xlsx)).session(session))
				.andExpect(jsonPath("$.state").value(true));
		assertEquals(parent, first("/console/department/shows.action", "$[?(@.deptNumCode == 'DT2')].parentDeptNum"));
	}

	@Test
	public void aDepartmentsUsersAreListedWithTheirCount() throws Exception {
		call("/console/department/add.action", "deptName", "两人部", "deptNumCode", "DT3", "parentDeptNum", "0");
		String dept = first("/console/department/shows.action", "$[?(@.deptNumCode == 'DT3')].deptNum");
		// Two employees are created directly through OrgEmployeeService, and the id that create
		// returns attaches each one to the department.
		for (String name : new String[] {"deptUserB", "deptUserA"}) {
			OrgEmployee emp = new OrgEmployee();
			emp.setEmpName(name);
			call("/console/user/employeeBelongDep.action", "ids[]", wac.getBean(OrgEmployeeService.class).create(emp), "departmentId", dept);
		}
		// The request spells the filter deparmentId; total must be 2 and both names must appear,
		// in any order.
		call("/console/user/shows.action", "page", "1", "rows", "10", "deparmentId", dept).andExpect(jsonPath("$.total").value(2))
				.andExpect(jsonPath("$.rows[*].empName").value(hasItems("deptUserA", "deptUserB")));
	}

	@Test
	public void aRelationIsEdited() throws Exception {
		call("/console/relat/saveOrUpdate.action", "relationCode", "RT2", "relationName", "旧关系");
		String id = first("/console/relat/shows.action", "$.rows[?(@.relationCode == 'RT2')].relationId", "page", "1", "rows", "100");
		// Sending RT2's existing relationId makes saveOrUpdate an edit of its name rather than a
		// new relation.
		call("/console/relat/saveOrUpdate.action", "relationId", id, "relationCode", "RT2", "relationName", "新关系").andExpect(jsonPath("$.state").value(true));
		assertEquals("新关系", first("/console/relat/shows.action", "$.rows[?(@.relationCode == 'RT2')].relationName", "page", "1", "rows", "100"));
	}

	@Test
	public void relationsAreSavedListedAndDeleted() throws Exception {
		call("/console/relat/saveOrUpdate.action", "relationCode", "RT1", "relationName", "测试关系").andExpect(jsonPath("$.state").value(true));
		// The id is picked from the first 100 rows by filtering on relationCode RT1.
		String id = first("/console/relat/shows.action", "$.rows[?(@.relationCode == 'RT1')].relationId", "page", "1", "rows", "100");
		call("/console/relat/delete.action", "relationIds[]", id).andExpect(jsonPath("$.state").value(true));
		call("/console/relat/shows.action", "page", "1", "rows", "100").andExpect(jsonPath("$.rows[*].relationId").value(not(hasItem(id))));
	}

	@Test
	public void rolesWithMembersMenuRightsAuthorityAndExportImport() throws Exception {
		call("/console/role/saveOrUpdate.action", "roleName", "测试角色", "roleCode", "ROLE_T1").andExpect(jsonPath("$.state").value(true));
		String role = first("/console/role/shows.action", "$.rows[?(@.roleCode == 'ROLE_T1')].roleNum", "page", "1", "rows", "100");
		String admin = (String) session.getAttribute("_currUserNum");
		call("/console/role/member/add.action", "roleId", role, "ids[]", admin).andExpect(jsonPath("$.state").value(true));
		call("/console/role/user/shows.action", "page", "1", "rows", "10", "roleId", role).andExpect(jsonPath("$.rows[*].empName").value(hasItem("superAdmin")));
		// menu:org:9 is granted to the role and must come back checked in getRoleMenu.
		call("/console/role/member/addRoleMenuItem.action", "roleId", role, "menuItemIds[]", "menu:org:9").andExpect(jsonPath("$.state").value(true));
		call("/console/role/member/getRoleMenu.action", "roleId", role).andExpect(jsonPath("$.menu[?(@.id == 'menu:org:9')].checked").value(hasItem(true)));
		call("/console/role/adAuthorityUsers.action", "roleNum", role, "empNum[]", admin);
		// After adAuthorityUsers the role must appear under the first node of authorityRoleTree.
		call("/console/role/authorityRoleTree.action").andExpect(jsonPath("$[0].children[*].text").value(hasItem("测试角色")));

		// Export takes roleIds as a JSON array string, for example ["<roleNum>"], unlike the
		// roleIds[] form parameter that delete uses.
		byte[] zip = download("/console/role/export.xsp", "roleIds", "[\"" + role + "\"]");
		// Delete is refused while the role still has members, with a message that names the role.
		call("/console/role/delete.action", "roleIds[]", role).andExpect(jsonPath("$.msg").value("请先移除测试角色角色下面的人员"));
		call("/console/role/member/remove.action", "roleId", role, "ids[]", admin);
		call("/console/role/delete.action", "roleIds[]", role).andExpect(jsonPath("$.state").value(true));
		// The zip exported before the delete is imported, and orgRoleTree must show the role
		// again.
		mvc.perform(multipart("/console/role/importRole.action").file(new MockMultipartFile("file", "roles.zip", null, zip)).session(session))
				.andExpect(jsonPath("$.state").value(true));
		call("/console/role/orgRoleTree.action").andExpect(jsonPath("$[0].children[*].text").value(hasItem("测试角色")));
	}

	@Test
	public void roleWithAnExistingCodeIsRefused() throws Exception {
		call("/console/role/saveOrUpdate.action", "roleName", "测试角色二", "roleCode", "ROLE_T2");
		// A second role with code ROLE_T2 is refused with state false and the duplicate-code
		// message.
		call("/console/role/saveOrUpdate.action", "roleName", "测试角色三", "roleCode", "ROLE_T2").andExpect(jsonPath("$.state").value(false))
				.andExpect(jsonPath("$.msg").value("角色编码已存在"));
	}

	@Test
	public void ldapSourcesAreSavedListedAndDeleted() throws Exception {
		call("/console/orgLdapSource/saveOrUpdate.action", "ldapUrl", "ldap://localhost:2", "basedn", "dc=lt", "loginAccount", "cn", "ldapUid", "uid")
				.andExpect(jsonPath("$.state").value(true));
		String id = first("/console/orgLdapSource/shows.action", "$.rows[?(@.ldapUrl == 'ldap://localhost:2')].orgLdapId", "page", "1", "rows", "100");
		call("/console/orgLdapSource/delete.action", "orgLdapIds[]", id).andExpect(jsonPath("$.state").value(true));
		call("/console/orgLdapSource/shows.action", "page", "1", "rows", "100").andExpect(jsonPath("$.rows[*].orgLdapId").value(not(hasItem(id))));
		// Ids for saved LDAP sources are expected to start with the ldapSource: prefix.
		assertTrue(id.startsWith("ldapSource:"));
	}
}
