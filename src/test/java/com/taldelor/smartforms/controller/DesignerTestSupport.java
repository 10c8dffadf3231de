/*
 * Shared helpers for the designer controller tests. req builds a POST carrying the session field
 * and flat name/value parameters, json runs it and parses the body with fastjson, and zip runs it
 * and unpacks the downloaded archive. Subclasses set session, usually through signIn in a @Before
 * method, before calling any of them.
 */
package com.taldelor.smartforms.controller;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taldelor.smartforms.SpringWebTestBase;

/** 设计器配套页面测试共用: 以登录会话提交参数读JSON, 读下载的zip */
public abstract class DesignerTestSupport extends SpringWebTestBase {

	/**
	 * Every request built by req attaches this session, so assigning a new one changes the user
	 * for all later calls.
	 */
	protected MockHttpSession session;

	protected MockHttpServletRequestBuilder req(String url, String... kv) {
		MockHttpServletRequestBuilder b = MockMvcRequestBuilders.post(url).session(session);
		// kv holds alternating names and values; an odd count throws
		// ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < kv.length; i += 2) {
			b.param(kv[i], kv[i + 1]);
		}
		return b;
	}

	protected JSONObject json(String url, String... kv) throws Exception {
		// The body is decoded as UTF-8 so the Chinese messages and values compare correctly.
		return JSON.parseObject(mvc.perform(req(url, kv)).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
	}

	/** 下载的zip: 条目名 -> 内容 */
	protected Map<String, String> zip(String url, String... kv) throws Exception {
		byte[] bytes = mvc.perform(req(url, kv)).andReturn().getResponse().getContentAsByteArray();
		Map<String, String> entries = new HashMap<>();
		try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(bytes))) {
			// Each entry is read to its end as UTF-8 text; if two entries share a name the later
			// one wins in the map.
			for (ZipEntry e; (e = zin.getNextEntry()) != null;) {
				entries.put(e.getName(), IOUtils.toString(zin, StandardCharsets.UTF_8));
			}
		}
		return entries;
	}
}
