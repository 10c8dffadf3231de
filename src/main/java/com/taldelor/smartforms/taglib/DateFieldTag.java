/*
 * Renders a form date field as an EasyUI datebox input. It first calls the base init. If that
 * throws SmartformsException, it logs the error and writes nothing. Otherwise it builds the input
 * from the base field styles, the formatter placed in data-options, and the HTML-escaped value,
 * and passes the markup with checkedValue to the base renderHTML.
 */
package com.taldelor.smartforms.taglib;

import com.taldelor.smartforms.exceptions.SmartformsException;
import com.opensymphony.xwork2.util.logging.Logger;
import com.opensymphony.xwork2.util.logging.LoggerFactory;

import java.io.IOException;

import javax.servlet.jsp.JspException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * <h3>表单日期字段。</h3>
 * </p>
 *
 */
@SuppressWarnings("all")
public class DateFieldTag extends AbstractComponent {

    private static final Logger logger = LoggerFactory.getLogger(DateFieldTag.class);

    // 自定义日期样式
    protected String formatter;
    // 自定义日期解析器
    protected String parser;

    public String getFormatter() {
        return formatter;
    }

    public void setFormatter(String formatter) {
        this.formatter = formatter;
    }

    public String getParser() {
        return parser;
    }

    public void setParser(String parser) {
        this.parser = parser;
    }

    @Override
    public void doTag() throws JspException, IOException {
        try {
            super.init();
        } catch (SmartformsException e) {
            logger.error("日期框控件渲染时发生异常！", e);
            // Returning here skips rendering entirely, so a failed init leaves no field on the
            // page.
            return;
        }

        String html = "";
        html = "<input class=\"easyui-datebox\" ";

        String fieldsStyle = super.getBaseFieldsStyles();
        html += "  " + fieldsStyle + "  ";

        String dataOptions = "";
        // formatter is copied unchanged into the data-options attribute, so it must already be
        // written in that attribute's option syntax. When it is blank, the attribute is empty.
        if (StringUtils.isNotBlank(formatter)) {
            dataOptions += formatter;
        }

        html += "  data-options=\"" + dataOptions + "\" ";

        // escapeHtml4 turns quotes and angle brackets into entities, so the value cannot end the
        // attribute early.
        html += " value=\"" + StringEscapeUtils.escapeHtml4(value) + "\"  />";

        super.renderHTML(wac, documentId, html, request, checkedValue,checkedValue, pageContext);
    }


}
