/*
 * Renders the query area of a data view: a wrapper div whose id comes from the enclosing
 * DataViewTag, the tag body, and a search button and a reset button. doTag casts its parent to
 * DataViewTag, so the tag must sit directly inside one. After the body has run, it passes its
 * conditions list to the parent. The parent embeds that list as JSON in the _<id>_querys and
 * _<id>_reset scripts, which are the functions these buttons call.
 */
package com.taldelor.smartforms.taglib;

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

/**
 * 数据模板查询条件
 *
 */
@SuppressWarnings("all")
public class DataQueryTag extends AbstractComponent {
    private static final Logger LOG = LoggerFactory.getLogger(DataQueryTag.class);
    /**
     * Starts empty and is handed to the parent after the body runs, so the parent's scripts see an
     * empty JSON array unless something fills it or calls setConditions first.
     */
    private List<Map<String, String>> conditions = new ArrayList<Map<String, String>>();
    private String searchValue;
    private String resetValue;

    @Override
    public void doTag() throws JspException, IOException {
        pageContext = (PageContext) getJspContext();
        request = (HttpServletRequest) pageContext.getRequest();
        JspTag parent = getParent();
        // A parent of any other type makes this cast throw ClassCastException.
        DataViewTag panelTag = (DataViewTag) parent;

        if (StringUtils.isBlank(cssclass)) {
            // A blank class falls back to "wrap_search", and the default is kept in the field.
            cssclass = "wrap_search";
        }


        JspWriter out = pageContext.getOut();
        out.print("<div><div id=\"_" + panelTag.getId() + "_query\" class=\"" + cssclass + "\">");

        if (getJspBody() != null) {
            getJspBody().invoke(null);
        }
        out.print("</div>" + queryBtn(panelTag.getId()) + "</div>");
        // This runs after the body so that conditions added by the body are included. DataViewTag
        // serializes the list only after its own body returns, so the list reaches it in time.
        panelTag.setConditions(conditions);

    }

    /**
     * Builds the button bar for the given view id. For parentId "dataView", the first link calls
     * _dataView_querys() and the second calls _dataView_reset(). Blank labels are replaced by the
     * Chinese defaults for search and reset, and those defaults are stored back into the fields.
     */
    public String queryBtn(String parentId) {

        if (StringUtils.isBlank(resetValue)) {
            resetValue = "重置";
        }
        if (StringUtils.isBlank(searchValue)) {
            searchValue = "查询";
        }


        String btn = "<div id='_viewQueryBtn'> <div id='_viewQueryBtn_left' style=\"float:right; padding-right:40px;padding:10px\"><a href=\"#\" class=\"easyui-linkbutton\"  onclick=\"_" + parentId + "_querys()\">" + searchValue + "</a>" +
                "&nbsp;<a href=\"#\" class=\"easyui-linkbutton\"  onclick=\"_" + parentId + "_reset()\">" + resetValue + "</a>"
                + "</div></div>";
        return btn;
    }


    public List<Map<String, String>> getConditions() {
        return conditions;
    }

    public void setConditions(List<Map<String, String>> conditions) {
        this.conditions = conditions;
    }

    public String getSearchValue() {
        return searchValue;
    }

    public void setSearchValue(String searchValue) {
        this.searchValue = searchValue;
    }

    public String getResetValue() {
        return resetValue;
    }

    public void setResetValue(String resetValue) {
        this.resetValue = resetValue;
    }
}
