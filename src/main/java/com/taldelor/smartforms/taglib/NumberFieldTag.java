/*
 * Renders an EasyUI numberbox text input for a form field, putting the tag's precision, max and
 * min fields into HTML attributes. After super.init() prepares the shared context, doTag builds
 * the markup and hands it to renderHTML for output. If init fails, the error is logged and nothing
 * is written.
 */
package com.taldelor.smartforms.taglib;

import com.taldelor.smartforms.exceptions.SmartformsException;
import com.opensymphony.xwork2.util.logging.Logger;
import com.opensymphony.xwork2.util.logging.LoggerFactory;

import java.io.IOException;

import javax.servlet.jsp.JspException;

import org.apache.commons.lang3.StringUtils;

public class NumberFieldTag extends AbstractComponent {

	private static final Logger LOG = LoggerFactory.getLogger(NumberFieldTag.class);

	protected double min = 0.0D;

	protected double max = 1000000000.0D;

	protected int precision = 0;

	public NumberFieldTag() {
	}

	public double getMin() {
		return this.min;
	}

	public void setMin(double min) {
		this.min = min;
	}

	public double getMax() {
		return this.max;
	}

	public void setMax(double max) {
		this.max = max;
	}

	public int getPrecision() {
		return this.precision;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	public void doTag() throws JspException, IOException {
		try {
			super.init();
		} catch (SmartformsException e) {
			LOG.error("数字框控件渲染时发生异常！", e, new String[0]);
			return;
		}
		String html = "";
		String numberType = "easyui-numberbox";
		// Any user CSS class is appended after easyui-numberbox, so "wide" gives
		// class="easyui-numberbox wide". cssclass is then set to null before getBaseFieldsStyles
		// runs, so that call sees no class.
		if (StringUtils.isNotBlank(cssclass)) {
			String tmp = cssclass;
			numberType = numberType + " " + tmp;
			cssclass = null;
		}
		html = "<input class=\"" + numberType + "\"   type=\"text\" ";
		String fieldsStyle = getBaseFieldsStyles();
		html = html + "  " + fieldsStyle + "  ";
		// The doubles are concatenated with Double.toString, so the default max prints as 1.0E9
		// and the default min as 0.0.
		html = html + "  precision=\"" + this.precision + "\" max=\"" + this.max + "\" min=\"" + this.min + "\"  ";
		html = html + " value=\"" + this.value + "\"  />";
		super.renderHTML(this.wac, this.documentId, html, this.request, this.checkedValue, this.checkedValue, this.pageContext);
	}
}
