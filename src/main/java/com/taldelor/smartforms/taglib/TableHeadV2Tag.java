/*
 * Renders the head of the V2 dynamic table through the FreeMarker template TableV2Head.ftl,
 * passing the nested body's output as headContent.
 */
package com.taldelor.smartforms.taglib;

import com.taldelor.smartforms.exceptions.SmartformsException;
import com.taldelor.smartforms.utils.FreeMarkUtil;
import com.opensymphony.xwork2.util.logging.Logger;
import com.opensymphony.xwork2.util.logging.LoggerFactory;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

/**
 * 动态表格V2控件的Head子控件
 */
public class TableHeadV2Tag extends AbstractDynamicAttrsComponent {
	private static final Logger LOG = LoggerFactory.getLogger(TableHeadV2Tag.class);

	@Override
	public void doTag() throws JspException, IOException {		
		Map<String, Object> dataMap=new HashMap<>();
		try {
			this.init();
		} catch (SmartformsException e) {
			LOG.error("动态表格V2控件-Head子控件渲染时发生异常！", e);
			return ;
		}
		JspWriter out=pageContext.getOut();
		StringWriter strwHead=new StringWriter();
		// The body is rendered into a StringWriter rather than the page so the template can place
		// it; with no body, headContent is an empty string.
		if(getJspBody()!=null) {			
			getJspBody().invoke(strwHead);
		}
		dataMap.put("headContent", strwHead.toString());
		String html=new FreeMarkUtil().getHtml("TableV2Head.ftl", dataMap);
		out.println(html);
	}
}
