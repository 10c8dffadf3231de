/*
 * Serves the BPM KPI report screens. Each report has a GET method that only returns a JSP view
 * name, and a JSON method that the page calls for its data. The JSON methods fill in default
 * paging and hand an AtomicLong to the report service, which fills it with the total count. They
 * return the service rows in a map under "rows" and "total", or under "rptdatas" for the average
 * cost-time report. The workflow-scoped reports take a template value shaped as id@@code and use
 * only the id part. getActivityNames joins process metadata with activity metadata to list the
 * user-task steps of one workflow.
 */
package com.taldelor.smartforms.controller.bpm;

import com.taldelor.smartforms.controller.BaseWebController;
import com.taldelor.smartforms.entity.bpm.BpmActivityMeta;
import com.taldelor.smartforms.entity.bpm.BpmProcessMeta;
import com.taldelor.smartforms.service.bpm.BpmActivityMetaService;
import com.taldelor.smartforms.service.bpm.BpmKpiReportService;
import com.taldelor.smartforms.service.bpm.BpmProcessMetaService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * bpm关键绩效指标（KPI）报表
 *
 */
@RequestMapping("/console/bpm/kpireport")
@Controller
public class BpmKpiReportController extends BaseWebController {

    @Autowired
    private BpmKpiReportService bpmKpiReportService;
    /**
     * Resolves workflowId to a process template; its bpdId, not workflowId itself, selects the
     * activity metadata in getActivityNames.
     */
    @Autowired
    private BpmProcessMetaService bpmProcessMetaService;
    @Autowired
    private BpmActivityMetaService bpmActivityMetaService;

    /**
     *
     * 流程实例数量统计报表页面，返回到对应的jsp页面。
     *
     */
    @GetMapping("/instanceqtyrpt")
    public String instanceQtyReport() {
        return "/console/bpm/kpireport/instanceqtyrpt";
    }

    /**
     *
     * 查询流程实例数量统计数据。
     * @param page 数据查询页码，默认值1
     * @param rows 每页数量，默认值50
     * @return 流程实例数量统计数据及总数量
     *
     */
    @GetMapping("/getinstqtystat")
    @ResponseBody
    public Map<String,Object> getInstanceStatQty(Integer page, Integer rows)
    {
        Map<String,Object> rptdataMap = new HashMap<>();

        // 设置默认值
        page = (page==null) ? 1 : page;
        // Missing paging values fall back to page 1 with 50 rows; supplied values, including zero
        // or negative ones, are passed through unchanged.
        rows = (rows==null) ? 50 : rows;

        // Used as an out-parameter: whatever the service stores here is reported as total, while
        // the returned list holds only the requested page.
        AtomicLong ttlCount = new AtomicLong();

        List<Map<String,Object>> instqtylist = bpmKpiReportService.statsInstanceQty(page, rows, ttlCount);

        // 格式化
        List<Map<String,Object>> rowslist = new ArrayList<>();
        // Each service row, keyed by upper-case column names, is copied into a new map with the
        // camel-case keys the page reads; a column absent from a row is stored as null rather than
        // skipped.
        for (Map<String,Object> datamap : instqtylist){
            Map<String,Object> newdata = new HashMap<>();
            newdata.put("bpdName", datamap.get("WORKFLOW_NAME"));
            newdata.put("workflowCode", datamap.get("WORKFLOW_CODE"));
            newdata.put("workflowCata", datamap.get("CATA_NAME"));
            newdata.put("instanceTtlCount", datamap.get("QTY"));
            newdata.put("activeCount", datamap.get("ACTIVE_COUNT"));
            newdata.put("completeCount", datamap.get("COMPLETE_COUNT"));
            newdata.put("failedCount", datamap.get("FAILED_COUNT"));
            newdata.put("otherCount", datamap.get("OTHER_COUNT"));
            rowslist.add(newdata);
        }

        rptdataMap.put("rows", rowslist);
        rptdataMap.put("total", ttlCount.get());

        return rptdataMap;
    }

    /**
     *
     * 流程环节耗时算法查询页面，返回到对应的jsp页面。
     *
     */
    @GetMapping("/actycostimerpt")
    public String activityCostTimeReport() {
        return "/console/bpm/kpireport/activity_costime_rpt";
    }

    /**
     *
     * 查询流程实例环节耗时统计数据，分流程进行统计。
     * @param page 数据查询页码，默认值1
     * @param rows 每页数量，默认值50
     * @param wfidCode 工作流模板信息(id@@code)
     * @return 返回分环节耗时数据集合
     *
     */
    @GetMapping("/getactycostime")
    @ResponseBody
    public Map<String,Object> getActivityCostTime(Integer page, Integer rows, String wfidCode )
    {
        Map<String,Object> rptdataMap = new HashMap<>();
        List<Map<String,Object>> rptdataList = new ArrayList<>();
        AtomicLong ttlCount = new AtomicLong();
        // Starts at zero so a request without a usable template value still answers with total 0
        // and an empty rows list.
        ttlCount.set(0);

        // A blank value, or one without the @@ separator, skips the query entirely; for example
        // "abc@@WF01" gives wfid "abc", and the code part after the separator is not used.
        if (StringUtils.isNotBlank(wfidCode) && wfidCode.contains("@@")){

            String[] tmpary = wfidCode.split("@@");
            String wfid = tmpary[0];

            // 设置默认值
            page = (page==null) ? 1 : page;
            rows = (rows==null) ? 50 : rows;

            rptdataList = bpmKpiReportService.statsActivityCostTime(page,rows,wfid,ttlCount);
        }

        rptdataMap.put("rows", rptdataList);
        rptdataMap.put("total", ttlCount.get());

        return rptdataMap;
    }

    /**
     *
     * 查询用户人工任务环节名列表。
     * @param workflowId 工作流模板ID
     * @return 工作流程节点数据集合
     *
     */
    @GetMapping("/getactynames")
    @ResponseBody
    public List<BpmActivityMeta> getActivityNames(String workflowId){

        // Stays empty when no process template matches workflowId, so the caller gets an empty
        // list rather than an error.
        List<BpmActivityMeta> resultActyMetas = new ArrayList<>();

        BpmProcessMeta procmeta = bpmProcessMetaService.getById(workflowId);

        if (procmeta != null){

            // 获取所有环节数据
            List<BpmActivityMeta> queryActyMetas = bpmActivityMetaService.getBpmActivityMetaList("", procmeta.getBpdId());

            // 获取所有的人工环节数据
            List<BpmActivityMeta> humanActyMetas = queryActyMetas.stream().filter((ameta) ->
                "activity".equals(ameta.getActivityType()) && "UserTask".equals(ameta.getBpmTaskType()) &&
                "activity".equals(ameta.getType())).collect(Collectors.toList());

            // 对属于子流程的人工环节进行进一步处理
            humanActyMetas.stream().filter((ameta) ->
                    StringUtils.isNotBlank(ameta.getParentActivityBpdId()) &&
                    !"0".equals(ameta.getParentActivityBpdId())
            ).forEach((ameta) -> {

                // 获取子流程名称数据
                Optional<String> optSubmetaName = queryActyMetas.stream().filter((submeta) ->
                    ameta.getParentActivityBpdId().equals(submeta.getActivityBpdId())
                ).map((x) -> x.getActivityName() ).findFirst();

                // The parent is searched in the full activity list, since the parent entry need
                // not pass the user-task filter; when nothing matches, the task keeps its plain
                // name.
                if (optSubmetaName.isPresent()) {
                    // (子流程名称)环节名字
                    String newname = new StringBuilder("(").append(optSubmetaName.get()).append(")")
                            .append(ameta.getActivityName()).toString();
                    // Renames the metadata object in place, so the same object inside
                    // queryActyMetas changes too; for example, task "Approve" under subprocess
                    // "Review" becomes "(Review)Approve".
                    ameta.setActivityName(newname);
                }

            });

            resultActyMetas.addAll(humanActyMetas);
        }

        return resultActyMetas;
    }

    /**
     *
     * 分环节算法平均耗时统计页面，返回到对应的jsp页面。
     *
     */
    @GetMapping("/actyavgcostimerpt")
    public String activityAvgCostTimeReport() {
        return "/console/bpm/kpireport/activity_avgcostime_rpt";
    }

    /**
     *
     * 查询流程环节平均耗时统计数据，分流程环节进行统计。
     * @param wfidCode 工作流模板信息(id@@code)
     * @return 返回分环节平均耗时数据集合
     *
     */
    @GetMapping("/getactyavgcostime")
    @ResponseBody
    public Map<String,Object> getActivityAvgCostTime(String wfidCode )
    {
        Map<String,Object> resultDataMap = new HashMap<>();

        List<Map<String,Object>> rptdataList = new ArrayList<>();

        // Same id@@code rule as getActivityCostTime, but with no paging and no total; without a
        // usable value, rptdatas is an empty list.
        if (StringUtils.isNotBlank(wfidCode) && wfidCode.contains("@@")){

            String[] tmpary = wfidCode.split("@@");
            String wfid = tmpary[0];

            rptdataList = bpmKpiReportService.statsActivityAvgCostTime(wfid);
        }

        // Uses a different key from the other reports' "rows", so this report's page must read
        // rptdatas.
        resultDataMap.put("rptdatas", rptdataList);

        return resultDataMap;
    }

}
