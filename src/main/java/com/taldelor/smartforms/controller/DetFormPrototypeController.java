/*
 * Spring MVC controller for form prototypes under /console/form/prototype. It serves the index and
 * editor pages, a paged list filtered by name, save or update, an edit page that reuses the "new"
 * view with a loaded prototype, bulk delete, and a template page keyed by a path segment. The JSON
 * endpoints catch service exceptions and answer with state=false and a message. User stamps come
 * from the inherited getEmployeeNum.
 */
package com.taldelor.smartforms.controller;

import com.taldelor.smartforms.entity.DetFormPrototype;
import com.taldelor.smartforms.service.DetFormPrototypeService;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/console/form/prototype")
public class DetFormPrototypeController extends BaseWebController {
    private static final Logger LOG = LoggerFactory.getLogger(DetFormPrototypeController.class);
    @Autowired
    private DetFormPrototypeService detFormPrototypeService;

    @RequestMapping("/index")
    public ModelAndView index() {
        ModelAndView mv = new ModelAndView();
        mv.setViewName("/console/formPrototype/index");
        return mv;
    }

    @RequestMapping("/findByPage")
    @ResponseBody
    public Map<String, Object> findByPage(Integer page, Integer rows, String name) {
        Map<String, Object> results = new HashMap<>();
        try {
            // On success, the service's map replaces the local one. On failure, the still-empty
            // local map gets state=false and msg.
            results = detFormPrototypeService.findByPage(page, rows, name);
        } catch (Exception e) {
            LOG.error("分页获取表单原型设计信息异常", e);
            results.put("state", false);
            results.put("msg", e.getMessage());
        }
        return results;
    }

    @RequestMapping("/newPrototype")
    public ModelAndView newPrototype() {
        ModelAndView mv = new ModelAndView();
        mv.setViewName("/console/formPrototype/new");
        return mv;
    }
    @RequestMapping("/saveOrUpdate")
    @ResponseBody
    public Map<String, Object> saveOrUpdate(DetFormPrototype detFormPrototype) {
        Map<String, Object> dataMap = new HashMap<>();

        try {
            // Creator, updater and both timestamps are set on every call, including updates, so
            // whether an update keeps the original creator and create time depends on the
            // service's saveOrUpdate.
            detFormPrototype.setCreator(getEmployeeNum());
            detFormPrototype.setUpdateBy(getEmployeeNum());
            // Each timestamp comes from its own Date, so create and update times can differ by a
            // millisecond.
            detFormPrototype.setCreateTime(new Timestamp(new Date().getTime()));
            detFormPrototype.setUpdateTime(new Timestamp(new Date().getTime()));

            detFormPrototypeService.saveOrUpdate(detFormPrototype);

            // Only state=true is returned; the saved prototype is not echoed back.
            dataMap.put("state", true);
        } catch (Exception e) {
            LOG.error("保存或更新原型表单异常", e);

            dataMap.put("state", false);
            dataMap.put("msg", e.getMessage());
        }

        return dataMap;
    }
    @RequestMapping("/update")
    public ModelAndView update(String prototypeId){
        ModelAndView mv = new ModelAndView();
        // The editor view used for new prototypes is reused and pre-filled through the
        // detFormPrototype model attribute; a null from getById leaves that attribute empty.
        mv.setViewName("/console/formPrototype/new");
        DetFormPrototype detFormPrototype = detFormPrototypeService.getById(prototypeId);
        mv.addObject("detFormPrototype",detFormPrototype);
        return mv;
    }

    @RequestMapping("/delete")
    @ResponseBody
    public Map<String,Object> delete(@RequestParam(value = "prototypeId[]") List<String> prototypeIds){
        Map<String,Object> data = new HashMap<>();

        try{
            // The ids come from the request parameter prototypeId[]; the error message uses
            // e.toString(), unlike saveOrUpdate's getMessage.
            detFormPrototypeService.delete(prototypeIds);
            data.put("state",true);
        }catch (Exception e){
            LOG.error("删除表单原型信息失败",e);
            data.put("state",false);
            data.put("msg",e.toString());
        }

        return data;
    }

    @RequestMapping("/openPrototype/{datappid}")
    public ModelAndView openPrototype(@PathVariable String datappid){
        ModelAndView mv = new ModelAndView();
        mv.setViewName("/console/formPrototype/template");
        // The path segment is passed to the template view unchanged as datappid.
        mv.addObject("datappid",datappid);
        return mv;
    }
}
