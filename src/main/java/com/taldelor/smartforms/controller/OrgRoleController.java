/*
 * Serves the console's role administration pages and JSON endpoints under /console/role. View
 * routes return a page name or a ModelAndView, while @ResponseBody handlers delegate to
 * OrgRoleService and wrap the outcome in a map. Write handlers report success under "state" and
 * the exception message under "msg"; the paged queries and authorityUsers instead swallow failures
 * and return an empty map. Export handlers build a per-user folder tree under the web root's tmp
 * directory, let the service write files there, then pass those folders to the inherited
 * downLoadFile.
 */
package com.taldelor.smartforms.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.taldelor.smartforms.entity.OrgRole;
import com.taldelor.smartforms.service.OrgRoleService;
import com.taldelor.smartforms.utils.FileUtil;

import java.io.File;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.ModelAndView;

/**
 * 角色信息控制器
 *
 * @file OrgRoleController.java
 * @package com.taldelor.smartforms.controller
 *
 */
@Controller
@RequestMapping("/console/role")
public class OrgRoleController extends BaseWebController {
    public final static Logger LOGGER = LoggerFactory.getLogger(OrgRoleController.class);

    /**
     * 角色查询服务组件
     */
    @Autowired
    private OrgRoleService roleService;

    /**
     * 角色界面
     *
     * @return 视图
     */
    @RequestMapping("/index")
    public String index(HttpServletRequest request) {
        writeLog(request, "角色信息界面");
        return "/console/roles/index";
    }

    /**
     * 标签控制展示
     *
     * @return
     */
    @RequestMapping("/tag/index")
    public ModelAndView tagIndex() {
        ModelAndView modelAndView = new ModelAndView();
        // Accumulates one option element per role; with no roles the view receives an empty string
        // rather than null.
        String roleOption = "";
        List<OrgRole> roles = roleService.getAllRole();
        for (OrgRole role : roles) {
            // Both the value (role number) and the visible label are HTML-escaped, so a role named
            // A&B is rendered as A&amp;B inside the option.
            roleOption += "<option value=\"" + StringEscapeUtils.escapeHtml4(role.getRoleNum()) + "\">"
                    + StringEscapeUtils.escapeHtml4(role.getRoleName()) + "</option>";
        }
        modelAndView.addObject("roles", roleOption);
        modelAndView.setViewName("/console/tag/role/index");
        return modelAndView;
    }

    /**
     * 分页查询角色信息
     *
     * @param page            页号
     * @param rows            每页条数
     * @param searchCondition 查询条件
     * @return 查询结果
     */
    @RequestMapping("/shows")
    @ResponseBody
    public Map<String, Object> shows(Integer page, Integer rows, String searchCondition, HttpServletRequest request) {
        // Starts empty so that a service failure still returns {} to the client instead of an
        // error response; the audit entry is written only when the query succeeds.
        Map<String, Object> result = new HashMap<String, Object>();
        try {
            result = roleService.shows(page, rows, searchCondition);
            writeLog(request, "分页获取角色信息," + "page=" + page + ",rows=" + rows + "，name=" + searchCondition);
        } catch (Exception e) {
            LOGGER.error("分页获取角色信息发生异常！", e);
        }
        return result;
    }

    /**
     * 添加或更新角色信息
     *
     * @param request 请求
     * @param orgRole 角色信息
     * @return 更新结果
     */
    @RequestMapping("/saveOrUpdate")
    @ResponseBody
    public Map<String, Object> saveOrUpdate(OrgRole orgRole, HttpServletRequest request) {
        Map<String, Object> results = new HashMap<String, Object>();
        try {
            // The acting user's name comes from the session attribute _currUserName; if the
            // attribute is absent, null is set as creator and updater.
            String userName = (String) this.getSession().getAttribute("_currUserName");
            // A blank roleNum marks a new role, and only then are createTime and creator stamped:
            // "" or "  " counts as new, while "R01" leaves the creation fields as the request
            // bound them.
            if (StringUtils.isBlank(orgRole.getRoleNum())) {
                orgRole.setCreateTime(new Timestamp(System.currentTimeMillis()));
                orgRole.setCreator(userName);
            }
            // Update stamps are applied to new and existing roles alike, before the service call,
            // so the service always receives them.
            orgRole.setUpdateBy(userName);
            orgRole.setUpdateTime(new Timestamp(System.currentTimeMillis()));
            roleService.saveOrUpdate(orgRole);
            writeLog(request, "新增或修改角色信息，orgRole=" + JSON.toJSONString(orgRole));
            results.put("state", true);
        } catch (Exception e) {
            // Only the message is logged here, without the stack trace; the same message is
            // returned to the client under "msg".
            LOGGER.error(e.getMessage());
            results.put("state", false);
            results.put("msg", e.getMessage());
        }
        return results;
    }

    /**
     * 删除角色信息
     *
     * @param request 请求
     * @param roleIds 要删除的角色信息
     * @return 更新结果
     */
    @RequestMapping("delete")
    @ResponseBody
    public Map<String, Object> delete(HttpServletRequest request, @RequestParam(value = "roleIds[]") List<String> roleIds) {
        // The ids are bound from repeated roleIds[] request parameters; the audit entry is written
        // only if the service call did not throw.
        Map<String, Object> results = new HashMap<String, Object>();
        try {
            roleService.delete(roleIds);
            writeLog(request, "批量删除角色信息，roleIds=" + JSON.toJSONString(roleIds));
            results.put("state", true);
        } catch (Exception e) {
            LOGGER.error("删除角色异常", e);
            results.put("state", false);
            results.put("msg", e.getMessage());
        }
        return results;
    }

    /**
     * 角色用户页面
     *
     * @return 角色用户的列表
     */
    @RequestMapping("/user/index")
    public String userRole() {
        return "/console/roles/user/index";
    }

    /**
     * 获取所有角色信息的树形结构
     *
     * @return
     */
    @RequestMapping("/orgRoleTree.action")
    @ResponseBody
    public List<Map<String, Object>> getOrgRoleTree(HttpServletRequest request) {
        // The tree nodes come from the service unchanged; this handler only adds an audit entry.
        List<Map<String, Object>> map = roleService.getOrgRoleTree();
        writeLog(request, "获取所有的角色信息树形图展示");
        return map;
    }

    /**
     * 获取角色用户关系数据界面
     *
     * @param roleId 角色ID
     * @return 角色用户关系
     */
    @RequestMapping("/user/dataView")
    public ModelAndView dataView(String roleId, HttpServletRequest request) {
        // The roleId is passed through unchecked, so the grid page receives whatever the request
        // supplied, including null.
        ModelAndView model = new ModelAndView("/console/roles/user/dataGrid");
        model.addObject("roleId", roleId);
        writeLog(request, "角色用户界面,roleId=" + roleId);
        return model;
    }



    /**
     * 角色关联的用户信息查询
     *
     * @param page   页号
     * @param rows   行数
     * @param name   用户姓名
     * @param roleId 角色ID
     * @return 查询结果
     */
    @RequestMapping("/user/shows")
    @ResponseBody
    public Map<String, Object> shows(Integer page, Integer rows, String name, String roleId, HttpServletRequest request) {
        // Same pattern as the role paging handler: on failure the exception is logged and an empty
        // map is returned.
        Map<String, Object> results = new HashMap<String, Object>();
        try {
            results = roleService.roleUsers(page, rows, name, roleId);
            writeLog(request, "分页查询角色的用户信息，page=" + page + "，rows=" + rows + ",name=" + name + ",roleId=" + roleId);
        } catch (Exception e) {
            LOGGER.error("分页获取角色信息异常", e);
        }
        return results;
    }

    /**
     * 选择添加人员的界面
     *
     * @return 选择界面
     */
    @RequestMapping("/selectRoleView")
    public ModelAndView selectRoleView() {
        ModelAndView view = new ModelAndView();
        view.setViewName("/console/roles/selectRole");
        // The full role list goes to the view under the key "role", with no paging or filtering.
        List<OrgRole> roles = roleService.getAllRole();
        view.addObject("role", roles);
        return view;
    }

    /**
     * 写系统日志
     *
     * @param request
     * @param logmsg
     */
    public void writeLog(HttpServletRequest request, String logmsg) {
        // Delegates to the inherited three-argument writeLog, always with the category tag
        // "orgact".
        writeLog(request, "orgact", logmsg);
    }

    /**
     * 导出所有的数据
     *
     * @param request
     * @param response
     */
    @RequestMapping("/exportAll")
    public String exportAll(HttpServletRequest request, HttpServletResponse response) {
        try {
            // Worked layout: with web root /app/ and employee number a:b, the files go to
            // /app/tmp/a_b/<stamp> and the archive folder is /app/tmp/a_b/<stamp>_zip.
            String path = request.getSession().getServletContext().getRealPath("/") + "tmp";
            FileUtil.createDir(path);
            // Colons in the employee number are replaced with underscores so that the number can
            // be used as a folder name.
            String userTmp = path + File.separatorChar + this.getEmployeeNum().replaceAll(":", "_");
            // The timestamp down to the second keeps separate exports by the same user in separate
            // folders.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddhhmmss");
            String nowDate = (dateFormat.format(new Date()));
            String downloadPath = userTmp + File.separatorChar + nowDate;
            String zipPath = userTmp + File.separatorChar + nowDate + "_zip";
            // The parent folder is created before its two child folders; the service then writes
            // into downloadPath.
            FileUtil.createDir(userTmp);
            FileUtil.createDir(downloadPath);
            FileUtil.createDir(zipPath);
            roleService.exportAllRole(downloadPath);
            this.downLoadFile(request, response, downloadPath, zipPath, nowDate, userTmp);
            // Returning null while an HttpServletResponse argument is present tells Spring MVC
            // that the response is already handled, so no view is rendered.
            return null;
        } catch (Exception e) {
            LOGGER.error("导出全部角色异常", e);
            // On failure the exception is exposed to the error page as the request attribute
            // "error".
            request.setAttribute("error", e);
            return "/console/error";
        }
    }

    /**
     * 导出选中的角色数据
     *
     * @param request
     * @param response
     */
    @RequestMapping("/export")
    public String export(HttpServletRequest request, HttpServletResponse response, String roleIds) {
        try {
            // roleIds must be a JSON array text such as ["R01","R02"]; malformed input throws here
            // and leads to the error view before any folder is created.
            JSONArray roleIdObj = JSONArray.parseArray(roleIds);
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
            roleService.exportRole(downloadPath,roleIdObj);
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
    @RequestMapping("/importRole")
    @ResponseBody
    public Map<String, Object> importRole(@RequestParam("file") MultipartFile file, HttpServletRequest request) throws Exception {
        Map<String, Object> result = new HashMap<String, Object>();
        try {
            // The uploader's employee name is passed to the service along with the file and the
            // request.
            roleService.importFile(file, request, this.getEmployeeName());
            result.put("state", true);
        } catch (Exception e) {
            result.put("state", false);
            result.put("msg", e.getMessage());
            LOGGER.error("zip角色文件导入异常", e);
        }
        return result;
    }


    /**
     * 角色授权界面
     *
     * @return 角色授权界面
     */
    @RequestMapping("/authority")
    public ModelAndView authority(String roleNum) {
        ModelAndView view = new ModelAndView();
        view.setViewName("/console/roles/authority");
        view.addObject("roleNum", roleNum);
        return view;
    }

    /**
     * 获得拥有角色授权或不拥有角色用户数据
     *
     * @param page     页号
     * @param rows     每页条数
     * @param name     用户姓名
     * @param roleNum  角色编号
     * @param isContain 是否包含 0->不包含 1->包含
     * @return 结果
     */
    @RequestMapping("/authority/users")
    @ResponseBody
    public Map<String, Object> authorityUsers(Integer page, Integer rows, String name, String roleNum, int isContain) {
        Map<String, Object> results = new HashMap<String, Object>();
        try {
            // Only isContain equal to 1 selects users holding the role; any other value, such as 0
            // or 2, selects users without it.
            if (isContain == 1) {
                results = roleService.roleAuthority(page, rows, roleNum, name, " in");
            } else {
                results = roleService.roleAuthority(page, rows, roleNum, name, " not in");
            }
        } catch (Exception e) {
            LOGGER.error("获取角色授权的用户信息异常", e);
        }
        return results;
    }

    /**
     * 添加角色授权用户操作
     * @param roleNum 角色编号
     * @param empNum 员工编号
     * @return 添加结果
     */
    @RequestMapping("/adAuthorityUsers")
    @ResponseBody
    public Map<String, Object> adAuthorityUsers(String roleNum, @RequestParam("empNum[]")List<String> empNum) {
        Map<String, Object> results = new HashMap<String, Object>();
        try {
            // The current employee number is passed along with the role and the selected
            // employees.
            roleService.addAuthorityUsers(roleNum, empNum, this.getEmployeeNum());
            results.put("state", true);
        } catch (Exception e) {
            LOGGER.error("添加角色授权用户异常", e);
            results.put("state", false);
            results.put("msg", e.getMessage());
        }
        return results;
    }

    /**
     * 移除角色授权的用户
     * @param roleNum 角色编号
     * @param empNum 员工编号
     * @return 移除结果
     */
    @RequestMapping("/delAuthorityUsers")
    @ResponseBody
    public Map<String, Object> delAuthorityUsers(String roleNum, @RequestParam("empNum[]")List<String> empNum) {
        Map<String, Object> results = new HashMap<String, Object>();
        try {
            roleService.delAuthorityUsers(roleNum, empNum);
            results.put("state", true);
        } catch (Exception e) {
            LOGGER.error("移除角色授权用户异常", e);
            results.put("state", false);
            results.put("msg", e.getMessage());
        }
        return results;
    }

    /**
     * 用户授权界面
     * @return
     */
    @RequestMapping("/user/authority/index")
    public String userAuthorityRole() {
        return "/console/roles/user/authority";
    }

    /**
     * 获取树形角色等的树形结构
     * @param request 请求
     * @return 树形结构
     */
    @RequestMapping("/authorityRoleTree.action")
    @ResponseBody
    public List<Map<String, Object>> authorityRoleTree(HttpServletRequest request) {
        // The current employee number is passed to the service; no audit entry is written for this
        // call.
        List<Map<String, Object>> map = roleService.authorityRoleTree(this.getEmployeeNum());
        return map;
    }

}
