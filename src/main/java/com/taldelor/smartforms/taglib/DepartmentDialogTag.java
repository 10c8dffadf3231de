/*
 * Renders a department picker from a FreeMarker template, pre-filled with values stored in the
 * current document. It gets the document service from the Spring web application context and loads
 * the document whose id is the request attribute "docUid". It converts the document's XML data to
 * JSON and reads two fields: name, holding the display text, and name + "_deptNum", holding
 * entries from which department ids are parsed. These values, along with id, name, styles and the
 * context path, form the model for DepartmentDialogTag.ftl. The resulting HTML goes to the base
 * renderHTML.
 */
package com.taldelor.smartforms.taglib;

import com.alibaba.fastjson.JSON;
import com.taldelor.smartforms.entity.DatDocument;
import com.taldelor.smartforms.service.DatDocumentService;
import com.taldelor.smartforms.utils.FreeMarkUtil;
import com.taldelor.smartforms.utils.XmlDataUtils;
import com.opensymphony.xwork2.util.logging.Logger;
import com.opensymphony.xwork2.util.logging.LoggerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.json.XML;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * 部门控件
 *
 */
@SuppressWarnings("all")
public class DepartmentDialogTag extends AbstractComponent {
    private static final Logger LOG = LoggerFactory
            .getLogger(DepartmentDialogTag.class);

    @Override
    public void doTag() throws JspException, IOException {

        ServletContext servletContext = ((PageContext) getJspContext())
                .getServletContext();
        wac = WebApplicationContextUtils
                .getWebApplicationContext(servletContext);
        pageContext = (PageContext) getJspContext();
        request = (HttpServletRequest) pageContext.getRequest();
        datDocumentService = wac.getBean("datDocumentService",
                DatDocumentService.class);

        // 获取文档ID
        documentId = (String) request.getAttribute("docUid");

        // With the default name "deptName", the number field looked up below is
        // "deptName_deptNum".
        name = name == null ? "deptName" : name;

        String deptName = "";
        String deptNum = "";
        List<String> ids = new ArrayList<String>();
        JSONObject data = getData(datDocumentService, documentId);
        if (data != null) {
            if (data.has(name)) {
                // The element must have converted to a JSON object, such as an element carrying
                // attributes, whose text lands under "content". A plain text element converts to a
                // string, and getJSONObject then throws JSONException.
                deptName = jsonToString(data.getJSONObject(name));
                checkedValue = deptName;
            }
            if (data.has(name + "_deptNum")) {
                deptNum = jsonToString(data.getJSONObject(name + "_deptNum"));
                ids = getDeptIds(deptNum);
            }
        }
        Map<String, Object> dataMap = new HashMap<String, Object>();
        String html = "";
        String sids = String.valueOf(ids);
        dataMap.put("id", id == null ? "userId" : id);
        dataMap.put("name", name);
        dataMap.put("cssstyle", cssstyle == null ? "" : cssstyle);
        dataMap.put("cssclass", cssclass == null ? "" : cssclass);
        dataMap.put("deptNum", deptNum);
        // String.valueOf on the list gives e.g. "[101, 102]", and stripping the brackets leaves
        // "101, 102". An empty list gives "[]", which becomes "".
        dataMap.put("deptIds", sids.substring(sids.indexOf("[") + 1, sids.length() - 1));
        dataMap.put("deptName", deptName);
        dataMap.put("contextPath", request.getContextPath());
        dataMap.put("data", JSON.toJSONString(ids, true));

        // All parameter names are scanned only to pick up "mode". When it is absent, modeValue
        // keeps its previous value.
        Enumeration paraNames = request.getParameterNames();
        while (paraNames.hasMoreElements()) {
            String thisName = paraNames.nextElement().toString();
            String thisValue = request.getParameter(thisName);

            if ("mode".equals(thisName)) {
                modeValue = thisValue;
            }
        }

        html = new FreeMarkUtil().getHtml("DepartmentDialogTag.ftl", dataMap);

        super.renderHTML(wac, documentId, html, request, checkedValue,checkedValue, pageContext);
    }

    /**
     * Returns the "root" object of the converted document data. It returns null when the id is
     * blank, no document loads, or there is no root. docExist is set as soon as a document loads,
     * even when it has no root.
     */
    public JSONObject getData(DatDocumentService datDocumentService,
                              String documentId) {
        if (StringUtils.isNotBlank(documentId)) {
            DatDocument datDocument = datDocumentService.load(documentId);
            if (datDocument != null) {
                docExist = true;
                String xmldata = XmlDataUtils.toString(datDocument.getDocumentData());
                JSONObject jsoDocData = XML.toJSONObject(xmldata);
                if (jsoDocData.has("root")) {
                    JSONObject root = jsoDocData.getJSONObject("root");
                    return root;
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Returns the element's "content" value as text, or "" when the element has none.
     */
    public String jsonToString(JSONObject data) {

        if (data.has("content")) {
            return data.get("content") + "";
        }
        return "";
    }

    /**
     * Splits the value on ";" and takes the text between each part's first "(" and first ")".
     * "Sales(101);HR(102)" gives ["101", "102"]. Blank parts are skipped. A non-blank part lacking
     * a ")" after its "(" makes substring throw.
     */
    public List<String> getDeptIds(String userId) {
        List<String> ids = new ArrayList<String>();
        if (StringUtils.isNotBlank(userId)) {
            String userIdArray[] = userId.split(";");
            for (String tmp : userIdArray) {
                if (StringUtils.isNotBlank(tmp)) {
                    ids.add(tmp.substring(tmp.indexOf("(") + 1, tmp.indexOf(")")));
                }
            }

            return ids;
        } else {
            return ids;
        }

    }
}
