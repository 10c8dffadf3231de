/*
 * Serves the console screens that map processes to forms, passing each request to
 * BpmProcessFormMapService. The JSON endpoints share one reply shape: a map with "state" true on
 * success, or "state" false plus the exception message in "msg" when the service throws. This lets
 * the page tell failure apart without HTTP error codes. The advanced endpoint instead loads a
 * process's form fields and renders the authorization rule page with them.
 */
package com.taldelor.smartforms.controller.bpm;

import com.taldelor.smartforms.controller.BaseWebController;
import com.taldelor.smartforms.entity.DetFormField;
import com.taldelor.smartforms.entity.bpm.BpmProcessFormMap;
import com.taldelor.smartforms.service.bpm.BpmProcessFormMapService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * 流程表单映射Controller
 */

@Controller
@RequestMapping("/console/bpm/processFormMap")
public class BpmProcessFormMapController extends BaseWebController {

    private static final Logger LOGGER = LoggerFactory.getLogger(BpmProcessFormMapController.class);

    @Autowired
    private BpmProcessFormMapService bpmProcessFormMapService;



    /**
     * 流程和表单映射首页
     */
    @RequestMapping(value = "/index")
    public String index() {
        return "/console/bpm/processFormMap/index";
    }

    /**
     * 分页展示所有的流程和表单映射
     *
     * @param page             当前页数
     * @param rows             每页条数
     * @param workflowName     工作流名称
     * @param workflowCataId   工作流分类ID
     */
    @RequestMapping(value = "/findByPage")
    @ResponseBody
    public Map<String, Object> findByPage(Integer page, Integer rows, String workflowName, String workflowCataId) {
        // Starts empty so that, if the service throws before the assignment, the error keys go
        // into a fresh map. On success the service's map is returned as is, with no "state" key
        // added here.
        Map<String, Object> results = new HashMap<>();
        try {
            results = bpmProcessFormMapService.findByPage(page, rows, workflowName, workflowCataId);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            results.put("state", false);
            results.put("msg", e.getMessage());
        }
        return results;
    }

    /**
     * 新增或更新
     *
     * @param bpmProcessFormMap 流程表单映射对象
     */
    @RequestMapping(value = "/createOrUpdate")
    @ResponseBody
    public Map<String, Object> saveOrUpdate(BpmProcessFormMap bpmProcessFormMap) {
        Map<String, Object> results = new HashMap<>();
        try {
            // Creator and updater both get the current employee number on every call, whether the
            // service inserts or updates.
            bpmProcessFormMap.setCreator(getEmployeeNum());
            bpmProcessFormMap.setUpdateBy(getEmployeeNum());
            bpmProcessFormMapService.saveOrUpdate(bpmProcessFormMap);
            results.put("state", true);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            results.put("state", false);
            results.put("msg", e.getMessage());
        }
        return results;
    }

    /**
     * 删除
     *
     * @param PFMIds 主键List
     */
    @RequestMapping(value = "/delete")
    @ResponseBody
    public Map<String, Object> delete(@RequestParam("PFMIds[]") List<String> PFMIds) {
        // The bracketed parameter name matches a client that posts the ids as an array field named
        // PFMIds[].
        Map<String, Object> results = new HashMap<>();
        try {
            bpmProcessFormMapService.delete(PFMIds);
            results.put("state", true);
        } catch (Exception e) {
            // Unlike the other endpoints, failures here go to standard error through
            // printStackTrace, not the class logger.
            e.printStackTrace();
            results.put("state", false);
            results.put("msg", e.getMessage());
        }
        return results;
    }

    /**
     * 获取流程表单高级中需要的属性
     *
     * @param processId 流程ID
     * @param ruleId 规则ID
     * @return 返回对应的advanced.jsp页面，以及相关数据
     */
    @RequestMapping(value = "/advanceIndex")
    public ModelAndView advanceIndex(String processId,String ruleId){
        ModelAndView view = new ModelAndView();
        // There is no try block here, so an exception propagates to Spring instead of producing a
        // state/msg reply.
        List<DetFormField> detFormFields = bpmProcessFormMapService.getDetFormFields(processId);
        view.setViewName("/console/bpm/wfAuthorizationRule/advanced");
        view.addObject("detFormFields",detFormFields);
        // ruleId plays no part in the lookup and is only handed through to the page.
        view.addObject("ruleId",ruleId);
        return view;
    }

}
