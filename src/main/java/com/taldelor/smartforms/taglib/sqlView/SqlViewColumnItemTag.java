/*
 * Turns one column declaration into a map of settings and appends it to the items list of the
 * enclosing SqlViewColumnTag. Blank title, width and field get defaults first. Format and banding
 * are added only when non-blank, and hidden is always added.
 */
package com.taldelor.smartforms.taglib.sqlView;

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

public class SqlViewColumnItemTag   extends AbstractComponent{
	
   private static final Logger LOG = LoggerFactory
           .getLogger(SqlViewColumnItemTag.class);
   private String title;
	private String witdhs;
	private String field;
	private String hiddens;
	private String format;
	private String banding;
	private String alias;
    /**
     * The direct parent must be a SqlViewColumnTag, or the cast throws ClassCastException.
     * Defaults are written into the fields before the map is built, so banding is combined with
     * the defaulted field.
     */
    @Override
	public void doTag() throws JspException, IOException{
		this.pageContext = (PageContext) this.getJspContext();
		JspTag dp = this.getParent();
		SqlViewColumnTag parent=(SqlViewColumnTag)dp;
		this.request = (HttpServletRequest) this.pageContext.getRequest();
		// The defaults are title "无标题" (no title), width "100" and field "field"; the width stays
		// a string.
		if(StringUtils.isBlank(this.title)){
			this.title="无标题";
		}
		if(StringUtils.isBlank(this.witdhs)){
			this.witdhs="100";
		}
		if(StringUtils.isBlank(this.field)){
			this.field="field";
		}
		Map<String, Object> map=new HashMap<String, Object>();
		
		map.put("title", this.title);
		map.put("width", this.witdhs);
		map.put("field", this.field);
		// Optional keys are left out of the map entirely instead of being set to null, so a
		// consumer can test whether the key is present.
		if(StringUtils.isNotBlank(this.format)){
			map.put("format",this.format);
		}
		if(StringUtils.isNotBlank(this.banding)){
			// banding "t.name" with field "userName" gives "t.name as userName".
			map.put("banding", this.banding+" as "+this.field);
		}
		// The value is Boolean false when the attribute is absent, and otherwise the raw string,
		// such as "true", so consumers see either type.
		map.put("hidden", this.hiddens==null?false:this.hiddens);
		
		// Each executed item tag appends one map, so the list follows the order in which the item
		// tags run.
		parent.getItems().add(map);
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getWitdhs() {
		return witdhs;
	}
	public void setWitdhs(String witdhs) {
		this.witdhs = witdhs;
	}
	public String getField() {
		return field;
	}
	public void setField(String field) {
		this.field = field;
	}
	public String getHiddens() {
		return hiddens;
	}
	public void setHiddens(String hiddens) {
		this.hiddens = hiddens;
	}
	public String getFormat() {
		return format;
	}
	public void setFormat(String format) {
		this.format = format;
	}
	public String getBanding() {
		return banding;
	}
	public void setBanding(String banding) {
		this.banding = banding;
	}
	public String getAlias() {
		return alias;
	}
	public void setAlias(String alias) {
		this.alias = alias;
	}
}
