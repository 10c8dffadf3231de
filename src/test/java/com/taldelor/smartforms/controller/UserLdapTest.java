/*
 * Tests user management against the in-memory UnboundID directory provided by TestLdap. It covers
 * syncing directory users and signing in with their directory password, department membership and
 * menu rights, and tenant and organisation members. For those members, create, update, password
 * reset and delete are verified by reading the directory entry directly. Before each test, the
 * directory is fetched and a session is signed in. call posts with that session, and first
 * extracts one value from the JSON answer.
 */
package com.taldelor.smartforms.controller;

import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.jayway.jsonpath.JsonPath;
import com.taldelor.smartforms.SpringWebTestBase;
import com.taldelor.smartforms.ldap.TestLdap;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import ldap.LdapServer;

/** Users, LDAP sync and LDAP sign-in, tenants and their LDAP users, organisation members, on the LDAP stand-in. */
public class UserLdapTest extends SpringWebTestBase {

	/**
	 * Used by call, so every request made through the helpers runs as this test's signed-in user.
	 */
	private MockHttpSession session;
	/**
	 * Read directly to see what the controllers wrote, and to bind as a tenant user after a
	 * password reset.
	 */
	private InMemoryDirectoryServer ldap;

	@Before
	public void signInFirst() throws Exception {
		ldap = TestLdap.server();
		session = signIn();
	}

	/**
	 * params are name, value pairs in order; an odd count throws ArrayIndexOutOfBoundsException at
	 * the last name. A repeated name, such as menuItemIds[] twice, adds a second value to that
	 * parameter.
	 */
	private ResultActions call(String url, String... params) throws Exception {
		MockHttpServletRequestBuilder req = post(url).session(session);
		for (int i = 0; i < params.length; i += 2) {
			req.param(params[i], params[i + 1]);
		}
		return mvc.perform(req);
	}

	private String first(String url, String path, String... params) throws Exception {
		// A filter path such as $[?(...)] yields a list, of which the first element is taken; an
		// empty list throws. A definite path such as $.rows[0].tenentId yields the value itself.
		// String.valueOf turns a null into the text "null" rather than throwing.
		Object found = JsonPath.read(call(url, params).andReturn().getResponse().getContentAsString(), path);
		return String.valueOf(found instanceof List ? ((List<?>) found).get(0) : found);
	}

	/** a tenant on the LDAP stand-in; tenants are told apart by LDAP address and base DN, so each test names the server its own way */
	private String tenent(String name, String ldapUrl) throws Exception {
		// Maps the tenant's directory attributes: uid as ldapUid, cn as empName, mail as email and
		// sn as nickName. The mail helper later reads back the mail attribute written through this
		// mapping.
		call("/console/tenent/saveOrUpdate.action", "tenentName", name, "ldapUrl", ldapUrl, "ldapBasedn", TestLdap.PEOPLE,
				"ldapUser", LdapServer.BIND_DN, "ldapPassword", LdapServer.BIND_PASSWORD, "ldapUid", "uid", "empName", "cn", "email", "mail", "nickName", "sn");
		// Looks the tenant up by name with one row per page, so each test must use a tenant name
		// no other tenant has.
		return first("/console/tenent/shows.action", "$.rows[0].tenentId", "page", "1", "rows", "1", "tenentName", name);
	}

	private String mail(String uid) throws Exception {
		// The entry must exist, or getAttributeValue is called on null. For a deleted user, the
		// test calls getEntry itself and asserts null.
		return ldap.getEntry("uid=" + uid + "," + TestLdap.PEOPLE).getAttributeValue("mail");
	}

	@Test
	public void ldapUsersAreSyncedAndSignInWithTheirLdapPassword() throws Exception {
		// Sets the organisation's directory source: cn as login account, uid as ldapUid, mail as
		// email, and the bind DN and password from LdapServer.
		call("/console/orgLdapSource/saveOrUpdate.action", "ldapUrl", TestLdap.url(), "basedn", TestLdap.PEOPLE, "ldapAccount", LdapServer.BIND_DN,
				"ldapPassword", LdapServer.BIND_PASSWORD, "loginAccount", "cn", "ldapUid", "uid", "ldapEmail", "mail", "ldapName", "sn", "manager", "manager");
		// The sync's own answer is not checked; the user list that follows must show wangwu as an
		// ldap user.
		call("/console/user/sync.action");
		call("/console/user/shows.action", "page", "1", "rows", "10", "deparmentId", "0", "name", "wangwu")
				.andExpect(jsonPath("$.rows[0].nickName").value("王五")).andExpect(jsonPath("$.rows[0].empType").value("ldap"));
		// No session: a fresh sign-in by the synced account with its directory password must
		// redirect to the index.
		mvc.perform(post("/console/user/login.xsp").param("username", "wangwu").param("password", "wangwu123")).andExpect(redirectedUrl("/console/index.action"));
	}

	@Test
	public void ldapSignInWithAWrongPasswordIsRefused() throws Exception {
		// Runs the previous test first, so that the source is configured and wangwu is synced
		// within this test. The password then given is not wangwu's.
		ldapUsersAreSyncedAndSignInWithTheirLdapPassword();
		mvc.perform(post("/console/user/login.xsp").param("username", "wangwu").param("password", "zhangsan123"))
				.andExpect(view().name("/console/login")).andExpect(request().attribute("msg", "ldap密码错误"));
	}

	@Test
	public void usersAreListedPutIntoDepartmentsAndGivenMenuRights() throws Exception {
		// deptNum is generated, so the department is found by its deptNumCode DU1.
		call("/console/department/add.action", "deptName", "用户测试部", "deptNumCode", "DU1");
		String dept = first("/console/department/shows.action", "$[?(@.deptNumCode == 'DU1')].deptNum");
		String admin = (String) session.getAttribute("_currUserNum");
		// Before being added, the admin must appear among the users outside the department.
		call("/console/user/unDepartment.action", "page", "1", "rows", "100", "deparmentId", dept).andExpect(jsonPath("$.rows[*].empNum").value(hasItem(admin)));
		// ids[] and departmentId move the admin in. removeDepartmentUser, given only ids[], takes
		// the admin out again, after which the department lists a total of 0.
		call("/console/user/employeeBelongDep.action", "ids[]", admin, "departmentId", dept).andExpect(jsonPath("$.state").value(true));
		call("/console/user/shows.action", "page", "1", "rows", "10", "deparmentId", dept).andExpect(jsonPath("$.rows[*].empName").value(hasItem("superAdmin")));
		call("/console/user/removeDepartmentUser.action", "ids[]", admin);
		call("/console/user/shows.action", "page", "1", "rows", "10", "deparmentId", dept).andExpect(jsonPath("$.total").value(0));
		// Rights are given for menu:org and menu:org:1 only. menu:org:2 must then have no checked
		// flag that is true. The filter returns a list, so not(hasItem(true)) is used.
		call("/console/user/addUserMenuItem.action", "employId", admin, "menuItemIds[]", "menu:org", "menuItemIds[]", "menu:org:1").andExpect(jsonPath("$.state").value(true));
		call("/console/user/getUserMenu.action", "employId", admin).andExpect(jsonPath("$.menu[?(@.id == 'menu:org:2')].checked").value(not(hasItem(true))));
		// Department 0 is passed as in the user lists; the tag page must set maxCount to the
		// string 0.
		call("/console/tag/user/show.xsp", "deparmentId", "0").andExpect(view().name("/console/tag/user/show")).andExpect(request().attribute("maxCount", "0"));
		// f1 is simply passed as id; only the view name is checked.
		call("/console/user/organizer.xsp", "id", "f1").andExpect(view().name("/console/user/organizer"));
	}

	@Test
	public void tenentUsersAreWrittenIntoTheTenentsLdap() throws Exception {
		// A wrong bind password must make testLink report success false, before any tenant is
		// saved.
		call("/console/tenent/testLink.action", "ldapUrl", TestLdap.url(), "ldapUser", LdapServer.BIND_DN, "ldapPassword", "wrong").andExpect(jsonPath("$.success").value(false));
		String tenentId = tenent("tenentUsers", TestLdap.url().replace("localhost", "127.0.0.1"));
		// The telephoneNumber attribute is declared on the tenant before users are added with data
		// of the form telephoneNumber=value.
		call("/console/tenent/attr/save.action", "attribute", "telephoneNumber", "explain", "电话", "tenentId", tenentId).andExpect(jsonPath("$.success").value(true));
		call("/console/tenentUser/user/add.action", "ldapUid", "tuser1", "empName", "tuser1", "password", "pw1", "email", "t1@x.local", "nickName", "甲",
				"tenentId", tenentId, "data", "telephoneNumber=110").andExpect(jsonPath("$.success").value(true));
		// Adding the tenant user must have written it to the directory with its email as mail.
		assertEquals("t1@x.local", mail("tuser1"));
		// empNum is generated, so it is read from the user list filtered by this tenant.
		String empNum = first("/console/user/shows.action", "$.rows[0].empNum", "page", "1", "rows", "10", "deparmentId", "0", "tenenId", tenentId);
		// The update needs the empNum read above. Only the email changes, and the directory must
		// follow.
		call("/console/tenentUser/user/update.action", "ldapUid", "tuser1", "empName", "tuser1", "empNum", empNum, "email", "t2@x.local", "nickName", "甲",
				"tenentId", tenentId, "data", "telephoneNumber=120");
		assertEquals("t2@x.local", mail("tuser1"));
		call("/console/tenentUser/resetPassword.action", "tenentIds[]", tenentId, "empNums[]", empNum, "newPassword", "pw2");
		// After the reset, the directory must accept a bind with pw2. bind throws LDAPException
		// otherwise, which fails the test.
		ldap.getConnection().bind("uid=tuser1," + TestLdap.PEOPLE, "pw2");
		// A second user with empty data and no email; its answer is not asserted.
		call("/console/tenentUser/user/add.action", "ldapUid", "tuser2", "empName", "tuser2", "password", "pw", "tenentId", tenentId, "data", "");
		// Takes the tenant's first attribute row, the telephoneNumber declared above, so it can be
		// deleted by id.
		String attr = first("/console/tenent/attr/shows.action", "$.rows[0].tenentAttrId", "page", "1", "rows", "1", "tenentId", tenentId);
		call("/console/tenent/attr/delete.action", "tenentId", tenentId, "tenentAttrIds[]", attr).andExpect(jsonPath("$.success").value(true));
		// Deleting the tenant user must also remove uid=tuser1 from the directory.
		call("/console/tenentUser/delete.action", "tenentIds[]", tenentId, "empNums[]", empNum).andExpect(jsonPath("$.success").value(true));
		assertNull(ldap.getEntry("uid=tuser1," + TestLdap.PEOPLE));
	}

	@Test
	public void organisationMembersAreAddedUpdatedInTheTenentsLdapAndDeletedWithTheirOrganisation() throws Exception {
		// The trailing slash gives this tenant an address distinct from the other tenant test's.
		String tenentId = tenent("orgMembers", TestLdap.url() + "/");
		// The organisation needs an admin area. The area is created under parent 0 for this tenant
		// and read back by its areaCode, because adminAreaNum is generated.
		call("/console/adminArea/add.action", "areaCode", "AM1", "areaName", "AM1", "areaFullName", "区域AM1", "parentId", "0", "tenentId", tenentId);
		String area = first("/console/adminArea/shows.action", "$[?(@.areaCode == 'AM1')].adminAreaNum");
		call("/console/organize/add.action", "orgName", "成员机构", "orgFullName", "成员机构全称", "adminAreaNum", area, "parentId", "0");
		String org = first("/console/organize/shows.action", "$[?(@.orgName == '成员机构')].orgNum");
		call("/console/organizeMemb/memberAdd.action", "ldapUid", "muser1", "empName", "muser1", "password", "pw", "email", "m1@x.local", "nickName", "乙",
				"tenentId", tenentId, "parentId", org, "data", "").andExpect(jsonPath("$.success").value(true));
		assertEquals("m1@x.local", mail("muser1"));
		String empNum = first("/console/organizeMemb/organizetMember.action", "$.rows[0].empNum", "page", "1", "rows", "10", "organizeId", org);
		// 租户没有扩展属性时也列出成员
		call("/console/organizeMemb/organizetMember.action", "page", "1", "rows", "10", "organizeId", org).andExpect(jsonPath("$.state").value(true));
		call("/console/organizeMemb/update.action", "ldapUid", "muser1", "empName", "muser1", "empNum", empNum, "email", "m2@x.local", "nickName", "乙",
				"tenentId", tenentId, "parentId", org, "data", "").andExpect(jsonPath("$.success").value(true));
		assertEquals("m2@x.local", mail("muser1"));
		// The member's organisations are listed by empNum, and the first must be the one created
		// here.
		call("/console/organizeMemb/findOrgOrganizationByUserId.action", "empNum", empNum).andExpect(jsonPath("$.organizes[0].orgNum").value(org));
		// While the member belongs to the organisation, deletion is refused with this message.
		// Once the tenant user is deleted, the organisation and then its area delete with code
		// 200.
		call("/console/organize/del.action", "orgNum", org).andExpect(jsonPath("$.msg").value("机构下存在用户，无法删除"));
		call("/console/tenentUser/delete.action", "tenentIds[]", tenentId, "empNums[]", empNum).andExpect(jsonPath("$.success").value(true));
		call("/console/organize/del.action", "orgNum", org).andExpect(jsonPath("$.code").value(200));
		call("/console/adminArea/del.action", "adminAreaNum", area).andExpect(jsonPath("$.code").value(200));
	}
}
