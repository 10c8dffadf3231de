/*
 * Renders one search condition as HTML inside a SearchQueryTag. doTag fills blank attributes with
 * defaults, and execute reads the parent's view type: "1" gives an inline span with easyui inputs,
 * and any other value gives bootstrap form-group markup. A "range" match type splits the name into
 * start and end names, so two inputs are rendered where the markup allows it. Each visible input
 * is paired with a hidden field named name + "_type_" that carries the match type. The parent must
 * have set its view type and index before running its body, which SearchQueryTag.doTag does.
 */
package com.taldelor.smartforms.taglib.search;

import com.taldelor.smartforms.taglib.AbstractComponent;
import com.opensymphony.xwork2.util.logging.Logger;
import com.opensymphony.xwork2.util.logging.LoggerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.JspTag;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * Title:选项
 */
public class SearchQueryConditionTag extends AbstractComponent {
	private static final Logger LOG = LoggerFactory.getLogger(SearchQueryConditionTag.class);
	/**
	 * 选项内容
	 */
	private String text;
	/**
	 * 输入框类型
	 */
	private String inputType;
	/**
	 * 匹配类型
	 */
	private String dataType;
	
	protected String staticvalue;
	
	public String source;
	
	/**
	 * The defaults are written into the fields themselves, so they stay on this tag instance after
	 * the call; the HTML is printed straight to the page writer.
	 */
	@Override
	public void doTag() throws JspException, IOException {
		pageContext = (PageContext) getJspContext();
		request = (HttpServletRequest) pageContext.getRequest();
		JspWriter out = pageContext.getOut();
		if (StringUtils.isBlank(text)) {
			text = "选项";
		}
		if (StringUtils.isBlank(inputType)) {
			inputType = "text";
		}
		if (StringUtils.isBlank(dataType)) {
			dataType = "equal";
		}
		String html = execute();
		out.print(html);
	}

	/**
	 * The parent must be a SearchQueryTag, or the cast throws ClassCastException; its view type is
	 * read here, so it must already be set.
	 */
	private String execute() {
		JspTag parent = getParent();
		SearchQueryTag panelTag = (SearchQueryTag) parent;
		List<String> names = getNameByDataType();
		String html = "";
		// Example for view type "1": text "Age" with dataType "range" gives a span with the label
		// "Age: ", a start input, "~" and an end input, each with its own random UUID id.
		if (panelTag.getViewType().equals("1")) {
			html = "<span class=\"search_item\"><span class=\"item_text\">" + text + ": </span>";
			String uuid = UUID.randomUUID().toString();
			html += getInputHtml(names.get(0), uuid);
			if (names.size() == 2) {
				String uuidTmp = UUID.randomUUID().toString();
				html += "~" + getInputHtml(names.get(1), uuidTmp);
			}
			html += "</span>";
		} else {
			String uuid = UUID.randomUUID().toString();
			// In the bootstrap view a range passes both names into a single call, which builds one
			// labelled group for the two ends.
			if (names.size() == 2) {
				String uuidTmp = UUID.randomUUID().toString();
				html += getInputBootHtml(names.get(0), names.get(1), uuidTmp);
			} else {
				html += getInputBootHtml(names.get(0), null, uuid);
			}
		}
		return html;
	}

	/**
	 * Any inputType other than "date", including the default "text", yields an easyui text box.
	 */
	public String getInputHtml(String name, String id) {
		if ("date".equals(inputType)) {
			return getInputDateHtml(name,  id);
		}else{
			return getInputTextHtml(name, id);
		}
	}

	/**
	 * Bootstrap counterpart of getInputHtml; for a non-date input type name2 is not passed on, so
	 * only the first name gets an input.
	 */
	public String getInputBootHtml(String name1,  String name2, String id) {
		if ("date".equals(inputType)) {
			return getInputBootDateHtml(name1, name2, id);
		}else{
			return getInputBootTextHtml(name1, id);
		}
	}

	
	
	/**
	 * The hidden companion field named name + "_type_" submits dataType alongside the date value.
	 */
	public String getInputDateHtml(String name, String id) {
		String html = "<input  name=\"" + name + "\" id=\"" + id + "\"  class=\"easyui-datebox\"  />";
		html += "<input  name=\"" + name + "_type_\" id=\"" + id + "_type_\"  value='" + dataType + "'   type=\"hidden\" />";
		return html;
	}
	
	/**
	 * Builds a bootstrap date-range group with two text inputs and an inline script that attaches
	 * the datepicker to the group by its id. It adds one hidden _type_ field per name, and the
	 * second one's id gets an extra "_2" so the two ids differ.
	 */
	public String getInputBootDateHtml(String name, String name2, String id) {
		String html = " <div class=\"form-group\" id=\"" + id + "\"><label class=\"font-noraml\">" + text + "</label>"
		+ " <div class=\"input-daterange input-group\">"
		+"<input type=\"text\" class=\"input-sm form-control\" name=\""+ name + "\" value=\"\" />" 
		+" <span class=\"input-group-addon\">到</span> <input type=\"text\" class=\"input-sm form-control\" name=\"" + name2 + "\" value=\"\" /></div></div>";
		html += " <script >$('#" + id + " .input-daterange').datepicker({keyboardNavigation: false, forceParse: false, autoclose: true});"
			+ "</script>";		
		html += "<input  name=\"" + name + "_type_\" id=\"" + id + "_type_\"  value='" + dataType + "'   type=\"hidden\" />";
		html += "<input  name=\"" + name2 + "_type_\" id=\"" + id + "_2" + "_type_\"  value='" + dataType + "'   type=\"hidden\" />";
		return html;
	}

	/**
	 * Unlike the date variant, the hidden _type_ field is fixed to 'like', whatever dataType
	 * holds.
	 */
	public String getInputTextHtml(String name, String id) {
		String html = "<input  name=\"" + name + "\" id=\"" + id + "\" type=\"text\"  class=\"easyui-textbox\"/>";
		html += "<input  name=\"" + name + "_type_\" id=\"" + id + "_type_\"  value='like'   type=\"hidden\" />";
		return html;
	}
	
	/**
	 * The keydown handler makes Enter (key code 13) call searchInfo followed by the parent's
	 * index, the same function the parent's search button calls; index "2" gives searchInfo2().
	 */
	public String getInputBootTextHtml(String name, String id) {
		String html = "   <div class=\"form-group\"><input type=\"text\" placeholder=\"" 
		+ text +"\" id=\"" + id + "\"  name=\"" 
		+ name + "\"  class=\"form-control\"></div>";
		html += "<input  name=\"" + name + "_type_\" id=\"" + id + "_type_\"  value='like'   type=\"hidden\" />";
		JspTag parent = getParent();
		SearchQueryTag panelTag = (SearchQueryTag) parent;
		html += "<script type=\"text/javascript\">";
		html += "$('#"+id+"').keydown(function(e) {  "
		       +"if (e.keyCode == 13) {  " 
		       +" searchInfo"+panelTag.getIndex()+"(); "
		       +"  }"
		       +"});";
		html+= "</script>";
		return html;
	}

	/**
	 * A "range" type yields two names, and any other type yields the plain name, so the list
	 * always has one or two entries; name "age" with "range" gives {'start':'age'} and
	 * {'end':'age'}.
	 */
	public List<String> getNameByDataType() {
		List<String> names = new ArrayList<String>();
		if ("range".equals(dataType)) {
			names.add("{'start':'" + name + "'}");
			names.add("{'end':'" + name + "'}");
		} else {
			names.add(name);
		}
		return names;
	}

	/**
	 * 取得 text
	 * @return text
	 */
	public String getText() {
		return text;
	}

	/**
	 * 设置 text
	 * @param text
	 */
	public void setText(String text) {
		this.text = text;
	}

	/**
	 * 取得 inputType
	 * @return inputType
	 */
	public String getInputType() {
		return inputType;
	}

	/**
	 * 设置 inputType
	 * @param inputType
	 */
	public void setInputType(String inputType) {
		this.inputType = inputType;
	}

	/**
	 * 取得 dataType
	 * @return dataType
	 */
	public String getDataType() {
		return dataType;
	}

	/**
	 * 设置 dataType
	 * @param dataType
	 */
	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	/**
	 * 取得 staticvalue
	 * @return staticvalue
	 */
	public String getStaticvalue() {
		return staticvalue;
	}

	/**
	 * 设置 staticvalue
	 * @param staticvalue
	 */
	public void setStaticvalue(String staticvalue) {
		this.staticvalue = staticvalue;
	}

	/**
	 * 取得 source
	 * @return source
	 */
	public String getSource() {
		return source;
	}

	/**
	 * 设置 source
	 * @param source
	 */
	public void setSource(String source) {
		this.source = source;
	}
}
