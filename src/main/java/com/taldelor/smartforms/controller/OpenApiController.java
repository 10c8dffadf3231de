/*
 * Spring MVC controller under /console/regApi that registers external Swagger (reqType "1") and
 * WSDL/SOAP (reqType "2") endpoints, lists their operations and test-calls them. attrShows fetches
 * a remote document, flattens its operations through getSwaggerMsg or getWsdlMsg2 into maps of
 * display strings, and pages that list in memory. saveOrUpdate stores a RegOpenApi record keyed by
 * a unique reqCode. unitTestPage and unitTest then load that record by reqCode to show and send a
 * sample request, splicing edited JSON back into the stored SOAP envelope. getReqApiResult and
 * getReqApiResultV2 pass caller parameters to EsbApiTools.getResultValue.
 */
package com.taldelor.smartforms.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taldelor.smartforms.entity.RegOpenApi;
import com.taldelor.smartforms.exentity.HttpReturnStatus;
import com.taldelor.smartforms.service.OpenApiService;
import com.taldelor.smartforms.taglib.EsbApiTools;
import com.taldelor.smartforms.utils.FormatStr;
import com.taldelor.smartforms.utils.HttpClientUtils;
import com.taldelor.smartforms.utils.HttpRequestUtils;
import com.taldelor.smartforms.utils.XmlDataUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.xml.namespace.QName;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.reficio.ws.builder.SoapBuilder;
import org.reficio.ws.builder.SoapOperation;
import org.reficio.ws.builder.core.Wsdl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

import java.util.Base64;

import v2.io.swagger.models.Operation;
import v2.io.swagger.models.Path;
import v2.io.swagger.models.Swagger;
import v2.io.swagger.models.parameters.Parameter;
import v2.io.swagger.parser.Swagger20Parser;

@Controller
@RequestMapping("/console/regApi")
public class OpenApiController {

    @Autowired
    private OpenApiService openApiService;

    @RequestMapping(value = "/index")
    public ModelAndView index(){
        ModelAndView modelAndView=new ModelAndView();
        modelAndView.setViewName("/console/regApi/index");
        return modelAndView;
    }
    /**
     * Echoes the endpoint settings into the view and picks the Swagger or WSDL attribute page by
     * reqType; a null reqType throws, and any value other than "1" or "2" leaves the view name
     * unset.
     */
    @RequestMapping(value = "/attr")
    public ModelAndView attr(String reqPath, String reqType,String wsdlPassword, String wsdlUsername){
        ModelAndView modelAndView=new ModelAndView();
        modelAndView.addObject("reqPath",reqPath);
        modelAndView.addObject("reqType",reqType);
        modelAndView.addObject("wsdlPassword",wsdlPassword);
        modelAndView.addObject("wsdlUsername",wsdlUsername);
        if(reqType.equals("1"))
            modelAndView.setViewName("/console/regApi/attr");
        else if(reqType.equals("2"))
            modelAndView.setViewName("/console/regApi/attrWsdl");
        return modelAndView;
    }
    @RequestMapping(value = "/shows" )
    @ResponseBody
    public Map<String, Object> shows(Integer page, Integer rows, String keyword,String reqType){

        // Paging, keyword filtering and reqType filtering are all done by the service; the map is
        // returned as JSON unchanged.
        return openApiService.shows(page, rows, keyword,reqType);
    }
    @RequestMapping(value = "/attr/shows" )
    @ResponseBody
    public Map<String, Object> attrShows(Integer page, Integer rows, String reqPath, String reqType,String wsdlPassword, String wsdlUsername){
        Map<String, Object> result = new HashMap<String, Object>();

        try {
            // Both the address and the protocol type are required before any network access is
            // attempted.
            if (StringUtils.isBlank(reqPath) || StringUtils.isBlank(reqType)) {
                result.put("code", -1);
                result.put("msg", "请选择协议类型并输入标准的请求地址");
            } else {
                // 匹配是否为URL
                String urlRegex = "^((https|http|ftp|rtsp|mms)?:\\/\\/)[^\\s]+";
                if(reqPath.matches(urlRegex)) {
                    if (reqType.equals("1")) {
                        // The whole remote document is fetched and parsed on every page request;
                        // total is the full operation count before slicing.
                        List<Map<String, Object>> data = getSwaggerMsg(reqPath);
                        result.put("total", data.size());
                        // In-memory page slice: page 2 with rows 10 over 15 operations gives
                        // subList(10, 15). A null page or rows, or a page past the end (page 3
                        // gives fromIndex 20 > 15), throws and falls into the catch below.
                        data = data.subList((page - 1) * rows, page * rows > data.size() ? data.size() : page * rows);
                        result.put("rows", data);
                    } else if (reqType.equals("2")) {
                        List<Map<String, Object>> data = getWsdlMsg2(reqPath);
                        result.put("total", data.size());
                        data = data.subList((page - 1) * rows, page * rows > data.size() ? data.size() : page * rows);
                        result.put("rows", data);
                    }
                } else {
                    result.put("code", -1);
                    result.put("msg", "请输入标准的OPEN API或则WSDL地址");
                }
            }

        } catch (Exception e) {
            // Every failure, whether parsing, network or paging, is reported with status/data keys
            // rather than the code/msg keys used by the validation branches above.
            result.put("status", 0);
            result.put("data", "找不到swagger");
        }

        return result;
    }
    @RequestMapping(value = "/delete" )
    @ResponseBody
    public Map<String, Object> delete(@RequestParam(value="apiId[]") List<String> apiId){
        Map<String, Object> map = new HashMap<String, Object>();

        try {
            List<RegOpenApi> openApi=new ArrayList<>();
            for (String id:apiId){
                RegOpenApi info=openApiService.findById(id);
                openApi.add(info);
            }
            openApiService.delete(openApi);
            map.put("code", 200);
            map.put("msg", "删除成功");

        } catch (Exception e) {
            map.put("code", -1);
            map.put("msg", e.getMessage());
        }
        return map;
    }
    @RequestMapping(value = "/saveOrUpdate")
    @ResponseBody
    public Map<String, Object> saveOrUpdate(RegOpenApi openApi) {
        Map<String, Object> map = new HashMap<String, Object>();
        //从session里面获取登录用户名
        String uname = (String) SecurityUtils.getSubject().getSession().getAttribute("_currUserName");
        if (StringUtils.isNotBlank(openApi.getReqCode()) ) {
            if (StringUtils.isBlank(openApi.getApiId())) {
                // A new record is saved only when isExist returns true and is otherwise rejected
                // as a duplicate code, so in this code true means the reqCode is still free.
                boolean isExit=openApiService.isExist(openApi.getReqCode());
                if (isExit) {
                    // The new primary key is "openId:" plus a random UUID, and create and update
                    // times are set to the current moment.
                    openApi.setApiId("openId:"+UUID.randomUUID());
                    openApi.setCreator(uname);
                    openApi.setUpdateBy(uname);
                    openApi.setUpdateTime(new Timestamp(System.currentTimeMillis()));
                    openApi.setCreateTime(new Timestamp(System.currentTimeMillis()));
                    openApiService.save(openApi);
                    map.put("code", 200);
                    map.put("msg", "添加成功");
                }else{
                    map.put("code", -1);
                    map.put("msg", "唯一编码已存在");
                }
            } else {
                // On update the creator and create time are copied from the stored record so the
                // submitted form cannot change them; the stored record must exist or the next line
                // throws.
                RegOpenApi info=openApiService.findById(openApi.getApiId());
                openApi.setCreator(info.getCreator());
                openApi.setUpdateBy(uname);
                openApi.setUpdateTime(new Timestamp(System.currentTimeMillis()));
                openApi.setCreateTime(info.getCreateTime());
                // An unchanged reqCode is accepted without lookup; a changed one goes through the
                // same availability check as an insert.
                if(openApi.getReqCode().equals(info.getReqCode()) || openApiService.isExist(openApi.getReqCode())) {
                    openApiService.update(openApi);
                    map.put("code", 200);
                    map.put("msg", "更新成功");
                }else {
                    map.put("code", -1);
                    map.put("msg", "唯一编码已存在");
                }
            }
        } else {
            map.put("code", -1);
            map.put("msg", "唯一编码不能为空");
        }
        return map;
    }
    /**
     * Parses a Swagger 2.0 document from a URL or path and returns one map per non-null operation.
     * Each map holds optName (the summary), pathUtl, pathStr, and descriptionMap and paramMap as
     * JSON strings; parse errors propagate to the caller.
     */
    public static List<Map<String,Object>> getSwaggerMsg(String swaggerPath) throws Exception{
        // 解析接口
        Swagger20Parser swagger20Parser =  new Swagger20Parser();
        Swagger swagger = swagger20Parser.read(swaggerPath, null);
        String basePath=swagger.getBasePath();
        String host=swagger.getHost();
        // 所有请求方法集合
        Map<String, Path> paths = swagger.getPaths();
        List<Map<String,Object>> bindList=new ArrayList<>();

        for (Map.Entry<String, Path> entry : paths.entrySet()) {
            // 相对路径
            String pathStr = entry.getKey();
            // 请求方法
            Path path = entry.getValue();
            // 请求地址
            String pathUtl="http://"+host+basePath+pathStr;
            // 请求类型集合
            for (Operation operation : path.getOperations()) {
                if(operation!=null){
                    // 操作名称
                    String operationName = operation.getSummary();
                    Map<String,Object> optMap=new HashMap<>();
                    optMap.put("optName",operationName);
                    optMap.put("pathUtl",pathUtl);
                    optMap.put("pathStr",pathStr);
                    Map<Object,Object> paramMap=new HashMap<>();
                    Map<Object,Object> descMap=new HashMap<>();
                    Map<Object,Object> descriptionMap=new HashMap<>();
                    int paramSize=operation.getParameters().size();
                    for(int i=0;i<paramSize;i++){
                        // Placeholders are numbered in reverse order: parameters a, b, c map to
                        // "{2}", "{1}", "{0}". A repeated parameter name overwrites the earlier
                        // entry in both maps.
                        paramMap.put( operation.getParameters().get(i).getName(),"{"+(paramSize-i-1)+"}");
                        descriptionMap.put( operation.getParameters().get(i).getName(),operation.getParameters().get(i).getDescription());
                    }
                    // The two Chinese keys label the operation description and the per-parameter
                    // description map inside the serialized JSON.
                    descMap.put("接口描述",operation.getDescription());
                    descMap.put("参数说明",descriptionMap);
                    optMap.put("descriptionMap", JSON.toJSONString(descMap));
                    optMap.put("paramMap",JSON.toJSONString(paramMap));

                    bindList.add(optMap);
                }
            }
        }
        return bindList;
    }


    public static String getWsdlURL(String wsdlUrl,String wsdlUsername,String wsdlPwd){
        PrintWriter out = null;
        InputStream in = null;
        FileOutputStream os = null;
        byte[] buffer = new byte[4096];
        int n;
        String path=UUID.randomUUID().toString();
        try {
            URL realUrl = new URL(wsdlUrl);
            // 打开和URL之间的连接
            URLConnection conn = realUrl.openConnection();
            // 设置通用的请求属性
            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("connection", "Keep-Alive");
            conn.setRequestProperty("user-agent",
                    "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
            // The credentials are encoded as "user:password" using the platform default charset;
            // "u:p" yields the header "Basic dTpw".
            String auth=wsdlUsername+":"+wsdlPwd;
            conn.setRequestProperty("Authorization","Basic "+Base64.getEncoder().encodeToString(auth.getBytes()));
            conn.setDoOutput(true);
            conn.setDoInput(true);
            // Connecting and reading each time out after 30 seconds.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);

            // 读取URL的响应并写入本地文件
            in = conn.getInputStream();
             os = new FileOutputStream(path);
            // Copies the body in 4096-byte chunks until read returns -1 at end of stream.
            while ((n = in.read(buffer)) > 0) {
                os.write(buffer, 0, n);
            }

        } catch (IOException e) {

        }
        finally {
            // Streams are closed in the finally block so the connection and file handle are
            // released even when the copy throws.
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
                if (os != null) {
                    os.close();
                }
            }
            catch (IOException ex) {

            }
        }
        return "file:///"+new File(path).getAbsolutePath();
    }
    /**
     * Parses a WSDL with the soap-ws builder and returns one map per operation of every binding,
     * holding the operation name, SOAPAction, generated sample request and response envelopes, and
     * the binding local part.
     */
    public static List<Map<String,Object>> getWsdlMsg2(String wsdlPath){

        Wsdl wsdl = Wsdl.parse(wsdlPath);
        // 返回所有绑定的qname
        List<QName> qNameList = wsdl.getBindings();
        // 所有操作集合
        List<Map<String,Object>> optList = new ArrayList<>();
        for(int i=0;i<qNameList.size();i++){
            // 获取绑定主题字符串
            String localPart=qNameList.get(i).getLocalPart();
            // 获取绑定qname通过主题字符串
            SoapBuilder builder = wsdl.binding().localPart(localPart).find();
            List<SoapOperation> operationList = builder.getOperations();
            for(int j=0;j<operationList.size();j++){
                SoapOperation sOpt = operationList.get(j);
                // 操作名称
                String optName = sOpt.getOperationName();
                // SOAPAction
                String soapAction = sOpt.getSoapAction();
                // If generating either sample message throws, only that operation is dropped; the
                // remaining operations and bindings are still collected.
                try {
                    // 生成soap请求
                    String requestMsg = builder.buildInputMessage(sOpt);
                    // 生成soap返回
                    String responseMsg = builder.buildOutputMessage(sOpt);
                    Map<String,Object> optMap = new HashMap<>();
                    optMap.put("optName", optName);
                    optMap.put("soapAction", soapAction);
                    optMap.put("requestMsg", requestMsg);
                    optMap.put("responseMsg", responseMsg);
                    optMap.put("localPart", localPart);
                    optList.add(optMap);
                } catch (Exception e){

                }

            }

        }
        return optList;
    }

@RequestMapping(value = "/unitTestPage")
public ModelAndView unitTestPage(String reqCode){
    ModelAndView modelAndView=new ModelAndView();
    RegOpenApi openApi=openApiService.getRegOpenApiByCode(reqCode);
    if(openApi!=null){
        modelAndView.addObject("reqPath",openApi.getReqPath());
        modelAndView.addObject("reqType",openApi.getReqType());
        modelAndView.addObject("reqCode",reqCode);
        if(openApi.getReqType().equals("1")) {
            modelAndView.addObject("pathStr", openApi.getPathStr());
            modelAndView.addObject("descriptionMap", FormatStr.formatJson(openApi.getDescriptionMap()));
            modelAndView.addObject("requestMsg", FormatStr.formatJson(openApi.getRequestMsg()));
            modelAndView.setViewName("/console/regApi/apiUnitTest");
        }else if(openApi.getReqType().equals("2")){
            modelAndView.addObject("pathStr",openApi.getReqPath());
            JSONObject json= XmlDataUtils.xmlToJson(openApi.getRequestMsg());
            String strJson="";
            // The body is taken from a "soap:" envelope when present; any other prefix is read as
            // "soapenv:".
            if(json.containsKey("soap:Envelope")){
                strJson= json.getJSONObject("soap:Envelope").getString("soap:Body");
            }else {
                strJson= json.getJSONObject("soapenv:Envelope").getString("soapenv:Body");
            }

            modelAndView.addObject("responseMsg",FormatStr.formatXml(openApi.getResponseMsg()));
            modelAndView.addObject("requestMsg",FormatStr.formatJson(strJson));
            modelAndView.setViewName("/console/regApi/apiUnitTest");
        }
    }
    return modelAndView;
}

    /**
     * Sends a test call. Swagger requests POST the edited JSON as a map; SOAP requests take the
     * stored envelope, replace its body with XML built from the edited JSON, and POST it as
     * text/xml.
     */
    @RequestMapping(value = "/unitTest")
    @ResponseBody
    public Map<String, Object> unitTest(String pathStr,String requestMsg,String reqType,String reqCode) {
        Map<String, Object> strMap = new HashMap<String, Object>();
        try {
            if(reqType.equals("1")) {
                Map<String, Object> map = JSON.parseObject(requestMsg, Map.class);
                HttpReturnStatus httpReturnStatus = HttpClientUtils.doPost(pathStr, map);
                strMap.put("code", httpReturnStatus.getCode());
                // The Swagger response body is parsed as JSON before being returned, so a non-JSON
                // reply throws and becomes code -1.
                strMap.put("msg", JSONObject.parse(httpReturnStatus.getMsg()));
            }else{
                RegOpenApi openApi=openApiService.getRegOpenApiByCode(reqCode);
                // Line breaks are stripped because '.' in the body patterns below does not match
                // line terminators, so a multi-line body could not be captured otherwise.
                String reqMsg=openApi.getRequestMsg().replaceAll("\n|\r","");
                Map<String, String> reqHeader = new HashMap<String, String>();
                reqHeader.put("Content-Type", "text/xml;charset=UTF-8");
                String r="";

                if(reqMsg.contains("soap:Envelope")){
                    // The greedy group runs from the first opening Body tag to the last closing
                    // one; "<soap:Body><a>1</a></soap:Body>" gives r = "<a>1</a>". The unescaped
                    // '.' in the closing tag matches any character, including ':'.
                    Matcher m = Pattern.compile("<soap:Body>(.*)</soap.Body>").matcher(reqMsg);
                     while (m.find()){
                            r= m.group(1);
                    }
                }else if(reqMsg.contains("soapenv:Envelope")){
                    Matcher m = Pattern.compile("<soapenv:Body>(.*)</soapenv.Body>").matcher(reqMsg);
                    while (m.find()){
                        r= m.group(1);
                    }
                    // Only soapenv-style envelopes also send an Accept-Encoding header for gzip
                    // and deflate.
                    reqHeader.put("Accept-Encoding", "gzip,deflate");
                }
                // The edited JSON is turned into XML, then every <o> wrapper tag and the XML
                // declaration are removed, leaving bare elements that can sit inside the Body.
                String repla=XmlDataUtils.json2xml(requestMsg).replaceAll("<o>|</o>","").replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>","");
                // Only the body text is swapped, so the stored envelope, header and namespace
                // declarations are sent unchanged.
                reqMsg=reqMsg.replace(r,repla);
                List<Exception> exceptions=new ArrayList<>();
                HttpReturnStatus httpReturnStatus = HttpClientUtils.doPost(pathStr, reqMsg, reqHeader, exceptions);
                // When the server's reply says the SOAPAction header is missing, the call is
                // retried once with an empty SOAPAction header.
                if (httpReturnStatus.getMsg().contains("no SOAPAction header")) {
                    reqHeader.put("SOAPAction", "");
                    httpReturnStatus = HttpClientUtils.doPost(pathStr, reqMsg, reqHeader, exceptions);
                }
                // A non-empty exception list means the POST failed, and only the first exception's
                // message is reported.
                if(exceptions.size()==0) {
                    strMap.put("code", httpReturnStatus.getCode());
                    // HTML entities are unescaped before XML parsing, and the body is then pulled
                    // from a soap:, soapenv: or S: envelope; any other envelope leaves strJson
                    // empty.
                    String msg = StringEscapeUtils.unescapeHtml(httpReturnStatus.getMsg());
                    JSONObject json= XmlDataUtils.xmlToJson(msg);
                    String strJson="";
                    if(json.containsKey("soap:Envelope")){
                        strJson= json.getJSONObject("soap:Envelope").getString("soap:Body");
                    }else if(json.containsKey("soapenv:Envelope")){
                        strJson= json.getJSONObject("soapenv:Envelope").getString("soapenv:Body");
                    }else if(json.containsKey("S:Envelope")){
                        strJson= json.getJSONObject("S:Envelope").getString("S:Body");
                    }
                    strMap.put("msg", FormatStr.formatJson(JSONObject.parseObject(strJson).toJSONString()));

                }else{
                    strMap.put("code",-1);
                    strMap.put("msg", exceptions.get(0).getMessage());
                }
            }
        } catch (Exception e) {
            strMap.put("code", -1);
            strMap.put("msg", e.getMessage());
        }
        return strMap;
    }

    /**
     * Collects the request parameters into JSON and forwards them, with a source label and the
     * client host, to EsbApiTools.getResultValue. When the result is the empty-string literal (a
     * reference comparison), code -1 with a parameter-type message is returned; otherwise code 200
     * with the result.
     */
    @RequestMapping(value = "/getReqApiResult")
    @ResponseBody
    public Map<String, Object> getReqApiResult(HttpServletRequest request,String reqType,String reqCode) {
        Map<String, Object> result = new HashMap<String, Object>();
        try {

            Map<String, String[]> param = request.getParameterMap();
            JSONObject inputParas = new JSONObject();
            // A multi-valued parameter keeps only its first value, and reqType and reqCode also
            // land in the JSON because they arrive as ordinary request parameters.
            for (Object key : param.keySet()) {
                inputParas.put((String) key, param.get(key)[0]);
            }
            // isNoneEmpty with a single argument behaves as isNotEmpty, so reqCode is added only
            // when it is non-null and non-empty.
            if (StringUtils.isNoneEmpty(reqCode)){
                inputParas.put("reqCode",reqCode);
            }
            String msg = EsbApiTools.getResultValue(reqType,inputParas,"来自js req的请求",HttpRequestUtils.getRemoteHost(request));
            result.put("msg", msg==""?"参数类型错误":msg);
            result.put("code",msg==""?-1:200);
        } catch (Exception e) {
            result.put("code", -1);
            result.put("msg", e.getMessage());
        }
        return result;
    }

    @RequestMapping(value = "/getReqApiResultV2")
    @ResponseBody
    public Map<String, Object> getReqApiResultV2(HttpServletRequest request, String reqType, String inputPara, String reqCode) {
        Map<String, Object> result = new HashMap<String, Object>();
        try {

            JSONObject inputParas = JSONObject.parseObject(inputPara);
            if (StringUtils.isNotEmpty(reqCode)) {
                inputParas.put("reqCode", reqCode);
            }
            String msg = EsbApiTools.getResultValue(reqType, inputParas, "来自service的请求", HttpRequestUtils.getRemoteHost(request));
            result.put("msg", msg == "" ? "参数类型错误" : msg);
            result.put("code", msg == "" ? -1 : 200);
        } catch (Exception e) {
            result.put("code", -1);
            result.put("msg", e.getMessage());
        }
        return result;
    }
}
