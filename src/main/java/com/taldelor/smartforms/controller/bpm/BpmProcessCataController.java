/*
 * Handles create, update, list and delete of BPM process categories for the console. Each method
 * returns a map with a boolean state and, on failure, the exception message under msg. Exceptions
 * from the service are caught and logged. After success or a caught failure, the call is recorded
 * through writeLog under the procatact log type.
 */
package com.taldelor.smartforms.controller.bpm;

import com.alibaba.fastjson.JSON;
import com.taldelor.smartforms.controller.BaseWebController;
import com.taldelor.smartforms.entity.bpm.BpmProcessCata;
import com.taldelor.smartforms.service.bpm.BpmProcessCataService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/*
 * 流程分类
 */
@Controller
@RequestMapping("/console/bpm/processcata")
public class BpmProcessCataController extends BaseWebController {

    private static final Logger LOGGER =LoggerFactory.getLogger(BpmProcessCataController.class);

    @Autowired
    private BpmProcessCataService bpmProcessCataService;

    /**
     * 流程分类新增或编辑
     * @param bpmProcessCata 流程分类对象
     * @param request 浏览器请求对象
     */
    @RequestMapping(value="createOrUpdate")
    @ResponseBody
    public Map<String, Object> createOrUpdate(BpmProcessCata bpmProcessCata, HttpServletRequest request){
        Map<String, Object> results = new HashMap<>();
        // Stays empty if an exception occurs before a branch assigns it, so that log line then
        // starts with just ":" followed by the serialised category.
        String writeLog ="";
        try {
            //设置创建人（ID），修改人（ID），创建人姓名，修改人姓名
            bpmProcessCata.setCreator(getEmployeeNum());
            // Creator and updater are both set to the current employee on every save, including
            // updates.
            bpmProcessCata.setUpdateBy(getEmployeeNum());
            bpmProcessCata.setCreatorName(getEmployeeName());
            bpmProcessCata.setUpdateByName(getEmployeeName());

            // A blank cataId marks a new category; any non-blank id goes to update, and this
            // method does not check that the id exists.
            if(StringUtils.isBlank(bpmProcessCata.getCataId())){
                bpmProcessCataService.create(bpmProcessCata);
                writeLog = "新增流程分类";
            }else{
                bpmProcessCataService.update(bpmProcessCata);
                writeLog = "修改流程分类";
            }
            results.put("state", true);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(),e);
            results.put("state", false);
            results.put("msg", e.getMessage());
        }
        // The category is serialised with fastjson, so the log records every submitted field
        // together with the audit fields set above.
        writeLog(request, new StringBuilder(writeLog).append(":").append(JSON.toJSONString(bpmProcessCata)).toString());

        return results;
    }

    /**
     * 获取所有的流程分类数据
     * @param request 浏览器请求对象
     */
    @RequestMapping(value="/getBpmProcessCatas")
    @ResponseBody
    public Map<String, Object> getBpmProcessCatas(HttpServletRequest request){
        Map<String, Object> results = new HashMap<>();
        try {
            List<Map<String,Object>> bpmProcessCatas=bpmProcessCataService.getBpmProcessCatas();
            results.put("state",true);
            results.put("data",bpmProcessCatas);
        }catch (Exception e) {
            LOGGER.error(e.getMessage(),e);
            results.put("state",false);
            results.put("msg",e.getMessage());
        }
        // Written even when the query failed, because it runs after the catch.
        writeLog(request, "获取所有的流程分类数据");
        return results;
    }
    /**
     * 删除流程分类
     * @param cataId 流程分类ID
     */
    @RequestMapping(value="/deletBpmProcessCata")
    @ResponseBody
    public Map<String, Object> deletBpmProcessCata(String cataId, HttpServletRequest request){
        Map<String, Object> results = new HashMap<>();
        try {
            // cataId goes straight to the service without a check; any exception it raises turns
            // into state false with its message.
            bpmProcessCataService.delete(cataId);
            results.put("state", true);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(),e);
            results.put("state", false);
            results.put("msg", e.getMessage());
        }
        writeLog(request, new StringBuilder("删除流程分类:cataId=").append(cataId).toString());

        return results;
    }

    /**
     * Fixes the log type to procatact so that all three endpoints log under one category; the
     * three-argument writeLog is inherited from BaseWebController.
     */
    public void writeLog(HttpServletRequest request,String logmsg){
        writeLog(request, "procatact", logmsg);
    }
}
