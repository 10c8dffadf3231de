/*
 * Outer tag of a data view. It writes links for the paginator, select2 and bootstrap-table assets,
 * then runs its body, where the query and column tags render and push data back into this tag. It
 * then writes the pager bar and an inline script. The script defines _<id>_reset and _<id>_querys.
 * _<id>_querys gathers each condition field's current value into params.querys and calls
 * dataViewRenderDataQuery with the view action URL, the template id, the table id and the pager
 * id. The order, form name and relate values are AES-encrypted before they go into params. When
 * initLoad is "enabled", the first query runs on document ready.
 */
package com.taldelor.smartforms.taglib;

import com.alibaba.fastjson.JSON;
import com.taldelor.smartforms.utils.AESUtil;
import com.taldelor.smartforms.utils.HttpRequestUtils;
import com.opensymphony.xwork2.util.logging.Logger;
import com.opensymphony.xwork2.util.logging.LoggerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.apache.commons.lang3.StringUtils;

/**
 * JS自定义数据模板
 */
@SuppressWarnings("all")
public class DataViewTag extends AbstractComponent {
    private static final Logger LOG = LoggerFactory.getLogger(DataViewTag.class);
    /**
     * Filled by a nested DataQueryTag while the body runs, and serialized into the script only
     * afterwards.
     */
    private List<Map<String, String>> conditions = new ArrayList<Map<String, String>>();
    private String formName;
    private String relate;
    private String rows;
    private String order;
    /**
     * Only the exact string "enabled" triggers the first query. Any other value, blank included,
     * leaves loading to the user.
     */
    private String initLoad = "enabled";  //自动加载
    private int height = 400;

    @Override
    public void doTag() throws JspException, IOException {

        pageContext = (PageContext) getJspContext();

        request = (HttpServletRequest) pageContext.getRequest();
        HttpRequestUtils.isMobile(request);
        String path = request.getContextPath();
        JspWriter out = pageContext.getOut();

        if (StringUtils.isBlank(cssclass)) {
            cssclass = "";
        }
        if (StringUtils.isBlank(relate)) {
            relate = "";
        }
        if (StringUtils.isBlank(id)) {
            // Every element id and generated function name is built from id, so two data views on
            // one page need distinct ids.
            id = "dataView";
        }
        if (StringUtils.isBlank(order)) {
            order = "default";
        }

        if (StringUtils.isBlank(rows)) {
            rows = "20";
        }

        // rows is a comma-separated list of page sizes. "20,50,100" gives three options, and the
        // first one is selected, so the first query asks for 20 rows. Blank parts are skipped, so
        // "20,,50" gives two options.
        String[] pageLists = rows.split(",");
        String pageOpt = "";
        for (String pageList : pageLists) {
            if (StringUtils.isNotBlank(pageList)) {
                pageOpt += "<option value='" + pageList + "'>" + pageList + "</option>";
            }
        }

        // The random number is appended to the paginator stylesheet and script URLs, so each
        // render requests them afresh rather than from the cache.
        double random = Math.random();

        out.println("<link href=\"" + path + "/styles/jqPaginator.css?id=" + random + "\"  rel=\"stylesheet\" type=\"text/css\" />");
        out.println("<script type=\"text/javascript\" src=\"" + path + "/scripts/jqPaginator.js?id=" + random + "\"></script>");
        out.println("<link href='" + request.getContextPath() + "/scripts/select2/select2.min.css' rel='stylesheet' />");
        out.println("<script src='" + request.getContextPath() + "/scripts/select2/select2.min.js'></script>");
        out.println("<link href='" + request.getContextPath() + "/styles/bootstrap/bootstrap-table.min.css' rel='stylesheet' />");
        out.println("<script src='" + request.getContextPath() + "/styles/bootstrap3/js/bootstrap.min.js'></script>");
        out.println("<script src='" + request.getContextPath() + "/styles/bootstrap/bootstrap-table.min.js'></script>");
        out.println("<div>");

        // The body must run before the pager and the script. Children fill conditions here, and
        // the table holding the hidden inputs is written before the script that reads them. A
        // missing body makes this throw.
        getJspBody().invoke(null);
        out.println("</div><div id='" + id + "Page' style=\"float:right\">" +
                "<ul class=\"pagination\" id='_" + id + "_pagetool'></ul>" +
                "<ul class=\"pagination\">" +
                "<li class=\"page\">" +
                "<a href=\"javascript:;\"><select  id='_" + id + "_pageList' onchange=' _" + id + "_querys()' style='width: 60px;margin:0px;padding:0px;height:20px;border:none;'>" + pageOpt + "</select></a>" +
                "</li>" +
                "<li class=\"page\">" +
                "<a href=\"javascript:;\">共<span id='_" + id + "_pagetool_count'></span>条记录</a>" +
                "</li>" +
                "</ul>" +
                "</div>");

        out.println("<script type='text/javascript'>");
        // Each generated function redeclares its own fields from the same JSON, so values
        // collected by one call do not carry over to the next.
        out.println("var fields=" + JSON.toJSONString(this.conditions, true) + "; ");
        // formName and relate are joined with "####" before encryption. The fields, reflections
        // and row values are read once when the script runs, and row is read again in each query.
        out.println("var params = {order:'" + AESUtil.encrypt(order) + "',view:'" + AESUtil.encrypt(this.formName + "####" + this.relate) + "'," +
                "reflections:$(\"#_" + id + "_dateview input[name='" + id + "_fields_reflections']\").val()" +
                ",fields:$(\"#_" + id + "_dateview input[name='" + id + "_fields_item']\").val()," +
                "page:1,row:$('#_" + id + "_pageList').val()," +
                "querys:''};");

        // Reset treats a condition whose name starts with "date" as a datebox and clears it; any
        // other condition is cleared with val(''). Each condition map therefore needs name and id
        // keys.
        out.print(" function _" + id + "_reset(){" +
                "var fields=" + JSON.toJSONString(this.conditions, true) + "; ");
        out.print("var tmp='';");
        out.print("for(tmp in fields){");
        out.print("var obj=fields[tmp];");
        out.print("var name=obj.name;");
        out.print(" name=name.substring(0,4);");
        out.print(" if(name=='date'){");
        out.print("fields[tmp].value=$('#'+obj.id).datebox('setValue','');");
        out.print(" }else{");
        out.print("fields[tmp].value=$('#'+obj.id).val('');");
        out.print("}");
        out.print("}}");

        // Same loop as reset, but it reads the values, serializes the conditions into
        // params.querys and refreshes the page size from the select before rendering.
        out.print(" function _" + id + "_querys(){" +
                "var fields=" + JSON.toJSONString(this.conditions, true) + "; ");
        out.print("var tmp='';");
        out.print("for(tmp in fields){");
        out.print("var obj=fields[tmp];");
        out.print("var name=obj.name;");
        out.print(" name=name.substring(0,4);");
        out.print(" if(name=='date'){");
        out.print("fields[tmp].value=$('#'+obj.id).datebox('getValue'); ;");
        out.print(" }else{");
        out.print("fields[tmp].value=$('#'+obj.id).val();");
        out.print("}");
        out.print("}");
        out.print("params.querys=JSON.stringify(fields);");
        out.print("params.row=$('#_" + id + "_pageList').val();");


        out.println("dataViewRenderDataQuery('" + path + "/console/dataViewTag/view.action',\"_" + id + "dataTmpl\",'_" + id + "_dateview',params,'_" + id + "_pagetool');");
        out.print("}");

        out.println("$(function(){");
        if ("enabled".equals(this.initLoad)) {
            out.println("_" + id + "_querys();");
        }

        out.println("});</script>");


    }


    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public String getRelate() {
        return relate;
    }

    public void setRelate(String relate) {
        this.relate = relate;
    }

    public String getRows() {
        return rows;
    }

    public void setRows(String rows) {
        this.rows = rows;
    }


    public List<Map<String, String>> getConditions() {
        return conditions;
    }

    public void setConditions(List<Map<String, String>> conditions) {
        this.conditions = conditions;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public String getInitLoad() {
        return initLoad;
    }

    public void setInitLoad(String initLoad) {
        this.initLoad = initLoad;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
