/*
 * Registers a temporary folder as a log location through the console and finds the generated logId
 * in the paged list. It then checks that the detail page lists the folder's file, and that
 * downloading by the listed path returns the file's text. The TemporaryFolder rule creates the
 * folder before the test and deletes it afterwards, so only the one file written here is in it.
 */
package com.taldelor.smartforms.controller;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpSession;

import com.alibaba.fastjson.JSON;
import com.taldelor.smartforms.SpringWebTestBase;

public class SysLogConfigurationControllerTest extends SpringWebTestBase {

	/**
	 * Must be public for the JUnit rule to apply. Its absolute path is saved as logPath.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	@SuppressWarnings("unchecked")
	public void configuredLogFolderListsItsFilesForDownload() throws Exception {
		MockHttpSession session = signIn();
		File log = folder.newFile("app.log");
		// The bytes are written as UTF-8, and the download at the end is compared with the same
		// text.
		Files.write(log.toPath(), "2026 INFO started\n".getBytes(StandardCharsets.UTF_8));
		mvc.perform(post("/console/SysLogConfiguration/saveOrUpdate.xsp").session(session).param("logTitle", "测试日志")
				.param("logPath", folder.getRoot().getAbsolutePath())).andExpect(jsonPath("$.state").value(true));
		// shows.xsp answers JSON with a rows array, which fastjson parses into maps. Page 1 with
		// 100 rows is expected to include the newly saved entry.
		List<Map<String, Object>> rows = (List<Map<String, Object>>) JSON.parseObject(mvc.perform(post("/console/SysLogConfiguration/shows.xsp")
				.session(session).param("page", "1").param("rows", "100")).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8)).get("rows");
		// The logId is generated, so it is found by the unique title. findFirst().get() throws
		// NoSuchElementException when no row matches, which fails the test here.
		String logId = (String) rows.stream().filter(r -> "测试日志".equals(r.get("logTitle"))).findFirst().get().get("logId");

		// The detail model's fileNames holds one map per file, with at least name and path. The
		// folder holds a single file, so index 0 must be app.log.
		List<Map<String, Object>> files = (List<Map<String, Object>>) mvc.perform(get("/console/SysLogConfiguration/platformLlogDetail.xsp")
				.session(session).param("logId", logId)).andReturn().getModelAndView().getModel().get("fileNames");
		assertEquals("app.log", files.get(0).get("name"));
		// The download uses the path the detail page produced, not one built by the test, so
		// listing and download must agree on the path format.
		String body = mvc.perform(get("/console/SysLogConfiguration/downloadLogFile.xsp").session(session).param("path", (String) files.get(0).get("path")))
				.andReturn().getResponse().getContentAsString();
		assertEquals("2026 INFO started\n", body);
	}
}
