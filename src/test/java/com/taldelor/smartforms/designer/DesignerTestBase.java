/*
 * Helpers shared by the designer tests. createApp and createForm post through the controllers,
 * check success, then look the new row's id up through the services by name, since only the
 * success flag is read from the response. views counts database views by name, template reads a
 * file generated under the templates directory, and zipEntries lists the entry names of an
 * exported zip.
 */
package com.taldelor.smartforms.designer;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;

import com.taldelor.smartforms.SpringWebTestBase;
import com.taldelor.smartforms.service.DatApplicationService;
import com.taldelor.smartforms.service.DetFormDefineService;

/** What the designer tests share: an application and a form made through the controllers, the stand-in's views, the written files. */
public abstract class DesignerTestBase extends SpringWebTestBase {

	/**
	 * The name must be new, and the id is found by that name; the title is the name plus " title".
	 */
	protected String createApp(MockHttpSession session, String name) throws Exception {
		mvc.perform(post("/console/datapp/createdatapp.action").session(session).param("appName", name).param("appTitle", name + " title"))
				.andExpect(jsonPath("$.success").value(true));
		return wac.getBean(DatApplicationService.class).getDatApplicationByName(name).getAppId();
	}

	/**
	 * The application id goes both in the path and as datApplication.appId; the form id is then
	 * found by application and name.
	 */
	protected String createForm(MockHttpSession session, String appId, String name, String content) throws Exception {
		mvc.perform(post("/console/detform/createform/" + appId + ".action").session(session).param("datApplication.appId", appId)
				.param("formName", name).param("formTitle", name).param("formContent", content)).andExpect(jsonPath("$.success").value(true));
		return wac.getBean(DetFormDefineService.class).loadByName(appId, name).getFormId();
	}

	/** 替身数据库中该名称的视图个数 */
	protected int views(String viewName) {
		// The name is upper-cased before the query, so views("view_a_b") and views("VIEW_A_B")
		// count the same rows.
		return new JdbcTemplate(wac.getBean("dataSource", DataSource.class))
				.queryForObject("select count(*) from user_views where VIEW_NAME=?", Integer.class, viewName.toUpperCase());
	}

	/** 生成在 WEB-INF/views/console/templates 下的文件内容 */
	protected String template(String path) throws Exception {
		// The path is relative to the templates directory, e.g. "TAPP2/FORM1.jsp"; the file is
		// read as UTF-8.
		return FileUtils.readFileToString(new File(servletContext.getRealPath("/WEB-INF/views/console/templates/" + path)), StandardCharsets.UTF_8);
	}

	/**
	 * Names are collected in the order the entries appear, each with its full path inside the zip.
	 */
	protected static List<String> zipEntries(byte[] zip) throws Exception {
		List<String> names = new ArrayList<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
				names.add(e.getName());
			}
		}
		return names;
	}
}
