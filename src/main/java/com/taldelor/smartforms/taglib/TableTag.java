/*
 * Renders a dynamic table: the datatable script include, a hidden field holding the serialized
 * rows, wrapper divs, the table element around the head and body child tags, and the add and
 * delete-all toolbar. An inline script then builds a UIDataTable on page ready, wires the buttons
 * and row blur updates, and loads the saved rows from DatTableRowService as JSON. It also defines
 * the global row delete and edit functions that TableBodyTag's buttons call. Each client-side
 * change writes table.getData() back into the hidden field.
 */
package com.taldelor.smartforms.taglib;

import com.alibaba.fastjson.JSON;
import com.taldelor.smartforms.exceptions.SmartformsException;
import com.taldelor.smartforms.service.DatTableRowService;
import com.opensymphony.xwork2.util.logging.Logger;
import com.opensymphony.xwork2.util.logging.LoggerFactory;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * 该类负责将动态表格标签渲染成HTML,包括Table元素的style设置、Table的Body\Head控件的风格渲染<br/>
 * <h>关于数据加载</h><br/>
 * 在该类中，同时输出了表格的数据，在页面就绪时执行setData\renderRow方法载入<br/>
 * 
 */
public class TableTag extends AbstractComponent {
	private static final Logger logger = LoggerFactory.getLogger(TableTag.class);
	/**
	 * optrtoolbar and optrcolumn count as on only when equal to enabled, ignoring case; optrcolumn
	 * is also read by TableHeadTag and TableBodyTag.
	 */
	private String optrtoolbar="enabled";
	private String optrcolumn="enabled";
	private boolean autorender=true;
	/**
	 * Raw JavaScript expression bound as the onAfterRender handler; empty means none is bound.
	 */
	private String renderfn="";
	/**
	 * Page size written into the script as the _<id>_rows variable.
	 */
	private int rows=20;
	private boolean ispage;
	private boolean serialnum;
	private String innerstyle;
	private String outerstyle;
	private boolean autoedit=false;
	/**
	 * Raw HTML for a row's edit and delete controls, used by TableBodyTag in edit mode when a
	 * document exists; blank falls back to default spans.
	 */
	private String editBtn;
	private String deleteBtn;
	
	public int getRows() {
		return rows;
	}

	public void setRows(int rows) {
		this.rows = rows;
	}



	@Override
	public void doTag() throws JspException, IOException {
		try {
			this.init();
		} catch (SmartformsException e) {
			logger.error("动态表格控件渲染时发生异常！",e);
			return;
		}
		panelInit();
		String path=request.getContextPath();
		// The id must be settled before the body runs, because child tags read it through getId.
		if(StringUtils.isBlank(id)) {
			id="daynic_tbale";
		}
		JspWriter out = pageContext.getOut();		
		out.println("<script type=\"text/javascript\" src=\""+path+"/scripts/formctrl/datatable.js\"></script>");
		// Hidden field carrying the table's serialized rows; the script below refreshes it after
		// every change so it is submitted with the form.
		out.println("<input type='hidden' name='__dynamicTable__"+id+"' id='"+"__dynamicTable__"+id+"' value=''/>");
		if (StringUtils.isBlank(cssclass)) {
			cssclass = "table table-bordered";
		}
		if (StringUtils.isNotBlank(cssstyle)) {
			cssstyle = "  style=\"" + cssstyle +"\"  ";
		}else {
			cssstyle="";
		}
		if(StringUtils.isBlank(innerstyle)) {
			innerstyle="";
		}
		if(StringUtils.isBlank(outerstyle)) {
			outerstyle="";
		}
		// The table element's id is an underscore plus the tag id, e.g. _items, and the
		// client-side UIDataTable is built on it.
		out.println("<div style=\""+outerstyle+"\" ><div style=\""+innerstyle+"\" ><table id='_" + id + "' "+cssstyle+"  class=\"" + cssclass + "\">");
		getJspBody().invoke(null);
		out.println("</table></div>");
		out.println("<div style='width:100%;float:right;text-align: right;'>");
		// Same rule as the row buttons: with no document the buttons show when enabled, and with
		// an existing document only in edit mode.
		if(!docExist || !"enabled".equalsIgnoreCase(optrtoolbar)) {			
			if("enabled".equalsIgnoreCase(optrtoolbar)) {
				out.println("<input type='button' id='_" + id + "_newbtn' value='新增' />");
				out.println("<input type='button' value='删除全部' id='_" + id + "_delallbtn' /> ");
			}
		}else if("enabled".equalsIgnoreCase(optrtoolbar)){
			if(StringUtils.isNotBlank(this.modeValue)&& this.modeValue.equals("edit")) {
				out.println("<input type='button' value='新增' id='_" + id + "_newbtn' /> ");
				out.println("<input type='button' value='删除全部' id='_" + id + "_delallbtn' /> ");
			}
		}
		out.println("</div></div>");
		out.println(new StringBuilder("<div><input type='hidden' id='__showSerialNum' value='").append(serialnum).append("' /></div>").toString());
		out.println(new StringBuilder("<div><input type='hidden' id='__autoEdit' value='").append(autoedit).append("' /></div>").toString());
		out.println("<script type=\"text/javascript\">");
		// Declared at top level so the delete and edit functions defined outside the ready
		// callback can reach the table object.
		out.println("var _" + id + "table=\"\";");
		out.println("$(function(){ " + " _" + id + "table=new smartforms.formctrl.UIDataTable(\"_" + id + "\");");

		out.println("$(\"#_" + id + "_newbtn\").click(function(evt) {");
		out.println("evt.preventDefault();");
		out.println("_" + id + "table.addRow();");
		out.println("});");

		out.println("$(\"#_" + id + "_delallbtn\").click(function(evt) {");
		out.println("evt.preventDefault();");
		out.println("_" + id + "table.removeAllRow();");
		out.println("});");
		
		// Delegated from document so rows added later also get the handler; the row index is its
		// position within tbody.
		out.println("$(document).on('blur',\"#_" + id + " tbody tr\",function() {");
		out.println("var index=$(this).index();");
		out.println("_" + id + "table.updateRow(index);");
		out.println("$('#__dynamicTable__"+id+"').val(_" + id + "table.getData());");
		out.println("});");

		DatTableRowService datTableRowService= wac.getBean("datTableRowService", DatTableRowService.class);
		// isEmpty is called directly on the result, so the service must return a list; when it is
		// empty no data variables are written and the table starts blank.
		List<Map<String,Object>> tableData=datTableRowService.getTableDatas(documentId, id);
		if (!tableData.isEmpty()) {
			// Pretty-printed JSON is embedded in the script. Escaping < stops a string such as
			// </script> from closing the block, and U+2028 and U+2029 are escaped because older
			// JavaScript treats them as line breaks inside string literals.
			String tableJson=JSON.toJSONString(tableData, true).replace("<", "\\u003c").replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
			out.println("var  _" + id + "_datas="+tableJson+";");
			out.println("var  _" + id + "_rows=" + rows + ";");
			String tableId = "_" + id + "table";
			if (StringUtils.isNotBlank(renderfn)) {
				out.println("$(" + tableId + ").bind(\"onAfterRender\"," + renderfn + ");");
			}
			// renderRow draws the rows, while setData only loads them into the table object.
			if (autorender) {
				out.println(tableId + ".renderRow( _" + id + "_datas);");
			} else {
				out.println(tableId + ".setData( _" + id + "_datas);");
			}
			out.println("$('#__dynamicTable__"+id+"').val(_" + id + "table.getData());");
		}
		out.println("});");
		
		// Function names are the tag id plus deteRowData or editRowData, exactly as TableBodyTag
		// writes them in its onclick handlers. Each acts on the clicked row's index and resyncs
		// the hidden field.
		out.println("function  "+id+"deteRowData(obj){");
		out.println("var index=$(obj).parents(\"tr\").index();");
		out.println("_" + id + "table.removeRow(index);");
		out.println("$('#__dynamicTable__"+id+"').val(_" + id + "table.getData());");
		out.println("}");
		
		out.println("function  "+id+"editRowData(obj){");
		out.println("var index=$(obj).parents(\"tr\").index();");
		out.println("_" + id + "table.editRow(index);");
		out.println("$('#__dynamicTable__"+id+"').val(_" + id + "table.getData());");
		out.println("}");
		
		out.println("</script>");

	}

	public String getOptrtoolbar() {
		return optrtoolbar;
	}

	public void setOptrtoolbar(String optrtoolbar) {
		this.optrtoolbar = optrtoolbar;
	}

	public String getOptrcolumn() {
		return optrcolumn;
	}

	public void setOptrcolumn(String optrcolumn) {
		this.optrcolumn = optrcolumn;
	}

	public boolean isAutorender() {
		return autorender;
	}

	public void setAutorender(boolean autorender) {
		this.autorender = autorender;
	}

	public String getRenderfn() {
		return renderfn;
	}

	public void setRenderfn(String renderfn) {
		this.renderfn = renderfn;
	}

	public boolean isSerialnum() {
		return serialnum;
	}

	public void setSerialnum(boolean serialnum) {
		this.serialnum = serialnum;
	}

	public boolean isIspage() {
		return ispage;
	}

	public void setIspage(boolean ispage) {
		this.ispage = ispage;
	}

	public String getInnerstyle() {
		return innerstyle;
	}

	public void setInnerstyle(String innerstyle) {
		this.innerstyle = innerstyle;
	}

	public String getOuterstyle() {
		return outerstyle;
	}

	public void setOuterstyle(String outerstyle) {
		this.outerstyle = outerstyle;
	}

	public boolean isAutoedit() {
		return autoedit;
	}

	public void setAutoedit(boolean autoedit) {
		this.autoedit = autoedit;
	}

	public String getEditBtn() {
		return editBtn;
	}

	public void setEditBtn(String editBtn) {
		this.editBtn = editBtn;
	}

	public String getDeleteBtn() {
		return deleteBtn;
	}

	public void setDeleteBtn(String deleteBtn) {
		this.deleteBtn = deleteBtn;
	}
	

}
