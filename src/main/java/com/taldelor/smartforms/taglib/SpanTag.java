/*
 * Writes one span element directly to the JSP output, holding either a localized message for key
 * or the HTML-escaped checkedValue. A non-blank binding replaces name before init, and the base
 * field styles, if any, become span attributes. Localized text comes from
 * InternationContextService when the request's language cookie is blank, and otherwise from
 * DetInternationalizationService for that language.
 */
package com.taldelor.smartforms.taglib;

import com.taldelor.smartforms.exceptions.SmartformsException;
import com.taldelor.smartforms.service.DetInternationalizationService;
import com.taldelor.smartforms.service.InternationContextService;
import com.taldelor.smartforms.utils.HttpRequestUtils;
import com.opensymphony.xwork2.util.logging.Logger;
import com.opensymphony.xwork2.util.logging.LoggerFactory;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class SpanTag extends AbstractComponent {
	
	private static final Logger LOG = LoggerFactory.getLogger(SpanTag.class);
	
	private String key;
	
	protected String binding;
	
	public String getBinding() {
		return this.binding;
	}

	public void setBinding(String binding) {
		this.binding = binding;
	}
	
	/**
	 * If init throws SmartformsException, the error is logged and no span is written.
	 */
	@Override
	public void doTag() throws JspException, IOException {
		// binding is copied into name before init runs, so init already sees the replaced name.
		if(StringUtils.isNotBlank(this.binding)) {
			this.name=this.binding;
		}
		try {
			super.init();
		} catch (SmartformsException e) {
			LOG.error("Span标签控件渲染时发生异常！", e, new String[0]);
			return;
		}
		String tmp = getBaseFieldsStyles();
		String htmlTemplate = "<span>";
		if (StringUtils.isNotBlank(tmp)) {
			htmlTemplate = "<span  " + tmp + " >";
		}
		// The localized value is appended as returned, without the escaping applied to
		// checkedValue in the else branch.
		if(StringUtils.isNotBlank(this.key)) {
			String smartformLanguage = HttpRequestUtils.getCookieLanguage(this.request);
			String keyValue = "";
			//Cookie中无语言时使用InternationContextService取值，否则按该语言从DetInternationalizationService取值
			if(StringUtils.isBlank(smartformLanguage)){
				InternationContextService internationContextService = (InternationContextService) this.wac
				.getBean(InternationContextService.class);
				// initContext is called with only the request before each getMessage lookup.
				internationContextService.initContext(this.request, null, null, null);
				keyValue = internationContextService.getMessage(key);
			} else{
				DetInternationalizationService detInternationalizationService = (DetInternationalizationService) this.wac
				.getBean(DetInternationalizationService.class);
				keyValue = detInternationalizationService.getKeyValueByType(key,smartformLanguage);
			}
			htmlTemplate = htmlTemplate + keyValue;
		} else {
			htmlTemplate = htmlTemplate + StringEscapeUtils.escapeHtml4(this.checkedValue);
		}
		htmlTemplate = htmlTemplate + "</span>";
		JspWriter out = this.pageContext.getOut();
		out.print(htmlTemplate);
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
}
