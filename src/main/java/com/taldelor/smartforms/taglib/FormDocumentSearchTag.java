/*
 * Renders a JSP tag that builds a search and report frame for one form and writes it to the page.
 * doTag turns the tag attributes into a parameter map, filling in defaults where needed. It loads
 * the form's fields and table fields from Spring service beans and adds them both as lists and as
 * JSON strings. It also loads optional head and body template texts, and runs the tag body to
 * capture advanced-condition markup. Everything is then rendered through the FreeMarker template
 * FormDocSearchFrame.ftl. A request attribute lets the frame be written only once per request.
 */
package com.taldelor.smartforms.taglib;

import com.taldelor.smartforms.entity.DatContentTemplate;
import com.taldelor.smartforms.entity.DetFormField;
import com.taldelor.smartforms.entity.DetFormTableField;
import com.taldelor.smartforms.service.DatContentTemplateService;
import com.taldelor.smartforms.service.DetFormFieldService;
import com.taldelor.smartforms.service.DetFormTableFieldService;
import com.taldelor.smartforms.utils.FreeMarkUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.JspFragment;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;

/**
 * <p>
 * <b>类全名：</b>com.taldelor.smartforms.taglib.FormDocumentSearchTag
 * </p>
 * <ul>
 * <li>功能：表单自定义数据检索报表控件</li>
 * </ul>
 *
 */
public class FormDocumentSearchTag extends SimpleTagSupport {    
    
    /**
     * 数据显示方式
     */
    public enum DataShowType {
        DETAILS("details"),
        SUMMARY("summary");

        private String showType;

        DataShowType(String showType) {
            this.showType = showType;
        }

        /**
         * Returns the lowercase text given to the constant, so DETAILS prints as "details".
         */
        @Override
        public String toString() {
            return showType;
        }
    }
    
    private static final Logger LOG = LoggerFactory.getLogger(FormDocumentSearchTag.class);
    
    /**
     * Request-attribute key set to "1" by the first render in a request; any later render in the
     * same request finds it non-blank, logs an error and returns before writing output.
     */
    private final String LOAD_SCRIPT_FLAG = "__loadSearchFormScript";
    
    /**
     * 表单ID
     */
    private String formId;
    
    /**
     * 控件的ID
     */
    private String id;
    
    
    /**
     * 控件风格
     */
    private String csstyle;
    
    /**
     * 数据行过滤
     */
    private String rowsFilter;
    
    /**
     * 数据查询对象
     */
    private String queryEngine;
    
    /**
     * 第一行的模板代码
     */
    private String headTplCode;
    
    /**
     * 后面表格体的模板代码
     */
    private String bodyTplCode;
    
    /**
     * 布局管理器
     */
    private String layoutBody;
    
    /**
     * 内含JS的开关
     */
    private String searchjs;
    
    /**
     * 内含CSS的开关
     */
    private String searchcss;
    
    /**
     * 控件框架加载前
     */
    private String beforeLoad;
    
    /**
     * 控件框架加载后
     */
    private String afterLoad;
    
    /**
     * 页眉样式
     */
    private String headCsstyle;
    
    /**
     * 表格样式
     */
    private String bodyCsstyle;
    
    /**
     * 页眉属性配置
     */
    private String headDataOptions;
    
    /**
     * 表格属性配置
     */
    private String bodyDataOptions;
    
    /**
     * Both values go to the template unchanged under the same names; no default is applied, so an
     * unset attribute reaches the template as null.
     */
    private String beforeSearchFn;
    private String beforeAdvsearchFn;
    
    /**
     * 每页数目选择
     */
    private String pageList; 
    
    /**
     * 表格列格式处理
     */
    private String colfmter;
    
    /**
     * 普通查询
     */
    private String basicQuery = "disabled";
    
    /**
     * Builds the parameters in a fixed order. The duplicate-use check comes after the service
     * lookups but before any template text is loaded or the body is run, so a rejected second use
     * still queries the field services but writes nothing.
     */
    @Override
    public void doTag() throws JspException, IOException {
        Map<String, Object> ftlParams = new HashMap<>();
        PageContext pagectx = (PageContext) this.getJspContext();
        HttpServletRequest request = (HttpServletRequest) pagectx.getRequest();
        
        // Makes the context path end in exactly one appended slash: "/app" becomes "/app/", "/"
        // stays as is, and an empty root path becomes "/".
        String ctxpath = request.getContextPath().trim();
        ftlParams.put("ctxpath", ctxpath.endsWith("/") 
                ? ctxpath : new StringBuilder(ctxpath).append("/").toString());
        
        int minNum = 10;
        int maxNum = 999;
        Random rnd = new Random();
        // nextInt(999) yields 0..998, and taking it modulo 990 plus 10 gives 10..999; for example
        // 995 % 990 = 5, so rnum is 15 and fnnum is "r15".
        int rnum = rnd.nextInt(maxNum) % (maxNum - minNum + 1) + minNum;
        ftlParams.put("fnnum", new StringBuilder("r").append(rnum).toString());            
        
        // 处理传入的参数
        if (StringUtils.isBlank(this.formId)) {
            throw new JspException("没有定义表单ID，表单自定义检索数据报表控件渲染错误！");
        }
        ftlParams.put("formId", this.formId);
        
        // id, csstyle and layoutBody are normalized on the fields themselves, so their getters
        // return the defaults after doTag; searchjs and searchcss get their "enabled" default only
        // in the map.
        this.id = StringUtils.isBlank(this.id) ? "" : this.id;
        ftlParams.put("id", this.id);
        this.csstyle = StringUtils.isBlank(this.csstyle) ? "" : this.csstyle;
        ftlParams.put("csstyle", this.csstyle);
        this.layoutBody = StringUtils.isBlank(this.layoutBody) ? "disabled" : this.layoutBody;
        ftlParams.put("layoutBody", this.layoutBody);
        ftlParams.put("headTplCode", StringUtils.isBlank(headTplCode) ? "" : headTplCode);
        ftlParams.put("bodyTplCode", StringUtils.isBlank(bodyTplCode) ? "" : bodyTplCode);
        ftlParams.put("searchjs", StringUtils.isBlank(this.searchjs) ? "enabled" : this.searchjs);
        ftlParams.put("searchcss", StringUtils.isBlank(this.searchcss) ? "enabled" : this.searchcss);
        ftlParams.put("rowsFilter", this.rowsFilter);
        ftlParams.put("queryEngine", this.queryEngine);
        
        ftlParams.put("beforeLoad", this.beforeLoad);
        ftlParams.put("afterLoad", this.afterLoad);
        
        ftlParams.put("headCsstyle", this.headCsstyle);
        ftlParams.put("bodyCsstyle", this.bodyCsstyle);
        
        ftlParams.put("headDataOptions", this.headDataOptions);
        ftlParams.put("bodyDataOptions", this.bodyDataOptions);
        
        ftlParams.put("beforeSearchFn", this.beforeSearchFn);
        ftlParams.put("beforeAdvsearchFn", this.beforeAdvsearchFn);
        
        // 每页显示数目
        if (StringUtils.isBlank(pageList) || !pageList.startsWith("[") || !pageList.endsWith("]")) {
            pageList = "[10,30,50]";
        }
        ftlParams.put("pageList", pageList);
        // The value is parsed as a JSON object and re-serialized; if it is blank or fails to
        // parse, the "colfmter" key is left out of the map and only an error is logged.
        if (StringUtils.isNotBlank(colfmter)) {
            try {
                JSONObject jsoColfmter = new JSONObject(colfmter);
                ftlParams.put("colfmter", jsoColfmter.toString());
            } catch (JSONException jex) {
                LOG.error("表格列格式函数属性无法转换为JSON数据对象！", jex);
            }

        }
        
        ftlParams.put("basicQuery", StringUtils.isBlank(basicQuery) ? "disabled" : this.basicQuery);
                
  
        // Service beans come from the root web application context found through ContextLoader,
        // not from the page.
        WebApplicationContext webctx = ContextLoader.getCurrentWebApplicationContext();
        DetFormFieldService detFormFieldService = (DetFormFieldService) webctx.getBean(DetFormFieldService.class);
        List<DetFormField> formFieldList =  detFormFieldService.listAll(formId);
        // Each field becomes a map of fieldId, fieldName and fieldDescr, with a blank description
        // stored as "". The same list is given to the template both as a list and as a JSON array
        // string.
        List<Map<String, String>> tmpFormFields = formFieldList.stream().map((field) -> {
            Map<String, String> tmap1 = new HashMap<>();
            tmap1.put("fieldId", field.getFieldId());
            tmap1.put("fieldName", field.getFieldName());
            tmap1.put("fieldDescr", StringUtils.isBlank(field.getFieldDescr()) ? "" : field.getFieldDescr());
            return tmap1;
        }).collect(Collectors.toList());
        ftlParams.put("formFieldList", tmpFormFields);
        
        ftlParams.put("jayFormFields", new JSONArray(tmpFormFields).toString());
        List<String> fieldNames = tmpFormFields.stream().map((datmap) -> datmap.get("fieldName")).collect(Collectors.toList());
        JSONObject jsoFormFieldNames = new JSONObject();
        // Field names are wrapped in one object, e.g. names a and b give {"formcols":["a","b"]}.
        jsoFormFieldNames.put("formcols", fieldNames);
        ftlParams.put("formFieldNames", jsoFormFieldNames.toString());
        
        // The set is filled as a side effect inside the mapping lambda, so it is complete only
        // after collect finishes. Duplicate table IDs collapse: fields in T1, T1 and T2 give
        // ["T1","T2"], in HashSet order.
        Set<String> tableIds = new HashSet<>();
        DetFormTableFieldService detFormTableFieldService = (DetFormTableFieldService) webctx.getBean(DetFormTableFieldService.class);
        List<DetFormTableField> tableFieldList =  detFormTableFieldService.listAll(formId);
        List<Map<String, String>> tmpTableFields = tableFieldList.stream().map((field) -> {
            Map<String, String> tmap1 = new HashMap<>();
            tmap1.put("fieldId", field.getFieldId());
            tmap1.put("fieldName", field.getFieldName());
            tmap1.put("fieldDescr", StringUtils.isBlank(field.getFieldDescr()) ? "" : field.getFieldDescr());
            tmap1.put("tableId", field.getTableId());
            tableIds.add(field.getTableId());
            return tmap1;
        }).collect(Collectors.toList());
        ftlParams.put("tableFieldList", tmpTableFields);
        
        ftlParams.put("jayTableFields", new JSONArray(tmpTableFields).toString());
        ftlParams.put("tableIds", new JSONArray(tableIds).toString());
        
        String flag = (String)request.getAttribute(LOAD_SCRIPT_FLAG);
        if (StringUtils.isBlank(flag)) {
            request.setAttribute(LOAD_SCRIPT_FLAG, "1");
        } else {
            LOG.error("一个页面中禁止多次引用表单数据自定义查询控件！");
            return;
        }
        
        DatContentTemplateService datContentTemplateService = (DatContentTemplateService) webctx.getBean(DatContentTemplateService.class);
        // Head template text stays "" when no code is given, the template is not found, or its
        // content is null.
        String tplContent = "";
        if (StringUtils.isNotBlank(headTplCode)) {
            DatContentTemplate headtpl = datContentTemplateService.load(headTplCode);
            if (headtpl != null && headtpl.getTextContent() != null) {
                tplContent = headtpl.getTextContent();
            }
        }
        ftlParams.put("searchFormHead", tplContent);
               
        // 处理表单页面配置的高级查询条件列表
        JspFragment body = this.getJspBody();        
        // The body is run before the page attribute is read, so a condition list the body stores
        // under "_search_cond_list" is visible below; its rendered text goes to the template as
        // advconds.
        StringWriter strw = new StringWriter();
        if (body != null) {
            body.invoke(strw);
        }
        List<Map<String, Object>> pageCondList = (List<Map<String, Object>>) pagectx.getAttribute("_search_cond_list");
        
        // With no conditions the template gets "[]" and showAdvConds is false.
        String ctrlAdvProps = "[]";
        if (!CollectionUtils.isEmpty(pageCondList)) {            
            JSONArray jayConds = new JSONArray();
            // Each condition keeps only the keys operator, qname, type, name and id, trimmed, with
            // null as "". For example {"name":" age "} becomes
            // {"operator":"","qname":"","type":"","name":"age","id":""}. A non-String value would
            // throw ClassCastException at the cast.
            for (Map<String, Object> tmap : pageCondList) {
                Map<String, String> vmap = new HashMap<>();
                
                String operator = (String)tmap.get("operator");
                operator = operator == null ? "" : operator.trim();
                
                String qname = (String)tmap.get("qname");
                qname = qname == null ? "" : qname.trim();
                
                String type = (String)tmap.get("type");
                type = type == null ? "" : type.trim();
                
                String name = (String)tmap.get("name");
                name = name == null ? "" : name.trim();
                
                String id = (String)tmap.get("id");
                id = id == null ? "" : id.trim();
                
                vmap.put("operator", operator);
                vmap.put("qname", qname);
                vmap.put("type", type);
                vmap.put("name", name);
                vmap.put("id", id);
                jayConds.put(vmap);
            }
            ctrlAdvProps = jayConds.toString();
        }
        
        ftlParams.put("advconds", strw.toString());
        ftlParams.put("ctrlAdvProps", ctrlAdvProps);
        ftlParams.put("showAdvConds", !CollectionUtils.isEmpty(pageCondList));        
        
        // The body template follows the same empty-string rules as the head template, reusing
        // tplContent.
        tplContent = "";
        if (StringUtils.isNotBlank(bodyTplCode)) {
            DatContentTemplate bodytpl = datContentTemplateService.load(bodyTplCode);
            if (bodytpl != null && bodytpl.getTextContent() != null) {
                tplContent = bodytpl.getTextContent();
            }
        }
        ftlParams.put("searchFormBody", tplContent);
        
        FreeMarkUtil fmkUtils = new FreeMarkUtil();   
        // The rendered frame HTML is written to the page writer in one println.
        String outhtml = fmkUtils.getHtml("FormDocSearchFrame.ftl", ftlParams);
        
        JspWriter out = pagectx.getOut();
        out.println(outhtml);
    }
    
    /**
     * The JSP container calls these setters for the tag attributes before doTag runs.
     */
    public String getFormId() {
        return formId;
    }
    public void setFormId(String formId) {
        this.formId = formId;
    }
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getCsstyle() {
        return csstyle;
    }
    public void setCsstyle(String csstyle) {
        this.csstyle = csstyle;
    }
    public String getRowsFilter() {
        return rowsFilter;
    }
    public void setRowsFilter(String rowsFilter) {
        this.rowsFilter = rowsFilter;
    }
    public String getQueryEngine() {
        return queryEngine;
    }
    public void setQueryEngine(String queryEngine) {
        this.queryEngine = queryEngine;
    }
    public String getHeadTplCode() {
        return headTplCode;
    }
    public void setHeadTplCode(String headTplCode) {
        this.headTplCode = headTplCode;
    }
    public String getBodyTplCode() {
        return bodyTplCode;
    }
    public void setBodyTplCode(String bodyTplCode) {
        this.bodyTplCode = bodyTplCode;
    }
    public String getLayoutBody() {
        return layoutBody;
    }
    public void setLayoutBody(String layoutBody) {
        this.layoutBody = layoutBody;
    }
    public String getSearchjs() {
        return searchjs;
    }
    public void setSearchjs(String searchjs) {
        this.searchjs = searchjs;
    }
    public String getSearchcss() {
        return searchcss;
    }
    public void setSearchcss(String searchcss) {
        this.searchcss = searchcss;
    }
    public String getBeforeLoad() {
        return beforeLoad;
    }
    public void setBeforeLoad(String beforeLoad) {
        this.beforeLoad = beforeLoad;
    }
    public String getAfterLoad() {
        return afterLoad;
    }
    public void setAfterLoad(String afterLoad) {
        this.afterLoad = afterLoad;
    }
    public String getHeadCsstyle() {
        return headCsstyle;
    }
    public void setHeadCsstyle(String headCsstyle) {
        this.headCsstyle = headCsstyle;
    }
    public String getBodyCsstyle() {
        return bodyCsstyle;
    }
    public String getBeforeSearchFn() {
        return beforeSearchFn;
    }
    public void setBeforeSearchFn(String beforeSearchFn) {
        this.beforeSearchFn = beforeSearchFn;
    }
    public String getBeforeAdvsearchFn() {
        return beforeAdvsearchFn;
    }
    public void setBeforeAdvsearchFn(String beforeAdvsearchFn) {
        this.beforeAdvsearchFn = beforeAdvsearchFn;
    }
    public void setBodyCsstyle(String bodyCsstyle) {
        this.bodyCsstyle = bodyCsstyle;
    }    
    public String getHeadDataOptions() {
        return headDataOptions;
    }
    public void setHeadDataOptions(String headDataOptions) {
        this.headDataOptions = headDataOptions;
    }
    public String getBodyDataOptions() {
        return bodyDataOptions;
    }
    public void setBodyDataOptions(String bodyDataOptions) {
        this.bodyDataOptions = bodyDataOptions;
    }
    public String getPageList() {
        return pageList;
    }
    public void setPageList(String pageList) {
        this.pageList = pageList;
    }
    public String getColfmter() {
        return colfmter;
    }
    public void setColfmter(String colfmter) {
        this.colfmter = colfmter;
    }
    public String getBasicQuery() {
        return basicQuery;
    }
    public void setBasicQuery(String basicQuery) {
        this.basicQuery = basicQuery;
    }
    
    
}
