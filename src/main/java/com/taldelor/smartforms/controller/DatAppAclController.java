/*
 * Backs the console screen that configures an application library's access control list. It covers
 * the page access check, lists of the users, roles and departments that already hold permissions
 * or are not yet in the list, the library's default permission, and adding, editing and deleting
 * entries. Every handler delegates to DatAppAclService. On failure the list endpoints return an
 * empty map, while add, edit and delete return "state" false with the exception message in "msg".
 * Most handlers record an operation log through writeLog under the "appacl" category.
 */
package com.taldelor.smartforms.controller;

import com.taldelor.smartforms.entity.OrgDepartment;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.entity.OrgRole;
import com.taldelor.smartforms.service.DatAppAclService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping(value = "/console/datapp/authority")
public class DatAppAclController extends BaseWebController {

    private static final Logger LOGGER = LoggerFactory.getLogger(DatAppAclController.class);
    @Autowired
    private DatAppAclService datAppAclService;

    /**
     * 权限管理列表页
     */
   @RequestMapping(value = "/index")
    public ModelAndView index(String appId,HttpServletRequest request) throws Exception{
        ModelAndView mav = new ModelAndView();
        mav.addObject("appId",appId);
        // Only employees for whom the service's designer check passes see the configuration view;
        // everyone else is redirected to the 403 page.
        if(datAppAclService.designer(appId,getEmployeeNum(),"desiger")){
            mav.setViewName("/console/datapplication/datAppAclView");
        }else{
            mav.setViewName("redirect:/console/error/403.xsp");
        }
        // The log entry is written whether or not access was granted.
        writeLog(request,"进入应用库库权限配置界面: appId="+appId);
        return mav;
    }

    /**
     * 获取用户与免弹层人员
     * */
    @RequestMapping(value = "/user/shows")
    @ResponseBody
    public Map<String, Object> users(Integer page, Integer rows, String name, String appId, int isContain) {
        Map<String, Object> results = new HashMap<String, Object>();
        try {
            // isContain 1 lists the users already granted access; any other value lists employees
            // absent from the list, filtered by name.
            if (isContain == 1) {
                results = datAppAclService.users(page, rows, appId);
            } else {
                // Employees are matched by their "empNum" against the ACL entries' "aclObjectId"
                // under object type "employee".
                results = datAppAclService.notBelongAcl(OrgEmployee.class,page, rows,"employee",appId,"empNum","aclObjectId",name);
            }

        } catch (Exception e) {
            LOGGER.error("获取应用库的用户异常", e);
        }
        return results;
    }

    /**
     * 获取应用库默认的权限
     * */
    @RequestMapping(value = "/default")
    @ResponseBody
    public Map<String, Object> users(Integer page, Integer rows, String appId, HttpServletRequest request) {
        Map<String, Object> results = new HashMap<String, Object>();
        try {
            // The "default" type selects the library's default permission entries rather than
            // per-user, role or department ones.
            results = datAppAclService.getDatAppAcl(page, rows, "default", appId);
        } catch (Exception e) {
            LOGGER.error("获取应用库默认的权限异常", e);
        }
        writeLog(request,"获取应用库默认的权限");
        return results;
    }

    /**
     * 添加应用库的权限
     * */
    @RequestMapping(value = "/add")
    @ResponseBody
    public Map<String, Object> add(String appid, String authorityType, String type, @RequestParam("docPermit[]") List<String> docPermit,@RequestParam("objId[]") List<String> objId,HttpServletRequest request) {
        Map<String,Object> results = new HashMap<>();
        try{
            // The name of the current user is read from the session and handed to the service
            // along with the new entries.
            String userName=(String) this.getSession().getAttribute("_currUserName");
            datAppAclService.add(appid, authorityType, type, docPermit, objId,userName);
            // state becomes true only when the service call returns without throwing.
            results.put("state",true);
        }catch (Exception e){
            LOGGER.error("添加应用库权限异常:appId="+appid, e);
            results.put("state",false);
            results.put("msg",e.getMessage());
        }
        // The log is written even when adding failed.
        writeLog(request,"添加应用库的权限信息:appid="+appid);
        return results;
    }


    /**
     * 删除应用库的权限
     * */
    @RequestMapping(value = "/delete")
    @ResponseBody
    public Map<String, Object> delete(String appid, String type, @RequestParam("objIds[]") List<String> objIds,HttpServletRequest request) {
       Map<String,Object> results = new HashMap<>();
       try{
           // The service takes type before appid, unlike this handler's parameter order.
           datAppAclService.delete(type,appid,objIds);
           results.put("state",true);
       }catch (Exception e){
           LOGGER.error("删除应用库权限异常:appId="+appid, e);
           results.put("state",false);
           results.put("msg",e.getMessage());
       }
        writeLog(request,"删除应用库的权限信息:appid="+appid);

        return results;
    }


    /**
     * 获取角色免弹层内容
     * */
   @RequestMapping(value = "/role/shows")
    @ResponseBody
    public Map<String, Object> role(Integer page, Integer rows,String name, String appId, int isContain,HttpServletRequest request) {
        Map<String, Object> results = new HashMap<String, Object>();
        try{
            if (isContain==1){
                results = datAppAclService.roles(page,rows,appId);
            }else {
                // Roles are matched by "roleNum" against "aclObjectId", the same way employees
                // are.
                results = datAppAclService.notBelongAcl(OrgRole.class,page,rows,"role",appId,"roleNum","aclObjectId",name);
            }
        }catch (Exception e){
            LOGGER.error("获取应用库角色权限异常:appId="+appId, e);
        }
        writeLog(request,"获取应用库的角色权限信息:appid="+appId);

        return results;
    }

    /**
     * 获取应用库的部门权限,固定取第1页的100000条,不按page、rows分页
     * */
    @RequestMapping(value = "/department/shows")
    @ResponseBody
    public Map<String, Object> department(Integer page, Integer rows,String name, String appId, int isContain,HttpServletRequest request) {
        Map<String, Object> results = new HashMap<String, Object>();

        try {
            if (isContain == 1) {
                results = datAppAclService.departments(1, 100000, appId);
            } else {
                // Departments not yet in the list are also fetched as a single fixed page and
                // matched by "deptNum" against "aclObjectId".
                results = datAppAclService.notBelongAcl(OrgDepartment.class, 1, 100000, "department", appId, "deptNum", "aclObjectId", name);
            }
        }catch (Exception e){
            LOGGER.error("获取应用库部门权限异常:appId="+appId, e);
        }

        writeLog(request,"获取应用库的部门权限信息:appid="+appId);
        return results;
    }

    /**
     * Updates one entry, identified by aclId, with a new level and new create and delete document
     * permits; a failure is reported through state and msg.
     */
    @RequestMapping(value="/edit")
    @ResponseBody
    public Map<String, Object> edit(String aclId,String aclLevel,String createDocPermit,String deleteDocPermit,String appId,HttpServletRequest request){
        Map<String, Object> results = new HashMap<String, Object>();
        try{
            datAppAclService.edit(aclId,aclLevel,createDocPermit,deleteDocPermit,appId);
            results.put("state",true);

        }catch (Exception e){
            LOGGER.error("更新应用库权限信息异常:appId="+appId, e);
            results.put("state",false);
            results.put("msg",e.getMessage());
        }
        writeLog(request,"更新应用库权限信息:appid="+appId);
        return results;
    }

    /**
     * Tags every log message from this controller with the "appacl" category before passing it to
     * the three-argument writeLog.
     */
    public void writeLog(HttpServletRequest request, String logmsg){
        writeLog(request,"appacl",logmsg);
    }

}
