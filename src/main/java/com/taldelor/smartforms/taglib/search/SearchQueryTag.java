/*
 * Renders the closing part of a search form inside a SearchViewTag. doTag takes the index and view
 * type from the parent, fills default button labels and runs the body so that nested condition
 * tags print their inputs. It then prints reset and search buttons that call resetValue<index>()
 * and searchInfo<index>() and closes the form. View type "1" uses easyui link buttons; any other
 * value uses bootstrap buttons, closes two divs and appends an empty table with id
 * table_list<index>, styled by the parent's cssstyle.
 */
package com.taldelor.smartforms.taglib.search;

import com.taldelor.smartforms.taglib.AbstractComponent;
import com.opensymphony.xwork2.util.logging.Logger;
import com.opensymphony.xwork2.util.logging.LoggerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.JspTag;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * Title:查询
 */
public class SearchQueryTag extends AbstractComponent {
	private static final Logger LOG = LoggerFactory.getLogger(SearchQueryTag.class);
	/**
	 * 选项内容
	 */
	private List<Map<String, String>> conditions = new ArrayList<Map<String, String>>();
	/**
	 * 查询按钮
	 */
	private String searchValue;
	/**
	 * 重置按钮
	 */
	private String resetValue;

	/**
	 * Copied from the parent on each doTag; it suffixes the generated JavaScript function names
	 * and the table id, and nested condition tags read it for their Enter-key handler.
	 */
	private String index;
	
	/**
	 * Set from the parent in doTag and read by nested condition tags through getViewType, so it
	 * stays null until doTag has run.
	 */
	private String viewType;

	@Override
	public void doTag() throws JspException, IOException {
		pageContext = (PageContext) getJspContext();
		request = (HttpServletRequest) pageContext.getRequest();
		JspTag parent = getParent();
		// The parent must be a SearchViewTag, or the cast throws ClassCastException.
		SearchViewTag panelTag = (SearchViewTag) parent;
		JspWriter out = pageContext.getOut();
		index = panelTag.getIndex();
		if (StringUtils.isBlank(resetValue)) {
			resetValue = "重置";
		}
		if (StringUtils.isBlank(searchValue)) {
			searchValue = "查询";
		}
		viewType = panelTag.getViewType();
		// The body runs only after index and viewType are set, because nested condition tags read
		// both; invoke(null) writes the body output to the current page writer.
		if (getJspBody() != null) 
			getJspBody().invoke(null);
		String html = "";
		// viewType.equals throws NullPointerException when the parent supplies no view type.
		if (viewType.equals("1")) {
			html ="<a href=\"javascript:resetValue"+ index+ "()\" " +
				"class=\"easyui-linkbutton\" iconCls=\"icon-search\" plain=\"false\">"+ resetValue+ "</a>"
				+ "\t<a href=\"javascript:searchInfo"+ index+ "()\" class=\"easyui-linkbutton\" iconCls=\"icon-search\" plain=\"false\">"+ searchValue+ "</a>"
			    + "</form>";
			out.print(html);
		}else{
			html = " <button class=\"btn btn-white\" type=\"button\" onclick=\"resetValue" + index+"()\">"+ resetValue+"</button>"
			+" <button class=\"btn btn-white\" type=\"button\" onclick=\"searchInfo" + index+"()\">"+ searchValue+"</button>"
			+"</form></div></div>";
			html += "<table id=\"table_list"+index+"\" class=\"table table-hover table-striped\" " +
					"style=\""+ panelTag.getCssstyle()+"\"></table>";
			out.print(html);
		}
	}

	/**
	 * 取得 conditions
	 * @return conditions
	 */
	public List<Map<String, String>> getConditions() {
		return conditions;
	}

	/**
	 * 设置 conditions
	 * @param conditions
	 */
	public void setConditions(List<Map<String, String>> conditions) {
		this.conditions = conditions;
	}

	/**
	 * 取得 viewType
	 * @return viewType
	 */
	public String getViewType() {
		return viewType;
	}

	/**
	 * 设置 viewType
	 * @param viewType
	 */
	public void setViewType(String viewType) {
		this.viewType = viewType;
	}

	/**
	 * 取得 index
	 * @return index
	 */
	public String getIndex() {
		return index;
	}

	/**
	 * 设置 index
	 * @param index
	 */
	public void setIndex(String index) {
		this.index = index;
	}
	
	/**
	 * 取得 查询按钮
	 * @return searchValue
	 */
	public String getSearchValue() {
		return searchValue;
	}

	/**
	 * 设置 查询按钮
	 * @param searchValue
	 */
	public void setSearchValue(String searchValue) {
		this.searchValue = searchValue;
	}

	/**
	 * 取得 重置按钮
	 * @return resetValue
	 */
	public String getResetValue() {
		return resetValue;
	}

	/**
	 * 设置 重置按钮
	 * @param resetValue
	 */
	public void setResetValue(String resetValue) {
		this.resetValue = resetValue;
	}
	
}
