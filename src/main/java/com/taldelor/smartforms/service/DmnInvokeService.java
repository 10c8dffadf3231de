/*
 * Evaluates a stored decision model through an external HTTP endpoint. invoke loads the model XML
 * from a CLOB by ID, posts it with the request parameters as JSON to the URL in the "dmnCfg"
 * system setting, and returns the parsed response. Failures become a {msg, success:false} object
 * instead of an exception. formatXml is a separate static helper that pretty-prints a dom4j
 * document.
 */
package com.taldelor.smartforms.service;

import com.alibaba.fastjson.JSONObject;
import com.taldelor.smartforms.exentity.HttpReturnStatus;
import com.taldelor.smartforms.utils.HttpClientUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.sql.Clob;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DmnInvokeService extends BaseDataService {

    private static final Logger LOG = LoggerFactory.getLogger(DmnInvokeService.class);

    @Autowired
    private DmnService serivce;

    @Autowired
    private SysConfigurationService sysConfigurationService;

    /**
     * 调用dmn返回resxml
     * @return
     */
    public JSONObject invoke(String dmnId, Map<String,Object> paras) {
        JSONObject result = new JSONObject ();
        try {
        	
	        Map<String, Object> datDecision = serivce.findByDmnId(dmnId);
	        // An empty map means no decision row, so a failure object is returned without calling
	        // the endpoint.
	        if(datDecision.size()>0) {
		        String xmldata = "";
		        Clob xmlclob = (Clob)datDecision.get("DECISION_DATAS");
		
		        // The CLOB is read line by line and each line gets "\r\n". On a read error the
		        // call still proceeds with an empty dataXml.
		        try {
		            // 得到流
		            Reader rd = xmlclob.getCharacterStream();
		            BufferedReader br = new BufferedReader(rd);
		            String line = br.readLine();
		            StringBuffer sbuf = new StringBuffer();
		            while (line != null) {
		                sbuf.append(line + "\r\n");
		                line = br.readLine();
		            }
		            xmldata = sbuf.toString();
		        } catch (Exception exp) {
		            LOG.error("获取dmn文本异常"+exp.getMessage(), exp);
		        }
		        
		        result.put("dataXml", xmldata);
                // The request body is {dataXml, reqValue}, with the parameters converted to JSON.
                result.put("reqValue", JSONObject.toJSON(paras));

                Map<String, Object> config = sysConfigurationService.getSysConfiguration("syscfg");
                List<Exception> exceptions = new ArrayList<>();
                // The exceptions list filled by doPost is not inspected here.
                HttpReturnStatus queryResult = HttpClientUtils.doPost(config.get("dmnCfg").toString(), result.toJSONString(), HttpClientUtils.getCommonHttpHeaders("json"), exceptions);

                // The response text replaces the whole result. A missing dmnCfg entry or any other
                // failure on this path is caught below and turned into the failure object.
                result = JSONObject.parseObject(queryResult.getMsg());
	        } else {
		    	result.put("msg", "找不到dmn文件");
                result.put("success", false);
            }
        } catch (Exception e) {
            LOG.error(e.getMessage(),e);
            result = new JSONObject ();
            result.put("msg", "调用dmn异常:" + e.getMessage());
            result.put("success", false);
        }
        return result;
    }

    /**
     * charset sets the declared encoding and istrans turns text escaping on or off. Write errors
     * are logged, and whatever was written so far is returned.
     */
    public static String formatXml(Document docs,String charset,boolean istrans){
        OutputFormat format = OutputFormat.createPrettyPrint();
        format.setEncoding(charset);
        StringWriter sw = new StringWriter();
        XMLWriter xw = new org.dom4j.io.XMLWriter(sw, format);
        xw.setEscapeText(istrans);
        try {
            xw.write(docs);
            xw.flush();
            xw.close();
        } catch (IOException e) {
            LOG.error(e.getMessage(),e);
        }
        return sw.toString();
    }
}
