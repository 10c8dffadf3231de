/*
 * Checks the designer's settings pages: peer server nodes, registered extension classes,
 * attachment MIME types, content templates and placeholders. Each test posts through json with the
 * signed-in session, takes the new record's id from a list response, then edits or uses the record
 * and deletes it. The peer test swaps the session field for a blank MockHttpSession to show that
 * initialized.action answers without a login. It then signs in again before the delete and list
 * calls.
 */
package com.taldelor.smartforms.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

import com.alibaba.fastjson.JSONObject;

/** 服务节点、扩展类注册、附件MIME类型、内容模板、占位符 */
public class DesignerSettingsTest extends DesignerTestSupport {

	/**
	 * Runs before every test so the inherited session field is signed in; the peer test replaces
	 * it midway and restores it.
	 */
	@Before
	public void signInFirst() throws Exception {
		session = signIn();
	}

	@Test
	public void peersAreKeptAndReloadWithoutSignIn() throws Exception {
		// Registers a peer at localhost, port 1, context smartforms; row 0 of the following
		// findByPage is taken to be this peer.
		json("/console/form/refresh/createOrUpdate.action", "host", "localhost", "port", "1", "context", "smartforms");
		JSONObject peers = json("/console/form/refresh/findByPage.action", "page", "1", "rows", "10");
		assertEquals("localhost", peers.getJSONArray("rows").getJSONObject(0).getString("host"));
		assertTrue(json("/console/form/refresh/initAllForm.action").getBoolean("state"));
		// 节点间的刷新请求不带登录会话
		session = new MockHttpSession();
		assertTrue(json("/console/form/refresh/initialized.action").getBoolean("state"));
		session = signIn();
		json("/console/form/refresh/delete.action", "refreshIds[]", peers.getJSONArray("rows").getJSONObject(0).getString("refreshId"));
		assertEquals(0, json("/console/form/refresh/findByPage.action", "page", "1", "rows", "10").getIntValue("total"));
	}

	@Test
	public void registeredExtensionRunsByCodeAndUnknownCodeIsRefused() throws Exception {
		// Registers DemoWSMapper under the code echo; execute.action later finds the class by this
		// code, not by its class name.
		json("/console/reqExtprop/saveOrUpdate.action", "extpropertyName", "回显", "extpropertyCode", "echo",
				"extpropertyCls", "com.taldelor.smartforms.extproperty.DemoWSMapper", "extpropertyAuth", "false");
		assertEquals(1, json("/console/reqExtprop/shows.action", "page", "1", "rows", "10").getIntValue("total"));
		// The param JSON is handed to the registered class and its answer comes back under result,
		// so a of "1" round-trips; code 200 marks success.
		JSONObject done = json("/console/reqExtprop/execute.action", "code", "echo", "param", "{\"a\":\"1\"}");
		assertEquals(200, done.getIntValue("code"));
		assertEquals("1", done.getJSONObject("result").getString("a"));
		// An unregistered code is answered with code -1 and a fixed message instead of an error
		// response.
		JSONObject refused = json("/console/reqExtprop/execute.action", "code", "nosuch", "param", "{}");
		assertEquals(-1, refused.getIntValue("code"));
		assertEquals("该唯一编码找不到对应的反射类，请核实唯一编码", refused.getString("msg"));
	}

	@Test
	public void aRegisteredExtensionIsEdited() throws Exception {
		String cls = "com.taldelor.smartforms.extproperty.DemoWSMapper";
		// The record is found by its old name; the edit keeps the same code and class so only the
		// name changes.
		json("/console/reqExtprop/saveOrUpdate.action", "extpropertyName", "旧名", "extpropertyCode", "edited", "extpropertyCls", cls, "extpropertyAuth", "false");
		String id = json("/console/reqExtprop/shows.action", "page", "1", "rows", "10", "name", "旧名").getJSONArray("rows").getJSONObject(0).getString("extpropertyId");
		assertTrue(json("/console/reqExtprop/saveOrUpdate.action", "extpropertyId", id, "extpropertyName", "新名", "extpropertyCode", "edited",
				"extpropertyCls", cls, "extpropertyAuth", "false").getBooleanValue("state"));
		// Sending extpropertyId makes saveOrUpdate edit; a search by the new name then finds
		// exactly one row.
		assertEquals(1, json("/console/reqExtprop/shows.action", "page", "1", "rows", "10", "name", "新名").getIntValue("total"));
		json("/console/reqExtprop/delete.action", "extpropertyIds[]", id);
	}

	@Test
	public void mimeTypesContentTemplatesAndPlaceholdersAreEdited() throws Exception {
		json("/console/filemime/createdatmime.action", "fileExtName", "pdf", "mimeType", "application/pdf");
		// getallmime takes no paging parameters; row 0 is taken to be the pdf entry just created.
		String mimeId = json("/console/filemime/getallmime.action").getJSONArray("rows").getJSONObject(0).getString("mimeId");
		json("/console/filemime/updatemime.action", "mimeId", mimeId, "fileExtName", "pdf", "mimeType", "application/x-pdf");
		assertEquals("application/x-pdf", json("/console/filemime/getallmime.action").getJSONArray("rows").getJSONObject(0).getString("mimeType"));
		// The MIME endpoints answer delete with a success flag, unlike the state flag the other
		// endpoints return.
		assertTrue(json("/console/filemime/deletedatmime.action", "mimeIds[]", mimeId).getBoolean("success"));

		json("/console/contentTemplate/createOrUpdate.action", "ctplName", "通知", "ctplCode", "notice", "textContent", "你好");
		String ctplId = json("/console/contentTemplate/findByPage.action", "page", "1", "rows", "10").getJSONArray("rows").getJSONObject(0).getString("ctplId");
		// Passing the ctplId read from the list makes createOrUpdate edit that template instead of
		// adding one.
		json("/console/contentTemplate/createOrUpdate.action", "ctplId", ctplId, "ctplName", "通知", "ctplCode", "notice", "textContent", "您好");
		assertEquals("您好", json("/console/contentTemplate/findByPage.action", "page", "1", "rows", "10").getJSONArray("rows").getJSONObject(0).getString("textContent"));
		assertTrue(json("/console/contentTemplate/delete.action", "ctplIds[]", ctplId).getBoolean("state"));

		json("/console/placeholder/createOrUpdate.action", "placeHolderName", "user", "formula", "_currUserName");
		String phId = json("/console/placeholder/findByPage.action", "page", "1", "rows", "10").getJSONArray("rows").getJSONObject(0).getString("placeHolderId");
		// The same pattern for placeholders; getPlaceholders returns them under placeholders, and
		// row 0 must show the new formula.
		json("/console/placeholder/createOrUpdate.action", "placeHolderId", phId, "placeHolderName", "user", "formula", "_currUserNum");
		assertEquals("_currUserNum", json("/console/placeholder/getPlaceholders.action").getJSONArray("placeholders").getJSONObject(0).getString("formula"));
		assertTrue(json("/console/placeholder/delete.action", "placeHolderIds[]", phId).getBoolean("state"));
	}
}
