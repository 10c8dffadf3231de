/*
 * Routes a request to a handler class chosen by a unique code. The code is looked up in an
 * extension-property record. When that record's auth flag is "true", the username must belong to
 * an existing employee. The param JSON is parsed and merged into a map, and the record's class is
 * loaded reflectively so that its execute(Map) can be called. Every outcome is returned as a
 * JSON-serialized ReturnObjStatus.
 */
package com.taldelor.smartforms.ws.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.entity.RepExtproperty;
import com.taldelor.smartforms.service.OrgEmployeeService;
import com.taldelor.smartforms.service.RepExtpropertyService;
import com.taldelor.smartforms.utils.SpringContextUtils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SmartCommonWs {
    public String execute(String code, String username, String param) {
        String result = "";
        ReturnObjStatus returnObjStatus = new ReturnObjStatus();
        Map<String, Object> params = new HashMap<>();
        // Both services are fetched by bean name from the Spring context on each call.
        OrgEmployeeService orgEmployeeService = (OrgEmployeeService) SpringContextUtils.getBean("orgEmployeeService");
        RepExtpropertyService repExtpropertyService = (RepExtpropertyService) SpringContextUtils.getBean("repExtpropertyService");
        if (StringUtils.isNotBlank(code)){
            RepExtproperty repExtproperty = repExtpropertyService.getRepExtpropertyByCode(code);
            // A record whose id is blank is treated as "no handler for this code".
            if (StringUtils.isNotBlank(repExtproperty.getExtpropertyId())){
                // Only the exact string "true" enables the username check; any other value skips
                // it.
                if (repExtproperty.getExtpropertyAuth().equals("true")){
                    if (StringUtils.isNotBlank(username)){
                        OrgEmployee orgEmployee = orgEmployeeService.getEmpByName(username);
                        if (orgEmployee == null){
                            returnObjStatus = ReturnObjStatus.failure(new StringBuilder("找不到用户名为").append(username).append("的用户").toString());
                            return JSON.toJSONString(returnObjStatus);
                        }
                    }else {
                        returnObjStatus = ReturnObjStatus.failure("该反射类已启用身份校验，username不能为空");
                        return JSON.toJSONString(returnObjStatus);
                    }
                    params.put("username",username);
                }
                JSONObject paramTemp = new JSONObject();
                try {
                    paramTemp = JSONObject.parseObject(param);
                }catch (Exception e){
                    returnObjStatus = ReturnObjStatus.failure("请求参数非标准的json字符串");
                    return JSON.toJSONString(returnObjStatus);
                }
                // 反射调用配置类的 execute(Map) 方法
                try {
                    // The class needs a no-arg constructor, and execute(Map) must be declared on
                    // that class itself, because getDeclaredMethod does not search superclasses.
                    Class<?> clz = Class.forName(repExtproperty.getExtpropertyCls());
                    Object obj = clz.newInstance();
                    Method m = obj.getClass().getDeclaredMethod("execute", Map.class);
                    params.putAll(paramTemp);
                    if (repExtproperty.getExtpropertyAuth().equals("true")){
                        // Written again after putAll so that request JSON cannot replace the
                        // checked name; for example, param {"username":"x"} still passes the
                        // verified username.
                        params.put("username",username);
                    }
                    // The handler must return a ReturnObjStatus; any other type fails the cast and
                    // is handled by the catch below.
                    returnObjStatus = (ReturnObjStatus) m.invoke(obj, params);
                    result = JSON.toJSONString(returnObjStatus);
                } catch (Exception e) {
                    // Any exception from lookup, construction, the cast or the handler is reported
                    // here with its message appended.
                    returnObjStatus = ReturnObjStatus.failure(new StringBuilder("请求反射类失败，请查看核查反射类是否存在问题").append(e.getMessage()).toString());
                    result = JSON.toJSONString(returnObjStatus);
                }
            }else {
                returnObjStatus = ReturnObjStatus.failure("该唯一编码找不到对应的反射类，请核实唯一编码");
                result = JSON.toJSONString(returnObjStatus);
            }
        }else {
            returnObjStatus = ReturnObjStatus.failure("唯一编码不能为空");
            result = JSON.toJSONString(returnObjStatus);
        }
        return result;
    }

}
