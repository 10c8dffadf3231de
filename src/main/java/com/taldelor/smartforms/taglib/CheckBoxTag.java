/*
 * Renders a group of HTML checkboxes for a JSP tag. Options come from up to four sources, each
 * used only when its attribute is set, and are appended in this order: the `staticvalue` list,
 * rows from TagLibBoundDataService for `data`, a Groovy script or reflectively loaded class for
 * `dynamicData`, and system metadata for `bindingKey`. For each option, docExistSelectedValue
 * decides whether the box is checked, and the texts of checked options are joined with semicolons.
 * That text may be replaced by a stored echo value. It is then escaped, placed in a hidden field
 * named by displayField, and passed to renderHTML together with the boxes and a FreeMarker
 * fragment.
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

/**
 * 复选框组件
 *
 */
public class CheckBoxTag extends AbstractComponent {
	private static final Logger logger = LoggerFactory.getLogger(CheckBoxTag.class);
	/**
	 * 数据来源：sql或者javasourcecode
	 */
	protected String data;
	/**
	 * 静态数据，是一个以逗号分隔的数组，数组元素是以竖线分隔，体现key-value，例 a|b,c|f，其中a,c表示key，b,f表示值
	 */
	protected String staticvalue;
	/**
	 * 动态数据，以GroovyScript开头时交给Groovy脚本执行，否则为实现了execute方法的类名，例如 GroovyScriptdynamicData,ClassTest
	 */
	protected String dynamicData;
	/**
	 * 组件加载参数
	 */
	protected String param;

	/**
	 * 点击是否激活 复选框定制了checkbox前的文本描述被点击触发复选框的点击事件，该属性控制该功能是否开启 enabled:开启 disabled:不可用
	 */
	protected String label="disabled"; 
	/**
	 * label邦定的class名称
	 */
	protected String labelclass;
	
	/**
	 * label邦定的style样式
	 */
	protected String labelstyle;
	/**
	 *  复选框接口回显字段,显示所选择数据的中文描述到一个隐藏域field中
	 */
	private String displayField;
	
	/**
	 * 不为false时，从文档中读取displayField保存的文字描述进行回显，false表示不启用
	 */
	private String echo = "false"; 
	
	/**
	 * 每个复选框外层span的样式类
	 */
	private String outLineClass;
	
	/**
	 * 该标签棋足够长时,自动将标签折行展示，lineNum表示每行多少个复选框,配合属性lineFeed 为显示形式而存在
	 */
	private int lineNum=0;
	
	/**
	 * 折行显示字符串,配合属性lineNum为 显示形式而存在
	 */
	private String lineFeed ="<br/>";

	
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
	 * Builds the whole markup as one string before a single renderHTML call, so nothing is written
	 * until every source has been processed.
	 */
	public void doTag() throws JspException, IOException {
		try {
			// If init throws SmartformsException the tag only logs the error and emits no output
			// at all.
			init();
		} catch (SmartformsException e) {
			logger.error("复选框控件渲染时发生异常！", e);
			return;
		}
		// A lineNum of 0 turns wrapping off; any other value inserts lineFeed after every
		// lineNum-th option.
		boolean nextLine = lineNum==0?false:true;//是否折行展示标签
		String checkText = "";//存放能够回显到文本框中的值，用显示
		TagLibBoundDataService tagLibBoundDataService =  wac.getBean("tagLibBoundDataService",TagLibBoundDataService.class);
		if(StringUtils.isBlank(displayField)) {
			// Default hidden-field id derived from the tag name, e.g. name "hobby" gives
			// "text_hobby_display".
			displayField = "text_"+name+"_display";
		}
		
		if(StringUtils.isBlank(outLineClass)) {
			outLineClass = this.id+"_defult";
		}
		
		
		String html ="";
		
		// Shared prefix for every option; each option appends its value, closes the input and
		// closes this outer span, so the prefix must not be closed here.
		String checkBoxHtml = "<span class='"+outLineClass+"'><input  type=\"checkbox\"  "+getBaseFieldsStyles()+"  ";
		
		if(StringUtils.isNotBlank( htmlattrs)) {
			checkBoxHtml += " "+htmlattrs+" ";
		}
		String labelHtml = "";
		if(StringUtils.isNotBlank( labelclass)) {
			labelHtml += " class='"+labelclass+"' ";
		}
		if(StringUtils.isNotBlank( labelstyle)) {
			labelHtml += " style='"+labelstyle+"' ";
		}
		if(StringUtils.isNotBlank(staticvalue)) {
            // Entries are "value|text" pairs separated by commas, e.g. "a|b,c|f" yields a box
            // valued a showing b and a box valued c showing f.
            String[] staticValues = staticvalue.split(",");
            int line=1;
            for(String temp:staticValues) {
            	String checkHtml = "";
            	String lineNext = "";
            	// The counter restarts at 1 for each source, so wrapping is counted within each
            	// source separately; with lineNum 3 the feed follows the 3rd, 6th, 9th option of
            	// that source.
            	if(nextLine && line%lineNum==0) {
            		lineNext = lineFeed;//折行
            	}
            	try {
            		// The pipe is escaped because String.split takes a regular expression.
            		String[] textValue = temp.split("\\|");	//0:值;1:值对应的描述
            		// With a blank current value no option is checked, so the lookup is skipped.
            		if(StringUtils.isNotBlank(this.value)) {
                    	String tmp = this.docExistSelectedValue(textValue[0], textValue[1]);
                    	if(tmp!=null){
                    		checkHtml = checkBoxHtml+" checked=\"checked\"  value='"+textValue[0]+"'/><span>"+textValue[1]+"</span></span>"+lineNext;
                    		checkText += textValue[1]+";";
                    	}else{
                    		checkHtml = checkBoxHtml+"   value='"+textValue[0]+"'/><span>"+textValue[1]+"</span></span>"+lineNext;
                    	}
                    }else {
                    	checkHtml = checkBoxHtml+"  value='"+textValue[0]+"'/><span>"+textValue[1]+"</span></span>"+lineNext;
                    }
            	}catch (Exception e) {
            		logger.error("渲染异常", e);
            	}
				
            	// Only the exact string "enabled" turns on the label wrapper, so clicking the
            	// description toggles the box.
            	if("enabled".equals(label)) {
            		checkHtml="<label "+labelHtml+">"+checkHtml+"</label>";
            	}
            	html+=checkHtml;
            	line++;
            }
        }
		if(StringUtils.isNotBlank( data)) {
			// Rows are read by the upper-case keys "VALUE" and "TEXT"; concatenating with "" turns
			// a missing key into the text "null".
			List<Map<String,Object>> comboDatas = tagLibBoundDataService.getDatas(data);
			int line=1;
			for(Map<String, Object> comboData:comboDatas) {
				String checkHtml = "";
				String lineNext = "";
				if(nextLine && line%lineNum==0) {
            		lineNext = lineFeed;
            	}
				if(StringUtils.isNotBlank(this.value)) {
					String tmp = this.docExistSelectedValue(comboData.get("VALUE")+"",comboData.get("TEXT")+"");
					if(tmp!=null) {
						checkHtml = checkBoxHtml+" checked=\"checked\"  value='"+comboData.get("VALUE")+"'/><span>"+comboData.get("TEXT")+"</span></span>"+lineNext;
						// The checked text is taken from the second part of the "value_##_text"
						// string that the lookup returns.
						checkText += tmp.split("_##_")[1]+";";
					}else {
						checkHtml = checkBoxHtml+"   value='"+comboData.get("VALUE")+"'/><span>"+comboData.get("TEXT")+"</span></span>"+lineNext;
					}
				}else {
					checkHtml = checkBoxHtml+"   value='"+comboData.get("VALUE")+"'/><span>"+comboData.get("TEXT")+"</span></span>"+lineNext;
				}
				if("enabled".equals(label)) {
            		checkHtml="<label "+labelHtml+">"+checkHtml+"</label>";
            	}
				html+=checkHtml;
				line++;
			}
		}
		if(StringUtils.isNotBlank(dynamicData)) {//加载动态数据
			try {
				List<Map<String, Object>> result =null;
				// A value starting with "GroovyScript" is passed whole to the Groovy engine; any
				// other value is taken as a class name.
				if(dynamicData.startsWith("GroovyScript")) {
					GroovyEngineService groovyEngineService =  wac.getBean("groovyEngineService",GroovyEngineService.class);
					result = (List<Map<String, Object>>) groovyEngineService.execute(dynamicData, wac, documentId, request, param);
				}else {
					// The class needs a public no-argument constructor and must itself declare
					// execute(WebApplicationContext, String, HttpServletRequest, String), because
					// getDeclaredMethod does not find inherited methods.
					Class<?> clz = Class.forName(dynamicData);
					Object obj = clz.newInstance();
					Method m = obj.getClass().getDeclaredMethod("execute", WebApplicationContext.class,String.class,HttpServletRequest.class,String.class);
					result=(List<Map<String, Object>>) m.invoke(obj,wac,documentId,request,param);
				}
					
					if(result!=null) {
						int line=1;
						// Rows from this source use the lower-case keys "value" and "text".
						for(Map<String, Object> tmp:result) {//处理checkbox
							String lineNext = "";
							if(nextLine && line%lineNum==0) {
			            		lineNext = lineFeed;
			            	}
							String checked = this.docExistSelectedValue(tmp.get("value")+"",tmp.get("text")+"");
							String isChecked="";
							if(checked!=null) {
								isChecked="checked=\"checked\"";
								checkText += tmp.get("text")+";";
							}
							String checkHtml = checkBoxHtml+"  "+isChecked+"  value='"+tmp.get("value")+"'/><span>"+tmp.get("text")+"</span></span>"+lineNext;
							if("enabled".equals(label)) {//复选框标签用label包裹
			            		checkHtml="<label "+labelHtml+">"+checkHtml+"</label>";
			            	}
							html+=checkHtml;
							line++;
						}
					}
				
				
			}catch (Exception e) {
				e.printStackTrace();
				logger.error("dynamicData属性设值异常:",e);
			}
		}
		if(StringUtils.isNotBlank( this.bindingKey)) {
			List<DatSystemMeta> metas = getBindingData(this.bindingKey);
			int line=1;
			for(DatSystemMeta meta:metas) {
				String lineNext = "";
				if(nextLine && line%lineNum==0) {
            		lineNext = lineFeed;
            	}
				String metaValue = meta.getMetaValue();
				String metaName = meta.getMetaName();
				// The display name is passed through getBindingKeyData before it is used as both
				// the label text and the checked text.
				metaName = this.getBindingKeyData(metaName);
				
				String isChecked = "";
				String checked = this.docExistSelectedValue(metaValue,metaName);//（已选值是全局性的）如果已选值中存在该值，则将选值进行选择
				if(checked!=null) {
					isChecked="checked=\"checked\"";
					checkText += metaName+";";
				}
				
				String checkHtml = checkBoxHtml+"  "+isChecked+"  value='"+metaValue+"'/><span>"+metaName+"</span></span>"+lineNext;
				if("enabled".equals(label)) {//复选框标签用label包裹
            		checkHtml="<label "+labelHtml+">"+checkHtml+"</label>";
            	}
				html+=checkHtml;
				line++;
			}
		}
		
		// Any echo other than "false" (case-insensitive) replaces the computed text with the
		// "content" entry of the JSON stored under displayField; a blank value or a missing key
		// keeps the computed text.
		if(!"false".equalsIgnoreCase(this.echo)) {
			String tmpText = getSelectValue(this.datDocumentService,this.documentId,this.displayField);
			if(StringUtils.isNotBlank(tmpText)) {
				JSONObject obj = JSONObject.parseObject(tmpText);
				if(obj.containsKey("content")) {
					checkText = obj.get("content")+"";
				}
			}
		}
		
		FreeMarkUtil fmutil = new FreeMarkUtil();
		Map<String, Object> jsdataMap = new HashMap<String,Object>();
		jsdataMap.put("displayField", this.displayField);
		jsdataMap.put("muiShow", false);
		jsdataMap.put("name", this.name);
		// The template output is appended after all boxes and receives the hidden field id, the
		// tag name and muiShow set to false.
		html += fmutil.getHtml("CheckboxTag.ftl", jsdataMap);
		// escapeHtml4 leaves apostrophes unchanged, so they are encoded here because the hidden
		// input's value is single-quoted, e.g. "Tom's;" becomes "Tom&#39;s;".
		checkText = StringEscapeUtils.escapeHtml4(checkText).replace("'", "&#39;");
		// checkText ends up holding the escaped text followed by the hidden input that carries
		// that same text as its value.
		checkText += "<input type='hidden' id='"+this.displayField+"' name='"+this.displayField+"' value='"+checkText+"'/>";
		
		renderHTML(wac,documentId,html,request,this.checkedValue,checkText,pageContext);
	} 
	
	/**
	 * 根据值value判断对应的备选值是否被选中,docExist为true时按listData的规则判断
	 * @param selectValue:静态备选值的value
	 * @param text:静态备选值value对应的文字描述
	 * @return 选中返回 值_##_描述;否则返回null
	 */
	public String docExistSelectedValue(String selectValue,String text) {
		// When docExist is true the matching rules of listData replace the comma-separated lookup.
		if(docExist) {//docExist为true时交给listData判断
			return this.listData(selectValue,text);
		}
		// The current value is a comma-separated list matched exactly, e.g. value "a,c" with
		// selectValue "c" returns "c_##_f" for text f, and "a,cc" would not match "c".
		String[] selectArray = this.value.split(",");
        
        for(String temp:selectArray) {
        	if(temp.equals(selectValue)) {
        		return selectValue+"_##_"+text;
        	}
        }
		return null;
	}
	
	
	/**
	 * Returns "value_##_text" on a match, otherwise null; with vtype "list" it tests membership in
	 * a ###@@@@###-separated list, and otherwise it requires the whole value to equal selectValue.
	 */
	public String listData(String selectValue,String text) {
    	if(StringUtils.isNotBlank(this.vtype) && "list".equals(this.vtype)){
            // The restored quotes are written back to this.value, so later calls and later sources
            // in doTag see the unescaped value.
            this.value = this.value.replaceAll("&quot;", "\"");//还原转义的双引号
            String[] items = this.value.split("###@@@@###");
            for(Object tmp:items) {
                if(tmp.equals(selectValue)) {
                    return selectValue+"_##_"+text;
                }
            }
            return null;
        }else {
            if(selectValue.equals(this.value)) {
                return selectValue+"_##_"+text;
            }
            return null;
        }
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
		return displayField;
	}



	public void setDisplayField(String displayField) {
		this.displayField = displayField;
	}

	public String getEcho() {
		return echo;
	}

	public void setEcho(String echo) {
		this.echo = echo;
	}

	public String getOutLineClass() {
		return outLineClass;
	}

	public void setOutLineClass(String outLineClass) {
		this.outLineClass = outLineClass;
	}

	public int getLineNum() {
		return lineNum;
	}

	/**
	 * Zero, the default, disables wrapping; doTag divides the option counter by this value only
	 * when it is non-zero.
	 */
	public void setLineNum(int lineNum) {
		this.lineNum = lineNum;
	}

	public String getLineFeed() {
		return lineFeed;
	}

	/**
	 * The string is inserted as raw markup after every lineNum-th option, in place of the default
	 * "<br/>".
	 */
	public void setLineFeed(String lineFeed) {
		this.lineFeed = lineFeed;
	}

	

}
