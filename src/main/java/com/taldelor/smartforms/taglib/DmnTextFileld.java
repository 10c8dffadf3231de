/*
 * A JSP tag that renders a hidden input named by outputdom, whose value is the result of a remote
 * decision service call. It parses inputparas as JSON and reads the "syscfg" system configuration.
 * For decisionType "1" it loads a stored DMN decision by dmnId and posts its XML together with
 * paramMap to the dmnCfg URL. For "2" it posts projectName, sourcsID and paramMap to the other
 * configured URL. The escaped response message, a configuration hint or an error text becomes the
 * input's value before renderHTML outputs it.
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
import java.util.Map;

import javax.servlet.jsp.JspException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.util.HtmlUtils;
import org.w3c.dom.Document;

public class DmnTextFileld extends AbstractComponent{

    private static final Logger logger = LoggerFactory.getLogger(DmnTextFileld.class);

    protected String id;
    protected String outputdom;//决策输出dom
    protected String inputparas;//决策参数
    protected String decisionType;//决策类型 1.dmn决策，2.urule决策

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
        try {
            // If init fails, the error is logged and nothing is rendered for this tag.
            init();
        } catch (SmartformsException e) {
            logger.error("DMN逻辑判断控件渲染时发生异常！", e);
            return;
        }
        String html = "";
        html = "<input type=\"hidden\"    name=";
        html = html + "\"" + this.getOutputdom() + "\" ";
        // This parse runs outside the try block below, so a parse exception is not turned into a
        // value text.
        JSONObject inputParas = JSONObject.parseObject(this.getInputparas());
        try{
            SysConfigurationService sysConfigurationService = (SysConfigurationService) SpringContextUtils.getBean("sysConfigurationService");
            Map<String, Object> sysCfg = sysConfigurationService.getSysConfiguration("syscfg");
            JSONObject result=new JSONObject();
            // Any value other than "1" or "2" renders the text "非法类型". A null decisionType throws
            // inside the try block and is handled by the catch.
            if(decisionType.equals("1")){
                DmnService serivce=(DmnService)SpringContextUtils.getBean("dmnService");
                DatDecision datDecision=serivce.findById(inputParas.getString("dmnId"));
                if(datDecision!=null){
                    Document doc=datDecision.getDecisionData();
                    String xmldata=XmlDataUtils.toString(doc);//获取xml报文
                    result.put("dataXml",xmldata);
                    result.put("reqValue",inputParas.getJSONObject("paramMap"));
                    // A blank configured URL skips the HTTP call and puts a configuration hint in
                    // the value instead.
                    if(StringUtils.isNoneBlank(sysCfg.get("dmnCfg").toString())){
                        // The request body is a JSON object with "dataXml" holding the decision
                        // XML and "reqValue" holding the paramMap object.
                        HttpReturnStatus queryResult=HttpClientUtils.doPost(sysCfg.get("dmnCfg").toString() ,result.toJSONString(),HttpClientUtils.getCommonHttpHeaders("json"));
                        html = html + "value='" + HtmlUtils.htmlEscape(queryResult.getMsg()) + "'/> ";
                    }else {
                        html = html + "value='" +"请先至系统配置配置决策表API配置路径"+ "'/> ";
                    }
                }else{
                    html = html + "value=\"找不到dmn文件\"/> ";
                }
            }else if(decisionType.equals("2")){
                result.put("projectName", inputParas.getString("projectName"));
                result.put("sourcsID", inputParas.getString("sourcsID"));
                // Here paramMap is sent as a string, whereas type "1" sends it as a JSON object.
                result.put("paramMap",inputParas.getString("paramMap"));
                if(StringUtils.isNoneBlank(sysCfg.get("uruleCfg").toString())){
                    HttpReturnStatus queryResult=HttpClientUtils.doPost(sysCfg.get("uruleCfg").toString(),result.toJSONString(),HttpClientUtils.getCommonHttpHeaders("json"));
                    html = html + "value='" + HtmlUtils.htmlEscape(queryResult.getMsg()) + "'/> ";
                }else {
                    html = html + "value='" +"请先至系统配置配置urule决策API服务路径"+ "'/> ";
                }
            }else{
                html = html + "value=\"非法类型\"/> ";
            }
        }catch (Exception e){
            logger.error("决策请求失败",e);
            // A null exception message becomes an empty string through defaultString, giving
            // value="".
            html = html + "value=\"" +
                    HtmlUtils.htmlEscape(StringUtils.defaultString(e.getMessage())) + "\"/> ";
        }
        // The hidden text passed to renderHTML is the same as checkedValue.
        String htext = checkedValue ;
        renderHTML(wac, documentId, html, request, checkedValue, htext, pageContext);
    }

    @Override
    public boolean muiSupport(){
        // The tag reports no support for the mobile rendering mode.
        return false;
    }
}
