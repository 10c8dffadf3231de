/*
 * Lists favourited processes for the console. index returns the page view, and getProcessFollowed
 * returns a JSON map with total and rows. Each row copies fields of a BpmProcessFollowed record
 * and replaces the creator and updater ids with employee names. Those names are looked up one at a
 * time through OrgEmployeeService.
 */
package com.taldelor.smartforms.controller.bpm;

import com.taldelor.smartforms.controller.BaseWebController;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.entity.bpm.BpmProcessFollowed;
import com.taldelor.smartforms.service.OrgEmployeeService;
import com.taldelor.smartforms.service.bpm.BpmProcessFollowedService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 功能描述:收藏的流程Controller
 */
@Controller
@RequestMapping("/console/bpm/procfollowed")
public class BpmProcessFollowedController extends BaseWebController {

    private static final Logger LOG = LoggerFactory.getLogger(BpmProcessFollowedController.class);

    @Autowired
    private BpmProcessFollowedService bpmProcessFollowedService;
    @Autowired
    private OrgEmployeeService orgEmployeeService;

    /**
     *
     * 获取首页
     *
     */
    @RequestMapping("/index")
    public String index() {
        return "/console/bpm/processFollowed/index";
    }

    /**
     *
     * 分页查询收藏的流程数据，返回包含total和rows的JSON格式数据
     *
     */
    @RequestMapping(value = "/getprocfollowed")
    @ResponseBody
    public Map<String, Object> getProcessFollowed(Integer page, Integer rows){

        Map<String,Object> retDataMap = new HashMap<>();

        // Counts every followed record regardless of page, so total is the full size while rows
        // holds only one page.
        long ttlCount = this.bpmProcessFollowedService.countAll(BpmProcessFollowed.class);

        List<Map<String,Object>> dataList = new ArrayList<>();

        // Null becomes 0 and a negative value is made positive, so page -2 becomes 2; how
        // listByPage treats 0 is left to the service.
        page = page == null ? 0 : Math.abs(page);
        rows = rows == null ? 0 : Math.abs(rows);

        List<BpmProcessFollowed> followList = this.bpmProcessFollowedService.listByPage(page, rows);

        for(BpmProcessFollowed procFollow : followList){

            Map<String,Object> tmpmap = new HashMap<>();

            tmpmap.put("followId", procFollow.getFollowId());
            tmpmap.put("followName", procFollow.getFollowName());
            tmpmap.put("procAppId", procFollow.getProcessAppId());
            tmpmap.put("bpdId", procFollow.getBpdId());
            tmpmap.put("createTime", procFollow.getCreateTime());
            tmpmap.put("updateTime", procFollow.getUpdateTime());

            // A blank creator id leaves creatorName out of the row entirely, while an id with no
            // matching employee yields an empty string.
            String empId = procFollow.getCreator();
            if (StringUtils.isNotBlank(empId)){
                OrgEmployee orgemp = this.orgEmployeeService.getUser(empId);
                if (orgemp != null){
                    tmpmap.put("creatorName", orgemp.getEmpName());
                } else {
                    tmpmap.put("creatorName", "");
                }
            }

            // The updater's name goes under the key updateBy, so that key holds a name, not an id;
            // each row can cost up to two employee lookups.
            empId = procFollow.getUpdateBy();
            if (StringUtils.isNotBlank(empId)){
                OrgEmployee orgemp = this.orgEmployeeService.getUser(empId);
                if (orgemp != null){
                    tmpmap.put("updateBy", orgemp.getEmpName());
                } else {
                    tmpmap.put("updateBy", "");
                }
            }

            dataList.add(tmpmap);

        } // end: for

        retDataMap.put("total", ttlCount);
        retDataMap.put("rows", dataList);

        return retDataMap;
    }

}
