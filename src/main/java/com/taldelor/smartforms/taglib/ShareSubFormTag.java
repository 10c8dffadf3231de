/*
 * Embeds a shared sub-form JSP, chosen by formname, into the current page. The JSP is included
 * through a response wrapper that captures its writer output as a string, which is then printed to
 * the page's JspWriter.
 */
package com.taldelor.smartforms.taglib;

import com.taldelor.smartforms.exceptions.SmartformsException;
import com.opensymphony.xwork2.util.logging.Logger;
import com.opensymphony.xwork2.util.logging.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

/**  
 * 共享子表单标签
 */
public class ShareSubFormTag extends AbstractComponent {
	
	private static final Logger LOG = LoggerFactory.getLogger(ShareSubFormTag.class);

	/**
	 * 子表单名称
	 */
	private String formname;

	@Override
	public void doTag() throws JspException, IOException {
		try {
			super.init();
		} catch (SmartformsException e) {
			LOG.error("共享子表单控件渲染时发生异常！", e, new String[0]);
			return;
		}
		String html = "";
		// The include writes into pgresp's buffer rather than the real response, so the output can
		// be collected as text.
		PageResponse pgresp = new PageResponse(this.response);
		// For formname "addr" the path ends in detShareSubformDefine/addr.jsp.
		String webpath =
			"/WEB-INF/views/console/templates/defined-sub-form/detShareSubformDefine/"
			+ this.formname + ".jsp";
		RequestDispatcher rd = this.request.getRequestDispatcher(webpath);
		try {
			rd.include(this.request, pgresp);
			html = pgresp.getContent();
		} catch (ServletException e) {
			// On ServletException html stays "", so println below emits only a line break.
			LOG.error("共享子表单页面封装到Response数据流时发生错误！", e, new String[0]);
		}
		JspWriter out = this.pageContext.getOut();
		out.println(html);
	}

	public String getFormname() {
		return this.formname;
	}

	public void setFormname(String formname) {
		this.formname = formname;
	}

	/**
	 * 分享子表单渲染时临时封装到Response数据流
	 */
	static final class PageResponse extends HttpServletResponseWrapper {

		/**
		 * Only getWriter is redirected to this writer. Other response methods, including
		 * getOutputStream, are inherited from the wrapper and reach the wrapped response.
		 */
		private PrintWriter pageWriter;
		private ByteArrayOutputStream byteOutputStream;

		public PageResponse(HttpServletResponse response) {
			super(response);
			this.byteOutputStream = new ByteArrayOutputStream();
			this.pageWriter = new PrintWriter(this.byteOutputStream);
		}

		@Override
		public PrintWriter getWriter() {
			return this.pageWriter;
		}

		/**
		 * The PrintWriter buffers characters, so flushing moves them into the byte stream before
		 * toString decodes it with the platform default charset.
		 */
		public String getContent() {
			if (this.pageWriter != null) {
				this.pageWriter.flush();
			}
			return this.byteOutputStream.toString();
		}
	}
}
