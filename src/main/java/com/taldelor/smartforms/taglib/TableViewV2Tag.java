/*
 * Renders a dynamic table view as HTML from a JSP tag. After base initialisation it reads tag
 * attributes into a template model and fetches row data for a document and table through a service
 * bean. It serialises that data to JSON, captures the tag body and its tbody markup, and writes
 * the output of a FreeMarker template to the page. A request attribute shared across tags in one
 * request makes only the first table rendered request the script includes.
 */
package com.taldelor.smartforms.taglib;

import com.taldelor.smartforms.exceptions.SmartformsException;
import com.taldelor.smartforms.service.DatTableRowService;
import com.taldelor.smartforms.utils.FreeMarkUtil;
import com.opensymphony.xwork2.util.logging.Logger;
import com.opensymphony.xwork2.util.logging.LoggerFactory;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * 动态表格视图V2的标签控件
 */
public class TableViewV2Tag extends AbstractDynamicAttrsComponent {
	private static final Logger LOG = LoggerFactory.getLogger(TableViewV2Tag.class);

	@Override
	public void doTag() throws JspException, IOException {
    	Map<String, Object> dataMap = new HashMap<>();

    	try {
        	// If initialisation fails, the error is logged and the tag renders nothing instead of
        	// propagating the exception.
        	init();
		} catch (SmartformsException e) {
			LOG.error("动态表格视图V2控件渲染时发生异常！", e);
			return;
		}

        JspWriter out = this.pageContext.getOut();

    	String ctxPath = this.request.getContextPath().trim();
    	// Ensures a trailing slash for the template, e.g. "/app" becomes "/app/" and an empty root
    	// path becomes "/".
    	ctxPath = ctxPath.endsWith("/") ? ctxPath : ctxPath + "/";
        dataMap.put("ctxPath", ctxPath);

        String tvScripts = (String)this.request.getAttribute("__loadedTableViewV2Scripts");

        if(StringUtils.isBlank(tvScripts)) {
        	//第一次加载，则引入脚本文件
            dataMap.put("addTableViewV2Scripts", "true");
            this.request.setAttribute("__loadedTableViewV2Scripts", "true");
        }else {
            dataMap.put("addTableViewV2Scripts", "false");
        }

        // Appending "" turns a missing attribute into the text "null", which is why each check
        // also compares against "null".
        String cssStyle = this.attributes.get("cssstyle") + "";
        if(StringUtils.isBlank(cssStyle) || "null".equalsIgnoreCase(cssStyle)) {
        	cssStyle = "";
        }
        dataMap.put("cssStyle", cssStyle);

        String cssClass = this.attributes.get("cssclass") + "";
        if(StringUtils.isBlank(cssClass) || "null".equalsIgnoreCase(cssClass)) {
        	cssClass = "table table-bordered";
        }
        dataMap.put("cssClass", cssClass);

        String id = this.attributes.get("id") + "";
        if(StringUtils.isBlank(id) || "null".equalsIgnoreCase(id)){
            // The id is the only attribute whose absence aborts rendering.
            throw new JspException("必须给表格视图控件定义ID属性！");
        }
        dataMap.put("tableId", id);

        String name = this.attributes.get("name") + "";
        if(StringUtils.isBlank(name) || "null".equalsIgnoreCase(name)) {
            name = "";
        }
        dataMap.put("tableName", name);

        String documentId = this.attributes.get("documentId") + "";
        // documentId and tableId are not checked, so a missing one reaches the service as the text
        // "null".
        String tableId = this.attributes.get("tableId") + "";
        String orderCol = this.attributes.get("orderColumn") + "";
        orderCol = "null".equalsIgnoreCase(orderCol) ? "" : orderCol;
        String orderType = this.attributes.get("orderType") + "";
        // orderType falls back to "asc" only when the attribute is missing; an explicitly blank
        // value selects the unordered query below.
        orderType = "null".equalsIgnoreCase(orderType) ? "asc" : orderType;

        DatTableRowService datTableRowService = (DatTableRowService) wac.getBean("datTableRowService", DatTableRowService.class);

        //获取视图数据
        List<Map<String, Object>> tableData = new ArrayList<>();
        if (StringUtils.isNotBlank(orderCol) && StringUtils.isNotBlank(orderType)) {
            tableData = datTableRowService.getTableDatas(documentId, tableId, orderCol, orderType);
        }else {
            tableData = datTableRowService.getTableDatas(documentId, tableId);
        }

        JSONObject jsoTableData = new JSONObject();
        jsoTableData.put("viewData", tableData);

        dataMap.put("tableData", jsoTableData.toString());

        //获取标签体的HTML内容
        StringWriter strwBody = new StringWriter();
        if (getJspBody() != null) {
            // The body is rendered into a buffer rather than the page so it can be passed to the
            // template and searched.
            getJspBody().invoke(strwBody);
        }
        dataMap.put("tableContent", strwBody.toString());

        //从HTML模板中获取tbody的内容
        Pattern pattern = Pattern.compile("(?<=<tbody>)[\\w\\W]*(?=</tbody>)");
        Matcher matcher = pattern.matcher(strwBody.toString());
        String tbodyContent = "";
        if(matcher.find()) {
        	tbodyContent = matcher.group();
        }
        dataMap.put("tbodyContent", tbodyContent);

        //通过FreeMarker组织最终的HTML显示内容
        String html = (new FreeMarkUtil()).getHtml("TableViewV2Tag.ftl", dataMap);
        out.println(html);
    }
}
