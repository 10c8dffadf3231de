/*
 * Spring MVC controller under /console/systemMetaResource for resource entities: it returns the
 * resource page and JSON endpoints that create or update, page through and delete resources
 * through DatSystemMetaResourceService. Replies are maps with a boolean "state" and, on
 * SmartformsException, the exception text under "msg".
 */
package com.taldelor.smartforms.controller;

import com.taldelor.smartforms.entity.DatSystemMetaResource;
import com.taldelor.smartforms.exceptions.SmartformsException;
import com.taldelor.smartforms.service.DatSystemMetaResourceService;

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
 * 〈p〉资源实体-前台控制层〈/p〉
 * @Title: DatSystemMetaResourceController
 * @ProjectName smartforms
 */
@Controller
@RequestMapping(value = "/console/systemMetaResource")
public class DatSystemMetaResourceController extends BaseWebController{

    private static final Logger LOGGER = LoggerFactory.getLogger(DatSystemMetaResourceController.class);
    @Autowired
    private DatSystemMetaResourceService systemMetaResourceService;

    /**
     * 资源实体页面
     * @return
     */
    @RequestMapping(value = "/index")
    public String index(){
        return "/console/datSystemMeta/systemMetaResource";
    }

    /**
     * 创建或更新资源实体
     * @param resource
     * @return
     */
    @RequestMapping(value = "/createOrUpdate")
    @ResponseBody
    public Map<String, Object> createOrUpdate(DatSystemMetaResource resource) {
        Map<String, Object> results = new HashMap<>();
        // Labels the error log, but it is set only after the service call returns, so when create
        // or update throws it is still empty and the log line starts at "时出现错误".
        String writeLog = "";
        try {
            // Creator and updater are overwritten with the current employee on every save, whether
            // or not the form supplied them.
            resource.setCreator(getEmployeeNum());
            resource.setUpdateBy(getEmployeeNum());
            // A blank metaResId means a new resource; any other value updates the existing one.
            if (StringUtils.isBlank(resource.getMetaResId())) {
                systemMetaResourceService.create(resource);
                writeLog = "新增资源实体";
            } else {
                systemMetaResourceService.update(resource);
                writeLog = "更新资源实体";
            }
            results.put("state", true);
        } catch (SmartformsException e) {
            LOGGER.error(writeLog + "时出现错误：", e);
            results.put("state", false);
            results.put("msg", e.getMessage());
        }

        return results;
    }

    /**
     * 分页查询
     * @param page
     * @param rows
     * @param resourceName
     * @return
     */
    @RequestMapping(value = "/findByPage")
    @ResponseBody
    public Map<String, Object> findByPage(Integer page, Integer rows, String resourceName) {
        Map<String, Object> results = new HashMap<>();
        try {
            // The service builds the whole paging reply, filtered by resourceName, and it is
            // returned unchanged.
            results = systemMetaResourceService.findByPage(page, rows, resourceName);
        } catch (SmartformsException e) {
            LOGGER.error("获取资源实体分页信息时出现错误：", e);
            results.put("state", false);
            results.put("msg", e.getMessage());
        }
        return results;
    }

    /**
     * 删除资源实体
     * @param metaResIds
     * @return
     */
    @RequestMapping(value = "/delete")
    @ResponseBody
    public Map<String, Object> delete(@RequestParam(value = "metaResIds[]") List<String> metaResIds) {
        Map<String, Object> results = new HashMap<>();

        try {
            // The ids arrive as the repeated "metaResIds[]" parameter and are deleted in one
            // service call.
            systemMetaResourceService.delete(metaResIds);
            results.put("state", true);
        } catch (SmartformsException e) {
            LOGGER.error("删除资源实体时出现错误：", e);

            results.put("state", false);
            results.put("msg", e.getMessage());
        }
        return results;
    }

}
