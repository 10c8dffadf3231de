/*
 * Spring MVC controller under /console/bpm/archivestrategy that serves the archive strategy page,
 * pages through saved strategies, saves or bulk-deletes them, and previews cron run times. Saving
 * either builds a cron expression from a "daynum" schedule or takes the submitted one. It then
 * checks the expression with Drools' CronExpression and reads the JSON array of workflow
 * assignments. Finally it calls create or update on BpmArchiveStrategyService, depending on
 * whether strategyId is blank. The save, delete and preview endpoints answer with a map holding
 * "success" and "msg", while the listing answers with "rows" and "total".
 */
package com.taldelor.smartforms.controller.bpm;

import com.taldelor.smartforms.controller.BaseWebController;
import com.taldelor.smartforms.entity.bpm.BpmArchiveStrategy;
import com.taldelor.smartforms.entity.bpm.BpmArchiveStrategyAssign;
import com.taldelor.smartforms.service.bpm.BpmArchiveStrategyService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.drools.core.time.impl.CronExpression;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * <p>Title: 流程实例自动归档策略管理 Controller</p>
 */
@Controller
@RequestMapping(value = "/console/bpm/archivestrategy")
public class BpmArchiveStrategyController extends BaseWebController {
    private final static Logger LOG = LoggerFactory.getLogger(BpmArchiveStrategyController.class);

    @Autowired
    private BpmArchiveStrategyService bpmArchiveStrategyService;

    /**
     * <p>Title: 流程实例自动归档策略主页</p>
     *
     * @return
     */
    @RequestMapping(value = "/index")
    public String index() {
        return "/console/bpm/archiveStrategy/index";
    }

    /**
     * <p>Title: 获取流程实例归档策略记录</p>
     *
     * @param page
     * @param rows
     * @return
     */
    @RequestMapping(value = "/getstrategies")
    @ResponseBody
    public Map<String, Object> getStrategies(Integer page, Integer rows) {
        Map<String, Object> retDataMap = new HashMap<>();
        List<BpmArchiveStrategy> strategies = bpmArchiveStrategyService.listAll(page, rows);
        for (BpmArchiveStrategy tmpstrate : strategies) {
            // Each assignment is copied without its "bpmArchiveStrategy" property, so the copies
            // leave that back reference unset and the JSON built from them holds only the
            // assignment's own fields.
            Set<BpmArchiveStrategyAssign> tmpset = tmpstrate.getBpmArchiveStrategyAssignSet();
            List<BpmArchiveStrategyAssign> copylist = new ArrayList<>();
            for (BpmArchiveStrategyAssign tmpassign : tmpset) {
                BpmArchiveStrategyAssign copyassign = new BpmArchiveStrategyAssign();
                BeanUtils.copyProperties(tmpassign, copyassign, new String[]{"bpmArchiveStrategy"});
                copylist.add(copyassign);
            }
            JSONArray jayAssignSet = new JSONArray(copylist);
            // The assignments reach the client as a JSON string inside each row, not as a nested
            // collection.
            tmpstrate.setStrategyAssignJsonData(jayAssignSet.toString());
        }
        retDataMap.put("rows", strategies);

        // The total counts every strategy regardless of page and rows, so the client pager can
        // work out the number of pages.
        long ttlcount = bpmArchiveStrategyService.countAll(BpmArchiveStrategy.class);
        retDataMap.put("total", ttlcount);
        return retDataMap;
    }

    /**
     * <p>Title: 保存流程实例归档策略 </p>
     *
     * @param strategy
     * @param strategyAssigns
     * @param request
     * @return
     */
    @RequestMapping(method = RequestMethod.POST, value = "/savestrategy")
    @ResponseBody
    public Map<String, Object> saveStrategy(BpmArchiveStrategy strategy, String strategyAssigns, HttpServletRequest request) {
        Map<String, Object> retDataMap = new HashMap<>();

        // The session's "_currUserNum" is stamped as creator on create and as updater on both
        // create and update.
        String curUserNum = (String) this.getSession().getAttribute("_currUserNum");
        String strategyId = strategy.getStrategyId();

        String scheduleType = strategy.getRunScheduleType();
        String cronsExp = "";
        if ("daynum".equals(scheduleType)) {     //按每隔几天运行
            Integer timeSpan = strategy.getRunTimeSpan();
            // A missing span becomes 1 and a negative one its absolute value, so -3 runs every 3
            // days.
            timeSpan = (timeSpan == null) ? 1 : Math.abs(timeSpan);

            String timeHM = strategy.getRunTimePoint();   //格式为 9:30
            // "9:30" splits into ["9","30"]; any other number of parts leaves cronsExp empty, and
            // the check below then rejects it.
            String tmphm[] = timeHM.split(":");
            if (tmphm.length == 2) {
                try {
                    int hour = Integer.parseInt(tmphm[0]);
                    int minute = Integer.parseInt(tmphm[1]);
                    // For 9:30 every 3 days this gives "0 30 9 1/3 * ? ", meaning second 0, minute
                    // 30, hour 9, every third day of the month counted from the 1st, any month, no
                    // day-of-week constraint.
                    cronsExp = "0 " + minute + " " + hour + " 1/" + timeSpan + " * ? ";

                    strategy.setCronExpression(cronsExp);
                }
                catch (NumberFormatException nex) {
                    // On a parse failure cronsExp stays "", so the request is rejected below as an
                    // invalid expression.
                    LOG.error("运行时间转换失败！timeSpan=" + timeHM, nex);
                }
            }
        }
        else {
            // In any other schedule type the submitted expression is used unchanged and is already
            // on the entity.
            cronsExp = strategy.getCronExpression();
        }

        //验证crontab表达式正确性
        if (StringUtils.isBlank(cronsExp) || !CronExpression.isValidExpression(cronsExp)) {
            // A blank or invalid expression returns failure before the assignments are parsed or
            // anything is persisted.
            retDataMap.put("success", false);
            retDataMap.put("msg", "Crontab表达式不正确，请检查后再保存！");
            return retDataMap;
        }

        Set<BpmArchiveStrategyAssign> stategyAssignSet = new HashSet<>();
        try {
            // Text that is not a JSON array throws, and the catch below reports it with the
            // exception's text.
            JSONArray jayAssign = new JSONArray(strategyAssigns);
            for (int i = 0; i < jayAssign.length(); i++) {
                JSONObject jsoTemp = jayAssign.getJSONObject(i);
                // Only workflowId is read; entries where it is missing or blank are dropped, and
                // other fields are ignored.
                String workflowId = jsoTemp.optString("workflowId", "");
                if (StringUtils.isNotBlank(workflowId)) {
                    BpmArchiveStrategyAssign tmpassign = new BpmArchiveStrategyAssign();
                    tmpassign.setWorkflowId(workflowId);
                    stategyAssignSet.add(tmpassign);
                }
            }

            // A blank strategyId means a new record, anything else updates the existing one;
            // creator is set only on create.
            if (StringUtils.isBlank(strategyId)) {
                strategy.setCreator(curUserNum);
                strategy.setUpdateBy(curUserNum);
                strategy.setBpmArchiveStrategyAssignSet(stategyAssignSet);

                String id = this.bpmArchiveStrategyService.create(request, strategy);
                // The service signals a failed create by returning a blank id.
                if (StringUtils.isBlank(id)) {
                    retDataMap.put("success", false);
                    retDataMap.put("msg", "保存归档策略失败！");
                    return retDataMap;
                }
                retDataMap.put("success", true);
                retDataMap.put("msg", "保存归档策略成功！");
                return retDataMap;
            }
            else {
                strategy.setUpdateBy(curUserNum);
                strategy.setBpmArchiveStrategyAssignSet(stategyAssignSet);
                boolean success = this.bpmArchiveStrategyService.update(request, strategy);
                if (success) {
                    retDataMap.put("success", true);
                    retDataMap.put("msg", "保存归档策略成功！");
                    return retDataMap;
                }
                else {
                    retDataMap.put("success", false);
                    retDataMap.put("msg", "保存归档策略失败！");
                    return retDataMap;
                }
            }
        }
        catch (Exception ex) {
            retDataMap.put("success", false);
            // The client sees the raw exception text as the message.
            retDataMap.put("msg", ex.toString());
            LOG.error("保存归档策略失败！", ex);
        }

        // Reached only when an exception was caught, since every other path returns inside the
        // try.
        return retDataMap;
    }

    /**
     * <p>Title: 删除流程实例归档策略</p>
     *
     * @param strategyIds
     * @param request
     * @return
     */
    @RequestMapping(method = RequestMethod.POST, value = "/deletestrategy")
    @ResponseBody
    public Map<String, Object> deleteStrategy(@RequestParam(required = true, value = "strategyIds[]") String[] strategyIds,
                                              HttpServletRequest request) {
        Map<String, Object> retDataMap = new HashMap<>();
        try {
            List<String> ids = new ArrayList<>();
            // Blank ids are dropped, so a request of only blank ids passes an empty list to the
            // service and still reports success.
            for (String id : strategyIds) {
                if (StringUtils.isNotBlank(id)) {
                    ids.add(id);
                }
            }
            bpmArchiveStrategyService.delete(request, ids);
            retDataMap.put("success", true);
            retDataMap.put("msg", "删除归档策略成功！");
            return retDataMap;
        }
        catch (Exception ex) {
            retDataMap.put("success", false);
            retDataMap.put("msg", ex.toString());
            LOG.error("删除归档策略失败！", ex);
        }

        return retDataMap;
    }

    /**
     * <p>Title: 测试检验Crontab表达式</p>
     *
     * @param strCronExp
     * @param runCount
     * @return
     */
    @RequestMapping(value = "/previewCrontabPlan")
    @ResponseBody
    public Map<String, Object> testCrontabPlan(String strCronExp, Integer runCount) {
        Map<String, Object> retDataMap = new HashMap<>();

        try {
            // A missing count becomes 10, a negative one its absolute value (-5 gives 5), and zero
            // is then replaced by 10.
            runCount = (runCount == null) ? 10 : Math.abs(runCount);
            runCount = (runCount == 0) ? 10 : runCount;

            // An unparsable expression throws ParseException, handled below as a failure.
            CronExpression cronExp = new CronExpression(strCronExp);
            List<String> runDateList = new ArrayList<>();

            Date dtnow = new Date();
            // Times are formatted in the server's default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            for (int i = 0; i < runCount; i++) {
                // Each run time is searched for after the previous one, starting from now, so the
                // list holds runCount consecutive future runs.
                dtnow = cronExp.getNextValidTimeAfter(dtnow);
                runDateList.add(sdf.format(dtnow));
            }

            retDataMap.put("success", true);
            retDataMap.put("plans", runDateList);
            retDataMap.put("msg", "Crontab表达式测试成功！");

            return retDataMap;
        }
        catch (ParseException e) {
            retDataMap.put("success", false);
            retDataMap.put("msg", "Crontab表达式格式有误，解析失败！");

            LOG.error("Crontab表达式格式有误，解析失败！", e);
        }

        // Reached only after a ParseException.
        return retDataMap;
    }
}
