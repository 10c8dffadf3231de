/*
 * Spring MVC controller for internationalization resource records, each a key, a value and a type.
 * It serves the page, returns paged listings, saves or deletes records, and exports or imports
 * them as .xls workbooks. Each handler delegates persistence to the injected service and records
 * an operation log through writeLog. Export writes a KEY/VALUE/TYPE header row and then one row
 * per record. Import finds its columns by reading that same header text, so an exported file can
 * be imported again. During export the session attribute "state" is null, and it becomes "open"
 * once the export ends.
 */
package com.taldelor.smartforms.controller;

import com.alibaba.fastjson.JSON;
import com.taldelor.smartforms.entity.DetInternationalization;
import com.taldelor.smartforms.service.DetInternationalizationService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.commons.CommonsMultipartFile;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping(value = "/console/detInternationalization")
public class DetInternationalizationController extends BaseWebController {

	public static final Logger LOGGER = LoggerFactory.getLogger(DetInternationalizationController.class);

	@Autowired
	private DetInternationalizationService detInternationalizationService;

	/**
	 * Passes the requested type through to the view so the page can filter by it.
	 */
	@RequestMapping(value = "/index")
	public ModelAndView index(String type, HttpServletRequest request) {
		ModelAndView mav = new ModelAndView();
		mav.addObject("type", type);
		mav.setViewName("/console/internationalization/show");
		writeLog(request, "进入国际化资源信息界面:type=" + type);
		return mav;
	}

	@RequestMapping(value = "/shows")
	@ResponseBody
	public Map<String, Object> shows(String type, String name, String page, String rows, HttpServletRequest request) {
		Map<String, Object> dataResult = detInternationalizationService.shows(type, name, page, rows);
		writeLog(request, "获取国际化资源信息:type=" + type);
		return dataResult;
	}

	@RequestMapping(value = "/saveOrUpdate")
	@ResponseBody
	public Map<String, Object> saveOrUpdate(HttpServletRequest request, DetInternationalization detInternationalization) {
		Map<String, Object> results = new HashMap<String, Object>();
		try {
			// Creator and updateBy are both set to the logged-in user's name; the service decides
			// whether this is an insert or an update.
			String userName = (String) this.getSession().getAttribute("_currUserName");
			detInternationalization.setCreator(userName);
			detInternationalization.setUpdateBy(userName);
			detInternationalizationService.createOrUpdate(detInternationalization);
			results.put("state", true);
		} catch (Exception e) {
			LOGGER.error("保存或更新国际资源信息出错", e);
			results.put("state", false);
			results.put("msg", e.getMessage());
		}
		// The log entry is written whether or not the save succeeded.
		writeLog(request, "更新或新增国际化资源信息:internationalization=" + JSON.toJSONString(detInternationalization));
		return results;
	}

	@RequestMapping(value = "/destroyInternationalization")
	@ResponseBody
	public Map<String, Object> destroyInternationalization(HttpServletRequest request, @RequestParam("internationalizationIds[]") List<String> internationalizationIds) {
		Map<String, Object> results = new HashMap<String, Object>();
		try {
			detInternationalizationService.deleteInternationalization(internationalizationIds);
			results.put("state", true);
		} catch (Exception e) {
			LOGGER.error("删除国际化资源文件出错", e);
			results.put("state", false);
			results.put("msg", e.getMessage());
		}
		writeLog(request, "删除国际化资源信息:internationalizationIds=" + JSON.toJSONString(internationalizationIds));
		return results;
	}

	/**
	 * Tags every log entry from this controller with the "detInternationalization" category.
	 */
	public void writeLog(HttpServletRequest request, String logmsg) {
		writeLog(request, "detInternationalization", logmsg);
	}

	@RequestMapping(value = "/exportExcel")
	public void exportExcel(HttpServletRequest request, HttpServletResponse response) throws Exception {
		HttpSession session = request.getSession();
		String agent = request.getHeader("USER-AGENT");
		String type = request.getParameter("type");
		String checkedRows = request.getParameter("checkedRows");
		List<String> checkedRowsList = new ArrayList<>();
		// checkedRows is a JSON array string; when it is blank the service receives an empty list.
		if (!StringUtils.isBlank(checkedRows)) {
			checkedRowsList = JSON.parseObject(checkedRows, List.class);
		}
		String codedFileName = "国际化资源";
		// indexOf > 0 requires "firefox" to appear after the first character. That branch puts the
		// UTF-8 bytes, read as ISO-8859-1, into the header, or uses the default charset bytes if
		// "MSIE" is also present. Other agents get a URL-encoded name.
		if (agent != null && agent.toLowerCase().indexOf("firefox") > 0) {
			byte[] bytes = agent.contains("MSIE") ? codedFileName.getBytes() : codedFileName.getBytes("UTF-8");
			codedFileName = new String(bytes, "ISO-8859-1");
		} else {
			codedFileName = URLEncoder.encode(codedFileName, "UTF-8");// 其他浏览器
		}
		session.setAttribute("state", null);
		response.setContentType("application/vnd.ms-excel");
		OutputStream fOut = null;
		try {
			Date now = new Date();
			// "hh" is the 12-hour field, so 14:05 and 02:05 both give "02" in the file name
			// suffix.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddhhmmssSSS");
			String nowDate = dateFormat.format(now);
			response.setHeader("Content-disposition", String.format("attachment; filename=\"%s\"", new StringBuilder().append(codedFileName).append(nowDate).append(".xls").toString()));

			HSSFWorkbook workbook = new HSSFWorkbook();
			HSSFSheet sheet = workbook.createSheet();

			List<Map<String, Object>> data = detInternationalizationService.exportDataToExcel(type, checkedRowsList);
			JSONArray joa = new JSONArray(data);
			// POI widths are in 1/256 of a character, so these columns are 24, 21 and 18
			// characters wide.
			sheet.setColumnWidth((short) 0, (short) 6144);
			sheet.setColumnWidth((short) 1, (short) 5376);
			sheet.setColumnWidth((short) 2, (short) 4608);

			HSSFRow row = sheet.createRow((short) 0);
			HSSFCell cell11 = row.createCell((short) 0);
			HSSFCell cell12 = row.createCell((short) 1);
			HSSFCell cell13 = row.createCell((short) 2);
			cell11.setCellType(HSSFCell.CELL_TYPE_STRING);
			cell12.setCellType(HSSFCell.CELL_TYPE_STRING);
			cell13.setCellType(HSSFCell.CELL_TYPE_STRING);
			cell11.setCellValue("KEY");
			cell12.setCellValue("VALUE");
			cell13.setCellValue("TYPE");

			// Data row i goes to sheet row i + 1 because row 0 holds the header.
			for (int i = 0; i < joa.length(); i++) {
				HSSFRow row1 = sheet.createRow((short) (i + 1));
				JSONObject jo = joa.getJSONObject(i);
				HSSFCell cell1 = row1.createCell((short) 0);
				HSSFCell cell2 = row1.createCell((short) 1);
				HSSFCell cell3 = row1.createCell((short) 2);
				cell1.setCellType(HSSFCell.CELL_TYPE_STRING);
				cell2.setCellType(HSSFCell.CELL_TYPE_STRING);
				cell3.setCellType(HSSFCell.CELL_TYPE_STRING);
				// A record without a KEY entry still gets a row, but its three cells stay empty.
				if (jo.has("KEY")) {
					cell1.setCellValue(String.valueOf(jo.get("KEY")));
					cell2.setCellValue(String.valueOf(jo.get("VALUE")));
					cell3.setCellValue(String.valueOf(jo.get("TYPE")));
				}
			}
			// The stream is only opened after the workbook is fully built.
			fOut = response.getOutputStream();
			workbook.write(fOut);
		} catch (Exception e) {
			LOGGER.error("国际化资源Excel导出出错", e);
		} finally {
			try {
				if (fOut != null) {
					fOut.flush();
					fOut.close();
				}
			} catch (IOException e) {
				LOGGER.error("国际化资源Excel_IO导出出错", e);
			}
			// Runs in finally, so "state" returns to "open" even after a failed export.
			session.setAttribute("state", "open");
		}
	}

	@ResponseBody
	@RequestMapping(value = "/importExcel")
	public String saveAllByExcel(@RequestParam(value = "appFile", required = false) CommonsMultipartFile appFile, HttpServletRequest request) {
		try {
			InputStream is = appFile.getInputStream();
			HSSFWorkbook book = new HSSFWorkbook(is);
			HSSFSheet sheet = book.getSheetAt(0);
			// The first physical row is treated as the header, and the loop runs from the row
			// after it through lastRow inclusive.
			int firstRow = sheet.getFirstRowNum();
			int lastRow = sheet.getLastRowNum();
			for (int i = firstRow + 1; i < lastRow + 1; i++) {
				DetInternationalization det = new DetInternationalization();
				HSSFRow row = sheet.getRow(i);
				// Missing rows are skipped, so gaps in the sheet do not create records.
				if (row == null) {
					continue;
				}
				int firstCell = row.getFirstCellNum();
				int lastCell = row.getLastCellNum();
				for (int j = firstCell; j < lastCell; j++) {
					// The header cell in the same column names the field; a column with no header
					// cell, or a row with no cell in that column, is ignored.
					HSSFCell cell2 = sheet.getRow(firstRow).getCell(j);
					HSSFCell cell = row.getCell(j);
					if (cell2 == null || cell == null) {
						continue;
					}
					String key = cell2.getStringCellValue();
					// Type 0 is numeric in POI. It is converted to string so getStringCellValue
					// does not fail, and a typed 123 is read as the text "123".
					if (cell.getCellType() == 0) {
						cell.setCellType(HSSFCell.CELL_TYPE_STRING);
					}
					// Blank cells leave the matching field null, and header names other than KEY,
					// VALUE or TYPE are ignored.
					if (!StringUtils.isBlank(cell.getStringCellValue())) {
						if ("KEY".equals(key)) {
							det.setKey(cell.getStringCellValue());
						} else if ("VALUE".equals(key)) {
							det.setValue(cell.getStringCellValue());
						} else if ("TYPE".equals(key)) {
							det.setType(cell.getStringCellValue());
						}
					}
				}
				// Key plus type identify an existing record. If none exists, a new one is saved
				// with an id of "det_interal:" followed by a random UUID and both timestamps set
				// to now. Otherwise only value, type and the update fields of the stored record
				// change.
				DetInternationalization temp = detInternationalizationService.getDetByKeyAndType(det.getKey(), det.getType());
				String userName = (String) request.getSession().getAttribute("_currUserName");
				if (temp == null) {
					det.setCreator(userName);
					det.setUpdateBy(userName);
					det.setCreateTime(new java.sql.Timestamp(System.currentTimeMillis()));
					det.setUpdateTime(new java.sql.Timestamp(System.currentTimeMillis()));
					det.setId(new StringBuilder().append("det_interal:").append(UUID.randomUUID().toString()).toString());
					detInternationalizationService.save(det);
				} else {
					temp.setValue(det.getValue());
					temp.setType(det.getType());
					temp.setUpdateBy(userName);
					temp.setUpdateTime(new java.sql.Timestamp(System.currentTimeMillis()));
					detInternationalizationService.update(temp);
				}
			}
			JSONObject resultJson = new JSONObject();
			resultJson.put("status", "success");
			return resultJson.toString();
		} catch (Exception e) {
			LOGGER.error("国际化资源Excel导入出错", e);
			return new JSONObject().put("status", e.toString()).toString();
		}
	}

}
