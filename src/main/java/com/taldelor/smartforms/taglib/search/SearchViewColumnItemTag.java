/*
 * Collects one table column definition and prints nothing itself. After filling defaults, doTag
 * builds a map of title, width, field, banding, an optional format and a hidden flag, and appends
 * it to the item list of the enclosing SearchViewColumnTag.
 */
package com.taldelor.smartforms.taglib.search;

import com.taldelor.smartforms.taglib.AbstractComponent;
import com.opensymphony.xwork2.util.logging.Logger;
import com.opensymphony.xwork2.util.logging.LoggerFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.JspTag;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * Title:表头选项
 */
public class SearchViewColumnItemTag extends AbstractComponent {
	private static final Logger LOG = LoggerFactory.getLogger(SearchViewColumnItemTag.class);
	/**
	 * 表头标题title
	 */
	private String title;
	/**
	 * 列宽witdhs
	 */
	private String witdhs;
	/**
	 * 域别名
	 */
	private String field;
	/**
	 * 是否隐藏
	 */
	private String hiddens;
	
	private String format;
	
	/**
	 * Passed into the column map as is, including when it is null.
	 */
	private String banding;
	
	/**
	 * Must be nested directly in a SearchViewColumnTag, or the cast fails with ClassCastException;
	 * each call appends a new map, so running the tag twice adds the column twice.
	 */
	@Override
	public void doTag() throws JspException, IOException {
		pageContext = (PageContext) getJspContext();
		JspTag parent = getParent();
		SearchViewColumnTag panelTag = (SearchViewColumnTag) parent;
		request = (HttpServletRequest) pageContext.getRequest();
		if (StringUtils.isBlank(title)) {
			title = "无标题";
		}
		if (StringUtils.isBlank(witdhs)) {
			witdhs = "100";
		}
		if (StringUtils.isBlank(field)) {
			field = "field";
		}
		// The witdhs value is stored under the key "width"; with no attributes set the map holds
		// title "无标题", width "100", field "field", banding null and hiddens false.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("title",title);
		map.put("width",witdhs);
		map.put("field",field);
		map.put("banding",banding);
		// A blank format leaves the "format" key out of the map entirely, while banding is always
		// present.
		if (StringUtils.isNotBlank(format)) {
			map.put("format",format);
		}
		// A missing hiddens attribute becomes Boolean false, while a given one stays a String, so
		// the value's type differs between the two cases.
		map.put("hiddens",hiddens == null? false: hiddens);
		panelTag.getItems().add(map);
	}


	public String getBanding() {
		return banding;
	}


	public void setBanding(String banding) {
		this.banding = banding;
	}


	public String getFormat() {
		return format;
	}


	public void setFormat(String format) {
		this.format = format;
	}


	/**
	 * 取得 hiddens
	 * @return hiddens
	 */
	public String getHiddens() {
		return hiddens;
	}

	/**
	 * 设置 hiddens
	 * @param hiddens
	 */
	public void setHiddens(String hiddens) {
		this.hiddens = hiddens;
	}

	/**
	 * 取得 title
	 * @return title
	 */
	@Override
	public String getTitle() {
		return title;
	}

	/**
	 * 设置 title
	 * @param title
	 */
	@Override
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * 取得 witdhs
	 * @return witdhs
	 */
	public String getWitdhs() {
		return witdhs;
	}

	/**
	 * 设置 witdhs
	 * @param witdhs
	 */
	public void setWitdhs(String witdhs) {
		this.witdhs = witdhs;
	}

	/**
	 * 取得 field
	 * @return field
	 */
	public String getField() {
		return field;
	}

	/**
	 * 设置 field
	 * @param field
	 */
	public void setField(String field) {
		this.field = field;
	}
	
	
}
