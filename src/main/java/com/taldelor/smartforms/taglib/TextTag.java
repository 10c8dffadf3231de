/*
 * Writes localized or literal text to the page. When name is set, it is looked up as a message key
 * through the internationContextService bean. The placeholders are then filled from params, which
 * child TextParamsTag tags fill while the body runs. Otherwise value is printed as it is. The
 * output ends with a line break because println is used.
 */
package com.taldelor.smartforms.taglib;

import com.taldelor.smartforms.exceptions.SmartformsException;
import com.taldelor.smartforms.service.InternationContextService;
import com.opensymphony.xwork2.util.logging.Logger;
import com.opensymphony.xwork2.util.logging.LoggerFactory;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

import org.apache.commons.lang3.StringUtils;

public class TextTag extends AbstractComponent {

	private static final Logger LOG = LoggerFactory.getLogger(TextTag.class);

	/**
	 * This list is public so nested TextParamsTag tags can append to it. It is filled during body
	 * invocation and read only after that.
	 */
	public List<String> params = new ArrayList<String>();

	@Override
	public void doTag() throws JspException, IOException {
		try {

			init();
		} catch (SmartformsException e) {
			LOG.error("资源文件文本框控件渲染时发生异常！", e);
			return;
		}
		if (this.getJspBody() != null) {
			// Invoking the body before the lookup lets the nested params tags add their arguments.
			// Any text in the body goes to the current page writer.
			this.getJspBody().invoke(null);
		}
		String htmlTemplate = "";
		if (StringUtils.isNotBlank(this.name)) {

			InternationContextService internationContextService = (InternationContextService) this.wac.getBean("internationContextService", InternationContextService.class);
			internationContextService.initContext(request, null, null, null);
			String keyValue = internationContextService.getMessage(name);
			htmlTemplate += keyValue;
			String[] initParams = new String[params.size()];
			for (int i = 0; i < params.size(); i++) {
				initParams[i] = params.get(i);
			}
			// If the message is "Hello {0}, {1} items" and params holds "Ann" and "3", the result
			// is "Hello Ann, 3 items". A placeholder with no matching argument, such as {1} when
			// there is only one param, stays as written.
			String tmp = MessageFormat.format(htmlTemplate, initParams);
			htmlTemplate = tmp;

		} else {
			// Without a name, params are not used at all.
			htmlTemplate += value;
		}

		JspWriter out = pageContext.getOut();
		out.println(htmlTemplate);
	}

	public List<String> getParams() {
		return params;
	}

	public void setParams(List<String> params) {
		this.params = params;
	}

}
