/*
 * Renders the thead of a dynamic table around the nested header cells. When the enclosing TableTag
 * has optrcolumn enabled, it appends the header cell for the operation column.
 */
package com.taldelor.smartforms.taglib;

import com.taldelor.smartforms.exceptions.SmartformsException;
import com.opensymphony.xwork2.util.logging.Logger;
import com.opensymphony.xwork2.util.logging.LoggerFactory;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.JspTag;

/**
 * 
 * @function 表格控件head渲染标签
 * 
 */
public class TableHeadTag extends AbstractComponent {
	private static final Logger logger = LoggerFactory.getLogger(TableHeadTag.class);
	
	@Override
	public void doTag() throws JspException, IOException {
		try {
			this.init();
		} catch (SmartformsException e) {
			logger.error("动态表格Head控件渲染时发生异常！",e);
			return ;
		}
		panelInit();
		JspWriter out = pageContext.getOut();
		out.println("<thead>");
		getJspBody().invoke(null);
		JspTag parent=getParent();
		// Unlike TableBodyTag, a missing or different parent is tolerated and simply leaves out
		// that cell.
		if(parent!=null && (parent instanceof TableTag)) {
			TableTag table=(TableTag)parent;
			if("enabled".equalsIgnoreCase(table.getOptrcolumn())) {
				out.println("<th>操作</th>");
			}
		}		
		out.println("</thead>");
	}

}
