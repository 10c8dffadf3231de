/*
 * Renders a password input for a form field. After super.init(), it adds the base field styles,
 * any raw htmlattrs and the value attribute, then passes the markup to renderHTML. If init fails,
 * the error is logged and nothing is rendered.
 */
package com.taldelor.smartforms.taglib;

import com.taldelor.smartforms.exceptions.SmartformsException;
import com.opensymphony.xwork2.util.logging.Logger;
import com.opensymphony.xwork2.util.logging.LoggerFactory;

import java.io.IOException;

import javax.servlet.jsp.JspException;

import org.apache.commons.lang3.StringUtils;

public class PasswordTag extends AbstractComponent {
	
	private static final Logger logger = LoggerFactory.getLogger(PasswordTag.class);
	
	@Override
	public void doTag() throws JspException, IOException {
		try {
			super.init();
		} catch (SmartformsException e) {
			logger.error("密码框控件渲染时发生异常！", e, new String[0]);
			return;
		}
		String html = "";
		html = "<input type=\"password\" ";
		String fieldsStyle = this.getBaseFieldsStyles();
		html = html + "  " + fieldsStyle + "  ";
		// htmlattrs is copied into the tag exactly as given, and only when it is non-blank.
		if (StringUtils.isNotBlank(this.htmlattrs)) {
			html = html + " " + this.htmlattrs + " ";
		}
		html = html + " value=\"" + this.value + "\"  />";
		super.renderHTML(this.wac, this.documentId, html, this.request, this.checkedValue, this.checkedValue, this.pageContext);
	}
}
