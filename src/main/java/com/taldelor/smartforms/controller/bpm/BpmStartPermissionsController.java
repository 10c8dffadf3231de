/*
 * Serves the page for configuring who may start a process snapshot, and the endpoint that saves
 * that setting. index gathers all roles as escaped HTML option tags, plus the snapshot and its
 * stored permissions, for the view. saveOrUpdate hands the people, department and role values to
 * BpmStartPermissionsService together with the current employee number, and reports the outcome in
 * a state flag.
 */
package com.taldelor.smartforms.controller.bpm;

import com.taldelor.smartforms.controller.BaseWebController;
import com.taldelor.smartforms.entity.OrgRole;
import com.taldelor.smartforms.entity.bpm.BpmProcessSnapshot;
import com.taldelor.smartforms.service.OrgRoleService;
import com.taldelor.smartforms.service.bpm.BpmProcessSnapshotService;
import com.taldelor.smartforms.service.bpm.BpmStartPermissionsService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.util.HtmlUtils;

/**
 * 流程起草权限表Controller
 */
@Controller
@RequestMapping("/console/startPermissions")
public class BpmStartPermissionsController extends BaseWebController {
    private final static Logger LOGGER = LoggerFactory.getLogger(BpmStartPermissionsController.class);

    @Autowired
    private BpmProcessSnapshotService bpmProcessSnapshotService;

    @Autowired
    private OrgRoleService orgRoleService;

    @Autowired
    private BpmStartPermissionsService bpmStartPermissionsService;

    @RequestMapping("/index")
    public ModelAndView index(String snapshotId, HttpServletRequest request) {
        ModelAndView modelAndView = new ModelAndView();
        // A failure while loading roles, snapshot or permissions is logged, and the view is still
        // rendered with only the objects added before the failure.
        try {
            List<OrgRole> roles = this.orgRoleService.getAllRole();
            BpmProcessSnapshot bpmProcessSnapshot = this.bpmProcessSnapshotService.getSnapshotById(snapshotId);
            modelAndView.addObject("bpmProcessSnapshot", bpmProcessSnapshot);
            String roleOption = "";
            for (OrgRole role : roles) {
                // Role number and name are HTML-escaped because they are concatenated into option
                // markup; String.valueOf turns a null into the text null.
                roleOption += "<option value=\"" + HtmlUtils.htmlEscape(String.valueOf(role.getRoleNum())) + "\">"
                        + HtmlUtils.htmlEscape(String.valueOf(role.getRoleName())) + "</option>";
            }
            Map<String, String> datas = this.bpmStartPermissionsService.getStartPerssion(snapshotId);
            modelAndView.addObject("roles", roleOption);
            modelAndView.addObject("snapshotId", snapshotId);
            modelAndView.addObject("datas", datas);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        modelAndView.setViewName("/console/bpm/processSnapshot/startPerssion/index");
        this.writeLog(request, "进入流程流程环节起草权限配置");
        return modelAndView;
    }

    @RequestMapping("/saveOrUpdate")
    @ResponseBody
    public Map<String, Object> saveOrUpdate (String snapshotId, String people, String deptId, String roleId) {
        Map<String, Object> results = new HashMap<>();
        try {
            // The current user's employee number is recorded with the change; any exception
            // becomes state false, with its message in msg.
            this.bpmStartPermissionsService.saveOrUpdate(snapshotId, people, deptId, roleId, this.getEmployeeNum());
            results.put("state", true);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            results.put("state", false);
            results.put("msg", e.getMessage());
        }
        return results;
    }

    /**
     * Sends operation logs to the procsnapshot category of the base controller's writeLog.
     */
    public void writeLog(HttpServletRequest request, String logmsg) {
        super.writeLog(request, "procsnapshot", logmsg);
    }
}
