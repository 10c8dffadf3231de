/*
 * Base class for JSP tags that accept any attribute. Every attribute is stored in tagAttributes by
 * setDynamicAttribute. doTag first replaces "value" with content from the stored document when it
 * finds a match, then asks the subclass's renderVuiTag for markup and prints it. Subclasses can
 * call getBaseAttrStyles to turn id, name, value, cssclass and cssstyle into HTML-escaped
 * attributes.
 */
package com.taldelor.smartforms.taglib.vui;

import com.taldelor.smartforms.entity.DatDocument;
import com.taldelor.smartforms.service.DatDocumentService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.DynamicAttributes;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * VUI组件标签基类
 * 标签的属性（含未声明的动态属性）存放在tagAttributes中，子类通过renderVuiTag()生成VUI组件标记；
 * 当前文档（request属性docUid）已存在时，value取文档中name字段的内容
 */
public abstract class VuiBaseComponent extends SimpleTagSupport implements DynamicAttributes {

    /**
     * 标签属性
     */
    protected Map<String, Object> tagAttributes = new HashMap<>();

    @Override
    public void setDynamicAttribute(String uri, String localName, Object value) throws JspException {
        // Attributes are keyed by local name only and the namespace uri is dropped, so a repeated
        // local name keeps the last value.
        tagAttributes.put(localName, value);
    }

    /**
     * 生成VUI组件标记
     */
    public abstract String renderVuiTag() throws JspException, IOException;

    @Override
    public void doTag() throws JspException, IOException {
        // The binding must run before rendering so that renderVuiTag and getBaseAttrStyles see the
        // document's value in tagAttributes.
        bindDocumentValue();
        String html = renderVuiTag();
        // A null result from the subclass prints nothing instead of the text "null".
        getJspContext().getOut().print(html == null ? "" : html);
    }

    /**
     * 组件基础属性：id、name、value，以及cssclass、cssstyle对应的class、style
     */
    public String getBaseAttrStyles() {
        // Null and blank attributes are skipped. Example: name "a&b" with a blank cssclass yields
        // ` name="a&amp;b" ` and no class attribute. Each pair carries a leading and a trailing
        // space, so adjacent pairs are separated by two spaces.
        StringBuilder sb = new StringBuilder();
        appendAttr(sb, "id", tagAttributes.get("id"));
        appendAttr(sb, "name", tagAttributes.get("name"));
        appendAttr(sb, "value", tagAttributes.get("value"));
        appendAttr(sb, "class", tagAttributes.get("cssclass"));
        appendAttr(sb, "style", tagAttributes.get("cssstyle"));
        return sb.toString();
    }

    /**
     * 文档已存在时，用文档中name字段的内容作为value
     */
    private void bindDocumentValue() {
        Object name = tagAttributes.get("name");
        // The binding is skipped when there is no usable name or when the context is not a
        // PageContext, because the request and servlet context come from PageContext.
        if (name == null || StringUtils.isBlank(name.toString()) || !(getJspContext() instanceof PageContext)) {
            return;
        }
        PageContext pageContext = (PageContext) getJspContext();
        WebApplicationContext wac = WebApplicationContextUtils.getWebApplicationContext(pageContext.getServletContext());
        // The docUid attribute may be a String or a String array. For an array only the first
        // element is used, and an empty array counts as no document.
        Object docUid = pageContext.getRequest().getAttribute("docUid");
        if (docUid instanceof String[]) {
            docUid = ((String[]) docUid).length > 0 ? ((String[]) docUid)[0] : null;
        }
        if (wac == null || docUid == null) {
            return;
        }
        // Spring's getBean throws if no bean named datDocumentService of this type exists. It does
        // not return null.
        DatDocument doc = wac.getBean("datDocumentService", DatDocumentService.class).load(docUid.toString());
        if (doc == null || doc.getDocumentData() == null || doc.getDocumentData().getDocumentElement() == null) {
            return;
        }
        // Only direct children of the root element are searched. The first element whose name
        // equals the tag's name wins, and its full text content, including nested text, becomes
        // value. Example: for <data><title>Hi</title></data> and name "title", value becomes "Hi".
        // When nothing matches, the value given on the tag is kept.
        NodeList children = doc.getDocumentData().getDocumentElement().getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && name.toString().equals(node.getNodeName())) {
                tagAttributes.put("value", node.getTextContent());
                return;
            }
        }
    }

    private static void appendAttr(StringBuilder sb, String attrName, Object attrValue) {
        // Escaping with escapeHtml4 keeps quotes and angle brackets in values from breaking out of
        // the attribute.
        if (attrValue != null && StringUtils.isNotBlank(attrValue.toString())) {
            sb.append(" ").append(attrName).append("=\"")
                    .append(StringEscapeUtils.escapeHtml4(attrValue.toString())).append("\" ");
        }
    }
}
