/*
 * Renders a form input element as a JSP simple tag. After init() succeeds, it builds the markup
 * from the base field styles, any extra htmlattrs, the type, the placeholder and the current
 * value. It then hands that markup, the checked value and its display text to the inherited
 * renderHTML. If init() throws a SmartformsException, the error is logged and nothing is written.
 */
package com.taldelor.smartforms.taglib;

import com.taldelor.smartforms.exceptions.SmartformsException;
import com.opensymphony.xwork2.util.logging.Logger;
import com.opensymphony.xwork2.util.logging.LoggerFactory;

import java.io.IOException;

import javax.servlet.jsp.JspException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.util.HtmlUtils;

public class TextFieldTag extends AbstractComponent
{

	private static final Logger logger = LoggerFactory
			.getLogger(TextFieldTag.class);
	/**
	 * This is a string attribute: only the text "true", in any letter case, forces type="hidden",
	 * and then the type field is ignored.
	 */
	protected String hidden;

	public String getHidden() {
		return hidden;
	}

	public void setHidden(String hidden) {
		this.hidden = hidden;
	}
	/**
	 * Escaping applies only to the display text given to renderHTML, not to the value written into
	 * the input element.
	 */
	protected boolean escape = false;
	protected String type = "text";

	/**
	 * 占位符，用于在文本框内显示提示信息
	 */
	protected String placeholder;

	@Override
	public void doTag() throws JspException, IOException {
		try {

			init();

		} catch (SmartformsException e) {
			logger.error("文本框SOT控件渲染时发生异常！", e);
			// Returning here skips all markup, so a failed init leaves no trace on the page.
			return;
		}
		String html = "";
		html = "<input   ";

		String fieldsStyle = getBaseFieldsStyles();
		html += "  " + fieldsStyle + "  ";
		if (StringUtils.isNotBlank(htmlattrs)) {
			html += " " + htmlattrs + " ";
		}

		// A blank type such as "" or "  " is written back to the field as "text", so the tag keeps
		// "text" afterwards.
		type = StringUtils.isBlank(type) ? "text" : type;
		if (StringUtils.isNotBlank(hidden) && "true".equalsIgnoreCase(hidden)) {
			html += "  type=\"hidden\"  ";
		} else {
			html += "  type=\"" + type + "\"  ";
		}
		if(StringUtils.isNotBlank(placeholder)){
			html+=" placeholder=\""+placeholder+"\" ";
		}

		html += "  value=\"" + this.value + "\"  />";

		// The display text comes from checkedValue; with escape on, "a<b" becomes "a&lt;b".
		String htext = this.checkedValue;
		if (escape) {
			htext = HtmlUtils.htmlEscape(htext);
		}

		super.renderHTML(wac, documentId, html, request, checkedValue, htext,pageContext);

	}

	public Boolean getEscape() {
		return escape;
	}

	public void setEscape(Boolean escape) {
		this.escape = escape;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPlaceholder() {
		return placeholder;
	}

	public void setPlaceholder(String placeholder) {
		this.placeholder = placeholder;
	}

}
