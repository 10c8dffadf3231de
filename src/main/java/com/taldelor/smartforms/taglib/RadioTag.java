/*
 * Renders a radio-button group as HTML, drawing options from up to four sources in turn: a
 * comma-and-pipe static list, rows from TagLibBoundDataService, a list returned by a Groovy script
 * or a reflectively loaded class, and system metadata found by bindingKey. Every option reuses one
 * shared input prefix and an optional label wrapper. The text of the option matching value becomes
 * checkText, which stored content can replace when echo is enabled. The markup and a FreeMarker
 * fragment go to renderHTML together with the escaped checkText and its hidden input.
 */
package com.taldelor.smartforms.taglib;

import com.alibaba.fastjson.JSONObject;
import com.taldelor.smartforms.entity.DatSystemMeta;
import com.taldelor.smartforms.exceptions.SmartformsException;
import com.taldelor.smartforms.service.GroovyEngineService;
import com.taldelor.smartforms.service.TagLibBoundDataService;
import com.taldelor.smartforms.utils.FreeMarkUtil;
import com.opensymphony.xwork2.util.logging.Logger;
import com.opensymphony.xwork2.util.logging.LoggerFactory;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.web.context.WebApplicationContext;

public class RadioTag extends AbstractComponent {
	
	private static final Logger logger = LoggerFactory.getLogger(RadioTag.class);
	
	/**
	 * 绑定数据字符串
	 */
	protected String data;
	
	/**
	 * 静态数据
	 */
	protected String staticvalue;
	
	/**
	 * 动态数据
	 */
	protected String dynamicData;
	
	/**
	 * 动态数据调用参数
	 */
	protected String param;
	
	/**
	 * 为"enabled"时用label包裹选项
	 */
	protected String label = "disabled";
	
	/**
	 * 选项样式
	 */
	protected String labelclass;
	
	/**
	 * 选项样式
	 */
	protected String labelstyle;
	
	public String getParam() {
		return param;
	}

	public void setParam(String param) {
		this.param = param;
	}

	public String getDynamicData() {
		return dynamicData;
	}

	public void setDynamicData(String dynamicData) {
		this.dynamicData = dynamicData;
	}

	public String getStaticvalue() {
		return staticvalue;
	}

	public void setStaticvalue(String staticvalue) {
		this.staticvalue = staticvalue;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
	
	/**
	 * 对于单选按钮，需要一个隐藏的文本框表单控件，存储当前选中的文本值，
	 * 默认格式text_[name]_display
	 */
	private String displayField;
	
	/**
	 * Any value other than "false", compared ignoring case, makes doTag read the stored display
	 * text back from the document.
	 */
	private String echo = "false";
	
	
	public String getEcho() {
		return echo;
	}

	public void setEcho(String echo) {
		this.echo = echo;
	}

	/**
	 * init runs first; on a SmartformsException the error is logged and the tag writes no output.
	 */
	@Override
	public void doTag() throws JspException, IOException {
		try {
			super.init();
		} catch (SmartformsException e) {
			logger.error("单选控件渲染时发生异常！", e, new String[0]);
			return;
		}
		//将前台传入的&quot;还原为双引号
		value = value.replaceAll("&quot;", "\"");
		TagLibBoundDataService tagLibBoundDataService = 
					(TagLibBoundDataService)wac.getBean("tagLibBoundDataService", TagLibBoundDataService.class);
		// Default hidden field name, e.g. name "sex" gives text_sex_display.
		if (StringUtils.isBlank(displayField)) {
			displayField = "text_" +name+"_display";
		}
		String html = "";
		html=html+"<input type='hidden' id='"+displayField+"' name='"+displayField+"'/>";
		// Shared opening of every radio input; each source appends its own checked flag, value
		// attribute, closing and a span with the text, so base styles and htmlattrs apply to all
		// options.
		String checkBoxHtml ="<input  type=\"radio\"  " + this.getBaseFieldsStyles() + "  ";
		String checkText="";
		//追加html表达式
		if (StringUtils.isNotBlank(htmlattrs)) {
			checkBoxHtml += " " + htmlattrs + " ";
		}
		String labelHtml="";
		if (StringUtils.isNotBlank(labelclass)) {
			labelHtml += " class='" + labelclass + "' ";
		}
		if (StringUtils.isNotBlank(labelstyle)) {
			labelHtml += " style='" + labelstyle + "' ";
		}
		//静态值
		if(StringUtils.isNotBlank(staticvalue)){
			// Each comma-separated entry is value|text, e.g. "1|Yes,2|No" yields two radios with
			// values 1 and 2, and value "2" checks the second and sets checkText to "No".
			String[] staticValues=staticvalue.split(",");
			for(String temp:staticValues){
				String checkHtml="";
				try {
					String[] textValue=temp.split("\\|");
					if(textValue[0].equals(value)){
						checkHtml=checkBoxHtml+" checked=\"checked\"  value='"+textValue[0]+"'/><span>"+textValue[1]+"</span>";
						checkText=textValue[1];
					}else{
						checkHtml=checkBoxHtml+"  value='"+textValue[0]+"'/><span>"+textValue[1]+"</span>";
					}
				} catch (Exception e) {
					logger.error("渲染异常", e, new String[0]);
				}
				if("enabled".equals(label)){
					checkHtml="<label "+labelHtml+">"+checkHtml+"</label>";
				}
				html=html+checkHtml;
			}
		} 
		//拼装html
		if (StringUtils.isNotBlank(this.data)) {
			// Rows are read by the upper-case keys VALUE and TEXT, and value is compared with the
			// raw map object, so a non-String VALUE never matches.
			List<Map<String, Object>> comboDatas = 
						tagLibBoundDataService.getDatas(this.data);
			for (Map<String, Object> comboData : comboDatas) {
				String checkHtml="";
				if (StringUtils.isNotBlank(value) && value.equals(comboData.get("VALUE"))) {
					checkHtml=checkBoxHtml+" checked=\"checked\"  value='"+comboData.get("VALUE")+"'/><span>"+comboData.get("TEXT")+"</span>";
					checkText=comboData.get("TEXT")+"";
				}else{
					checkHtml=checkBoxHtml+"   value='"+comboData.get("VALUE")+"'/><span>"+comboData.get("TEXT")+"</span>";
				}
				if("enabled".equals(label)){
					checkHtml="<label "+labelHtml+">"+checkHtml+"</label>";
				}
				html=html+checkHtml;
			}
		}
		 // 从接口中取值设置
		if(StringUtils.isNotBlank(this.dynamicData))
	     {
	       try
	       {
	    	   List<Map<String, Object>> result = null;
	    	   // A dynamicData string starting with GroovyScript goes to the Groovy engine;
	    	   // anything else is taken as a class name, instantiated through its no-argument
	    	   // constructor, and its execute(WebApplicationContext, String, HttpServletRequest,
	    	   // String) is invoked.
	    	   if(dynamicData.startsWith("GroovyScript")){
	    		   GroovyEngineService groovyEngineService = (GroovyEngineService)wac.getBean("groovyEngineService", GroovyEngineService.class);
	    		   result = (List<Map<String, Object>>)groovyEngineService.execute(this.dynamicData, this.wac, this.documentId, this.request, this.param);
	               
	    	   }else{
	    		   Class<?> clz = Class.forName(this.dynamicData);
		           Object obj = clz.newInstance();
		           Method m = obj.getClass().getDeclaredMethod("execute", WebApplicationContext.class, String.class, HttpServletRequest.class, String.class);
		           result = (List<Map<String, Object>>)m.invoke(obj, this.wac, this.documentId, this.request, this.param);
	    	   }
	    	   // These maps use lower-case keys value and text, and the comparison goes through
	    	   // String.valueOf, so numeric values can match; any failure in loading, invoking,
	    	   // casting or looping is caught below and ends this source.
	    	   if (result != null)
	    		   for (Map<String, Object> tmp : result)
	    		   {
	    			   String isChecked = "";
	    			   if ((StringUtils.isNotBlank(value)) && (value.equals(String.valueOf(tmp.get("value")))))
	    			   {
	    				   isChecked = "checked=\"checked\"";
	    				   checkText=tmp.get("text")+";";
	    			   }
	    			   String checkHtml=checkBoxHtml+"  "+isChecked+"  value='"+tmp.get("value")+"'/><span>"+tmp.get("text")+"</span>";
	    			   if("enabled".equals(label)){
	    				   checkHtml="<label "+labelHtml+">"+checkHtml+"</label>";
	    			   }
	    			   html=html+checkHtml;
	    		   }
           }
	       catch (Exception e)
	       {
	         logger.error("dynamicData属性设值异常:", e, new String[0]);
	       }
	     }
		// Metadata names pass through getBindingKeyData before display and become checkText when
		// the metadata value equals value.
		if (StringUtils.isNotBlank(bindingKey)) {
			List<DatSystemMeta> metas = getBindingData(bindingKey);
			for (DatSystemMeta meta : metas) {
                 String metaValue= meta.getMetaValue();
                 String metaName = meta.getMetaName();
                 metaName = getBindingKeyData(metaName);
                 String isChecked = "";
                 if ((StringUtils.isNotBlank(value)) && (value.equals(metaValue))){
                     isChecked = "checked=\"checked\"";
                     checkText=metaName;
                   }
                 String checkHtml=checkBoxHtml+"  "+isChecked+"  value='" + metaValue + "'/><span>" + metaName + "</span>";
                 if ("enabled".equals(label)) {
                     checkHtml = "<label " + labelHtml + ">" + checkHtml + "</label>";
                   }
                 html=html+checkHtml;
			}
		}

	  //获取业务数据时回显
	  if (!"false".equalsIgnoreCase(echo)) {
		  String tmpText = getSelectValue(this.datDocumentService, this.documentId, this.displayField);
	      if (StringUtils.isNotBlank(tmpText)) { 
	            JSONObject obj = JSONObject.parseObject(tmpText);
	            if (obj.containsKey("content")) {
	              checkText=obj.get("content")+"";
	            } 
	      }
	  }
		 
        // The template receives the display field, the name and muiShow false, and its output
        // follows all options.
        FreeMarkUtil fmutil = new FreeMarkUtil();
        Map<String, Object> jsdataMap = new HashMap<String, Object>();
        jsdataMap.put("displayField", displayField);
        jsdataMap.put("muiShow", false);
        jsdataMap.put("name", name);
        html+=fmutil.getHtml("RadioTag.ftl", jsdataMap);
        //渲染回显值
        checkText=StringEscapeUtils.escapeHtml4(checkText).replace("'", "&#39;");
        checkText+="<input type='hidden' id='"+displayField+"' name='"+displayField+"' value='"+checkText+"'/>";
		super.renderHTML(this.wac, this.documentId, html, this.request, this.checkedValue, checkText, this.pageContext);
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLabelclass() {
		return labelclass;
	}

	public void setLabelclass(String labelclass) {
		this.labelclass = labelclass;
	}

	public String getLabelstyle() {
		return labelstyle;
	}

	public void setLabelstyle(String labelstyle) {
		this.labelstyle = labelstyle;
	}

	public String getDisplayField() {
		return this.displayField;
	}

	public void setDisplayField(String displayField) {
		this.displayField = displayField;
	}
}
