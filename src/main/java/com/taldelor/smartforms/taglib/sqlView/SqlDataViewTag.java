/*
 * Emits the markup and inline script for a list whose data comes from an SQL view. doTag fills in
 * defaults for uuid, viewType and order, opens a wrapper div and renders the tag body so child
 * tags can write their own markup and set fields through the setters. It then prints three
 * JavaScript functions whose names end in the uuid, and these call sqlViewRender with the
 * view.action URL and the holder element id. doTag itself reads only uuid, viewType and order; the
 * other fields are only exposed through getters and setters.
 */
package com.taldelor.smartforms.taglib.sqlView;

import com.taldelor.smartforms.taglib.AbstractComponent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.apache.commons.lang3.StringUtils;

/**
 * SQL视图控件：以sql为数据源的列表，子标签为查询条件（SqlQueryTag）和列（SqlViewColumnTag）
 * viewType为1时表格画在datagrid<uuid>中，为2时画在table_list<uuid>中；数据取自/console/sqlViewTag/view.action
 */
public class SqlDataViewTag extends AbstractComponent {

    /**
     * 查询条件，由SqlQueryTag设置，各SqlQueryConditionTag加入
     */
    private List<Map<String, String>> conditions = new ArrayList<Map<String, String>>();

    /**
     * 查询字段，由SqlViewColumnTag设置，如 a as A,b as B
     */
    private String items;

    /**
     * 控件标识，用于命名页面元素和脚本函数
     */
    private String uuid;

    /**
     * 视图类型 1:easyUI 2:bootstrap
     */
    private String viewType;

    /**
     * 数据源sql
     */
    private String sql;

    /**
     * 排序，default为不排序
     */
    private String order;

    /**
     * 查询结果的处理类（execute(List)方法）
     */
    private String cls;

    @Override
    public void doTag() throws JspException, IOException {
        // pageContext and request are fields inherited from AbstractComponent, so they must be set
        // here before the body runs.
        pageContext = (PageContext) getJspContext();
        request = (HttpServletRequest) pageContext.getRequest();
        JspWriter out = pageContext.getOut();

        // The uuid is the suffix of the holder id and of every generated function name, so two
        // tags on one page without a uuid still get distinct names. Removing the dashes leaves 32
        // hex characters, which keeps names like datagrid<uuid> valid JavaScript identifiers.
        if (StringUtils.isBlank(uuid)) {
            uuid = UUID.randomUUID().toString().replace("-", "");
        }
        // Only the exact string "2" selects the bootstrap layout. Any other value, for example
        // "3", is handled like 1 (the holder becomes datagrid<uuid>), but it is still passed
        // through unchanged to sqlViewRender.
        if (StringUtils.isBlank(viewType)) {
            viewType = "1";
        }
        if (StringUtils.isBlank(order)) {
            order = "default";
        }
        String url = request.getContextPath() + "/console/sqlViewTag/view.action";

        // 表格由 scripts/formctrl/dataview.js 的 sqlViewRender 画出(分页、查询条件)；查询参数由SqlViewColumnTag的queryParams()生成
        StringBuilder script = new StringBuilder("<script type=\"text/javascript\">");
        // Example: viewType "2" with uuid "ab12" gives holder "table_listab12"; viewType "1" gives
        // "datagridab12".
        String holder = ("2".equals(viewType) ? "table_list" : "datagrid") + uuid;
        out.println("<div>");
        // Invoking with a null writer sends the children's output straight to the page's out,
        // placing it between the opening div and the script.
        if (getJspBody() != null) {
            getJspBody().invoke(null);
        }
        // The close has to come after the body, so that the child markup ends up inside the
        // wrapper div.
        if ("2".equals(viewType)) {
            out.println("</div>");
        }
        // SqlQueryTag在viewType为1时多输出一个</div>，与此处的<div>闭合
        script.append("function datagrid").append(uuid).append("(columns,query){")
                .append("sqlViewRender('").append(url).append("','").append(holder).append("',columns,'").append(viewType).append("',1);}");
        // searchInfo passes null where datagrid forwards its columns argument; otherwise the two
        // calls are identical.
        script.append("function searchInfo").append(uuid).append("(){")
                .append("sqlViewRender('").append(url).append("','").append(holder).append("',null,'").append(viewType).append("',1);}");
        // The null check means resetValue does nothing when no element with id query<uuid> was
        // rendered.
        script.append("function resetValue").append(uuid).append("(){")
                .append("var form=document.getElementById('query").append(uuid).append("');")
                .append("if(form){form.reset();}}");
        script.append("</script>");
        // The script is printed after all of the markup, so the holder element already exists in
        // the page above it.
        out.println(script.toString());
    }

    public List<Map<String, String>> getConditions() {
        return conditions;
    }

    public void setConditions(List<Map<String, String>> conditions) {
        this.conditions = conditions;
    }

    public String getItems() {
        return items;
    }

    public void setItems(String items) {
        this.items = items;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public String getCls() {
        return cls;
    }

    public void setCls(String cls) {
        this.cls = cls;
    }
}
