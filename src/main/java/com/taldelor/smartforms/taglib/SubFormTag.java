/*
 * Renders a named sub-form by including its JSP from the application's defined-sub-form template
 * folder, capturing the included output in memory, and writing it into the page. The nested
 * PageResponse swaps in a PrintWriter over a byte buffer, so the include writes there instead of
 * to the live response, and doTag reads the text back with getContent. With wrap set to disabled,
 * the captured markup is parsed and only the inner HTML of the div whose id equals formname is
 * kept.
 */
package com.taldelor.smartforms.taglib;

import com.taldelor.smartforms.entity.DatApplication;
import com.taldelor.smartforms.exceptions.SmartformsException;
import com.opensymphony.xwork2.util.logging.Logger;
import com.opensymphony.xwork2.util.logging.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * 
 * @function 子表单组件标签实现类
 * 
 */
public class SubFormTag extends AbstractComponent{
	private static final Logger LOG = LoggerFactory.getLogger(SubFormTag.class);
	private String formname;
	/**
	 * Any value other than disabled, compared ignoring case, keeps the included markup whole.
	 */
	private String wrap="enabled";
	@Override
	public void doTag() throws JspException, IOException {
		try {
			this.init();
		} catch (SmartformsException e) {
			LOG.error("子表单控件渲染时发生异常！", e);
			return ;
		}
		String html="";
		PageResponse pgresp=new PageResponse((HttpServletResponse)response);
		// When no application is found for appId, nothing is written at all.
		DatApplication datapp=datApplicationService.load(appId);
		if(datapp!=null) {
			// For app name hr and formname leave this gives
			// /WEB-INF/views/console/templates/defined-sub-form/hr/leave.jsp.
			String webpath=new StringBuilder("/WEB-INF/views/console/templates/defined-sub-form/").append(datapp.getAppName()).append("/").append(formname).append(".jsp").toString();
			String tplpath=request.getSession().getServletContext().getRealPath("/");
			tplpath=tplpath.endsWith(File.separator)?tplpath:(tplpath+File.separator);
			tplpath=tplpath+"WEB-INF"+File.separator+"views"+File.separator+"console"+File.separator+"templates"+File.separator+"defined-sub-form"+File.separator+datapp.getAppName()+""+File.separator+""+formname+".jsp";
			RequestDispatcher rd =request.getRequestDispatcher(webpath);		
			try {
				rd.include(request, pgresp);
				// If the include throws a ServletException, html stays empty and an empty line is
				// still written below.
				html=pgresp.getContent();
				if("disabled".equalsIgnoreCase(wrap)&&StringUtils.isNotBlank(formname)) {					
					// Wrapping in html and body lets Jsoup parse the fragment as a document so
					// selectFirst can find the div. elm.html() returns only its children, dropping
					// the div tag itself. If no such div exists, the full output is kept.
					String fullHtml=new StringBuilder("<html><body>").append(html).append("</body></html>").toString();
					Document htmldoc=Jsoup.parse(fullHtml);
					Element elm=htmldoc.selectFirst(new StringBuilder("div#").append(formname).toString());
					if(elm!=null) {
						html=elm.html();
					}
				}
			} catch (ServletException e) {
				LOG.error("子表单页面封装到Response数据流时发生错误！",e);
			}
			JspWriter out = pageContext.getOut();
			out.println(html);
		}
	}
	
	public String getFormname() {
		return formname;
	}
	public void setFormname(String formname) {
		this.formname = formname;
	}
	public String getWrap() {
		return wrap;
	}
	public void setWrap(String wrap) {
		this.wrap = wrap;
	}
	
	final static class PageResponse extends HttpServletResponseWrapper {
        private PrintWriter pageWriter;
        private ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
        public PageResponse(HttpServletResponse response) {
            super(response);
            this.pageWriter = new PrintWriter(byteOutputStream);
        } 
        @Override
        public PrintWriter getWriter() {
            return this.pageWriter;
        } 
        public String getContent() {
            // Flushing first pushes any text still held in the PrintWriter into the byte stream;
            // otherwise the tail of the included output could be missing.
            if (pageWriter != null) {
                pageWriter.flush();
            }
            return this.byteOutputStream.toString();
        }
    }

}
