/*
 * Builds the HTML for a drop-down field in a JSP tag and hands it to renderHTML. doTag runs init()
 * first and stops with nothing rendered if that throws SmartformsException. It then gathers
 * options from up to five sources in a fixed order: static text, the data query, dynamicData,
 * bindingResource and bindingKey. While doing so it records the text of the matching option so
 * that text can be kept in a hidden field. Last, it adds a script that keeps the hidden field in
 * step with the selection, and optionally turns on select2 search.
 */
package com.taldelor.smartforms.taglib;

import com.taldelor.smartforms.entity.DatSystemMeta;
import com.taldelor.smartforms.exceptions.SmartformsException;
import com.taldelor.smartforms.extproperty.DynamicDataISmartCtrlExtProperty;
import com.taldelor.smartforms.service.GroovyEngineService;
import com.taldelor.smartforms.service.TagLibBoundDataService;
import com.opensymphony.xwork2.util.logging.Logger;
import com.opensymphony.xwork2.util.logging.LoggerFactory;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.web.context.WebApplicationContext;

/**
 * 下拉框标签
 * 
 *
 */
public class ComboboxTag extends AbstractComponent {

	private static final Logger logger = LoggerFactory.getLogger(ComboboxTag.class);

	/**
	 * 数据源，交由TagLibBoundDataService查询，结果含VALUE和TEXT
	 */
	protected String data;

	protected String staticvalue; // 静态数据,格式如下 值|文本,值|文本

	protected String dynamicData; // 动态数据源 可以是GroovyScript脚本或者类路径，动态数据源实现接口
									// DynamicDataISmartCtrlExtProperty

	protected String param; // 需要外部数据传递过来的自定义参数
	
	/***
	 * 动态数据使用
	 * 
	 * @return
	 */
	public String getParam() {
		return param;
	}

	public void setParam(String param) {
		this.param = param;
	}

	/***
	 * 动态数据源 可以是GroovyScript脚本或者类路径
	 * 
	 * @return
	 */
	public String getDynamicData() {
		return dynamicData;
	}

	public void setDynamicData(String dynamicData) {
		this.dynamicData = dynamicData;
	}

	/***
	 * 静态数据源 格式如下 值|文本,值|文本
	 * 
	 * @return
	 */
	public String getStaticvalue() {
		return staticvalue;
	}

	public void setStaticvalue(String staticvalue) {
		this.staticvalue = staticvalue;
	}

	/***
	 * 数据源，交由TagLibBoundDataService查询
	 * 
	 * @return
	 */
	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	/**
	 * 是否回显，默认不回显
	 */
	private String echo = "false";

	/**
	 * 是否开启可以搜索
	 */
	private String search = "disabled";

	@Override
	public void doTag() throws JspException, IOException {
		try {
			init();
		} catch (SmartformsException e) {
			logger.error("\u4e0b\u62c9\u6846\u63a7\u4ef6\u6e32\u67d3\u65f6\u53d1\u751f\u5f02\u5e38\uff01", e);
			return;
		}
		// Stored values may arrive with encoded quotes, so these are turned back into plain double
		// quotes before any option value is compared with it.
		value = value.replaceAll("&quot;", "\"");
		TagLibBoundDataService tagLibBoundDataService = (TagLibBoundDataService) wac.getBean("tagLibBoundDataService",
				TagLibBoundDataService.class); // 动态绑定数据源Service
		String html = "";
		// When no display field is given, one is derived from the field name; for example, name
		// "sex" gives "text_sex_display".
		if (StringUtils.isBlank(displayField)) {
			displayField = new StringBuilder("text_").append(name).append("_display").toString();
		}
		String comboboxText = ""; // 回显的文字用于只读时显示;
		// ---下拉框代码
		html += "<select ";
		String fieldsStyle = getBaseFieldsStyles();
		html += "  " + fieldsStyle + "  ";

		if (StringUtils.isNotBlank(htmlattrs)) {
			html += " " + htmlattrs + " ";
		}
		html += " > ";

		// The format is "value|text" pairs separated by commas. With "1|Yes,0|No" and value "1",
		// the first option is selected and comboboxText becomes "Yes".
		if (StringUtils.isNotBlank(staticvalue)) {
			String[] staticValues = staticvalue.split(",");
			for (String temp : staticValues) {
				try {
					String textValue[];
					// The untrimmed value part is compared with value, but the trimmed parts are
					// written out. A pair with no pipe throws when index 1 is read, and the empty
					// catch then skips that entry only.
					textValue = temp.split("\\|");
					if (textValue[0].equals(value)) {
						html += "<option " + " selected=\"selected\" " + " value='" + textValue[0].trim() + "'>"
								+ textValue[1].trim() + "</option>";
						comboboxText = textValue[1].trim();
					} else {
						html += "<option value='" + textValue[0].trim() + "'>" + textValue[1].trim() + "</option>";
					}
				} catch (Exception ex) {
				}
			}
		}

		// Rows from the data service use the upper-case keys VALUE and TEXT. The dynamicData rows
		// below use lower-case keys.
		if (StringUtils.isNotBlank(data)) {
			List<Map<String, Object>> comboDatas = tagLibBoundDataService.getDatas(data);
			for (Map<String, Object> comboData : comboDatas) {
				// Here equals is called against the raw map entry. The dynamic branch instead
				// compares with the entry converted to a string.
				if (StringUtils.isNotBlank(value) && value.equals(comboData.get("VALUE"))) {
					html += "<option " + " selected=\"selected\" " + " value='" + escapeHtml(comboData.get("VALUE")) + "'>"
							+ escapeHtml(comboData.get("TEXT")) + "</option>";
					comboboxText = comboData.get("TEXT") + "";
				} else {
					html += "<option value='" + escapeHtml(comboData.get("VALUE")) + "'>" + escapeHtml(comboData.get("TEXT")) + "</option>";
				}
			}
		}
		if (StringUtils.isNotBlank(dynamicData)) {
			try {
				List<Map<String, Object>> result = null;
				// Any string starting with GroovyScript is passed whole to the Groovy engine. Any
				// other string is treated as a class name, which needs a no-argument constructor.
				if (dynamicData.startsWith("GroovyScript")) {
					GroovyEngineService groovyEngineService = wac.getBean("groovyEngineService",
							GroovyEngineService.class);
					result = (List<Map<String, Object>>) groovyEngineService.execute(dynamicData, wac, documentId,
							request, param);
				} else {
					Class<?> clz = Class.forName(dynamicData);
					Object obj = clz.newInstance();
					if (obj instanceof DynamicDataISmartCtrlExtProperty) {
						// The execute method is found by reflection and must take exactly
						// WebApplicationContext, String, HttpServletRequest and String. It gets
						// the context, document id, request and param.
						Method m = obj.getClass().getDeclaredMethod("execute", new Class[] { WebApplicationContext.class,
								String.class, HttpServletRequest.class, String.class });
						result = (List<Map<String, Object>>) m.invoke(obj, new Object[] { wac, documentId, request, param });
					} else {
						logger.error("dynamicData\u7684\u6570\u636e\u53cd\u5c04\u7c7b\u4e0d\u662fDynamicDataISmartCtrlExtProperty\u63a5\u53e3\u7684\u5b9e\u73b0\u7c7b\uff01className="
								+ dynamicData);
					}
				}
				if (result != null) {
					for (Map<String, Object> tmp : result) {
						String isChecked = "";
						if (StringUtils.isNotBlank(value) && value.equals(tmp.get("value") + "")) {
							isChecked = "selected=\"selected\"";
							comboboxText = tmp.get("text") + "";
						}
						html += "<option    " + isChecked + " value='" + escapeHtml(tmp.get("value")) + "'>" + escapeHtml(tmp.get("text"))
								+ "</option>";
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("dynamicData\u5c5e\u6027\u8bbe\u503c\u5f02\u5e38:", e);
			}
		}
		// 数据绑定 bindingResource
		if (StringUtils.isNotBlank(bindingResource)) {
			List<DatSystemMeta> metas = getBindingData(bindingResource);
			for (DatSystemMeta meta : metas) {
				String metaValue = meta.getMetaValue();
				String metaName = meta.getMetaName();
				String isChecked = "";
				if (StringUtils.isNotBlank(value) && value.equals(metaValue)) {
					isChecked = "selected=\"selected\"";
					comboboxText = metaName;
				}
				html += "<option    " + isChecked + " value='" + escapeHtml(metaValue) + "'>" + escapeHtml(metaName) + "</option>";
			}
		}

		if (StringUtils.isNotBlank(bindingKey)) {
			List<DatSystemMeta> metas = getBindingData(bindingKey);
			for (DatSystemMeta meta : metas) {
				String metaValue = meta.getMetaValue();
				String metaName = meta.getMetaName();
				// For bindingKey, each meta name is passed through getBindingKeyData before it is
				// compared or shown. bindingResource shows the name as it is.
				metaName = getBindingKeyData(metaName);
				String isChecked = "";
				if (StringUtils.isNotBlank(value) && value.equals(metaValue)) {
					isChecked = "selected=\"selected\"";
					comboboxText = metaName;
				}
				html += "<option    " + isChecked + " value='" + escapeHtml(metaValue) + "'>" + escapeHtml(metaName) + "</option>";
			}
		}
		html += "</select>";

		// Echo is on for any value except "false", in any letter case. The stored display field is
		// read as JSON, and its content key, if present, replaces the text found from the options.
		if (!"false".equalsIgnoreCase(echo)) {
			String tmpText = getSelectValue(datDocumentService, documentId, displayField);
			if (StringUtils.isNotBlank(tmpText)) {
				com.alibaba.fastjson.JSONObject obj = com.alibaba.fastjson.JSONObject.parseObject(tmpText);
				if (obj.containsKey("content")) {
					comboboxText = obj.get("content") + "";
				}
			}
		}

		String comboboxTextHtml = escapeHtml(comboboxText);
		html += "<input type='hidden' id='" + displayField + "' name='" + displayField + "'  value='" + comboboxTextHtml
				+ "' />";
		// --end

		if ("enabled".equalsIgnoreCase(search)) {
			// This request attribute makes sure the select2 stylesheet and script are added once
			// per request, even when several search-enabled combos appear on one page.
			if (request.getAttribute("__loadComboSelectJs") == null) {
				html += "\r\n<link href='" + request.getContextPath()
						+ "/scripts/select2/select2.min.css' rel='stylesheet' />\r\n";
				html += "\r\n<script src='" + request.getContextPath()
						+ "/scripts/select2/select2.min.js'></script>\r\n";
				request.setAttribute("__loadComboSelectJs", "1");
			}
		}
		html += "<script>";
		html += "$(function(){";
		if ("enabled".equalsIgnoreCase(search)) {
			html += "$('#" + id + "').select2({";
			html += " tokenSeparators: [',', ' '],  ";
			html += "placeholder:'',  ";
			html += " maximumSelectionLength :10,";
			html += "  tags: true});";
		}
		// When the selection changes, the trimmed text of the chosen option is copied into the
		// hidden display field, so the text is submitted along with the value.
		html += "$('#" + id + "').change(function(){" + "$('#" + displayField + "').val($(this).children('option:selected').text().trim());" + "});";
		html += "});</script>";

		// comboboxText is reused here as the read-only markup: the escaped text followed by a
		// hidden display field. renderHTML receives it next to the full editable html.
		comboboxText = comboboxTextHtml + "<input type='hidden' id='" + displayField + "' name='" + displayField + "' value='"+comboboxTextHtml+"'/>";
		renderHTML(wac, documentId, html, request, checkedValue, comboboxText, pageContext);
	}

	/**
	 * String.valueOf turns a null entry into the text "null". Single quotes are also escaped
	 * because every option value attribute here is wrapped in single quotes.
	 */
	private static String escapeHtml(Object text) {
		return StringEscapeUtils.escapeHtml4(String.valueOf(text)).replace("'", "&#39;");
	}

	public String getDisplayField() {
		return displayField;
	}

	public void setDisplayField(String displayField) {
		this.displayField = displayField;
	}

	/**
	 * 保存回显文字的隐藏域名称
	 */
	private String displayField;

	public String getEcho() {
		return echo;
	}

	public void setEcho(String echo) {
		this.echo = echo;
	}

	public String getSearch() {
		return search;
	}

	public void setSearch(String search) {
		this.search = search;
	}

}
