/*
 * Renders a JSP tag as a hidden input whose value is the reply of a remote decision service. After
 * the base init, doTag parses the inputparas JSON and reads the system configuration. It then
 * branches on decisionType: it either posts a stored DMN table's XML with the caller's parameters
 * to the dmnCfg endpoint, or posts project and parameter data to the uruleCfg endpoint. The reply
 * message, escaped by escapeAttr, becomes the input's value; missing configuration, an unknown
 * decision, an unknown type or a thrown exception produce a fixed text or the exception message
 * instead. The finished markup and checkedValue are then handed to renderHTML.
 */
package com.taldelor.smartforms.taglib;

import com.alibaba.fastjson.JSONObject;
import com.taldelor.smartforms.entity.DatDecision;
import com.taldelor.smartforms.exceptions.SmartformsException;
import com.taldelor.smartforms.exentity.HttpReturnStatus;
import com.taldelor.smartforms.service.DmnService;
import com.taldelor.smartforms.service.SysConfigurationService;
import com.taldelor.smartforms.utils.HttpClientUtils;
import com.taldelor.smartforms.utils.SpringContextUtils;
import com.taldelor.smartforms.utils.XmlDataUtils;
import com.opensymphony.xwork2.util.logging.Logger;
import com.opensymphony.xwork2.util.logging.LoggerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.JspException;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;

/**
 * 文本关联的DMN逻辑判断表
 * 
 */
public class DmnTextFileldTag extends AbstractComponent {
  private static final Logger logger = LoggerFactory
      .getLogger(DmnTextFileldTag.class);
  protected String id;// controlelementid
  /**
   * Used as both the name and the id of the hidden input.
   */
  protected String outputdom;// 控制输出域是id
  /**
   * Parsed once per doTag; type 1 reads dmnId and paramMap from it, type 2 reads projectName,
   * sourcsID and paramMap.
   */
  protected String inputparas;// json格式
  /**
   * Only "1" and "2" are handled; any other value renders a fixed invalid-type text.
   */
  protected String decisionType;//决策分类

  public String getDecisionType() {
	return decisionType;
}

public void setDecisionType(String decisionType) {
	this.decisionType = decisionType;
}

@Override
  public String getId() {
    return id;
  }

  @Override
  public void setId(String id) {
    this.id = id;
  }

  public String getOutputdom() {
    return outputdom;
  }

  public void setOutputdom(String outputdom) {
    this.outputdom = outputdom;
  }

  public String getInputparas() {
    return inputparas;
  }

  public void setInputparas(String inputparas) {
    this.inputparas = inputparas;
  }

  @Override
  public void doTag() throws JspException, IOException {
    // If base initialisation fails, the error is logged and nothing is rendered for this tag.
    try {
      super.init();
    } catch (SmartformsException e) {
      logger.error("DMN逻辑判断控件渲染时发生异常！", e);
      return;
    }
    String html = "";
    // Opens the hidden input without closing it; every branch below, including the catch, appends
    // the value attribute and the closing of the tag.
    html = "<input type=\"hidden\"    name=";
    html += new StringBuilder().append("\"").append(getOutputdom())
        .append("\" id=\"").append(getOutputdom()).append("\"").toString();
    // Parsed before the try, so an exception here leaves doTag instead of being written into the
    // value.
    JSONObject inputParas = JSONObject.parseObject(this.getInputparas());
    
    
    try {
    	  SysConfigurationService sysConfigurationService = (SysConfigurationService) SpringContextUtils
                  .getBean("sysConfigurationService");
          // The syscfg map supplies the endpoint URLs read below under dmnCfg and uruleCfg.
          Map<String, Object> config = sysConfigurationService.getSysConfiguration("syscfg");
          JSONObject result = new com.alibaba.fastjson.JSONObject();
    	   // decisionType is dereferenced inside the try, so an exception here is handled by the
    	   // catch below rather than escaping the tag.
    	   if(this.decisionType.equals("1")){/**通用决策，直接走配置的  Dmncfg**/
   	    	  DmnService serivce = (DmnService) SpringContextUtils.getBean("dmnService");
   	          // The stored decision is looked up by the dmnId key of inputparas; a null result
   	          // leads to the not-found text.
   	          DatDecision datDecision = serivce.findById(inputParas.getString("dmnId"));
   	          if (datDecision != null) {
   	            Document doc = datDecision.getDecisionData();
   	            // The request body carries the table as XML text under dataXml and the caller's
   	            // inputs under reqValue, for example
   	            // {"dataXml":"<definitions…>","reqValue":{"a":"1"}}.
   	            String xmldata = XmlDataUtils.toString(doc);
   	            result.put("dataXml", xmldata);
	            result.put("reqValue", (JSONObject) inputParas.getJSONObject("paramMap"));
	            List<Exception>	exceptions=new ArrayList<Exception>();
	            // A missing or blank dmnCfg skips the call and renders a prompt to set the
	            // decision table API path in the system configuration.
	            if(config.get("dmnCfg") != null && StringUtils.isNotBlank(config.get("dmnCfg").toString())) {
	              	HttpReturnStatus queryResult=HttpClientUtils.doPost(config.get("dmnCfg").toString(),result.toJSONString(),
	        	    		HttpClientUtils.getCommonHttpHeaders("json"),exceptions);
	        	    
		    	    // The reply message is escaped because it is placed inside a single-quoted
		    	    // attribute.
		    	    html += "value='" + escapeAttr(queryResult.getMsg()) + "'/> ";
	            }else {
	              	 html += "value='请先至系统配置配置决策表API配置路径'/> ";
	            	
	            }
	          }else {
	              html += "value=\"找不到dmn文件\"/> ";
	          }
           }else if(this.decisionType.equals("2")){/**urule决策，走配置的 uruleCfg**/
		    	
        	   // Here paramMap is sent as a string, whereas the type 1 branch sends it as a JSON
        	   // object under reqValue.
        	   result.put("projectName", inputParas.getString("projectName"));
        	   result.put("sourcsID", inputParas.getString("sourcsID") );
        	   result.put("paramMap", inputParas.getString("paramMap"));
        	   // Only blankness of the uruleCfg text is checked before the call.
        	   if(StringUtils.isNotBlank(config.get("uruleCfg").toString())) {
        		   List<Exception>	exceptions=new ArrayList<Exception>();
        		   HttpReturnStatus queryResult=HttpClientUtils.doPost(config.get("uruleCfg").toString(),result.toJSONString(),
        				   HttpClientUtils.getCommonHttpHeaders("json"),exceptions);
        		   html += "value='" + escapeAttr(queryResult.getMsg()) + "'/> ";  
        	   }else {
        		   html += "value='请先至系统配置配置urule决策API服务路径'/> ";
        		   
        	   }
           }else{/**非法类型**/
        	   html += "value=\"非法类型\"/> ";
           }
            
    
    }catch (Exception e) {
        // Failures in the lookups or the HTTP calls are logged and the exception message is
        // written as the value, which still closes the tag.
        logger.error("决策请求失败",e);
        html += "value=\""+e.getMessage()+"\"/> ";
	}
    
 
    // The checked value also serves as the display text passed to renderHTML.
    String htext = this.checkedValue;
    this.renderHTML(wac, documentId, html, request, checkedValue, htext,
          pageContext);
  }
  
  /**
   * Replaces & first so the entities added by the later replacements are not escaped again; for
   * example a<"b' becomes a&lt;&quot;b&#39;. A null input becomes the text null.
   */
  private static String escapeAttr(String s) {
    return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&#39;");
  }

  // test httppost请求
  public static void main(String[] args) {
	  // Posts a fixed sample DMN table and input to the endpoint given by the dmnCfg system
	  // property or its built-in default, first with JSON headers and then without, and prints the
	  // second reply's message.
	  List<Exception>	exceptions=new ArrayList<Exception>();
	  Map<String,Object> reqParas=new HashMap<String,Object>();
	  reqParas.put("dataXml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><definitions "+
			  "xmlns=\"http://www.omg.org/spec/DMN/20151101/dmn.xsd\" xmlns:camunda=\"http://camunda.org"+
			  "/schema/1.0/dmn\" xmlns:biodi=\"http://bpmn.io/schema/dmn/biodi/1.0\" id=\"definitions\" name=\""+
			  "definitions\" namespace=\"http://camunda.org/schema/1.0/dmn\">  <decision id=\"decision\" name=\"哈哈"+
			  "\">    <extensionElements>      <biodi:bounds x=\"200\" y=\"200\" width=\"180\" height=\"80\" />    </extens"+
			  "ionElements>    <decisionTable id=\"decisionTable\">      <input id=\"input1\" label=\"inputInfo\" camunda:"+
			  "inputVariable=\"inputInfo\">        <inputExpression id=\"inputExpression1\" typeRef=\"string\">        <text>"+
			  "inputInfo</text></inputExpression>      </input>      <output id=\"output1\" label=\"outputInfo\" name=\"outp"+
			  "utInfo\" typeRef=\"boolean\" />      <rule id=\"row-555572969-1\">        <inputEntry id=\"UnaryTests_1xrji0x\">        <te"+
			  "xt><![CDATA[\"1\"]]></text></inputEntry>        <outputEntry id=\"LiteralExpression_1dfpehs\">        <text>true"+
			  "</text></outputEntry>      </rule>      <rule id=\"row-555572969-2\">        <inputEntry id=\"UnaryTests_0c0we"+
			  "74\">        <text><![CDATA[\"2\"]]></text></inputEntry>        <outputEntry id=\"LiteralExpression_00dmagf\">  "+
			  "      <text>false</text></outputEntry>      </rule>    </decisionTable>  </decision></definitions>");
	  reqParas.put("reqValue", "{\"inputInfo\":\"1\"}");
	  String param="{\"dataXml\":'<?xml version=\"1.0\" encoding=\"UTF-8\"?><definitions "+
			  "xmlns=\"http://www.omg.org/spec/DMN/20151101/dmn.xsd\" xmlns:camunda=\"http://camunda.org"+
			  "/schema/1.0/dmn\" xmlns:biodi=\"http://bpmn.io/schema/dmn/biodi/1.0\" id=\"definitions\" name=\""+
			  "definitions\" namespace=\"http://camunda.org/schema/1.0/dmn\">  <decision id=\"decision\" name=\"哈哈"+
			  "\">    <extensionElements>      <biodi:bounds x=\"200\" y=\"200\" width=\"180\" height=\"80\" />    </extens"+
			  "ionElements>    <decisionTable id=\"decisionTable\">      <input id=\"input1\" label=\"inputInfo\" camunda:"+
			  "inputVariable=\"inputInfo\">        <inputExpression id=\"inputExpression1\" typeRef=\"string\">        <text>"+
			  "inputInfo</text></inputExpression>      </input>      <output id=\"output1\" label=\"outputInfo\" name=\"outp"+
			  "utInfo\" typeRef=\"boolean\" />      <rule id=\"row-555572969-1\">        <inputEntry id=\"UnaryTests_1xrji0x\">        <te"+
			  "xt><![CDATA[\"1\"]]></text></inputEntry>        <outputEntry id=\"LiteralExpression_1dfpehs\">        <text>true"+
			  "</text></outputEntry>      </rule>      <rule id=\"row-555572969-2\">        <inputEntry id=\"UnaryTests_0c0we"+
			  "74\">        <text><![CDATA[\"2\"]]></text></inputEntry>        <outputEntry id=\"LiteralExpression_00dmagf\">  "+
			  "      <text>false</text></outputEntry>      </rule>    </decisionTable>  </decision></definitions>'," +
			  "\"reqValue\":"+"{\"inputInfo\":\"1\"}}";
	  String dmnCfg = System.getProperty("dmnCfg", "http://localhost:9460/smartformsDMN/policy/getMayDecisionInfoById");
	  HttpClientUtils.doPost(dmnCfg,param ,
			  HttpClientUtils.getCommonHttpHeaders("json"),exceptions);
      
	  HttpReturnStatus queryResult=HttpClientUtils.doPost(dmnCfg,param ,
			  exceptions);
	  System.out.println(queryResult.getMsg());
	  
}

}
