/*
 * Wraps the tag body in a div unless the mode is "hidden". doTag sets up wac, pageContext and
 * request itself instead of calling init(). When the readonly attribute is set and readOnlyDynamic
 * returns true, the mode becomes "read".
 */
package com.taldelor.smartforms.taglib;

import com.opensymphony.xwork2.util.logging.Logger;
import com.opensymphony.xwork2.util.logging.LoggerFactory;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class PanelTag extends AbstractComponent {
	private static final Logger LOG = LoggerFactory.getLogger(DataViewTag.class);

	// JSP标签属性值定义
	private String mode;

	@Override
	public void doTag() throws JspException, IOException {
		ServletContext servletContext = ((PageContext) getJspContext()).getServletContext();
		this.wac = WebApplicationContextUtils
					.getWebApplicationContext(servletContext);
		this.pageContext = (PageContext) getJspContext();
		request = (HttpServletRequest) this.pageContext.getRequest();
		// readOnlyDynamic is only called when readonly is non-blank. A mode of "read" still
		// renders the body, because only "hidden" suppresses it.
		if (StringUtils.isNotBlank(this.readonly)) {
			boolean dynamic = readOnlyDynamic(this.wac, this.documentId, this.request);
			if (dynamic) {
				this.mode = "read";
			}
		}
		JspWriter out = this.pageContext.getOut();
		// The check ignores case, and a null mode also renders. invoke(null) writes the body to
		// the current JspWriter, so it lands between the div tags.
		if (!"hidden".equalsIgnoreCase(this.mode)) {
			out.print("<div>");
			getJspBody().invoke(null);
			out.print("</div>");
		}
	}

	public String getMode() {
		return this.mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}
}
