/*
 * Serves the content template console under /console/contentTemplate: a page view, a paged search,
 * a create-or-update endpoint and a bulk delete, each delegating to DatContentTemplateService.
 * Replies use a state flag, with msg holding the exception text on failure.
 */
package com.taldelor.smartforms.controller;

import com.alibaba.fastjson.JSON;
import com.taldelor.smartforms.entity.DatContentTemplate;
import com.taldelor.smartforms.service.DatContentTemplateService;
import com.taldelor.smartforms.service.DatPlaceHolderService;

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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 内容模板管理控制器
 */
@Controller
@RequestMapping("/console/contentTemplate")
public class DatContentTemplateController extends BaseWebController{

    private static final Logger LOGGER = LoggerFactory.getLogger(DatContentTemplateController.class);

    @Autowired
    private DatContentTemplateService contentTemplateService;

    @Autowired
    private DatPlaceHolderService placeholderService;


    @RequestMapping("/index")
    public String index(){
        LOGGER.info("进入内容模板管理界面");
        return "/console/contentTemplate/index";
    }

    /**
     * 查找内容模板分页信息
     * @param page 页码
     * @param rows 页面记录数
     * @param ctplName 名称
     * @param ctplCode 模板编号
     * @return 内容模板分页信息
     */
    @RequestMapping("/findByPage")
    @ResponseBody
    public Map<String, Object> findByPage(Integer page, Integer rows, String ctplName, String ctplCode){
        Map<String, Object> results = new HashMap<String, Object>();
        try {
            // On success the service's own map is returned as is, with no state key added. Only
            // the failure path puts state false and the exception message into the empty map built
            // above.
            results = contentTemplateService.findByPage(page, rows, ctplName, ctplCode);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            results.put("state", false);
            results.put("msg", e.getMessage());
        }
        LOGGER.info("获取内容模板分页信息");
        return results;
    }

    /**
     * 保存或更新内容模板
     * @param contentTemplate 内容模板
     * @return 更新结果
     */
    @RequestMapping("/createOrUpdate")
    @ResponseBody
    public Map<String, Object> createOrUpdate(DatContentTemplate contentTemplate){
        HashMap<String, Object> result = new HashMap<String, Object>();
        try{
            if(contentTemplate != null){
                // A missing session attribute becomes an empty string before it is passed to the
                // service as the acting user.
                String curUser = getSession().getAttribute("_currUserNum") == null ? "" :
                        getSession().getAttribute("_currUserNum").toString();
                // A non-blank ctplId means an existing template to update; a null or blank id,
                // e.g. "  ", creates a new one.
                if(contentTemplate.getCtplId() != null && StringUtils.isNotBlank(contentTemplate.getCtplId())){
                    //修改
                    contentTemplateService.update(contentTemplate, curUser);
                }else{
                    //添加
                    contentTemplateService.create(contentTemplate, curUser);
                }
            }
            // A null template skips both branches yet still reports state true.
            result.put("state", true);

        }catch(Exception e){
            result.put("state", false);
            result.put("msg", e.getMessage());
            LOGGER.error(e.getMessage(), e);
        }
        // This line runs on success and failure alike and serializes the whole submitted template
        // with fastjson.
        LOGGER.info("更新内容模板:" + JSON.toJSONString(contentTemplate));

        return result;
    }

    /**
     * 删除内容模板
     * @param ctplIds 内容模板ID集
     * @param request
     * @return 删除结果
     */
    @RequestMapping("/delete")
    @ResponseBody
    public Map<String, Object> delete(@RequestParam("ctplIds[]") List<String> ctplIds, HttpServletRequest request) {
        Map<String, Object> results = new HashMap<String, Object>();
        try {
            contentTemplateService.delete(ctplIds);
            results.put("state", true);

        } catch (Exception e) {
            LOGGER.error(e.getMessage(),e);
            results.put("state", false);
            results.put("msg", e.getMessage());
        }
        LOGGER.info("删除内容模板：" + ctplIds.size() + "条");
        return results;
    }

}
