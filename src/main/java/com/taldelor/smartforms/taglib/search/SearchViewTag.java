/*
 * Renders a search panel by filling a FreeMarker template with the tag's attributes and the
 * request context path, then writing the tag body right after the template output. The view type
 * chooses the template: "1" selects the EasyUI template and adds a closing div after the body,
 * while any other value selects the Bootstrap template and adds nothing after the body.
 */
package com.taldelor.smartforms.taglib.search;

import com.taldelor.smartforms.taglib.AbstractComponent;
import com.taldelor.smartforms.utils.FreeMarkUtil;
import com.opensymphony.xwork2.util.logging.Logger;
import com.opensymphony.xwork2.util.logging.LoggerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

public class SearchViewTag extends AbstractComponent {

	private static final Logger LOG = LoggerFactory.getLogger(SearchViewTag.class);
	private int rows;
	private String viewType;
	
	private List<Map<String, String>> conditions = new ArrayList<Map<String, String>>();

	private String index;
	
	private String order;
	
	/**
	 * 样式
	 */
	private String cssstyle;

	private String acl;
	private String cls;
	
	
	private String pageNum;
	
	/**
	 * Sets the inherited pageContext and request fields from the JSP context before anything reads
	 * them, then builds the data map the template is rendered with.
	 */
	public void doTag() throws JspException, IOException {
		this.pageContext = (PageContext) this.getJspContext();

		this.request = (HttpServletRequest) this.pageContext.getRequest();

		String path = request.getContextPath();

		JspWriter jw = this.pageContext.getOut();

		Map<String, Object> dataMap = new HashMap<String, Object>();
		// The key is "pageContext", but the value is the context path string, such as "/app", so
		// templates get the URL prefix and not a PageContext object.
		dataMap.put("pageContext", path);
		dataMap.put("rows", rows);
		dataMap.put("index", index);
		// The form name is built by concatenation: index "2" gives "searchInfo2", and a null index
		// gives "searchInfonull".
		dataMap.put("form", "searchInfo" + index);

		dataMap.put("acl", acl);

		dataMap.put("cls", cls);

		// Null cssstyle and order become empty strings, so the template always gets a string for
		// these two keys, while acl, cls, viewType and pageNum are passed as given and may be
		// null.
		dataMap.put("cssstyle", cssstyle == null ? "" : cssstyle);

		dataMap.put("order", order == null ? "" : order);

		dataMap.put("viewType", viewType);
		dataMap.put("pageNum", pageNum);
		
		// viewType must be set, because equals is called on it and a null value throws
		// NullPointerException.
		if (viewType.equals("1")) {
			String html = new FreeMarkUtil().getHtml("/search/searchEasyUITable.ftl", dataMap);
			jw.println(html);
			// invoke(null) writes the body to the page's current output, so output from nested
			// tags lands between the template HTML and the closing div.
			getJspBody().invoke(null);
			jw.println("</div>");

		} else {
			String html = new FreeMarkUtil().getHtml("/search/searchBootstrapTable.ftl", dataMap);
			jw.println(html);
			getJspBody().invoke(null);
		}
	}

	public List<Map<String, String>> getConditions() {
		return conditions;
	}

	public void setConditions(List<Map<String, String>> conditions) {
		this.conditions = conditions;
	}

	public String getCls() {
		return cls;
	}

	public void setCls(String cls) {
		this.cls = cls;
	}

	public String getAcl() {
		return acl;
	}

	public void setAcl(String acl) {
		this.acl = acl;
	}

	@Override
	public void setCssstyle(String cssstyle) {
		this.cssstyle = cssstyle;
	}

	public String getIndex() {
		return index;
	}

	public void setIndex(String index) {
		this.index = index;
	}

	public String getOrder() {
		return order;
	}

	public void setOrder(String order) {
		this.order = order;
	}

	public int getRows() {
		return rows;
	}

	public void setRows(int rows) {
		this.rows = rows;
	}

	public String getViewType() {
		return viewType;
	}

	public void setViewType(String viewType) {
		this.viewType = viewType;
	}

	public String getPageNum() {
		return pageNum;
	}

	@Override
	public String getCssstyle() {
		return cssstyle;
	}

	public void setPageNum(String pageNum) {
		this.pageNum = pageNum;
	}

}
