/*
 * Renders one search-condition control inside a FormDocumentSearchTag. doTag checks the parent,
 * fills a parameter map from the tag attributes with their defaults, gets the option list from
 * loadDataSource using the parent's form id, appends the map to a page-scope list and writes the
 * HTML built from a FreeMarker template. Every condition tag rendered on the same page adds its
 * own map to that list, in rendering order. loadDataSource chooses one of four sources by the
 * shape of the datasrc string and returns a possibly empty list. Failures in the JSON,
 * handler-class and Groovy branches are logged, not thrown.
 */
package com.taldelor.smartforms.taglib;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taldelor.smartforms.entity.DatSystemMeta;
import com.taldelor.smartforms.extproperty.IFormDocConditionHandler;
import com.taldelor.smartforms.service.DatSystemMetaResourceService;
import com.taldelor.smartforms.service.GroovyEngineService;
import com.taldelor.smartforms.utils.FreeMarkUtil;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.JspTag;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;

/**
 * 表单数据文档的自定义查询条件标签。
 * 需要放置在 FormDocumentSearchTag 标签内部，否则将抛出异常。
 * 属性说明：
 * name 必须设置；qname 为空时使用 name；operator 为空时默认为 = ；
 * type 取值 text、number、date、combobox、checkbox，为空或无效时默认为 text。
 * datasrc 可以是JSON数组、IFormDocConditionHandler实现类名、Groovy脚本名或系统元数据名称。
 */
public class FormDocSearchConditionTag extends SimpleTagSupport {
	
	/**
	 * Condition types accepted by the type attribute. toString returns the lowercase attribute
	 * value, and doTag compares against it exactly, so matching is case-sensitive.
	 */
	public static enum ConditionType{
		TEXT("text"), NUMBER("number"), DATE("date"), COMBO_BOX("combobox"), CHECK_BOX("checkbox");	
		
		private String typeName;
		
		ConditionType(String valueStr){
			this.typeName = valueStr;
		}
		
		public String toString() {
			return this.typeName;
		}
	}
	
	/**
	 * Operator symbols, with toString giving the symbol text. doTag stores the operator attribute
	 * as given and does not check it against these.
	 */
	public static enum Operator{
		EQUALS("="), NOT_EQUALS("!="), LESS_THAN("<"), LESSEQ_THAN("<="), GREATER_THAN(">"), GREATEREQ_THAN(">="), IN("in"), LIKE("like");
		private String operate;
		Operator(String op){
			this.operate = op;
		}
		
		public String toString() {
			return this.operate;
		}
	}
	
	private static final Logger LOG = LoggerFactory.getLogger(FormDocSearchConditionTag.class);
	
	private String id;	//控件ID
	private String name;	//控件服务器名称，必须设置
	private String operator;
	private String qname;
	private String type;	//取值text, number, date, combobox, checkbox
	private String datasrc; //数据源
	private String dataOptions;	//数据源选项设置
	private String label;
	private String csstyle;
	
	/**
	 * Page-scope attribute key under which the list of every condition's parameter map is kept for
	 * the current page.
	 */
	public static final String CONDITION_LIST_FLAG = "_search_cond_list";
	
	@Override
	public void doTag() throws JspException, IOException {
		
		JspTag parentTag = this.getParent();
		// The parent is needed for its form id when loading the data source, so a missing or wrong
		// parent stops rendering with a JspException before any output.
		if(parentTag == null || !(parentTag instanceof FormDocumentSearchTag)) {
			String msg = "表单文档搜索条件控件的父级容器加载失败，请确认父级容器类型 FormDocumentSearchTag ";
			LOG.error(msg);
			throw new JspException(msg);
		}
		
		Map<String, Object> ftlParams = new HashMap <String, Object>();
		PageContext pagectx = (PageContext)this.getJspContext();
		HttpServletRequest request = (HttpServletRequest)pagectx.getRequest();
		String ctxpath = request.getContextPath().trim();
		// Guarantees a trailing slash so the template can append paths: an empty root context
		// becomes "/" and "/app" becomes "/app/".
		ctxpath = ctxpath.endsWith("/") ? ctxpath : ctxpath +"/";
		ftlParams.put("ctxpath", ctxpath);
		
		ftlParams.put("id", this.id);
		// ctxpath and id are already in the map at this point, but nothing has been written or
		// stored in page scope before this throws.
		if(StringUtils.isBlank(this.name)){
			throw new JspException("表单文档搜索条件没有设置名称，搜索条件无效！");
		}
		ftlParams.put("name", this.name);
		
		ftlParams.put("operator", StringUtils.isBlank(this.operator) ? "=" : this.operator);
		ftlParams.put("qname", StringUtils.isBlank(this.qname) ? this.name : this.qname);
		
		// A blank type falls back to text. Otherwise the trimmed value must equal one of the
		// ConditionType strings exactly, so " date " becomes date while "Date" becomes text. The
		// result overwrites the type field itself.
		String tmpType = StringUtils.isBlank(this.type) ? ConditionType.TEXT.toString() : this.type.trim();
		List<ConditionType> types = Arrays.asList(ConditionType.values());
		boolean isExists = types.stream().anyMatch(item -> {
			return tmpType.equals(item.toString());
		});
		if(!isExists) {
			this.type = ConditionType.TEXT.toString();
		}else {
			this.type = tmpType;
		}
		
		ftlParams.put("type", this.type);
		ftlParams.put("datasrc", this.datasrc);
		ftlParams.put("dataOptions", this.dataOptions);
		ftlParams.put("label", this.label);
		ftlParams.put("csstyle", this.csstyle);
		
		/**
		 * 加载数据源
		 */
		List<Map<String, String>> optlist = this.loadDataSource(this.datasrc, ((FormDocumentSearchTag)parentTag).getFormId());
		// optlist is never null, so the template can iterate it even when datasrc is blank.
		ftlParams.put("optlist", optlist);
		
		/**
		 * 将控件属性设置的参数条件保存到页面域内
		 */
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> pageCondList = (List<Map<String, Object>>) pagectx.getAttribute(CONDITION_LIST_FLAG);
		// isEmpty is true both for a missing attribute and for an empty list. Either way a fresh
		// list is stored, so later condition tags on the page find and append to this same list.
		if(CollectionUtils.isEmpty(pageCondList)) {
			pageCondList = new ArrayList<Map<String, Object>>();
			pagectx.setAttribute(CONDITION_LIST_FLAG, pageCondList);
		}
		pageCondList.add(ftlParams);
		
		/**
		 * 调用freemarker模板方法，生成相应的控件HTML代码
		 */
		FreeMarkUtil fmkUtils = new FreeMarkUtil();
		// The map is rendered after being stored, so the page-scope entry and the generated HTML
		// carry the same values.
		String ctrlhtml = fmkUtils.getHtml("FormDocSearchCondition.ftl", ftlParams);
		JspWriter out = pagectx.getOut();
		out.println(ctrlhtml);
	}
	
	/**
	 * 加载数据源。
	 */
	private List<Map<String, String>> loadDataSource(String datasrc, String formId){
		
		// The root web application context supplies the Groovy and metadata service beans used by
		// the last two branches.
		WebApplicationContext webctx = ContextLoader.getCurrentWebApplicationContext();
		PageContext pagectx = (PageContext)this.getJspContext();
		HttpServletRequest request = (HttpServletRequest)pagectx.getRequest();
		
		List<Map<String, String>> optlist = new ArrayList<Map<String, String>>();
		
		if(StringUtils.isNotBlank(datasrc)) {
			
			datasrc = datasrc.trim();
			
			// A value wrapped in square brackets is parsed as a JSON array of objects with text
			// and value keys. For example, [{"text":"A","value":"1"},{"text":"B","value":""}]
			// yields only the option A/1, because blank values are dropped.
			if(datasrc.startsWith("[") && datasrc.endsWith("]")) {
					
					try {
						
						JSONArray jaydatas = JSONArray.parseArray(datasrc);
						// Elements pass one at a time through filter and forEach. If a later
						// element is not a JSON object, the cast throws into the catch, and the
						// options added before it remain.
						jaydatas.stream().filter(jsob -> {
							JSONObject jsodata = (JSONObject)jsob;
							if(jsodata.containsKey("value") && jsodata.containsKey("text")) {
								return true;
							}
							return false;
						}).forEach(jsob -> {
							JSONObject jsodata = (JSONObject)jsob;
							String text1 = jsodata.getString("text");
							String value1 = jsodata.getString("value");
							if(StringUtils.isNotBlank(text1) && StringUtils.isNotBlank(value1)) {
								Map<String, String> tmp1 = new HashMap<String, String>();
								tmp1.put("text", text1.trim());
								tmp1.put("value", value1.trim());
								optlist.add(tmp1);
							}
						});
					}catch(Exception ex) {
						LOG.error("表单文档搜索条件控件的数据源转换JSON数组对象失败！", ex);
					}
					
					
				}else {
					// A class name with this prefix is instantiated through its no-argument
					// constructor and must implement IFormDocConditionHandler.
					if(datasrc.startsWith("com.taldelor.")){
						
						try {
							
							Class<?> clz = Class.forName(datasrc);
							Object obj = clz.newInstance();
							
							if(obj instanceof IFormDocConditionHandler) {
								
								// execute is looked up only among the methods declared on the
								// concrete class and is invoked with the request and the parent's
								// form id. A lookup or invocation failure is logged and leaves the
								// list empty.
								Method md = obj.getClass().getDeclaredMethod("execute", HttpServletRequest.class, String.class);
								@SuppressWarnings("unchecked")
								List<Map<String, String>> tmplist = (List<Map<String, String>>) md.invoke(obj, request, formId);
								if(!CollectionUtils.isEmpty(tmplist)) {
									optlist.addAll(tmplist);
								}
							}
							else {
								LOG.error("表单文档搜索条件控件的数据源处理程序不是IFormDocConditionHandler接口的实现类！className=" + datasrc);
							}
						}
						catch(Exception ex) {
							LOG.error("条件控件数据源处理程序在运行时发生异常！", ex);
						}
						
						
					}else {
						// Names starting with GroovyScript are passed whole to the Groovy service
						// together with the request and form id. Its result is cast to the option
						// list shape.
						if(datasrc.startsWith("GroovyScript")) {
							
							try {
								
								GroovyEngineService groovyEngineService = webctx.getBean(GroovyEngineService.class);
								@SuppressWarnings("unchecked")
								List<Map<String, String>> tmplist = (List<Map<String, String>>) groovyEngineService.execute(datasrc, request, formId);
								if(!CollectionUtils.isEmpty(tmplist)) {
									optlist.addAll(tmplist);
								}
								
							}catch(Exception ex) {
								LOG.error("执行Groovy脚本获取条件控件数据源发生异常！groovyScriptName=" + datasrc, ex);
							}
							
						}else {
							// Any other value is treated as a metadata name. Unlike the other
							// branches this one has no catch, so a service exception propagates
							// out of doTag. Entries with a blank name or value are skipped, and
							// name and value become text and value.
							DatSystemMetaResourceService datSystemMetaResourceService = webctx.getBean(DatSystemMetaResourceService.class);
							List<DatSystemMeta> metas = datSystemMetaResourceService.getSystemMeta(datasrc);
							for(DatSystemMeta meta : metas) {
								
								String text = meta.getMetaName();
								String value = meta.getMetaValue();
								
								if(StringUtils.isNotBlank(text) && StringUtils.isNotBlank(value)) {
									Map<String, String> tmp = new HashMap<String, String>();
									tmp.put("text", text.trim());
									tmp.put("value", value.trim());
									optlist.add(tmp);
								}
							}
							
						}
					}
				}
		}
		
		return optlist;
		
	}
	
	/**
	 * These getters and setters back the tag attributes, which the container sets before doTag
	 * runs.
	 */
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public String getQname() {
		return qname;
	}

	public void setQname(String qname) {
		this.qname = qname;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDatasrc() {
		return datasrc;
	}

	public void setDatasrc(String datasrc) {
		this.datasrc = datasrc;
	}
	
	public String getDataOptions() {
		return dataOptions;
	}

	public void setDataOptions(String dataOptions) {
		this.dataOptions = dataOptions;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getCsstyle() {
		return csstyle;
	}

	public void setCsstyle(String csstyle) {
		this.csstyle = csstyle;
	}

}
