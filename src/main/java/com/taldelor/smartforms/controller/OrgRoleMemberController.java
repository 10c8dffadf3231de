/*
 * Manages role membership and role menu permissions under /console/role/member, delegating member
 * work to OrgRoleMemberService and menu grants to OrgRoleMenuItemServcie. Mutating handlers return
 * a map with "state" and, on failure, "msg", while getRoleMenu reports "success" as 1 or 0 plus
 * "errorMsg". The add, remove and menu handlers write their audit entry after the try block, so it
 * is recorded whether or not the service call failed. Export handlers use the same per-user tmp
 * folder layout as the role controller and hand the folders to the inherited downLoadFile.
 */
package com.taldelor.smartforms.controller;

import com.alibaba.fastjson.JSON;
import com.taldelor.smartforms.service.MenuItemService;
import com.taldelor.smartforms.service.OrgRoleMemberService;
import com.taldelor.smartforms.service.OrgRoleMenuItemServcie;
import com.taldelor.smartforms.utils.FileUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

/**
 * 角色成员控制器
 *
 * @file OrgRoleMemberController.java
 *
 */
@Controller
@RequestMapping("/console/role/member")
public class OrgRoleMemberController extends BaseWebController {
    public final static Logger LOGGER = LoggerFactory.getLogger(OrgRoleMemberController.class);

    /**
     * 角色成员服务组件
     */
    @Autowired
    private OrgRoleMemberService orgRoleMemberService;
    /**
     * Reads and grants menu items per role.
     */
    @Autowired
    private OrgRoleMenuItemServcie orgRoleMenuItemServcie;
    /**
     * Used only by addRoleMenuItem, and only after a menu grant succeeds.
     */
    @Autowired
    private MenuItemService menuItemService;

    /**
     * 查询不属于角色的用户数据（新增角色用户）
     *
     * @param page   页号
     * @param rows   每页条数
     * @param name   用户姓名
     * @param roleId 角色ID
     * @return 查询结果
     */
    @RequestMapping("/unAdd")
    @ResponseBody
    public Map<String, Object> shows(Integer page, Integer rows, String name, String roleId) {
        // On failure the stack trace is only printed and an empty map is returned, so the client
        // cannot tell an error from an empty result.
        Map<String, Object> results = new HashMap<String, Object>();
        try {
            results = orgRoleMemberService.unRoleUsers(roleId, page, rows, name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return results;
    }

    /**
     * 将用户添加到角色下
     *
     * @param ids    用户ID
     * @param roleId 角色ID
     * @return 添加结果
     */
    @RequestMapping("/add")
    @ResponseBody
    public Map<String, Object> employeeBelongDep(HttpServletRequest request, @RequestParam(value = "ids[]") List<String> ids, String roleId) {
        Map<String, Object> results = new HashMap<String, Object>();
        try {
            // Ids are bound from repeated ids[] request parameters and passed with the role id
            // unchanged.
            orgRoleMemberService.addRoleMember(roleId, ids);
            results.put("state", true);
        } catch (Exception e) {
            results.put("state", false);
            results.put("msg", e.getMessage());
        }
        // Runs after the try/catch, so the attempted addition is logged even when it failed.
        writeLog(request, "添加角色的用户,roleId=" + roleId + ",userIds=" + JSON.toJSONString(ids));
        return results;
    }

    /**
     * 从角色中移除人员
     *
     * @param ids    要移除的人员
     * @param roleId 角色ID
     * @return 移除结果
     */
    @RequestMapping("/remove")
    @ResponseBody
    public Map<String, Object> remove(@RequestParam(value = "ids[]") List<String> ids, String roleId, HttpServletRequest request) {
        Map<String, Object> results = new HashMap<String, Object>();
        try {
            // Failure is reported only through "state" and "msg"; nothing is written to LOGGER.
            orgRoleMemberService.removeRoleMember(roleId, ids);
            results.put("state", true);
        } catch (Exception e) {
            results.put("state", false);
            results.put("msg", e.getMessage());
        }
        // Like the add handler, this entry is written regardless of whether the removal succeeded.
        writeLog(request, "移除角色的菜单权限,roleId=" + roleId + ",menuItemIds=" + JSON.toJSONString(ids));
        return results;
    }


    /**
     * 获取角色的菜单权限列表
     *
     * @param roleId 角色ID
     * @return 角色权限列表
     */
    @RequestMapping("/getRoleMenu.action")
    @ResponseBody
    public Map<String, Object> getRoleMenu(HttpServletRequest request, String roleId) {
        Map<String, Object> dataResult = new HashMap<String, Object>();
        try {
            // The menu list goes under "menu" only on success; on failure the map holds only
            // "success" = 0 and "errorMsg".
            List<Map<String, Object>> menuItems = orgRoleMenuItemServcie.findMenuByRole(roleId);
            dataResult.put("menu", menuItems);
            dataResult.put("success", 1);
        } catch (Exception e) {
            e.printStackTrace();
            dataResult.put("success", 0);
            dataResult.put("errorMsg", e.getMessage());
        }
        writeLog(request, "角色的菜单权限,roleId=" + roleId);
        return dataResult;
    }

    /**
     * 为角色添加菜单权限
     *
     * @param menuItemIds 菜单ID
     * @param roleId      角色ID
     * @return 添加结果
     */
    @RequestMapping("/addRoleMenuItem")
    @ResponseBody
    public Map<String, Object> addRoleMenuItem(HttpServletRequest request, @RequestParam(value = "menuItemIds[]") List<String> menuItemIds, String roleId) {
        Map<String, Object> results = new HashMap<String, Object>();
        try {
            orgRoleMenuItemServcie.addRoleMenu(menuItemIds, roleId);
            // The session attribute _currUserNum is read only after addRoleMenu returns, so the
            // follow-up call is skipped when the grant throws.
            String userNum = (String) this.getSession().getAttribute("_currUserNum");
            // A failure here also yields "state" false, even though the grant itself has already
            // gone through.
            menuItemService.userAuthorityAdminMenu(userNum);
            results.put("state", true);
        } catch (Exception e) {
            results.put("state", false);
            results.put("msg", e.getMessage());
        }
        writeLog(request, "添加角色的菜单权限,roleId=" + roleId + ",menuItemIds=" + JSON.toJSONString(menuItemIds));
        return results;
    }

    /**
     * 写系统日志
     *
     * @param request
     * @param logmsg
     */
    public void writeLog(HttpServletRequest request, String logmsg) {
        // Delegates to the inherited writeLog with the fixed category tag "orgact", matching the
        // role controller.
        writeLog(request, "orgact", logmsg);
    }

    /**
     * 导出角色下所有成员的数据
     *
     * @param request
     * @param response
     */
    @RequestMapping("/exportAll")
    public String exportAll(HttpServletRequest request, HttpServletResponse response,String roleId) {
        try {
            String path = request.getSession().getServletContext().getRealPath("/") + "tmp";
            FileUtil.createDir(path);
            // Colons become underscores, so employee number a:b gives the folder tmp/a_b under the
            // web root.
            String userTmp = path + File.separatorChar + this.getEmployeeNum().replaceAll(":", "_");
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddhhmmss");
            String nowDate = (dateFormat.format(new Date()));
            String downloadPath = userTmp + File.separatorChar + nowDate;
            String zipPath = userTmp + File.separatorChar + nowDate + "_zip";
            FileUtil.createDir(userTmp);
            FileUtil.createDir(downloadPath);
            FileUtil.createDir(zipPath);
            // The service writes the members of the given role into downloadPath; the zip folder
            // is only created here and passed on to downLoadFile.
            orgRoleMemberService.exportAllRoleMember(downloadPath,roleId);
            this.downLoadFile(request, response, downloadPath, zipPath, nowDate, userTmp);
            return null;
        } catch (Exception e) {
            LOGGER.error("导出角色下所有成员信息异常", e);
            request.setAttribute("error", e);
            return "/console/error";
        }
    }

    /**
     * 导出角色下选中成员的数据
     *
     * @param request
     * @param response
     */
    @RequestMapping("/export")
    public String export(HttpServletRequest request, HttpServletResponse response, String roleId,String empIds) {
        try {
            // empIds must be a JSON array of strings, for example ["E1","E2"]; a parse error leads
            // to the error view.
            List<String> empIdsObj = JSON.parseArray(empIds,String.class);
            String path = request.getSession().getServletContext().getRealPath("/") + "tmp";
            FileUtil.createDir(path);
            String userTmp = path + File.separatorChar + this.getEmployeeNum().replaceAll(":", "_");
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddhhmmss");
            String nowDate = (dateFormat.format(new Date()));
            String downloadPath = userTmp + File.separatorChar + nowDate;
            String zipPath = userTmp + File.separatorChar + nowDate + "_zip";
            FileUtil.createDir(userTmp);
            FileUtil.createDir(downloadPath);
            FileUtil.createDir(zipPath);
            // The argument order here is folder, selected ids, then role id.
            orgRoleMemberService.exportRoleMember(downloadPath, empIdsObj, roleId);
            this.downLoadFile(request, response, downloadPath, zipPath, nowDate, userTmp);
            return null;
        } catch (Exception e) {
            LOGGER.error("导出全部角色异常", e);
            request.setAttribute("error", e);
            return "/console/error";
        }
    }

    /**
     * 导入zip模板
     *
     * @param file
     * @param request
     * @return
     * @throws Exception
     */
    @RequestMapping("/importRoleMember")
    @ResponseBody
    public Map<String, Object> importRole(@RequestParam("file") MultipartFile file, HttpServletRequest request) throws Exception {
        Map<String, Object> result = new HashMap<String, Object>();
        try {
            // Errors are both logged and returned under "msg", and "state" is set to false.
            orgRoleMemberService.importFile(file, request, this.getEmployeeName());
            result.put("state", true);
        } catch (Exception e) {
            result.put("state", false);
            result.put("msg", e.getMessage());
            LOGGER.error("zip角色文件导入异常", e);
        }
        return result;
    }



}
