/*
 * Renders the table of a data view. It opens a bootstrap-table element whose id comes from the
 * enclosing DataViewTag, then runs its body, where each column item tag writes a header cell and
 * fills items, formats and reflections. It then writes two hidden inputs holding the AES-encrypted
 * JSON of items and of reflections, followed by a JsRender row template. DataViewTag's script
 * reads those inputs by name and sends them as the fields and reflections parameters. The lists
 * are read only after the body has run, so the order of steps in doTag matters.
 */
package com.taldelor.smartforms.taglib;

import com.alibaba.fastjson.JSON;
import com.taldelor.smartforms.utils.AESUtil;
import com.opensymphony.xwork2.util.logging.Logger;
import com.opensymphony.xwork2.util.logging.LoggerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.JspTag;

import org.apache.commons.lang3.StringUtils;

/**
 * 数据分组
 *
 */
@SuppressWarnings("all")
public class DataViewColumnTag extends AbstractComponent {
    private static final Logger LOG = LoggerFactory.getLogger(DataViewColumnTag.class);
    private List<String> items = new ArrayList<String>();
    private List<String> formats = new ArrayList<String>();
    private Map<String, Object> reflections = new HashMap<String, Object>();

    @Override
    public void doTag() throws JspException, IOException {
        pageContext = (PageContext) getJspContext();
        JspWriter out = pageContext.getOut();
        JspTag parent = getParent();
        request = (HttpServletRequest) pageContext.getRequest();
        DataViewTag panelTag = (DataViewTag) parent;
        // The table id is "_<id>_dateview". DataViewTag's script finds the hidden inputs inside it
        // and passes it as the render target.
        String table = "<div><table data-toggle='table' " +
                "    id='_" + panelTag.getId() + "_dateview' " +
                "  ";
        if (StringUtils.isNotBlank(panelTag.getCssstyle())) {
            table += " style=\"" + panelTag.getCssstyle() + "\" ";
        }

        out.println(table + "><thead><tr>");
        // There is no null check here, so the tag needs a body.
        getJspBody().invoke(null);
        out.println("</tr></thead><tbody></tbody>");
        // Both inputs are written before </table>, inside the table element, which the selector
        // "#_<id>_dateview input[name=...]" in DataViewTag depends on.
        out.println("<input type='hidden' name='" + panelTag.getId() + "_fields_item' value='" + AESUtil.encrypt(JSON.toJSONString(items, true)) + "'/>");
        out.println("<input type='hidden' name='" + panelTag.getId() + "_fields_reflections' value='" + AESUtil.encrypt(JSON.toJSONString(reflections, true)) + "'/>");
        out.println("</table>");
        out.println(template(panelTag.getId()));

    }

    public List<String> getItems() {
        return items;
    }

    public void setItems(List<String> items) {
        this.items = items;
    }

    public List<String> getFormats() {
        return formats;
    }

    public void setFormats(List<String> formats) {
        this.formats = formats;
    }


    /**
     * Builds the helper registration and the row template from formats. For ["name##@@##",
     * "birth##@@##fmtDate"] and id "dataView", it registers {"fmtDate":fmtDate} and produces the
     * cells <td>{{:NAME}}</td><td>{{:~fmtDate(BIRTH)}}</td> inside script "_dataViewdataTmpl". The
     * format is written as a bare JavaScript identifier, so it must name a function defined on the
     * page.
     */
    public String template(String id) {
        String template = "";
        String helper = "<script type=\"text/javascript\">$.views.helpers({";
        for (String item : this.formats) {
            String[] items = item.split("##@@##");
            if (items.length == 2) {
                if (StringUtils.isNotBlank(items[1])) {
                    helper += "\"" + items[1] + "\":" + items[1] + ",";
                    template += "<td>{{:~" + items[1] + "(" + items[0].toUpperCase() + ")}}</td>";
                } else {
                    template += "<td>{{:" + items[0].toUpperCase() + "}}</td>";
                }
            } else {
                template += "<td>{{:" + items[0].toUpperCase() + "}}</td>";
            }
        }
        // Strips the comma left by the last helper entry. The prefix contains no comma, so this
        // happens only when at least one helper was added.
        if (helper.indexOf(",") > 0) {
            helper = helper.substring(0, helper.length() - 1);

        }
        helper += "});</script>";
        helper += "<script id=\"_" + id + "dataTmpl\" type=\"text/x-jsrender\">  <tr>" +
                template + "</tr></script> ";


        return helper;
    }

    public Map<String, Object> getReflections() {
        return reflections;
    }

    public void setReflections(Map<String, Object> reflections) {
        this.reflections = reflections;
    }
}
