/*
 * Renders a text field tag as a vui-textfield element string: inherited base attributes come
 * first, then placeholder and oninput read from the tag's attribute map. Each of those two is
 * written only when not blank, and is HTML-escaped unless escape is explicitly false.
 */
package com.taldelor.smartforms.taglib.vui;

import java.io.IOException;

import javax.servlet.jsp.JspException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * VUI文本框组件标签
 */
public final class VuiTextFieldTag extends VuiBaseComponent {
    /**
     * Overwritten from the attribute map on each render, so a value set through the setter does
     * not reach the output.
     */
    private String placeholder;
    /**
     * Only Boolean.FALSE turns escaping off; null and true both escape with escapeHtml4.
     */
    protected Boolean escape;
    protected String type = "text";
    protected String oninput;

    /**
     * 渲染标签内容
     *
     * @throws JspException
     * @throws IOException
     */
    @Override
    public String renderVuiTag() throws JspException, IOException {
        String baseAttrs = getBaseAttrStyles();
        String taghtml = "<vui-textfield ";
        if(StringUtils.isNotBlank(baseAttrs)){
            taghtml += baseAttrs;
        }
        // A missing attribute becomes "", which the blank check below drops; any other value is
        // written through toString.
        placeholder = tagAttributes.get("placeholder") == null ? "" : tagAttributes.get("placeholder").toString();

        if(StringUtils.isNotBlank(placeholder)){
            // Leading and trailing spaces keep attributes apart; with escaping on, a placeholder
            // of a"b is written as placeholder="a&quot;b".
            String output = " placeholder=\""+ (Boolean.FALSE.equals(escape) ? placeholder : StringEscapeUtils.escapeHtml4(placeholder)) +"\" ";
            taghtml += output;
        }
        // Read and escaped the same way as the placeholder, and likewise replaces any setter
        // value.
        oninput = tagAttributes.get("oninput") == null ? "" : tagAttributes.get("oninput").toString();
        if(StringUtils.isNotBlank(oninput)){
            String output = " oninput=\""+ (Boolean.FALSE.equals(escape) ? oninput : StringEscapeUtils.escapeHtml4(oninput)) +"\" ";
            taghtml += output;
        }

        // With no attributes added, the result is <vui-textfield ></vui-textfield>.
        taghtml+= "></vui-textfield>";
        return taghtml;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    /**
     * Gets the value of the escape property.
     *
     * @return possible object is {@link Boolean }
     */
    public Boolean getEscape() {
        return escape;
    }

    /**
     * Sets the value of the escape property.
     *
     * @param value
     *        allowed object is {@link Boolean }
     */
    public void setEscape(Boolean value) {
        this.escape = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getOninput() {
        return oninput;
    }

    public void setOninput(String oninput) {
        this.oninput = oninput;
    }
}
