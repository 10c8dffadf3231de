/*
 * JSON endpoints that page, save and delete process metadata through BpmProcessMetaService. Each
 * wraps its service call in a try block and reports failure as state false plus the exception
 * message; a successful save or delete reports state true.
 */
package com.taldelor.smartforms.controller.bpm;

import com.taldelor.smartforms.controller.BaseWebController;
import com.taldelor.smartforms.entity.bpm.BpmProcessMeta;
import com.taldelor.smartforms.service.bpm.BpmProcessMetaService;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 流程元数据（流程编号、所属分类、BPM流程图ID）：流程快照列表、流程表单映射、归档策略都以它为准
 */
@Controller
@RequestMapping("/console/bpm/processmeta")
public class BpmProcessMetaController extends BaseWebController {

    private static final Logger LOGGER = LoggerFactory.getLogger(BpmProcessMetaController.class);

    @Autowired
    private BpmProcessMetaService bpmProcessMetaService;

    /**
     * 分页查询流程元数据
     */
    @RequestMapping("/findByPage")
    @ResponseBody
    public Map<String, Object> findByPage(Integer page, Integer rows, String workflowName, String workflowCataId, String workflowCode) {
        Map<String, Object> results = new HashMap<>();
        try {
            // Missing paging values default to page 1 and 100 rows. On success the service's map
            // is returned as is; on an exception the still-empty local map receives state and msg.
            results = bpmProcessMetaService.findByPage(page == null ? 1 : page, rows == null ? 100 : rows, workflowName, workflowCataId, workflowCode);
        } catch (Exception e) {
            LOGGER.error("分页获取流程元数据时发生异常！", e);
            results.put("state", false);
            results.put("msg", e.getMessage());
        }
        return results;
    }

    /**
     * 新增或更新流程元数据
     */
    @RequestMapping("/createOrUpdate")
    @ResponseBody
    public Map<String, Object> createOrUpdate(BpmProcessMeta bpmProcessMeta) {
        Map<String, Object> results = new HashMap<>();
        try {
            // One timestamp feeds both update and create time, so a new record gets identical
            // values.
            Timestamp tsnow = new Timestamp(System.currentTimeMillis());
            bpmProcessMeta.setUpdateBy(getEmployeeNum());
            bpmProcessMeta.setUpdateTime(tsnow);
            // A blank workflowId means a new record, and only then are creator and creation time
            // set; an update passes the bound object with whatever creator and creation time the
            // request carried.
            if (StringUtils.isBlank(bpmProcessMeta.getWorkflowId())) {
                bpmProcessMeta.setCreator(getEmployeeNum());
                bpmProcessMeta.setCreateTime(tsnow);
                bpmProcessMetaService.create(bpmProcessMeta);
            } else {
                bpmProcessMetaService.update(bpmProcessMeta);
            }
            results.put("state", true);
        } catch (Exception e) {
            LOGGER.error("创建或更新流程元数据时发生异常！", e);
            results.put("state", false);
            results.put("msg", e.getMessage());
        }
        return results;
    }

    /**
     * 删除流程元数据
     */
    @RequestMapping("/delete")
    @ResponseBody
    public Map<String, Object> delete(@RequestParam("workflowIds[]") List<String> workflowIds) {
        Map<String, Object> results = new HashMap<>();
        try {
            // The IDs come from the request parameter "workflowIds[]", the name jQuery uses when
            // posting arrays.
            bpmProcessMetaService.delete(workflowIds);
            results.put("state", true);
        } catch (Exception e) {
            LOGGER.error("删除流程元数据时发生异常！", e);
            results.put("state", false);
            results.put("msg", e.getMessage());
        }
        return results;
    }
}
