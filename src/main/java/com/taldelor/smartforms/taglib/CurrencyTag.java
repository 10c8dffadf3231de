/*
 * Renders an amount field as two inputs: a hidden input holding the raw value under the tag's own
 * id and name, and a second input showing the formatted value taken from the request attribute
 * "format_" + id. The markup from CurrencyTag.ftl is then appended, fed with the id, name, raw
 * value and toFixed. init() must succeed first. The finished markup goes to renderHTML together
 * with the escaped formatted value for read-only display.
 */
package com.taldelor.smartforms.taglib;

import com.taldelor.smartforms.exceptions.SmartformsException;
import com.taldelor.smartforms.utils.FreeMarkUtil;
import com.opensymphony.xwork2.util.logging.Logger;
import com.opensymphony.xwork2.util.logging.LoggerFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.JspException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 千分位金额标签
 *
 */
public class CurrencyTag extends AbstractComponent {

	private static final Logger logger = LoggerFactory.getLogger(CurrencyTag.class);
	protected String hidden; // 是否隐藏，当值为true时则隐藏
	protected boolean escape = false; // 是否是转义字符
	protected int toFixed; // 数字精度，小数点后保留几位;

	public String getHidden() {
		return hidden;
	}

	public void setHidden(String hidden) {
		this.hidden = hidden;
	}

	@Override
	public void doTag() throws JspException, IOException {
		try {
			// If init fails, the error is logged and the method returns without writing any
			// markup.
			init();
		} catch (SmartformsException e) {
			logger.error("\u5343\u5206\u4f4d\u91d1\u989d\u6846\u63a7\u4ef6\u6e32\u67d3\u65f6\u53d1\u751f\u5f02\u5e38\uff01", e);
			return;
		}
		String html = "";
		// 原始数据,隐藏域;
		html = "<input  id=\"" + getId() + "\"  name=\"" + getName() + "\"";
		html += "  type=\"hidden\"  ";
		html += "  value=\"" + StringEscapeUtils.escapeHtml4(value) + "\"  />";

		String htmlFormat = "";
		// 格式化后数据,显示数据
		htmlFormat = "<input   ";

		// The base styles carry the same id and name as the hidden input, so both are renamed with
		// a "format_" prefix to keep the two inputs distinct. For example, id="amount" becomes
		// id="format_amount".
		String fieldsStyleFormat = getBaseFieldsStyles();
		if (!"".equals(fieldsStyleFormat)) {
			String oid = "id=\"" + getId() + "\"";
			if (fieldsStyleFormat.contains(oid)) {
				fieldsStyleFormat = fieldsStyleFormat.replace(oid, "id=\"format_" + getId() + "\"");
			}
			String oName = "name=\"" + getName() + "\"";

			if (fieldsStyleFormat.contains(oName)) {
				fieldsStyleFormat = fieldsStyleFormat.replace(oName, "name=\"format_" + getName() + "\"");
			}
		}

		htmlFormat += "  " + fieldsStyleFormat + "  ";
		if (StringUtils.isNotBlank(htmlattrs)) {
			htmlFormat += " " + htmlattrs + " ";
		}

		// Only the string "true", in any letter case, hides the display input; a null, blank or
		// other value renders it as text.
		if (StringUtils.isNotBlank(hidden) && hidden.equalsIgnoreCase("true")) {
			htmlFormat += "  type=\"hidden\"  ";
		} else {
			htmlFormat += "  type=\"text\"  ";
		}

		// Concatenating with "" turns a missing attribute into the literal string "null", which
		// the next check maps to an empty value.
		String formatValue = request.getAttribute("format_" + id) + "";
		if ("null".equals(formatValue) || formatValue == null) {
			formatValue = "";
		}
		htmlFormat += "  value=\"" + StringEscapeUtils.escapeHtml4(formatValue) + "\"  />";
		html += htmlFormat;

		// 加载千分位金额js
		Map<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("id", id);
		dataMap.put("name", name);
		dataMap.put("value", value);
		// toFixed is a primitive int, so it is 0 when the tag never sets it.
		dataMap.put("toFixed", toFixed);
		html += new FreeMarkUtil().getHtml("CurrencyTag.ftl", dataMap);

		String readonlyHtml = StringEscapeUtils.escapeHtml4(request.getAttribute("format_" + id) + "");
		renderHTML(wac, documentId, html, request, checkedValue, readonlyHtml, pageContext);
	}

	public Boolean getEscape() {
		return escape;
	}

	public void setEscape(Boolean escape) {
		this.escape = escape;
	}

	public int getToFixed() {
		return toFixed;
	}

	public void setToFixed(int toFixed) {
		this.toFixed = toFixed;
	}

}
