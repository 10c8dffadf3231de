/*
 * Tests the internationalization console through the inherited json and req helpers. The first
 * test saves two messages_en_US entries, exports them to xls, deletes them and re-imports the file
 * through a hand-built multipart upload. It then reads a label through InternationContextService
 * with a US browser locale. The second test builds an xls with an empty row between two data rows
 * and checks that both data rows are imported.
 */
package com.taldelor.smartforms.controller;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taldelor.smartforms.service.InternationContextService;

/** 国际化资源: 增改删, Excel导出再导入, 标签经InternationContextService读取 */
public class InternationalizationTest extends DesignerTestSupport {

	@Test
	public void entriesGoOutToExcelAndComeBack() throws Exception {
		session = signIn();
		json("/console/detInternationalization/saveOrUpdate.action", "key", "t.save", "value", "Save", "type", "messages_en_US");
		json("/console/detInternationalization/saveOrUpdate.action", "key", "t.close", "value", "Close", "type", "messages_en_US");
		// Exactly two rows are expected, so the messages_en_US type must hold no other entries
		// when this test starts.
		JSONArray rows = json("/console/detInternationalization/shows.action", "type", "messages_en_US", "page", "1", "rows", "10").getJSONArray("rows");
		assertEquals(2, rows.size());
		byte[] xls = mvc.perform(req("/console/detInternationalization/exportExcel.action", "type", "messages_en_US")).andReturn().getResponse().getContentAsByteArray();
		// Both ids are sent by repeating the internationalizationIds[] parameter, which leaves the
		// type empty before the import.
		json("/console/detInternationalization/destroyInternationalization.action", "internationalizationIds[]", rows.getJSONObject(0).getString("id"),
				"internationalizationIds[]", rows.getJSONObject(1).getString("id"));
		assertEquals(0, json("/console/detInternationalization/shows.action", "type", "messages_en_US", "page", "1", "rows", "10").getIntValue("total"));

		// The import reply is compared as the exact raw string, not as parsed JSON.
		assertEquals("{\"status\":\"success\"}", importExcel(xls));
		assertEquals(2, json("/console/detInternationalization/shows.action", "type", "messages_en_US", "page", "1", "rows", "10").getIntValue("total"));

		MockHttpServletRequest browser = new MockHttpServletRequest();
		browser.addPreferredLocale(Locale.US);
		InternationContextService context = wac.getBean(InternationContextService.class);
		// With a US locale the entries saved under messages_en_US are used, so t.save resolves to
		// Save. An unknown key comes back unchanged as the key itself.
		context.initContext(browser, null, null, null);
		assertEquals("Save", context.getMessage("t.save"));
		assertEquals("t.none", context.getMessage("t.none"));
	}

	@Test
	public void excelWithABlankRowIsImportedWhole() throws Exception {
		session = signIn();
		HSSFWorkbook book = new HSSFWorkbook();
		HSSFSheet sheet = book.createSheet();
		// A header row comes first; the null entry leaves sheet row 2 uncreated, giving a gap
		// between the two data rows.
		String[][] rows = {{"KEY", "VALUE", "TYPE"}, {"t.open", "Open", "messages_fr_FR"}, null, {"t.quit", "Quit", "messages_fr_FR"}};
		for (int i = 0; i < rows.length; i++) {
			// The null check skips the gap row; j == 0 creates the row and the later cells fetch
			// it again with getRow.
			for (int j = 0; rows[i] != null && j < 3; j++) {
				(j == 0 ? sheet.createRow(i) : sheet.getRow(i)).createCell(j).setCellValue(rows[i][j]);
			}
		}
		ByteArrayOutputStream xls = new ByteArrayOutputStream();
		book.write(xls);
		assertEquals("success", JSONObject.parseObject(importExcel(xls.toByteArray())).getString("status"));
		// Two entries means the header row was not imported and the row after the gap was still
		// read.
		assertEquals(2, json("/console/detInternationalization/shows.action", "type", "messages_fr_FR", "page", "1", "rows", "10").getIntValue("total"));
	}

	/**
	 * Builds a multipart body by hand with boundary b and a file part named appFile, then returns
	 * the raw response text.
	 */
	private String importExcel(byte[] xls) throws Exception {
		// 浏览器上传的multipart请求, 经CommonsMultipartResolver解析
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--b\r\nContent-Disposition: form-data; name=\"appFile\"; filename=\"i18n.xls\"\r\n"
				+ "Content-Type: application/vnd.ms-excel\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(xls);
		// The closing boundary carries the trailing "--"; without it the multipart body is not
		// terminated.
		body.write("\r\n--b--\r\n".getBytes(StandardCharsets.UTF_8));
		return mvc.perform(req("/console/detInternationalization/importExcel.action")
				.contentType("multipart/form-data; boundary=b").content(body.toByteArray())).andReturn().getResponse().getContentAsString();
	}
}
