/*
 * Renders an HTML button element. doTag first runs init to obtain the Spring context and request,
 * then optionally replaces the button text with a localized message looked up by key. It builds
 * the markup from htmlattrs and the base field styles and hands it to renderHTML. When hidden is
 * "true", an empty string is passed instead. If init fails, the error is logged and nothing is
 * rendered.
 */
package com.taldelor.smartforms.taglib;

import com.taldelor.smartforms.exceptions.SmartformsException;
import com.taldelor.smartforms.service.InternationContextService;
import com.opensymphony.xwork2.util.logging.Logger;
import com.opensymphony.xwork2.util.logging.LoggerFactory;

import java.io.IOException;

import javax.servlet.jsp.JspException;

import org.apache.commons.lang3.StringUtils;

/**
 * 按钮组件
 *
 */
public class ButtonTag extends AbstractComponent {
	/**
	 * 日志
	 */
	private static final Logger logger = LoggerFactory.getLogger(ButtonTag.class);
	/**
	 * 是否隐藏按钮
	 */
	protected String hidden;
	/**
	 * 国际化key
	 */
	protected String key;
		
	public String getKey() {
		return key;
	}



	public void setKey(String key) {
		this.key = key;
	}



	public String getHidden() {
		return hidden;
	}



	public void setHidden(String hidden) {
		this.hidden = hidden;
	}



	@Override
	public void doTag() throws JspException, IOException {
		// init must come first because wac and request are used below.
		try {
			init();	//调用父类方法进行初始化，（WebApplicationContext、PageContext、HttpServletRequest）对象的获取
		} catch (SmartformsException e) {
			logger.error("按钮控件渲染时发生异常！", e);
			// Returning here skips renderHTML entirely, so the tag produces no output.
			return;
		}
		
		// A null or blank key leaves value as it was.
		if(StringUtils.isNotBlank( key)) {

			InternationContextService internationContextService =  wac.getBean("internationContextService",InternationContextService.class);
			// The context is initialised from the request before getMessage is called.
			internationContextService.initContext(request, null, null, null);
			String keyValue  = internationContextService.getMessage(key);
			this.value=keyValue;		}
		String html ="";
		html = "<button type=\"button\"   ";
		String fieldsStyle = getBaseFieldsStyles();
		if(StringUtils.isNotBlank( htmlattrs)) {
			html+=" "+htmlattrs+" ";
		}
		html+="  "+fieldsStyle+"  >"+this.value+"</button>";
		// The check ignores case, so "TRUE" hides the button; any other value keeps it.
		if(StringUtils.isNotBlank( hidden) && hidden.equalsIgnoreCase("true")) {
			html="";
		}
		// Called even when html is empty, passing two empty strings.
		renderHTML(wac,documentId, html,request,"","",pageContext);
		
	}

}
