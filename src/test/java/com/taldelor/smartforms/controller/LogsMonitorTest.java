/*
 * Checks that the log monitor page shows the error log's last lines, HTML-escaped and joined by
 * <br>.
 */
package com.taldelor.smartforms.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.Test;

import com.taldelor.smartforms.SpringWebTestBase;

public class LogsMonitorTest extends SpringWebTestBase {

	@Test
	public void errorLogIsShownLineByLineEscaped() throws Exception {
		// the file the log4j ERROR appender of the jetty plugin writes (WEB-INF/logs/error/error.log)
		File error = new File(servletContext.getRealPath("/WEB-INF"), "logs/error/error.log");
		error.getParentFile().mkdirs();
		String line = "ERROR [Test] <b>marker " + System.nanoTime() + "</b>";
		// Appends 5000 filler lines and a unique marker line, so the file holds at least 5001
		// lines with the marker last.
		Files.write(error.toPath(), ("filler\n".repeat(5000) + line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);

		String content = (String) mvc.perform(get("/console/logsMonitor/index.xsp").session(signIn()).param("file", "error"))
				.andExpect(model().attribute("name", "错误日志")).andReturn().getModelAndView().getModel().get("content");
		assertTrue(content.contains(line.replace("<", "&lt;").replace(">", "&gt;") + "<br>"));
		// split with -1 keeps the trailing piece, so this counts the <br> separators. Exactly 5000
		// of them, from a file of over 5000 lines, means the page caps at 5000 lines and still
		// includes the marker, the newest.
		assertEquals(5000, content.split("<br>", -1).length - 1);
	}
}
