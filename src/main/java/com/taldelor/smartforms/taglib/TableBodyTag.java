/*
 * Renders the tbody of a dynamic table: one row holding the nested cell tags, then an optional
 * operation cell with delete and edit controls. Their onclick handlers call the per-table
 * functions that TableTag emits. The tag must sit directly inside a TableTag, since the parent is
 * cast without a check.
 */
package com.taldelor.smartforms.taglib;

import com.taldelor.smartforms.exceptions.SmartformsException;
import com.opensymphony.xwork2.util.logging.Logger;
import com.opensymphony.xwork2.util.logging.LoggerFactory;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * @function 表格控件的Row标签渲染代码
 * 
 */
public class TableBodyTag extends AbstractComponent {
	private static final Logger logger = LoggerFactory.getLogger(TableBodyTag.class);

	@Override
	public void doTag() throws JspException, IOException {	
		try {
			this.init();
		} catch (SmartformsException e) {
			logger.error("动态表格Body控件渲染时发生异常！",e);
			return;
		}
		panelInit();
		JspWriter out = pageContext.getOut();
		out.println("<tbody>");
		out.println("<tr>");
		getJspBody().invoke(null);
		// The parent TableTag sets a blank id to daynic_tbale before invoking its body, so
		// parentId is set here. For id items the handlers become itemsdeteRowData and
		// itemseditRowData.
		TableTag parent=(TableTag)getParent();
		String parentId=parent.getId();
		String optrcolumn=parent.getOptrcolumn();		
		String editBtn=parent.getEditBtn();
		String deleteBtn=parent.getDeleteBtn();
		// Without a document, enabled gives the default buttons. With a document, buttons appear
		// only in edit mode, using the parent's custom deleteBtn and editBtn HTML when set.
		if(!docExist || !"enabled".equalsIgnoreCase(optrcolumn)) {
			if("enabled".equalsIgnoreCase(optrcolumn)) {
				out.println(new StringBuilder("<th><p class=\"edite\"><span onclick='").append(parentId).append("deteRowData(this)' style='cursor:pointer' class=\"delete\">删除</span>").append("<span onclick='").append(parentId).append("editRowData(this)' style='cursor:pointer' class=\"change\">修改</span></p></th>").toString());
			}
		}else if("enabled".equalsIgnoreCase(optrcolumn)){
			if(StringUtils.isNotBlank(this.modeValue)&& this.modeValue.equals("edit")) {
				if(StringUtils.isBlank(deleteBtn)) {
					deleteBtn=new StringBuilder("<span onclick='").append(parentId).append("deteRowData(this)' style='cursor:pointer' class=\"delete\">删除</span>").toString();
				}
				if(StringUtils.isBlank(editBtn)) {
					editBtn=new StringBuilder("<span onclick='").append(parentId).append("editRowData(this)' style='cursor:pointer' class=\"change\">修改</span>").toString();
				}
				out.println(new StringBuilder("<th><p class=\"edite\">").append(deleteBtn).append(editBtn).append("</p></th>").toString());
			}
		}
		out.println("</tr>");
		out.println("</tbody>");
	}

}
