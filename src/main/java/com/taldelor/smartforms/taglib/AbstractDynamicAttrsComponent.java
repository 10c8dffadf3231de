/*
 * Base for simple JSP tags that accept attributes not declared in the tag descriptor. The
 * container routes each such attribute through setDynamicAttribute into the shared attributes map.
 * Subclasses call init at the start of tag processing to fill the protected Spring context, page
 * context and request fields before using them.
 */
package com.taldelor.smartforms.taglib;

import com.taldelor.smartforms.exceptions.SmartformsException;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.DynamicAttributes;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * 扩展实现支持动态属性类 
 * 1.任何继承自该类的标签均拥有attributes（动态属性的设置）
 *
 */
public abstract class AbstractDynamicAttrsComponent extends SimpleTagSupport implements DynamicAttributes{
	/**
	 * spring注入上下文
	 */
	protected WebApplicationContext wac;
	/**
	 * 页面上下文
	 */
	protected PageContext pageContext;
	/**
	 * 请求上下文
	 */
	protected HttpServletRequest request;
	
	/**
	 * Keyed by local name only, so a repeated name keeps just the last value.
	 */
	protected Map<String,Object> attributes = new HashMap<>();

	@Override
	public void setDynamicAttribute(String uri, String localName, Object value) throws JspException {
		// The namespace uri is ignored, so equal local names from different namespaces overwrite
		// each other.
		attributes.put(localName, value);
	}
	public void init() throws SmartformsException{
		// Casting to PageContext assumes a servlet-based JSP container; another JspContext type
		// would throw ClassCastException.
		ServletContext servletContext=((PageContext)getJspContext()).getServletContext();  
		// Spring returns null here when no root web application context is registered in the
		// servlet context.
		wac = WebApplicationContextUtils.getWebApplicationContext(servletContext);
		pageContext=(PageContext)getJspContext();
		request=(HttpServletRequest) pageContext.getRequest();
	}

}
