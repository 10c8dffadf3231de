/*
 * Renders a script block for a SQL data view from the column entries collected while this tag's
 * body runs. It writes the parent view's query conditions and a _runDatagrid function that builds
 * one row of column definitions. It also joins each entry's "banding" value into a comma list and
 * stores that list on the parent SqlDataViewTag. The emitted queryParams function then sends that
 * list AES-encrypted, together with the parent's order, sql and optional cls. View type "2" feeds
 * the columns to a bootstrapTable with paging. View type "1" builds the query parameters first and
 * passes both to the datagrid function, and any other type gets only the column function.
 */
package com.taldelor.smartforms.taglib.sqlView;

import com.alibaba.fastjson.JSON;
import com.taldelor.smartforms.taglib.AbstractComponent;
import com.taldelor.smartforms.utils.AESUtil;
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
import javax.servlet.jsp.tagext.JspTag;

import org.apache.commons.lang3.StringUtils;

public class SqlViewColumnTag extends AbstractComponent {
    private static final Logger LOG = LoggerFactory.getLogger(SqlViewColumnTag.class);

    /**
     * Column entries added while the body runs; each map is read by the keys field, title, width,
     * hidden, format and banding.
     */
    private List<Map<String, Object>> items = new ArrayList<>();

    /**
     * 执行标签操作
     *
     * @throws JspException
     * @throws IOException
     */
    @Override
    public void doTag() throws JspException, IOException {
        pageContext = (PageContext) getJspContext();
        request = (HttpServletRequest) pageContext.getRequest();

        JspTag parent = getParent();
        JspWriter out = pageContext.getOut();
        // The cast throws ClassCastException unless this tag sits directly inside a
        // SqlDataViewTag.
        SqlDataViewTag panelTag = (SqlDataViewTag) parent;
        String fields = "";
        //执行标签体，必须手工调用，否则子标签不生效
        if (getJspBody() != null) {
            // The body must run before the loops below, because nested tags fill items only then;
            // a null writer sends their output to the page's writer.
            getJspBody().invoke(null);
        }
        String html = "<script type=\"text/javascript\">";
        //输出标签内容
        out.print(html);


        // querys becomes a page-level JavaScript variable, and queryParams later writes each
        // condition's current input value into it.
        out.print("var querys=" + JSON.toJSONString(panelTag.getConditions()) + ";");
        html = " function _runDatagrid(){";
        html += " var columns=[];var array =[];";
        //定义标签中的列
        for (int i = 0; i < items.size(); i++) {
            // Placeholder objects give the indexed assignments below something to set properties
            // on.
            html += "  array.push({field:'',title:'',width:''});";
        }
        html += " columns.push(array);";
        html += " var fields='';";
        for (int i = 0; i < items.size(); i++) {
            //初始化列属性
            html += "columns[0][" + i + "]['field']='" + String.valueOf(items.get(i).get("field")).toUpperCase() + "';";
            html += "columns[0][" + i + "]['title']='" + items.get(i).get("title") + "';";
            html += "columns[0][" + i + "]['width']='" + items.get(i).get("width") + "';";
            // The hidden value is emitted unquoted as a JavaScript literal; a missing key is null,
            // which is not "", so it is written as null.
            if (!"".equals(items.get(i).get("hidden"))) {
                html += "columns[0][" + i + "]['hidden']=" + items.get(i).get("hidden") + ";";
            }
            // The format value is emitted unquoted, so it must be a JavaScript function name or
            // expression; a non-String value fails the cast.
            if (StringUtils.isNotBlank((String) items.get(i).get("format"))) {
                html += "columns[0][" + i + "]['formatter']=" + items.get(i).get("format") + ";";
            }
            html += "columns[0][" + i + "]['align']='center';";
            // Banding values A and B give "A,B," here, and the substring below drops the final
            // comma to leave "A,B".
            fields += items.get(i).get("banding") + ",";
        }
        // With no items, fields is empty and substring(0, -1) throws
        // StringIndexOutOfBoundsException.
        panelTag.setItems(fields.substring(0, fields.length() - 1));
        html += " return columns; ";
        html += "} ";


        if ("2".equals(panelTag.getViewType())) {
            html += "$(function(){ var  col=_runDatagrid(); ";
            html += " datagrid" + panelTag.getUuid() + "(col[0]); ";
            for (int i = 0; i < items.size(); i++) {
                // Only the text "true", in any letter case, hides a column; any other value leaves
                // it visible.
                if (Boolean.valueOf(items.get(i).get("hidden") + "")) {
                    html += "  $('#table_list" + panelTag.getUuid() + "').bootstrapTable('hideColumn', '" + String.valueOf(items.get(i).get("field")).toUpperCase() + "');";
                }
            }
            html += "});";


            // params comes from bootstrapTable; pageNumber and pageSize become the page and rows
            // entries.
            html += "function queryParams(params)" +
                    "{var tmp='';for(tmp in querys){var obj=querys[tmp]; " +
                    " querys[tmp]['value']=$('#'+querys[tmp]['id']).val(); } " +
                    "var temp={ " +
                    "\"querys\":JSON.stringify(querys), " +
                    "\"showfields\":\"" + AESUtil.encrypt(panelTag.getItems()) + "\"," +
                    "\"page\": params.pageNumber," +
                    "\"rows\": params.pageSize," +
                    "\"order\":\"" + AESUtil.encrypt(panelTag.getOrder()) + "\"," +
                    "\"view\":\"" + AESUtil.encrypt(panelTag.getSql()) + "\",";
            // The cls entry is sent only when cls is neither null nor empty.
            if (StringUtils.isNoneEmpty(panelTag.getCls())) {
                html += "\"cls\":\"" + AESUtil.encrypt(panelTag.getCls()) + "\",";
            }
            // viewType is written unquoted, so the client receives it as a number.
            html += "\"viewType\":" + panelTag.getViewType() + "};" +
                    "  return temp;" +
                    "}";
        } else if ("1".equals(panelTag.getViewType())) {
            //构造查询条件参数
            html += "function queryParams(){var tmp='';for(tmp in querys){ var obj=querys[tmp];  if(querys[tmp]['inputType']!='date'){  querys[tmp]['value']=$('#'+querys[tmp]['id']).val();  }else{ querys[tmp]['value']=$('#'+querys[tmp]['id']).datebox(\"getValue\");} } " +
                    "var temp={ " +
                    "\"querys\":JSON.stringify(querys), " +
                    "\"showfields\":\"" + AESUtil.encrypt(panelTag.getItems()) + "\"," +
                    "\"order\":\"" + AESUtil.encrypt(panelTag.getOrder()) + "\"," +
                    "\"view\":\"" + AESUtil.encrypt(panelTag.getSql()) + "\",";
            if (StringUtils.isNoneEmpty(panelTag.getCls())) {
                html += "\"cls\":\"" + AESUtil.encrypt(panelTag.getCls()) + "\",";
            }
            html += "\"viewType\":" + panelTag.getViewType() + "};" +
                    "  return temp;" +
                    "}";

            // Unlike type "2", the parameters are built once at page load and the whole column
            // array is passed rather than its first row.
            html += "$(function(){ var  col=_runDatagrid();  var  query=queryParams();  datagrid" + panelTag.getUuid() + "(col,query); " +
                    "});";
        }


        html += "</script>";
        // The whole script body is written in one print, after the opening tag printed earlier.
        out.print(html);

    }

    public List<Map<String, Object>> getItems() {
        return items;
    }

    public void setItems(List<Map<String, Object>> items) {
        this.items = items;
    }
}
