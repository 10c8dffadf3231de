/*
 * Renders a multi-select list box. doTag runs the inherited init and fills in a default size, name
 * and id. It then gathers option key/text pairs from four sources in order: the value stored in
 * the document, the static attribute, the data-bound service and a bound system resource. It
 * writes a select element plus a hidden input holding the raw stored value, then passes the HTML
 * to renderHTML.
 */
package com.taldelor.smartforms.taglib;

import com.taldelor.smartforms.entity.DatSystemMeta;
import com.taldelor.smartforms.exceptions.SmartformsException;
import com.taldelor.smartforms.service.TagLibBoundDataService;
import com.opensymphony.xwork2.util.logging.Logger;
import com.opensymphony.xwork2.util.logging.LoggerFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.JspException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class ListTag extends AbstractComponent {
	
	private static final Logger logger = LoggerFactory.getLogger(ListTag.class);
	private int size  ; //列表可见行数
	protected  String data ;//动态数据绑定标识
	
	protected  String staticvalue ;//静态数据   id|text,id|text
	
	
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

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	@Override
	public void doTag() throws JspException, IOException {
		Map<String, Object> results = new LinkedHashMap<String,Object>();
		String name_value = "";
		String options = "";
		String text = "";
		try {
            this.init();
        } catch (SmartformsException e) {
            logger.error("列表控件渲染时发生异常！", e);
            return;
        }
		// A size of 0, the default when the attribute is unset, gives 8 visible rows.
		if(this.size == 0){
			this.size = 8;
		}
		//name默认值
		if (StringUtils.isBlank(this.name)) {
			this.name = "list";
	    }
		//id默认值
		if (StringUtils.isBlank(this.id)) {
			this.id = "list";
	    }
		// Stored items are separated by "_###_#_###_" and each splits on "_##_" into key and text.
		// For example "1_##_Red_###_#_###_2_##_Blue" gives {1:Red, 2:Blue}; an item without
		// exactly two parts is skipped.
		JSONObject data = getSelectValue(this.datDocumentService, this.documentId);
		if(data != null){
			
			if(data.has(this.name + "_value")){
				JSONObject object  = data.getJSONObject(this.name + "_value");
				if(object.has("content")){
					name_value = object.get("content") + "";
				}
				String[] items = name_value.split("_###_#_###_");
				for (String item : items) {
					Object[] item_value  = item.split("_##_");
					if(item_value.length == 2){
						results.put(item_value[0] + "", item_value[1]);
					}
				}
			}
		}
		// Later sources overwrite the text of equal keys, while the LinkedHashMap keeps each key
		// where it was first inserted.
		results.putAll(getStaticValue());
		results.putAll(getDataValue());
		results.putAll(getBindDataValue());
		for (String key : results.keySet()) {
			// text collects every option text followed by ";", e.g. "Red;Blue;", and is passed to
			// renderHTML.
			text += results.get(key) + ";";
			options += "<option value=\"" + StringEscapeUtils.escapeHtml4(key) + "\" >"
					+ StringEscapeUtils.escapeHtml4(String.valueOf(results.get(key))) + "</option> ";
		}
		String html = "<select  " + getBaseFieldsStyles() + "  multiple='multiple' size='"+this.size+"' ";
		if(StringUtils.isNotBlank(this.htmlattrs)){
			html +=" "+ this.htmlattrs + " ";
		}
		html += ">"+options;
		html +="</select>"+
		"<input type=\"hidden\" name=\""+ this.name +"_value\" id=\"_"+this.name+"_value\"   value=\""+StringEscapeUtils.escapeHtml4(name_value)+"\">";
		renderHTML(wac, this.documentId, html,this.request, this.checkedValue,text, pageContext);
	}
	
	
	/**
	 * 获得静态值
	 * @return
	 */
	public Map<String, Object> getStaticValue() {
		Map<String, Object> mp = new LinkedHashMap<String, Object>();

		if (StringUtils.isNotBlank(staticvalue)) {
			// "a|A,b|B" gives {a:A, b:B}; an entry that does not split into exactly two parts on
			// "|" is skipped.
			String[] staticValues = staticvalue.split(",");
			for (String temp : staticValues) {
				String[] textValue = temp.split("\\|");
				if (textValue.length == 2) {
					mp.put(textValue[0], textValue[1]);
				}
			}
			return mp;
		}
		return mp;
	}
	/**
	 * 动态数据绑定
	 * 
	 * @return
	 */
	public Map<String, Object> getDataValue() {
		// The bean is looked up even when no data key is set. Each row's VALUE becomes the key as
		// a string, and TEXT becomes the option text.
		TagLibBoundDataService tagLibBoundDataService = wac.getBean("tagLibBoundDataService", TagLibBoundDataService.class);
		Map<String, Object> mp = new LinkedHashMap<String, Object>();
		if(StringUtils.isNotBlank(data)){
			List<Map<String, Object>> comboDatas = tagLibBoundDataService.getDatas(data);
			for (Map<String, Object> comboData : comboDatas) {
				mp.put(comboData.get("VALUE") + "", comboData.get("TEXT"));
			}
			return mp;
		}
		return mp;
		
	}
	/**
	 * 绑定系统数据资源
	 * @return
	 */
	public Map<String, Object> getBindDataValue(){
		Map<String, Object> mp = new LinkedHashMap<String, Object>();
		if(StringUtils.isNotBlank(this.bindingResource)){
			List<DatSystemMeta> metas = this.getBindingData(this.bindingResource);
			for (DatSystemMeta meta : metas) {
				String metaValue = meta.getMetaValue();
				String metaName = meta.getMetaName();
				// The meta value becomes the option key and the meta name the displayed text.
				mp.put(metaValue, metaName);
			}
			return mp;
		}
		return mp;
		
	}
	
	

}
