/*
 * Renders a single input button and hands its markup to renderHTML. The type defaults to submit,
 * and the tag combines the base field styles, raw extra HTML attributes and an HTML-escaped value.
 */
package com.taldelor.smartforms.taglib;

import com.taldelor.smartforms.exceptions.SmartformsException;
import com.opensymphony.xwork2.util.logging.Logger;
import com.opensymphony.xwork2.util.logging.LoggerFactory;

import java.io.IOException;

import javax.servlet.jsp.JspException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 
 * @function 提交按钮控件渲染类
 * 
 */
public class SubmitTag extends AbstractComponent{
	private static final Logger logger = LoggerFactory.getLogger(SubmitTag.class);
	private String type;
	@Override
	public void doTag() throws JspException, IOException {
		try {
			this.init();
		} catch (SmartformsException e) {
			logger.error("提交按钮控件渲染时发生异常！",e);
			return;
		}
		String html="";
		if(StringUtils.isBlank(type)) {
			type="submit";
		}
		html=new StringBuilder("<input type=\"").append(type).append("\" ").toString();
		String fieldsStyle=this.getBaseFieldsStyles();
		html=html+"  "+fieldsStyle+"  ";
		// htmlattrs is inserted verbatim, while value is escaped, so quotes or angle brackets in
		// value cannot end the attribute.
		if(StringUtils.isNotBlank(htmlattrs)) {
			html=html+" "+htmlattrs+" ";
		}		
		html=html+" value=\""+StringEscapeUtils.escapeHtml4(value)+"\"  />";	
		renderHTML(wac, documentId, html,request,html, "",pageContext);
		this.documentId=null;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}

}
