/*
 * Renders a textarea built from the base field styles, any extra htmlattrs and the HTML-escaped
 * checked value, then hands it to renderHTML together with the read-mode text. If init fails the
 * error is logged and nothing is rendered.
 */
package com.taldelor.smartforms.taglib;

import com.taldelor.smartforms.exceptions.SmartformsException;
import com.opensymphony.xwork2.util.logging.Logger;
import com.opensymphony.xwork2.util.logging.LoggerFactory;

import java.io.IOException;

import javax.servlet.jsp.JspException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.util.HtmlUtils;

/**
 * 多行文本框控件标签。escape为true时，阅读模式显示的内容会进行Html转义，
 * 并把换行转为&lt;br/&gt;。
 */
public class TextAreaTag extends AbstractComponent {

	private static final Logger logger = LoggerFactory.getLogger(TextAreaTag.class);

	protected boolean escape = false;//是否需要转义，默认不转义，所谓转义即把textarea的<>转义为html字符

	@Override
	public void doTag() throws JspException, IOException {
		try {
        	init();
		} catch (SmartformsException e) {
			logger.error("多行文本框控件渲染时发生异常！", e);
			return;
		}

		String html = "";

		html = "<textarea ";
		String fieldsStyle = this.getBaseFieldsStyles();

		html += "  " + fieldsStyle + "  ";

    	//附加htmlattrs中的属性
		if(StringUtils.isNotBlank(this.htmlattrs)) {
			html += (" " + this.htmlattrs + " ");
		}

		html += " >";
		html += HtmlUtils.htmlEscape(this.checkedValue);//控件显示的内容
		html += "</textarea>";

    	String htext = this.value;
		// With escape, markup in the value is shown as text, e.g. "a<b\nc" becomes "a&lt;b<br/>c".
		if(escape){
			//阅读模式下以<br/>换行，因此<>必须进行转义
			htext = HtmlUtils.htmlEscape(htext);
			htext = htext.replace("\n", "<br/>");
		}

		this.renderHTML(wac, this.documentId, html, request, "", htext, this.pageContext);
	}

	public boolean isEscape() {
		return escape;
	}

	public void setEscape(boolean escape) {
		this.escape = escape;
	}

}
