/*
 * Builds one labelled search item inside a DataQueryTag. The item holds one input, or two joined
 * by "~" when dataType is "range". For each input it adds a map to the parent's conditions list
 * with a generated field name, a random UUID as id, the encrypted binding and an empty value.
 * inputType selects a select2 dropdown, an easyui date box or a plain text input. doTag sets up
 * the shared wac, pageContext and request fields and fills in defaults before execute builds the
 * markup.
 */
package com.taldelor.smartforms.taglib;

import com.taldelor.smartforms.entity.DatSystemMeta;
import com.taldelor.smartforms.service.DatDocumentService;
import com.taldelor.smartforms.service.TagLibBoundDataService;
import com.taldelor.smartforms.utils.AESUtil;
import com.opensymphony.xwork2.util.logging.Logger;
import com.opensymphony.xwork2.util.logging.LoggerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.JspTag;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * 数据查询标签内查询条件标签
 *
 */
public class DataQueryConditionTag extends AbstractComponent {
	private static final Logger LOG = LoggerFactory.getLogger(DataQueryConditionTag.class);
	
	/**
	 * 标签名称
	 */
	private String text;
	/**
	 * 输入标签类型 支持text select date
	 */
	private String inputType;
	/**
	 * 查询方式 支持equal like range
	 */
	private String dataType;

	/**
	 * 数据源，交由TagLibBoundDataService查询
	 */
    protected String data;
    
    protected String staticvalue; // 静态数据,格式如下 值|文本,值|文本
    
    protected String binding;
    
    /**
	 * 数据绑定资源
	 */
	public String bindingResource;

	@Override
	public void doTag() throws JspException, IOException {
		ServletContext servletContext = ((PageContext) getJspContext()).getServletContext();
		wac = WebApplicationContextUtils.getWebApplicationContext(servletContext);
		pageContext = (PageContext) getJspContext();
		request = (HttpServletRequest) pageContext.getRequest();
		
		// Blank attributes get defaults: a fixed label, inputType "text" and dataType "equal".
		if(StringUtils.isBlank(text)){
			text = "\u9009\u9879";
		}
		if(StringUtils.isBlank(inputType)){
			inputType = "text";
		}
		if(StringUtils.isBlank(dataType)){
			dataType = "equal";
		}
		JspWriter out =  pageContext.getOut();
		String html = execute();
		out.print(html);
	}

	public String execute() {
		JspTag parent = getParent();
		// The enclosing tag must be a DataQueryTag; any other parent type throws
		// ClassCastException.
		DataQueryTag panelTag = (DataQueryTag) parent;
	
		// 判断是单输入条件还是范围查询
		String html = "";
		List<String> names = getNameByDataType();
		// 创建标签
		html = "<span class=\"search_item\"><span class=\"item_text\">"+text+": </span>";

		html += "<span class=\"item_obj\">";
		// A fresh UUID becomes the element id on every render and is stored in the condition map,
		// so the parent can find this input by id.
		String uuid = UUID.randomUUID().toString();
		html += getInputHtml(names.get(0), uuid);
		Map<String,String> parms = new HashMap<String, String>();
		parms.put("name", names.get(0));
		parms.put("id", uuid);
		// The binding is stored encrypted, and each condition starts with an empty value.
		parms.put("binding", AESUtil.encrypt(binding));
		parms.put("value", "");
		panelTag.getConditions().add(parms);
		// Only "range" yields two names, giving a start input and an end input.
		if(names.size()==2){
			String uuidTmp = UUID.randomUUID().toString();
			Map<String,String> parmsTmp = new HashMap<String, String>();
			parmsTmp.put("name", names.get(1));
			parmsTmp.put("id", uuidTmp);
			parmsTmp.put("binding", AESUtil.encrypt(binding));
			parmsTmp.put("value", "");
			panelTag.getConditions().add(parmsTmp);
			html +="~"+getInputHtml(names.get(1), uuidTmp);
		}

		html += "</span></span>";
		return html;
	}
	
	public String getInputHtml(String name,String id) {
		// Any inputType other than "select" or "date", including null, renders a text input.
		if("select".equals(inputType)){
			return getInputSelectHtml(name, id);
		}else if("date".equals(inputType)){
			return getInputDateHtml(name, id);
		}else{
			return getInputTextHtml(name, id);
		}
	}
	
	public String getInputSelectHtml(String name,String id){
		String html = "<select id=\""+id+"\"  "+getHtmlStyle()+" > ";
		if (StringUtils.isNotBlank(staticvalue)) {
			// Entries look like "1|Yes,0|No", which gives two options. An entry without "|" throws
			// inside the try before anything is appended, so that entry is skipped.
			String[] staticValues = staticvalue.split(",");
			for (String temp : staticValues) {
				try {
					String textValue[];
					textValue = temp.split("\\|");
					html += "<option value='" + textValue[0] + "'>" + textValue[1] + "</option>";
				} catch (Exception ex) {
				}
			}
		}
		if (StringUtils.isNotBlank(data)) {
			// The Spring context is looked up again here, and services are fetched by bean name on
			// each call; datDocumentService is stored in the inherited field.
			ServletContext servletContext = ((PageContext) getJspContext()).getServletContext();
			wac = WebApplicationContextUtils.getWebApplicationContext(servletContext);
			datDocumentService = (DatDocumentService) wac.getBean("datDocumentService", DatDocumentService.class);
			TagLibBoundDataService tagLibBoundDataService = (TagLibBoundDataService) wac.getBean("tagLibBoundDataService", TagLibBoundDataService.class);
			List<Map<String, Object>> comboDatas = tagLibBoundDataService.getDatas(data);
			for (Map<String, Object> comboData : comboDatas) {
				// Each row is read by the keys VALUE and TEXT; a missing key renders as "null"
				// through String.valueOf.
				html += "<option value='" + escapeHtml(comboData.get("VALUE")) + "'>" + escapeHtml(comboData.get("TEXT")) + "</option>";
			}
		}
		// Options appear in a fixed order: static values first, then rows from data, then binding
		// metadata.
		if (StringUtils.isNotBlank(bindingResource)) {
			List<DatSystemMeta> metas = getBindingData(bindingResource);
			for (DatSystemMeta meta : metas) {
				String metaValue = meta.getMetaValue();
				String metaName = meta.getMetaName();
				html += "<option    value='" + escapeHtml(metaValue) + "'>" + escapeHtml(metaName) + "</option>";
			}
		}
		html += "</select>";
		 // After the DOM is ready, select2 is attached to the select by its UUID id. Tags mode
		 // allows free-typed entries split on comma or space, with at most 10 selections.
		 html+="<script>";
		 html+="$(function(){";
		 html+="$('#"+id+"').select2({";
		 html+=" tokenSeparators: [',', ' '],  ";
		 html+="placeholder:'',  ";
		 html+=" maximumSelectionLength :10,";
		 html+="  tags: true});";
		 html+="});</script>";
		return html;
	}
	
	private static String escapeHtml(Object text) {
		// escapeHtml4 leaves single quotes alone, so they are replaced with &#39; because option
		// values sit in single-quoted attributes; null becomes the text "null".
		return StringEscapeUtils.escapeHtml4(String.valueOf(text)).replace("'", "&#39;");
	}
	
	public String getInputDateHtml(String name,String id){
		String html = "<input "+getHtmlStyle()+" name=\""+name+"\" id=\""+id+"\" class=\"easyui-datebox\" />";
		return html;
	}
	
	public String getInputTextHtml(String name,String id){
		String html = "<input "+getHtmlStyle()+" name=\""+name+"\" id=\""+id+"\" type=\"text\" />";
		return html;
	}
	
	/**
	 * Returns only the class and style attributes, each present only when non-blank, with a
	 * leading space so the result can sit directly after the tag name.
	 */
	public String getHtmlStyle(){
		String style = " ";
		if (StringUtils.isNotBlank(cssclass)) {
			style += " class=\"" + cssclass + "\"  ";
		}
		if (StringUtils.isNotBlank(cssstyle)) {
			style += " style=\"" + cssstyle + "\"  ";
		}
		return style;
	}
	
	/**
	 * Encodes the query mode in the field name. For example, name "age" with range gives
	 * params[start_age_start] and params[end_age_end], like gives params[*_age_*], and any other
	 * dataType gives params[_age_]. With the date inputType, the prefix is "date" instead of
	 * "params".
	 */
	public List<String> getNameByDataType(){
		List<String> names = new ArrayList<String>();
		String prix = "params";
		if("date".equals(inputType)){
			prix = "date";
		}
		if("like".equals(dataType)){
			names.add(prix+"[*_"+name+"_*]");
		}else if("range".equals(dataType)){
			names.add(prix+"[start_"+name+"_start]");
			names.add(prix+"[end_"+name+"_end]");
		}else{
			names.add(prix+"[_"+name+"_]");
		}
		return names;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getInputType() {
		return inputType;
	}

	public void setInputType(String inputType) {
		this.inputType = inputType;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getStaticvalue() {
		return staticvalue;
	}

	public void setStaticvalue(String staticvalue) {
		this.staticvalue = staticvalue;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getBinding() {
		return binding;
	}

	public void setBinding(String binding) {
		this.binding = binding;
	}

	@Override
	public String getBindingResource() {
		return bindingResource;
	}

	@Override
	public void setBindingResource(String bindingResource) {
		this.bindingResource = bindingResource;
	}

}
