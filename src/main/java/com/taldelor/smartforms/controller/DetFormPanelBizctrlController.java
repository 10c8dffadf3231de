/*
 * Spring MVC controller under /console/panelBizctrl that sets up field controls for a business
 * panel and the rule behind them. A page first gets a control record or panel data from
 * getPanelBizctrlBylId or addPanelBizCtrl, and both supply a fresh "datrule:" rule id.
 * saveRuleCondition then replaces that rule's active conditions. saveOrUpdate reads the rule's
 * active conditions back, builds and saves a DatRule from them, and stores the control record with
 * a JSON summary of the conditions. Because saveOrUpdate reads conditions at call time, conditions
 * should be saved before it runs. The current user is read from the Shiro session attribute
 * "_currUserNum".
 */
package com.taldelor.smartforms.controller;

import com.taldelor.smartforms.entity.DatRule;
import com.taldelor.smartforms.entity.DatRuleCondition;
import com.taldelor.smartforms.entity.DetFormBizPanel;
import com.taldelor.smartforms.entity.DetFormPanelBizctrl;
import com.taldelor.smartforms.service.DatRuleConditionService;
import com.taldelor.smartforms.service.DatRuleService;
import com.taldelor.smartforms.service.DetBizPanelOwnerService;
import com.taldelor.smartforms.service.DetFormBizPanelService;
import com.taldelor.smartforms.service.DetFormPanelBizctrlService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.shiro.SecurityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/console/panelBizctrl")
public class DetFormPanelBizctrlController {

    private static final Logger LOG = LoggerFactory.getLogger(DetFormPanelBizctrlController.class);

    @Autowired
    private DetFormPanelBizctrlService detFormPanelBizctrlService;
    @Autowired
    private DetBizPanelOwnerService detBizPanelOwnerService;
    @Autowired
    private DatRuleConditionService datRuleConditionService;
    @Autowired
    private DatRuleService datRuleService;
    @Autowired
    private DetFormBizPanelService detFormBizPanelService;

    @RequestMapping("/index")
    public ModelAndView config(){
        // Only the view name is set; no model data is added.
        ModelAndView mv = new ModelAndView();
        mv.setViewName("/console/BizPanelCtrlShowConfig/index");
        return mv;
    }
    //列表界面
    @RequestMapping("/content")
    public ModelAndView configContent(){
        ModelAndView mv = new ModelAndView();
        mv.setViewName("/console/SotBizCtrlShowConfig/content");
        return mv;
    }
    @ResponseBody
    @RequestMapping("/getMenuById")
    public List<Map<String, Object>> getMenuById(String parentId){

        // Returns the child rows of parentId as plain maps; a null result from the service becomes
        // an empty list, so the client always gets a JSON array.
        List<Map<String, Object>> datas = detFormPanelBizctrlService.getMenuById(parentId);
        if (datas == null){
            return new ArrayList<Map<String, Object>>();
        }

        // Only rows under the root id "0" get state=closed, so top-level nodes appear collapsed;
        // rows for any other parent are returned as the service built them.
        if("0".equals(parentId)){
            for (int i = 0;i < datas.size();i++){
                Map<String, Object> data = datas.get(i);
                data.put("state", "closed");
            }
            return datas;
        }else{
            return datas;
        }
    }

    /**
     * 根据表单ID获取字段
     * @param formId 表单id
     * @return list
     */
    @ResponseBody
    @RequestMapping("/getFieldByFormId")
    public List<Map<String, Object>> getFieldByFormId(String formId,int page, int rows){
        List<Map<String, Object>> datas = new ArrayList<Map<String, Object>>();
        // Paged lookup; on any service exception the error is logged and the empty list is
        // returned, so the client sees no fields rather than an error.
        try{
            datas = detBizPanelOwnerService.getFieldByFormId(formId,page,rows);
        }catch (Exception e){
            LOG.error("授权显示字段获取失败",e);
        }
        return datas;
    }

    /**
     * 根据应用ID获取字段
     * @param appId 应用id
     * @return list
     */
    @ResponseBody
    @RequestMapping("/getFieldByAppId")
    public List<Map<String,Object>> getFieldByAppId(String appId, int page, int rows){
        List<Map<String, Object>> datas = new ArrayList<Map<String, Object>>();
        // Same handling as getFieldByFormId: failures are logged and yield an empty page.
        try{
            datas = detBizPanelOwnerService.getFieldByAppId(appId,page,rows);
        }catch (Exception e){
            LOG.error("授权显示字段获取失败",e);
        }
        return datas;
    }

    //获取授权记录
    @ResponseBody
    @RequestMapping("/getAuthRecordById")
    public List<Map<String, Object>> getAuthRecordById(String bizPanelId) {
        List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        // Records are looked up by the current user's number and the panel id, and the service
        // result replaces the initial empty list.
        String empNum = (String)SecurityUtils.getSubject().getSession().getAttribute("_currUserNum");
        data = detFormPanelBizctrlService.getAuthRecord(empNum,bizPanelId);
        return data;
    }

    //保存或更新
    @RequestMapping("/saveOrUpdate")
    @ResponseBody
    public Map<String, Object> saveOrUpdate(DetFormPanelBizctrl detBiz) {
        Map<String, Object> results = new HashMap<>();
        try {

            // Any exception from here down is caught below and returned as state=false with its
            // message.
            String empNum = (String)SecurityUtils.getSubject().getSession().getAttribute("_currUserNum");
            //创建datrule
            DatRule datRule = new DatRule();
            // The rule id is taken from the submitted control record. It is the same kind of
            // "datrule:" id that getPanelBizctrlBylId and addPanelBizCtrl generate, so the rule
            // and the control record share one key.
            datRule.setRuleId(detBiz.getDatRuleId());
            datRule.setCreator(empNum);
            //创建Processdisplay
            List<DatRuleCondition> datRuleConditions = datRuleConditionService.getRuleConditionStatusOn(detBiz.getDatRuleId());
            if(datRuleConditions != null){
                String ruleProcess = datRuleConditionService.ruleProcess(datRuleConditions);
                datRule.setRuleProcess(ruleProcess);
            }

            datRule.setBizType("bizPanelCtrl");
            // An empty panel name falls back to "bizpanlRule"; a null name is kept, because
            // "".equals(null) is false.
            datRule.setRuleName("".equals(detBiz.getPanelName()) ?"bizpanlRule":detBiz.getPanelName());
            //创建时间段
            Date date = new Date();
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(date);
            calendar.add(calendar.YEAR,100);//把日期往后推100年
            date=calendar.getTime();

            // The start time is a new Date, a few milliseconds after the one the end time was
            // derived from.
            datRule.setStartTime(new Date());
            datRule.setEndTime(date);
            datRule.setIsActivate("on");
            datRule.setRuleStatus("on");
            //保存rule
            datRuleService.createOrUpdate(datRule);
            //保存规则语句展示
            JSONArray ja = new JSONArray();
            for (DatRuleCondition condition : datRuleConditions){
                JSONObject jo = new JSONObject();
                jo.put(condition.getLeftValue(),condition.getConditionId());
                ja.put(jo);
            }

            // The rule is already saved before this point, so the control record is written
            // second.
            detBiz.setConditionDisplay(ja.toString());

            detFormPanelBizctrlService.saveOrUpdate(detBiz);
            results.put("state", true);
        } catch (Exception e) {
            LOG.error("字段授权信息保存失败！", e);
            // The client gets state=false and the exception message.
            results.put("state", false);
            results.put("msg", e.getMessage());
        }
        return results;
    }

    @RequestMapping("/getPanelBizctrlBylId")
    @ResponseBody
    public DetFormPanelBizctrl getPanelBizctrlBylId(String conditionId){
        //验证条件是否有值，有值取操作模型，没有值创建模型
        DetFormPanelBizctrl data = detFormPanelBizctrlService.getBizCtrlBylId(conditionId);
        // An existing record keeps its rule id, and only a null or empty id is replaced. With no
        // record, an empty control is returned. Any generated id is not persisted here; it is
        // stored only when the client saves.
        if(data != null){
            if(data.getDatRuleId() == null || "".equals(data.getDatRuleId())){
                data.setDatRuleId("datrule:" + UUID.randomUUID().toString());
            }
        }else {
            data = new DetFormPanelBizctrl();
            data.setDatRuleId("datrule:" + UUID.randomUUID().toString());
        }
        return data;
    }
    //保存ruleCondition
    @RequestMapping("saveRuleCondition")
    @ResponseBody
    public Map<String,Object> saveRuleCondition(@RequestBody List<DatRuleCondition> datas){
        // The rule id is taken from the first condition, so every condition in one request is
        // expected to belong to the same rule. With an empty list, the id stays "" and the lookup
        // below runs with "".
        String ruleId = "";
        if(!datas.isEmpty()){
            ruleId = datas.get(0).getRuleId();
        }
        //删除原条件
        List<DatRuleCondition> cons = datRuleConditionService.getRuleConditionStatusOn(ruleId);
        for(DatRuleCondition con : cons){
            List<String> deleteId = new ArrayList<>();
            deleteId.add(con.getConditionId());
            datRuleConditionService.delete(deleteId);
        }

        String empNum = (String)SecurityUtils.getSubject().getSession().getAttribute("_currUserNum");
        // Each incoming condition gets the current user as creator and the type bizPanelCtrl; its
        // id and other fields are stored as sent.
        for(DatRuleCondition data :datas){
            data.setCreator(empNum);
            data.setConditionType("bizPanelCtrl");
            datRuleConditionService.create(data);
        }

        // Success is reported unconditionally; service exceptions are not caught in this method
        // and propagate out of the handler.
        Map<String,Object> data = new HashMap<>();
        data.put("state",true);
        data.put("msg","success");

        return data;
    }

    /**
     * Builds a condition from map values with a fresh "rulecond:" id and fixed settings: equality
     * operator, String right value, AND joining, status on, version 0. String.valueOf turns a
     * missing key into the text "null".
     */
    private DatRuleCondition createCondition(Map<String,Object> data){

        //组装condition信息
        DatRuleCondition datRuleCondition = new DatRuleCondition();
        datRuleCondition.setConditionId("rulecond:" + UUID.randomUUID().toString());
        datRuleCondition.setRuleId(String.valueOf(data.get("ruleId")));
        datRuleCondition.setLeftName(String.valueOf(data.get("leftName")));
        datRuleCondition.setLeftValue(String.valueOf(data.get("leftValue")));
        datRuleCondition.setRightValue(String.valueOf(data.get("rightValue")));
        datRuleCondition.setValueOperator("==");
        datRuleCondition.setRightValueType("String");
        datRuleCondition.setConditionOperator("&&");
        datRuleCondition.setConditionOperatorName("与");
        datRuleCondition.setCreateTime(new Date());
        datRuleCondition.setRuleStatus("on");
        datRuleCondition.setRuleVersion(0);
        return datRuleCondition;
    }
    //通过ruleId获取所有的conditionId信息
    @RequestMapping("/getConditionIdsByRuleId")
    @ResponseBody
    public Map<String,Object> getConditionIdsByRuleId(String ruleId){
        // Only active conditions are returned, keyed by leftName rather than the leftValue used in
        // saveOrUpdate's display; with duplicate leftNames, the last conditionId in list order
        // wins.
        List<DatRuleCondition> datRuleConditions = datRuleConditionService.getRuleConditionStatusOn(ruleId);
        Map<String,Object> map = new HashMap<>();
        for(DatRuleCondition cond: datRuleConditions){
            map.put(cond.getLeftName(),cond.getConditionId());
        }
        return map;
    }

    //删除字段授权信息
    @RequestMapping("/delete")
    @ResponseBody
    public Map<String, Object> delete(@RequestParam(value = "conditionId[]") List<String> conditionId) {
        Map<String, Object> data = new HashMap<>();
        try {
            // The ids arrive as the request parameter conditionId[]; failures return state=false
            // with e.toString(), which includes the exception class name.
            detFormPanelBizctrlService.delete(conditionId);
            data.put("state", true);
        } catch (Exception e) {
            LOG.error("删除字段显示授权失败", e);
            data.put("state", false);
            data.put("msg", e.toString());
        }
        return data;
    }
    //业务面板字段权限设置主界面
    @RequestMapping("/panelConfigIndex")
    public ModelAndView panelConfigIndex(String bizPanelId){
        ModelAndView mv = new ModelAndView();
        // The panel id is handed to the view so the page can load that panel's controls.
        mv.addObject("bizPanelId",bizPanelId);
        mv.setViewName("/console/BizPanelCtrlShowConfig/panelConfigIndex");
        return mv;
    }
    //获取业务面板数据及新的规则ID
    @RequestMapping("/addPanelBizCtrl")
    @ResponseBody
    public Map<String,Object> addPanelBizCtrl(String bizPanelId){
        Map<String,Object> bizPanelData = new HashMap<>();
        // Returns the panel's name and description plus a new rule id under the key "bizpanelId".
        // The rule id is only generated here and is not saved until saveOrUpdate runs.
        DetFormBizPanel bizPanel = detFormBizPanelService.getById(bizPanelId);
        bizPanelData.put("bizpanelId",bizPanelId);
        bizPanelData.put("panelName",bizPanel.getName());
        bizPanelData.put("panelDescr",bizPanel.getDescription());
        bizPanelData.put("datRuleId","datrule:" + UUID.randomUUID().toString());
        return bizPanelData;
    }
}
