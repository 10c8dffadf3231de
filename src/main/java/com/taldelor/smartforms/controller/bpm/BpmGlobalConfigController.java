/*
 * Spring MVC controller under /console/bpm/config for the global settings of the workflow engine.
 * index shows the first active configuration with defaults filled in for blank fields. saveConfig
 * forces the record on, persists it, and pushes the saved values into the shared HTTP connection
 * pool held in the servlet context. createBpmAdmin creates or updates a platform account for the
 * engine administrator, storing an MD5 hash of the password, and refuses when an LDAP account
 * already has that name.
 */
package com.taldelor.smartforms.controller.bpm;

import com.taldelor.smartforms.controller.BaseWebController;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.entity.bpm.BpmGlobalConfig;
import com.taldelor.smartforms.service.OrgEmployeeService;
import com.taldelor.smartforms.service.bpm.BpmGlobalConfigService;
import com.taldelor.smartforms.utils.HttpClientConnPoolUtils;
import com.taldelor.smartforms.utils.MD5Util;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * <p>Title: 工作流引擎全局配置Controller</p>
 */
@Controller
@RequestMapping(value = "/console/bpm/config")
public class BpmGlobalConfigController extends BaseWebController {
    private final static Logger LOG = LoggerFactory.getLogger(BpmGlobalConfigController.class);

    @Autowired
    private BpmGlobalConfigService bpmGlobalConfigService;
    @Autowired
    private OrgEmployeeService orgEmployeeService;

    /**
     * <p>Title: 主页</p>
     *
     * @return
     */
    @RequestMapping(value = "/index")
    public ModelAndView index() {
        ModelAndView mav = new ModelAndView("/console/bpm/config/index");

        // Defaults are applied to the returned object for display: timeout 60000, webhook push and
        // psubMsg "disabled", and login type "tai".
        BpmGlobalConfig gcfg = this.bpmGlobalConfigService.getFirstActConfig();

        if (gcfg.getBpmClientTimeout() == null) {
            gcfg.setBpmClientTimeout(60000);
        }
        if (StringUtils.isBlank(gcfg.getPushWebhook())) {
            gcfg.setPushWebhook("disabled");
        }
        if (StringUtils.isBlank(gcfg.getBpmLoginType())) {
            gcfg.setBpmLoginType("tai");
        }
        if (StringUtils.isBlank(gcfg.getPsubMsg())) {
            gcfg.setPsubMsg("disabled");
        }

        mav.addObject("bpmCfg", gcfg);

        return mav;
    }

    /**
     * <p>Title: 保存配置</p>
     *
     * @param bpmCfg
     * @param request
     * @return
     */
    @RequestMapping(method = RequestMethod.POST, value = "/save")
    public ModelAndView saveConfig(BpmGlobalConfig bpmCfg, HttpServletRequest request) {
        ModelAndView mav = new ModelAndView("/console/bpm/config/index");
        try {
            // Status is forced to "on" whatever the form sent, so the saved record is always an
            // enabled one.
            bpmCfg.setConfigStatus("on");  //强制启用一条配置记录

            // The saved result, not the submitted form, feeds both the view and the pool settings.
            BpmGlobalConfig resultCfg = this.bpmGlobalConfigService.save(bpmCfg);
            mav.addObject("bpmCfg", resultCfg);
            mav.addObject("success", true);
            mav.addObject("msg", "保存BPM配置成功！");

            //更新HttpPool配置参数属性
            ServletContext srvctx = request.getServletContext();
            // The pool is updated after the model is filled; if this step throws, the catch
            // overwrites "success" and "msg", so the page reports failure even though the
            // configuration was already saved.
            PoolingHttpClientConnectionManager poolmgr = (PoolingHttpClientConnectionManager) srvctx.getAttribute("_httpClientConnectionPool");
            HttpClientConnPoolUtils.setHttpPoolCfg(poolmgr, resultCfg);
        }
        catch (Exception ex) {
            LOG.error("保存BPM配置失败！", ex);

            mav.addObject("success", false);
            mav.addObject("msg", "保存BPM配置失败！" + ex.toString());
        }
        return mav;
    }

    /**
     * <p>Title: 为BPM流程引擎管理员创建帐号 </p>
     *
     * @param adminName
     * @param adminPsw
     * @return
     */
    @RequestMapping(method = RequestMethod.POST, value = "/createbpmadmin")
    @ResponseBody
    public Map<String, Object> createBpmAdmin(String adminName, String adminPsw) {
        Map<String, Object> retDataMap = new HashMap<>();
        try {
            // The account is looked up by the given name, and the outcome depends on whether it
            // exists and what type it is.
            OrgEmployee orgemp = this.orgEmployeeService.getUserByCN(adminName);

            if (orgemp == null) {
                orgemp = new OrgEmployee();

                orgemp.setEmpName(adminName);
                // The name serves as both employee name and LDAP uid of the new account.
                orgemp.setLdapUid(adminName);
                orgemp.setNickName("BPM流程管理员");
                orgemp.setEmpType("platform");
                // Only an MD5 hash of the password is stored, on both create and update.
                orgemp.setEmpPassword(MD5Util.GetMD5Code(adminPsw));
                orgemp.setCreator(this.getEmployeeNum());
                orgemp.setUpdateBy(this.getEmployeeNum());

                this.orgEmployeeService.create(orgemp);

                retDataMap.put("success", true);
                retDataMap.put("msg", "创建帐号成功！");
            }
            else {
                // An LDAP account with the same name is left untouched and the request fails with
                // a warning.
                if ("ldap".equals(orgemp.getEmpType())) {
                    String msg = "已存在同名的LDAP帐号，无法创建BPM管理员帐号！";
                    LOG.warn(msg);

                    retDataMap.put("success", false);
                    retDataMap.put("msg", msg);
                }
                else {
                    // An existing non-LDAP account keeps its nickname and type; only name, uid,
                    // password and updater are replaced.
                    orgemp.setEmpName(adminName);
                    orgemp.setLdapUid(adminName);
                    orgemp.setEmpPassword(MD5Util.GetMD5Code(adminPsw));
                    orgemp.setUpdateBy(this.getEmployeeNum());

                    this.orgEmployeeService.update(orgemp);

                    retDataMap.put("success", true);
                    retDataMap.put("msg", "更新帐号成功！");
                }
            }
        }
        catch (Exception ex) {
            LOG.error("创建BPM管理员帐号失败！", ex);

            retDataMap.put("success", false);
            // The client sees the raw exception text as the message.
            retDataMap.put("msg", ex.toString());
        }

        return retDataMap;
    }
}
