/*
 * Builds xlsx workbooks with POI and streams them to the response as downloads, and reads the
 * first sheet of an xls or xlsx upload into rows of text. The instance exportExcel maps each row
 * object, either a Map or a bean, through an ordered column map. The static overloads take rows
 * that are already strings. Every export goes through safeSheetName for sheet names, writeRow for
 * string rows and write for the response headers and body. The workbook is closed by
 * try-with-resources only after write has sent it.
 */
package com.taldelor.smartforms.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Excel导入导出工具（POI，导出为xlsx）
 * @param <T> 导出的数据行类型：Map（按键取值）或JavaBean（按属性取值）
 */
public class ExcelUtils<T> {
	private static final Logger LOG = LoggerFactory.getLogger(ExcelUtils.class);

	private static final String XLSX_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

	private static final String DEFAULT_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

	/**
	 * 导出数据：columnNames的键为数据字段，值为列标题，按其顺序输出列
	 * @param response    响应
	 * @param request     请求
	 * @param title       excel标题，也用作文件名和工作表名
	 * @param showTitle   是否在表头上方输出一行合并单元格的标题
	 * @param datas       数据行
	 * @param datePattern 日期字段的格式，为空时用 yyyy-MM-dd HH:mm:ss
	 * @param columnNames 字段与列标题的映射
	 */
	public void exportExcel(HttpServletResponse response, HttpServletRequest request, String title, boolean showTitle,
			List<T> datas, String datePattern, LinkedHashMap<String, String> columnNames) {
		// A null pattern falls back to yyyy-MM-dd HH:mm:ss. The formatter is used only for Date
		// values in setCellValue.
		SimpleDateFormat df = new SimpleDateFormat(datePattern == null ? DEFAULT_DATE_PATTERN : datePattern);
		List<String> fields = new ArrayList<String>();
		List<String> headers = new ArrayList<String>();
		// Keys and values are split at the same index, so column i of every row shows
		// fields.get(i) under headers.get(i). A null map gives an empty header row and rows with
		// no cells.
		if (columnNames != null) {
			for (Map.Entry<String, String> entry : columnNames.entrySet()) {
				fields.add(entry.getKey());
				headers.add(entry.getValue());
			}
		}
		try (Workbook wb = new XSSFWorkbook()) {
			Sheet sheet = wb.createSheet(safeSheetName(title, 0));
			int rowNum = 0;
			// The title row pushes the header row down to row 1. Example: with 4 fields the title
			// is merged across columns 0 to 3, while a single column is left unmerged.
			if (showTitle) {
				Row titleRow = sheet.createRow(rowNum++);
				titleRow.createCell(0).setCellValue(title == null ? "" : title);
				if (fields.size() > 1) {
					sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, fields.size() - 1));
				}
			}
			writeRow(sheet.createRow(rowNum++), headers);
			if (datas != null) {
				for (T data : datas) {
					Row row = sheet.createRow(rowNum++);
					for (int i = 0; i < fields.size(); i++) {
						// A null entry in datas still produces an empty-valued row, because
						// fieldValue returns null and the cell is written blank.
						setCellValue(row.createCell(i), fieldValue(data, fields.get(i)), df);
					}
				}
			}
			write(wb, title, response);
		} catch (IOException e) {
			LOG.error("导出Excel失败", e);
		}
	}

	/**
	 * 导出多个工作表
	 * @param fileName   文件名（不含扩展名）
	 * @param sheetNames 各工作表名
	 * @param titles     各工作表的表头
	 * @param datas      各工作表的数据行
	 * @param response   响应
	 * @param request    请求
	 * @throws IOException 写出失败
	 */
	public static void exportExcel(String fileName, List<String> sheetNames, List<List<String>> titles,
			List<List<List<String>>> datas, HttpServletResponse response, HttpServletRequest request) throws IOException {
		try (Workbook wb = new XSSFWorkbook()) {
			// sheetNames sets the number of sheets, and titles and datas are matched to it by
			// index. Example: with 3 names and 2 title lists, the third sheet has no header row
			// and its data starts at row 0.
			for (int i = 0; i < sheetNames.size(); i++) {
				// POI rejects duplicate sheet names. createSafeSheetName also truncates names to
				// 31 characters, so two long names sharing a prefix can collide and throw.
				Sheet sheet = wb.createSheet(safeSheetName(sheetNames.get(i), i));
				int rowNum = 0;
				if (i < titles.size()) {
					writeRow(sheet.createRow(rowNum++), titles.get(i));
				}
				if (i < datas.size() && datas.get(i) != null) {
					for (List<String> data : datas.get(i)) {
						writeRow(sheet.createRow(rowNum++), data);
					}
				}
			}
			write(wb, fileName, response);
		}
	}

	/**
	 * 导出单个工作表
	 * @param titles    表头
	 * @param sheetName 工作表名
	 * @param fileName  文件名（不含扩展名）
	 * @param datas     数据行
	 * @param response  响应
	 * @param request   请求
	 * @throws IOException 写出失败
	 */
	public static void exportExcel(String[] titles, String sheetName, String fileName, List<List<String>> datas,
			HttpServletResponse response, HttpServletRequest request) throws IOException {
		try (Workbook wb = new XSSFWorkbook()) {
			Sheet sheet = wb.createSheet(safeSheetName(sheetName, 0));
			int rowNum = 0;
			List<String> header = new ArrayList<String>();
			if (titles != null) {
				for (String t : titles) {
					header.add(t);
				}
			}
			// The header row is written even when titles is null, so data always starts at row 1.
			writeRow(sheet.createRow(rowNum++), header);
			if (datas != null) {
				for (List<String> data : datas) {
					writeRow(sheet.createRow(rowNum++), data);
				}
			}
			write(wb, fileName, response);
		}
	}

	/**
	 * 读取Excel第一个工作表的数据（不含表头行）
	 * @param in   Excel输入流
	 * @param type 文件类型 xls 或 xlsx
	 * @return 数据行，单元格值为文本
	 * @throws IOException 读取失败或不是excel文件
	 */
	public static List<List<Object>> readExcel(InputStream in, String type) throws IOException {
		Workbook wb;
		// The type is compared case-insensitively. Any other type throws before the stream is
		// read, and the stream itself is not closed here.
		if ("xls".equalsIgnoreCase(type)) {
			wb = new HSSFWorkbook(in);
		} else if ("xlsx".equalsIgnoreCase(type)) {
			wb = new XSSFWorkbook(in);
		} else {
			throw new IOException("不是excel文件：" + type);
		}
		try {
			// A workbook without sheets yields an empty list instead of failing on getSheetAt(0).
			if (wb.getNumberOfSheets() == 0) {
				return new ArrayList<List<Object>>();
			}
			return getSheetData(wb.getSheetAt(0));
		} finally {
			wb.close();
		}
	}

	/**
	 * 读取工作表数据：第一行为表头不返回，列数以表头为准，空单元格为空串，全空的行跳过
	 * @param sheet 工作表
	 * @return 数据行，单元格值为文本
	 */
	public static List<List<Object>> getSheetData(Sheet sheet) {
		List<List<Object>> result = new ArrayList<List<Object>>();
		// The header is the first row that physically exists, not necessarily row 0. If it is row
		// 2, data is read from row 3.
		Row header = sheet.getRow(sheet.getFirstRowNum());
		if (header == null) {
			return result;
		}
		// getLastCellNum is one past the last cell index, or -1 for a row with no cells, hence the
		// clamp to 0. Example: a header filling A to E gives width 5, and cells beyond that in
		// data rows are ignored.
		int width = Math.max(0, header.getLastCellNum());
		DataFormatter formatter = new DataFormatter();
		FormulaEvaluator evaluator = sheet.getWorkbook().getCreationHelper().createFormulaEvaluator();
		for (int r = header.getRowNum() + 1; r <= sheet.getLastRowNum(); r++) {
			Row row = sheet.getRow(r);
			if (row == null) {
				continue;
			}
			List<Object> values = new ArrayList<Object>();
			boolean blank = true;
			for (int c = 0; c < width; c++) {
				Cell cell = row.getCell(c);
				// DataFormatter returns the text as Excel would display it, with formulas
				// evaluated, so numbers and dates arrive formatted rather than as raw values.
				String value = cell == null ? "" : formatter.formatCellValue(cell, evaluator).trim();
				if (!value.isEmpty()) {
					blank = false;
				}
				values.add(value);
			}
			// A row whose header-width cells are all empty after trimming is dropped, even if it
			// has content beyond the header width.
			if (!blank) {
				result.add(values);
			}
		}
		return result;
	}

	private Object fieldValue(T data, String field) {
		if (data == null) {
			return null;
		}
		// Maps are read by key. Anything else is read as a bean property through PropertyUtils,
		// and a failed read leaves the cell blank.
		if (data instanceof Map) {
			return ((Map<?, ?>) data).get(field);
		}
		try {
			return PropertyUtils.getProperty(data, field);
		} catch (Exception e) {
			LOG.warn("无法读取字段：" + field);
			return null;
		}
	}

	/**
	 * Numbers are stored as doubles, so a long above 2^53 loses precision. Dates are written as
	 * formatted text, not as Excel date cells.
	 */
	private static void setCellValue(Cell cell, Object value, SimpleDateFormat df) {
		if (value == null) {
			cell.setCellValue("");
		} else if (value instanceof Number) {
			cell.setCellValue(((Number) value).doubleValue());
		} else if (value instanceof Boolean) {
			cell.setCellValue((Boolean) value);
		} else if (value instanceof Date) {
			cell.setCellValue(df.format((Date) value));
		} else {
			cell.setCellValue(String.valueOf(value));
		}
	}

	private static void writeRow(Row row, List<String> values) {
		if (values == null) {
			return;
		}
		for (int i = 0; i < values.size(); i++) {
			String value = values.get(i);
			// null list elements become empty cells so that column positions stay aligned.
			row.createCell(i).setCellValue(value == null ? "" : value);
		}
	}

	private static String safeSheetName(String name, int index) {
		if (name == null || name.trim().isEmpty()) {
			return "Sheet" + (index + 1);
		}
		return WorkbookUtil.createSafeSheetName(name);
	}

	private static void write(Workbook wb, String fileName, HttpServletResponse response) throws IOException {
		// URLEncoder encodes a space as "+", which is then turned into %20 so browsers show a
		// space. Example: "a b" becomes "a%20b.xlsx". The same encoded name is used for both
		// filename and filename*.
		String name = URLEncoder.encode((fileName == null ? "export" : fileName) + ".xlsx", "UTF-8").replace("+", "%20");
		response.setContentType(XLSX_CONTENT_TYPE);
		response.setHeader("Content-Disposition", "attachment; filename=\"" + name + "\"; filename*=UTF-8''" + name);
		OutputStream out = response.getOutputStream();
		wb.write(out);
		// Only a flush happens here. The response stream is left open for the container, and the
		// workbook is closed by the caller's try block.
		out.flush();
	}
}
