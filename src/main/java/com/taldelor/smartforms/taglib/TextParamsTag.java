/*
 * Supplies one message argument to an enclosing TextTag. After init(), a non-blank value is
 * appended to the direct parent's params list, but only if that parent is a TextTag. The parent
 * runs its body before formatting, so these tags fill {0}, {1} and so on in the order they appear.
 */
package com.taldelor.smartforms.taglib;

import com.taldelor.smartforms.exceptions.SmartformsException;
import com.opensymphony.xwork2.util.logging.Logger;
import com.opensymphony.xwork2.util.logging.LoggerFactory;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.JspTag;

import org.apache.commons.lang3.StringUtils;

public class TextParamsTag extends AbstractComponent {
	private static final Logger LOG = LoggerFactory.getLogger(TextParamsTag.class);

	@Override
	public void doTag() throws JspException, IOException {
		try {

			init();
		} catch (SmartformsException e) {
			LOG.error("资源文件文本标签参数控件渲染时发生异常！",e);
			return;
		}
		JspTag parent = this.getParent();
		if (parent != null && parent instanceof TextTag) {
			TextTag textTag = (TextTag) parent;
			// Blank values are skipped, so every later argument moves down one index.
			if (StringUtils.isNotBlank(this.value)) {
				textTag.params.add(this.value);
			}
		}
	}
}
