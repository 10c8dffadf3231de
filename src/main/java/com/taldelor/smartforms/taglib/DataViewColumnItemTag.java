/*
 * Declares one column of a data view table: it writes a <th> header cell and registers the column
 * with its enclosing DataViewColumnTag. The parent collects a "binding as alias" select item and
 * an "alias##@@##format" entry, which it later turns into the row template. When reflection is
 * set, it also collects a mapping from the upper-cased alias to that reflection. The parent cast
 * requires the tag to sit directly inside a DataViewColumnTag.
 */
package com.taldelor.smartforms.taglib;

import com.opensymphony.xwork2.util.logging.Logger;
import com.opensymphony.xwork2.util.logging.LoggerFactory;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.JspTag;

import org.apache.commons.lang3.StringUtils;

/**
 * 数据模板查询字段
 *
 */
@SuppressWarnings("all")
public class DataViewColumnItemTag extends AbstractComponent {
    private static final Logger LOG = LoggerFactory.getLogger(DataViewColumnItemTag.class);
    private String title;
    private String binding;
    private String alias;
    private String format;
    private String reflection;

    @Override
    public void doTag() throws JspException, IOException {
        ((PageContext) getJspContext()).getServletContext();
        pageContext = (PageContext) getJspContext();
        JspWriter out = pageContext.getOut();
        request = (HttpServletRequest) pageContext.getRequest();
        JspTag parent = getParent();
        DataViewColumnTag panelTag = (DataViewColumnTag) parent;
        if (StringUtils.isBlank(format)) {
            // A blank format becomes "", so the entry reads e.g. "name##@@##". Split drops the
            // trailing empty part, giving one element, and DataViewColumnTag then renders a plain
            // {{:NAME}} cell.
            format = "";
        }
        if (StringUtils.isNotBlank(reflection)) {
            // alias must be set, because toUpperCase is called on it here and below. The key is
            // upper-cased to match the data-field attribute and the template field names.
            panelTag.getReflections().put(alias.toUpperCase(), reflection);
        }
        // For example, binding "t.user_name" with alias "userName" adds "t.user_name as userName".
        panelTag.getItems().add(binding + " as " + alias);
        panelTag.getFormats().add(alias + "##@@##" + format);

        // The header uses the upper-cased alias, as the row template does, so header and cell keys
        // agree.
        String th = "<th data-field='" + alias.toUpperCase() + "'";

        if (StringUtils.isNotBlank(this.cssclass)) {
            th += " class=\"" + this.cssclass + "\" ";
        }
        if (StringUtils.isNotBlank(this.cssstyle)) {
            th += " style=\"" + this.cssstyle + "\" ";
        }

        out.println(th + ">");

        out.println(title);
        out.println("</th>");

    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    public String getBinding() {
        return binding;
    }

    public void setBinding(String binding) {
        this.binding = binding;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getReflection() {
        return reflection;
    }

    public void setReflection(String reflection) {
        this.reflection = reflection;
    }
}
