/*
 * Drives the console sign-in over MockMvc. A good sign-in redirects to the index and fills the
 * session. Bad input re-renders the login view with a message. Signing out sends later requests
 * back to the sign-in page. Tests that need to stay signed in reuse one MockHttpSession across
 * their requests, because the login's state lives in that session object.
 */
package com.taldelor.smartforms.controller;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

import com.taldelor.smartforms.SpringWebTestBase;

public class SignInTest extends SpringWebTestBase {

	/**
	 * Signs in, opens the index and reads the menu, all with the same session, so that each
	 * request sees the state the login left behind.
	 */
	@Test
	public void superAdminSignsInAndSeesTheMenu() throws Exception {
		MockHttpSession session = new MockHttpSession();
		mvc.perform(post("/console/user/login.xsp").session(session).param("username", "superAdmin").param("password", "password"))
				.andExpect(redirectedUrl("/console/index.action"));
		mvc.perform(get("/console/index.action").session(session)).andExpect(view().name("/console/index"));
		// The login stores the employee number under _currUserNum, and the menu request takes it
		// as employId.
		String empNum = (String) session.getAttribute("_currUserNum");
		// The filter expression yields a list. Spring's value matcher unwraps a list of exactly
		// one element, so this passes only if one menu entry has id menu:org:1 and its checked
		// flag is true.
		mvc.perform(get("/console/user/getUserMenu.action").session(session).param("employId", empNum))
				.andExpect(jsonPath("$.menu[?(@.id == 'menu:org:1')].checked").value(true));
	}

	@Test
	public void wrongPasswordAndEmptyNameAreRefused() throws Exception {
		// No session is passed, so each refused attempt stands alone. The login view is rendered
		// again with msg set as a request attribute.
		mvc.perform(post("/console/user/login.xsp").param("username", "superAdmin").param("password", "wrong"))
				.andExpect(view().name("/console/login")).andExpect(request().attribute("msg", "密码错误"));
		mvc.perform(post("/console/user/login.xsp").param("username", "").param("password", "x"))
				.andExpect(view().name("/console/login")).andExpect(request().attribute("msg", "用户名或密码不能为空！"));
		// An unknown account gives its own message; only msg is checked here, not the view.
		mvc.perform(post("/console/user/login.xsp").param("username", "nobody").param("password", "x"))
				.andExpect(request().attribute("msg", "系统无该账号信息"));
	}

	@Test
	public void signedOutUserIsSentToSignIn() throws Exception {
		MockHttpSession session = signIn();
		// Logout renders the third-party jump view instead of redirecting. The index request that
		// follows with the same session must then be redirected to login.xsp.
		mvc.perform(get("/console/user/logout.action").session(session)).andExpect(view().name("/console/thirdPartyJump/index"));
		mvc.perform(get("/console/index.action").session(session)).andExpect(redirectedUrl("/console/login.xsp"));
	}
}
