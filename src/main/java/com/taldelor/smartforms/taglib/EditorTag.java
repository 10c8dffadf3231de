/*
 * Renders a rich text editor field: a textarea holding the escaped checked value, followed by a
 * script that calls UE.getEditor on the textarea's id with the configured width and height. Base
 * init must succeed first; on failure the error is logged and nothing is rendered. The markup is
 * passed to renderHTML with checkedValue as both value and text.
 */
package com.taldelor.smartforms.taglib;

import com.taldelor.smartforms.exceptions.SmartformsException;
import com.opensymphony.xwork2.util.logging.Logger;
import com.opensymphony.xwork2.util.logging.LoggerFactory;

import java.io.IOException;

import javax.servlet.jsp.JspException;

public class EditorTag extends AbstractComponent {
  private static final Logger LOG = LoggerFactory.getLogger(EditorTag.class);

  /**
   * 宽度
   */
  private String width = "100%";

  /**
   * 高度
   */
  private String height = "400";

  @Override
  public void doTag() throws JspException, IOException {

    try {
      super.init();
    } catch (SmartformsException e) {
      LOG.error("富文本编辑器控件渲染时发生异常！", e);
      return;
    }

    // The script is appended after the textarea, so the element with this id already exists in the
    // page when the inline script runs.
    String editor = new StringBuilder()
        .append("<script type=\"text/javascript\"> UE.getEditor('").append(id)
        .append("',{ initialFrameWidth : '").append(width)
        .append("', initialFrameHeight: '").append(height)
        .append("'});</script>").toString();

    String fieldsStyle = this.getBaseFieldsStyles();

    String renderHtml = new StringBuilder().append("<textarea name=\"")
        .append(name).append("\" id=\"").append(id).append("\"  ")
        .append(fieldsStyle).append(">").append(escapeHtml(checkedValue)).append("</textarea>")
        .toString();

    renderHtml = renderHtml + editor;

    renderHTML(wac, documentId, renderHtml, request, checkedValue, checkedValue,
        pageContext);

  }

  /**
   * Replaces & first to avoid double escaping; single quotes are kept because the text sits in the
   * textarea body, not in an attribute. A null value becomes the text null.
   */
  private static String escapeHtml(Object input) {
    String s = String.valueOf(input);
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;");
  }

  public String getWidth() {
    return width;
  }

  public void setWidth(String width) {
    this.width = width;
  }

  public String getHeight() {
    return height;
  }

  public void setHeight(String height) {
    this.height = height;
  }

}
