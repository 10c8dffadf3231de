/*
 * Checks application-level access control on the designer page and the document index page by
 * comparing an administrator session with a newly created platform user. The user is first
 * redirected to the 403 page, gets in after an employee-scoped manager ACL entry is added for
 * their employee number, and is refused again on both pages once that entry is edited to noaccess.
 * All grants and edits go through the authority endpoints with the admin session. Only the user
 * session is ever refused.
 */
package com.taldelor.smartforms.rules;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.util.List;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

import com.jayway.jsonpath.JsonPath;
import com.taldelor.smartforms.SpringWebTestBase;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.service.OrgEmployeeService;
import com.taldelor.smartforms.utils.MD5Util;

/** 应用库ACL, 由 DatAppAuthorizationFilter 守住设计器和打开路径 */
public class AppAclTest extends SpringWebTestBase {

	@Test
	public void designerIsRefusedToAUserWithoutManagerAccess() throws Exception {
		MockHttpSession admin = signIn();
		// The nanoTime suffix makes the name unique, so filtering the list by that name with one
		// row per page returns this app as its first row.
		String name = "aclapp" + System.nanoTime();
		mvc.perform(post("/console/datapp/createdatapp.action").session(admin).param("appName", name).param("appTitle", "ACL应用"));
		String apps = mvc.perform(post("/console/datapp/getalldatapps.action").session(admin).param("page", "1").param("rows", "1").param("name", name))
				.andReturn().getResponse().getContentAsString(java.nio.charset.StandardCharsets.UTF_8);
		String appId = JsonPath.read(apps, "$.rows[0].appId");
		OrgEmployee emp = new OrgEmployee();
		emp.setEmpName("acluser" + System.nanoTime());
		emp.setEmpType("platform");
		// The stored password is the MD5 hash of "pw", while the login request posts the plain
		// text.
		emp.setEmpPassword(MD5Util.GetMD5Code("pw"));
		String empNum = wac.getBean(OrgEmployeeService.class).create(emp);
		MockHttpSession user = new MockHttpSession();
		// The login reply is not checked. The same MockHttpSession object is passed to every later
		// request, so whatever the login stores in it comes along with them.
		mvc.perform(post("/console/user/login.xsp").session(user).param("username", emp.getEmpName()).param("password", "pw"));

		String designer = "/console/datapp/designer/" + appId + ".xsp";
		// servletPath is set to the full URI on every request because MockMvc leaves it empty by
		// default, and any check made on the servlet path would then see no path.
		mvc.perform(get(designer).servletPath(designer).session(admin)).andExpect(view().name("/console/datapplication/designer"));
		// MockMvc's default request host and port are localhost and 80, which is why the expected
		// redirect is an absolute URL.
		mvc.perform(get(designer).servletPath(designer).session(user)).andExpect(redirectedUrl("http://localhost:80/console/error/403.xsp"));
		// The grant names the user by employee number, with manager authority and create
		// permission. A state of true in the reply means it was stored.
		mvc.perform(post("/console/datapp/authority/add.action").session(admin).param("appid", appId).param("authorityType", "manager")
				.param("type", "employee").param("docPermit[]", "create").param("objId[]", empNum)).andExpect(jsonPath("$.state").value(true));
		mvc.perform(get(designer).servletPath(designer).session(user)).andExpect(view().name("/console/datapplication/designer"));

		String acls = mvc.perform(post("/console/datapp/authority/user/shows.action").session(admin).param("page", "1").param("rows", "10")
				.param("appId", appId).param("isContain", "1")).andReturn().getResponse().getContentAsString(java.nio.charset.StandardCharsets.UTF_8);
		// The ACL list can hold several rows for this app, so this user's row is picked by empNum.
		String aclId = JsonPath.<List<String>>read(acls, "$.rows[?(@.empNum == '" + empNum + "')].aclId").get(0);
		// Editing the entry to noaccess with both document permissions off removes the access the
		// manager grant gave.
		mvc.perform(post("/console/datapp/authority/edit.action").session(admin).param("aclId", aclId).param("aclLevel", "noaccess")
				.param("createDocPermit", "off").param("deleteDocPermit", "off").param("appId", appId)).andExpect(jsonPath("$.state").value(true));
		mvc.perform(get(designer).servletPath(designer).session(user)).andExpect(redirectedUrl("http://localhost:80/console/error/403.xsp"));
		// The document index of the same app is refused too, so noaccess blocks opening the
		// application's documents as well as designing it.
		mvc.perform(get("/console/datdoc/index/" + appId + ".xsp").servletPath("/console/datdoc/index/" + appId + ".xsp").session(user)).andExpect(redirectedUrl("http://localhost:80/console/error/403.xsp"));
	}
}
