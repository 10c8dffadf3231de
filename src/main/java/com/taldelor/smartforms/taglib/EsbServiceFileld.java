/*
 * Renders a hidden form input whose name comes from outputInfo and whose value is the result of a
 * service call. doTag runs init first and writes nothing if it throws. It then parses inputparas
 * as JSON and passes it, with reqType and the client's remote host, to EsbApiTools.getResultValue,
 * then prints the input to the page writer.
 */
package com.taldelor.smartforms.taglib;

import com.alibaba.fastjson.JSONObject;
import com.taldelor.smartforms.exceptions.SmartformsException;
import com.taldelor.smartforms.utils.HttpRequestUtils;
import com.opensymphony.xwork2.util.logging.Logger;
import com.opensymphony.xwork2.util.logging.LoggerFactory;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

import org.apache.commons.lang3.StringEscapeUtils;

public class EsbServiceFileld extends AbstractComponent {
	
	private static final Logger logger = LoggerFactory.getLogger(EsbServiceFileld.class);
	
	protected String id;//控件id
    protected String outputInfo;//输出到表单
    protected String inputparas;//服务参数
    protected String reqType;//注册api的请求类型
    
    
    
	public String getReqType() {
		return reqType;
	}

	public void setReqType(String reqType) {
		this.reqType = reqType;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	public String getOutputInfo() {
		return outputInfo;
	}

	public void setOutputInfo(String outputInfo) {
		this.outputInfo = outputInfo;
	}

	public String getInputparas() {
		return inputparas;
	}

	public void setInputparas(String inputparas) {
		this.inputparas = inputparas;
	}


	@Override
	public void doTag() throws JspException, IOException {
        
		// A failed init is only logged, so the page gets no hidden field.
		try {
			init();
		} catch (SmartformsException e) {
			logger.error("列表控件渲染时发生异常！",e);
			return;
		}
		String html = "";
        html = "<input type=\"hidden\"    name=" ;
		html += "\"" + getOutputInfo() +"\" ";
        //解析参数
        JSONObject inputParas = JSONObject.parseObject(getInputparas());

        // 服务返回值写入单引号属性，需转义
        String result = String.valueOf(EsbApiTools.getResultValue(reqType, inputParas, "来自表单控件的请求", HttpRequestUtils.getRemoteHost(request)));
        // escapeHtml4 leaves single quotes alone, so the extra replace stops a quote in the result
        // from closing the attribute; a null result prints as "null".
        html += "value='" + StringEscapeUtils.escapeHtml4(result).replace("'", "&#39;") + "'/> " ;
        JspWriter out = pageContext.getOut();
        out.print(html);
	}

}
