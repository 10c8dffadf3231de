/*
 * Helpers that turn JSON and XML text into readable, indented form and escape values for JSON
 * literals. escapeJson delegates to fastjson. formatJson is a single pass that tracks nesting
 * depth and whether it is inside a quoted string. formatXml re-serialises through dom4j with
 * pretty printing. formatJson and formatXml share the four-space INDENT.
 */
package com.taldelor.smartforms.utils;

import java.io.StringReader;
import java.io.StringWriter;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.alibaba.fastjson.JSON;

/**
 * JSON / XML 报文格式化（缩进显示）
 */
public class FormatStr {
	private static final Logger LOG = LoggerFactory.getLogger(FormatStr.class);

	/**
	 * One indent level, used by formatJson through newLine and by formatXml through setIndent.
	 */
	private static final String INDENT = "    ";

	/**
	 * 转义拼入JSON字符串字面量(双引号之内)的值
	 * @param str 原值
	 * @return 转义后的值(不含两端引号)，为null时返回null
	 */
	public static String escapeJson(String str) {
		if (str == null) {
			return null;
		}
		// fastjson gives the quoted, escaped literal, and cutting the first and last characters
		// drops the quotes. For example, a"b becomes "a\"b", which becomes a\"b.
		String quoted = JSON.toJSONString(str);
		return quoted.substring(1, quoted.length() - 1);
	}

	/**
	 * 缩进格式化JSON字符串，保留原有键顺序；不校验JSON是否合法
	 * @param json JSON字符串
	 * @return 格式化后的字符串，为空时返回空串
	 */
	public static String formatJson(String json) {
		if (StringUtils.isBlank(json)) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		// level is the current nesting depth, quote is the character that opened the current
		// string, and escaped marks a character that directly follows a backslash.
		int level = 0;
		boolean inString = false;
		char quote = 0;
		boolean escaped = false;
		for (int i = 0; i < json.length(); i++) {
			char c = json.charAt(i);
			if (inString) {
				sb.append(c);
				// A character after a backslash never closes the string, so in "a\"b" the inner
				// quote stays inside. Brackets, commas and spaces inside strings are copied as
				// they are.
				if (escaped) {
					escaped = false;
				} else if (c == '\\') {
					escaped = true;
				} else if (c == quote) {
					inString = false;
				}
				continue;
			}
			switch (c) {
			case '"':
			// Single-quoted strings are also treated as strings, so their contents are not
			// reformatted.
			case '\'':
				inString = true;
				quote = c;
				sb.append(c);
				break;
			case '{':
			case '[':
				sb.append(c);
				// 空对象/空数组不换行
				int next = nextNonBlank(json, i + 1);
				if (next < json.length() && (json.charAt(next) == '}' || json.charAt(next) == ']')) {
					sb.append(json.charAt(next));
					i = next;
				} else {
					level++;
					newLine(sb, level);
				}
				break;
			case '}':
			case ']':
				// Depth is clamped at zero, so extra closing brackets in bad input do not produce
				// negative indentation. For example, {"a":[1,2]} becomes {, then "a": [ indented
				// by one level, then 1, and 2 indented by two levels, then ] and } on their own
				// lines.
				level = Math.max(0, level - 1);
				newLine(sb, level);
				sb.append(c);
				break;
			case ',':
				sb.append(c);
				newLine(sb, level);
				break;
			case ':':
				sb.append(": ");
				break;
			// Whitespace outside strings is dropped, so the output's layout comes only from
			// newLine and the ": " separator.
			case ' ':
			case '\t':
			case '\r':
			case '\n':
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * 缩进格式化XML字符串
	 * @param xml XML字符串
	 * @return 格式化后的字符串；为空时返回空串，无法解析时返回原文
	 */
	public static String formatXml(String xml) {
		if (StringUtils.isBlank(xml)) {
			return "";
		}
		try {
			SAXReader reader = new SAXReader();
			// Any DOCTYPE declaration makes parsing fail, and the input is then returned unchanged
			// by the catch below.
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document document = reader.read(new StringReader(xml));
			OutputFormat format = OutputFormat.createPrettyPrint();
			// The encoding only affects the XML declaration that the writer outputs. The result is
			// still a Java string.
			format.setEncoding("UTF-8");
			format.setIndent(INDENT);
			StringWriter out = new StringWriter();
			XMLWriter writer = new XMLWriter(out, format);
			writer.write(document);
			writer.close();
			return out.toString();
		} catch (Exception e) {
			// Any parse or write failure returns the original text, so callers always get
			// something to display.
			LOG.warn("XML格式化失败，返回原文", e);
			return xml;
		}
	}

	private static int nextNonBlank(String str, int from) {
		int i = from;
		// If only whitespace remains, this returns str.length(), which the caller checks before
		// reading the character.
		while (i < str.length() && Character.isWhitespace(str.charAt(i))) {
			i++;
		}
		return i;
	}

	private static void newLine(StringBuilder sb, int level) {
		sb.append('\n');
		for (int i = 0; i < level; i++) {
			sb.append(INDENT);
		}
	}
}
