/*
 * Handles console requests for tenant users and keeps each tenant's LDAP directory and the
 * employee table in step. The add, update, sync and self-service handlers look up the tenant
 * configuration for connection settings, base DN and attribute names. They then call LdapService
 * for the directory side and OrgEmployeeService for the database side. Each result is reported in
 * a map whose success flag or code tells the page what happened. Failures are logged and their
 * message is returned rather than thrown, except for steps that run before a try block.
 */
package com.taldelor.smartforms.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.entity.TenentConfiguration;
import com.taldelor.smartforms.ldap.ConnectLdap;
import com.taldelor.smartforms.ldap.LdapService;
import com.taldelor.smartforms.service.OrgEmployeeService;
import com.taldelor.smartforms.service.TenentConfigService;
import com.taldelor.smartforms.utils.XmlDataUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.naming.directory.DirContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/console/tenentUser")
public class TenentUserController extends BaseWebController {
    private static final Logger LOG = LoggerFactory.getLogger(TenentUserController.class);

    /**
     * Reads and writes the employee table; every request handler except index reaches it,
     * allSynUser through synUser.
     */
    @Autowired
    private OrgEmployeeService orgEmployeeService;

    /**
     * Supplies each tenant's LDAP URL, admin credentials, base DN and the attribute names used
     * when building directory entries.
     */
    @Autowired
    private TenentConfigService tenentConfigService;

    //    添加用户
    @RequestMapping(value = "/user/add")
    @ResponseBody
    public Map<String, Object> add(String ldapUid, String empName, String password, String email, String nickName,
                            String tenentId, String empManager, String data, HttpServletRequest request) throws UnsupportedEncodingException {

        Map<String, Object> results = new HashMap<>();
        TenentConfiguration tenent = tenentConfigService.findById(tenentId);

        // The extra form fields arrive URL-encoded in one string; decoding runs outside the try,
        // so an encoding error is thrown to the caller instead of becoming a failure result.
        data = URLDecoder.decode(data, "utf-8");
        JSONObject jsonObj = new JSONObject();
        // Each &-separated pair is split on =, and for a pair like "k=v" only i = 1 qualifies, so
        // "dept=IT&level=3" becomes {"dept":"IT","level":"3"}. A pair with no = or an empty value
        // yields one element, because split drops trailing empties, and is skipped.
        String[] temp = (data).split("&");
        for (int j = 0; j < temp.length; j++) {
            String[] datas = (temp[j]).split("=");
            for (int i = 0; i < datas.length; i++) {
                if (i > 0 && i % 2 != 0) {//将值赋给键
                    jsonObj.put(datas[i - 1], datas[1]);
                }
            }
        }

        try {
            JSONArray jsonlist = new JSONArray();
            jsonlist.add(jsonObj);

            // A user counts as existing when a record matches the name, the tenant's base DN and
            // the uid; only when none matches is anything written.
            List<OrgEmployee> org1 = orgEmployeeService.getEmpByNameAndDn(empName, String.valueOf(tenent.getLdapBasedn()),ldapUid);
            if (org1.isEmpty()) {

                OrgEmployee orgEmployee = new OrgEmployee();
                orgEmployee.setEmpName(empName);
                orgEmployee.setLdapUid(ldapUid);
                orgEmployee.setNickName(nickName);
                orgEmployee.setEmail(email);
                orgEmployee.setLdapName(tenent.getLdapBasedn());
                orgEmployee.setEmpManager(empManager);
                orgEmployee.setTenentId(tenentId);
                // The parsed fields, wrapped in a one-element array, are turned into XML and then
                // a W3C document stored as the employee's extended attributes.
                orgEmployee.setExpansionAttr(XmlDataUtils.toW3CDocument(XmlDataUtils.jsonToXml(jsonlist)));
                orgEmployee.setEmpType("ldap");

                // The directory entry is created before the database row: if the LDAP call throws,
                // no row is inserted, but if create throws afterwards the entry remains while the
                // response reports failure.
                LdapService.add(tenent.getLdapUrl(), tenent.getLdapUser(), tenent.getLdapPassword(), tenent.getLdapBasedn(), ldapUid, empName, nickName, password, email, tenent, empManager);
                orgEmployeeService.create(orgEmployee);
                results.put("success", true);
                results.put("msg", "添加成功");
            } else {
                results.put("success", false);
                results.put("msg", "用户已经存在");
            }
        } catch (Exception e) {
            LOG.error(" 添加租户用户失败", e);
            results.put("success", false);
            results.put("msg", e.getMessage());
        }
        return results;
    }

    //    更新用户
    @RequestMapping(value = "/user/update")
    @ResponseBody
    public Map<String, Object> update(String ldapUid, String empName, String empNum, String email, String nickName, String tenentId,
                               String empManager, String data, HttpServletRequest request) throws UnsupportedEncodingException {

        Map<String, Object> results = new HashMap<>();
        TenentConfiguration tenent = tenentConfigService.findById(tenentId);

        // Same field parsing as in add; the result replaces the stored extended attributes
        // wholesale rather than merging with them.
        data = URLDecoder.decode(data, "utf-8");
        JSONObject jsonObj = new JSONObject();
        String[] temp = (data).split("&");
        for (int j = 0; j < temp.length; j++) {
            String[] datas = (temp[j]).split("=");
            for (int i = 0; i < datas.length; i++) {
                if (i > 0 && i % 2 != 0) {//将值赋给键
                    jsonObj.put(datas[i - 1], datas[1]);
                }
            }
        }

        try {
            // The directory is updated first, so if this call throws, the database record is left
            // unchanged.
            LdapService.update(tenent.getLdapUrl(), tenent.getLdapUser(), tenent.getLdapPassword(), tenent.getLdapBasedn(), ldapUid, empName, nickName, email, tenent, empManager);

            JSONArray jsonlist = new JSONArray();
            jsonlist.add(jsonObj);

            // The record is found by employee number, not by uid; only nickname, email, manager
            // and extended attributes are copied, so the stored name and uid stay as they were.
            OrgEmployee orgEmployee = orgEmployeeService.getUser(empNum);
            orgEmployee.setNickName(nickName);
            orgEmployee.setEmail(email);
            orgEmployee.setEmpManager(empManager);
            orgEmployee.setExpansionAttr(XmlDataUtils.toW3CDocument(XmlDataUtils.jsonToXml(jsonlist)));
            orgEmployeeService.update(orgEmployee);

            results.put("success", true);
            results.put("msg", "更新成功");
        } catch (Exception e) {
            LOG.error(" 更新租户用户信息", e);
            results.put("success", false);
            results.put("msg", e.getMessage());
        }
        return results;
    }

    //    删除租户用户
    @RequestMapping(value = "/delete")
    @ResponseBody
    public Map<String, Object> delete(@RequestParam(value = "tenentIds[]") List<String> tenentIds, @RequestParam(value = "empNums[]") List<String> empNums) {
        Map<String, Object> results = new HashMap<>();

        List<OrgEmployee> emps = new ArrayList();

        // Employees are loaded outside the try, so a lookup failure propagates instead of
        // producing a failure map.
        for (int i = 0; i < empNums.size(); i++) {
            OrgEmployee emp = orgEmployeeService.getUser(empNums.get(i));
            emps.add(emp);
        }
        try {
            // Database rows are removed before the directory entries, so if LdapService.delete
            // throws, the response reports failure after the database delete has already run.
            orgEmployeeService.delete(emps);
            LdapService.delete(emps, tenentIds);
            results.put("success", true);
            results.put("msg", "删除成功");
        } catch (Exception e) {
            LOG.error("批量删除租户用户失败", e);
            results.put("success", false);
            results.put("msg", e.getMessage());
        }
        return results;
    }

    //  重置租户用户密码
    @RequestMapping(value = "/resetPassword")
    @ResponseBody
    public Map<String, Object> resetPassword(@RequestParam(value = "tenentIds[]") List<String> tenentIds, @RequestParam(value = "empNums[]") List<String> empNums, @RequestParam(value = "newPassword") String newPassword) {
        Map<String, Object> results = new HashMap<>();

        List<OrgEmployee> emps = new ArrayList();

        for (int i = 0; i < empNums.size(); i++) {
            OrgEmployee emp = orgEmployeeService.getUser(empNums.get(i));
            emps.add(emp);
        }
        try {
            // Only the directory password changes; the database records are loaded solely to hand
            // LdapService the employees to act on.
            LdapService.resetPassword(emps, tenentIds, newPassword);
            results.put("success", true);
            results.put("msg", "重置成功");
        } catch (Exception e) {
            LOG.error("批量修改租户用户密码失败", e);
            results.put("success", false);
            results.put("msg", e.getMessage());
        }
        return results;
    }

    //  将选中的租户用户同步到ldap
    @RequestMapping(value = "/selectSynUser")
    @ResponseBody
    public Map<String, Object> selectSynUser(String tenentId, @RequestParam(value = "empNums[]") List<String> empNums) {
        Map<String, Object> results = new HashMap<>();
        try {
            TenentConfiguration tenent = tenentConfigService.findById(tenentId);
            ConnectLdap connect = new ConnectLdap();
            // One connection, opened with the tenant's admin credentials, serves every selected
            // employee.
            DirContext ctx = connect.init(tenent.getLdapUrl(), tenent.getLdapUser(), tenent.getLdapPassword());
            List<OrgEmployee> emps = new ArrayList();
            JSONObject json = new JSONObject();
            for (int i = 0; i < empNums.size(); i++) {
                // A fresh map per employee keeps attributes of the previous employee out of this
                // entry.
                json = new JSONObject();
                OrgEmployee emp = orgEmployeeService.getUser(empNums.get(i));
                // Employees without an LDAP uid are skipped entirely: they are neither saved nor
                // written to the directory.
                if (!StringUtils.isBlank(emp.getLdapUid())) {

                    // When no record matches this name, base DN and uid, the employee is re-tagged
                    // with the tenant, a new number of the form empid:<random UUID> and the
                    // tenant's base DN. Its extended attributes are cleared and it is queued for
                    // saving after the loop.
                    if (orgEmployeeService.getEmpByNameAndDn(emp.getEmpName(), tenent.getLdapBasedn(), emp.getLdapUid()).size() <= 0) {
                        String uid = "empid:" + UUID.randomUUID().toString();
                        emp.setTenentId(tenentId);
                        emp.setEmpNum(uid);
                        emp.setLdapName(tenent.getLdapBasedn());
                        emp.setExpansionAttr(null);
                        emps.add(emp);
                    }

                    // Keys are the tenant's configured attribute names and values come from the
                    // employee. The uid is always set; every other attribute is set only when both
                    // its configured name and the employee's value are non-blank. Example: with
                    // name mapped to cn and email to mail, an employee named Li with no email
                    // gives {uidAttr: uid, cn: Li}.
                    json.put(tenent.getLdapUid(), emp.getLdapUid());
                    if (!StringUtils.isBlank(tenent.getEmpName()) && !StringUtils.isBlank(emp.getEmpName())) {
                        json.put(tenent.getEmpName(), emp.getEmpName());
                    }
                    if (!StringUtils.isBlank(tenent.getEmpManager()) && !StringUtils.isBlank(emp.getEmpManager())) {
                        json.put(tenent.getEmpManager(), emp.getEmpManager());
                    }
                    if (!StringUtils.isBlank(tenent.getEmail()) && !StringUtils.isBlank(emp.getEmail())) {
                        json.put(tenent.getEmail(), emp.getEmail());
                    }
                    if (!StringUtils.isBlank(tenent.getNickName()) && !StringUtils.isBlank(emp.getNickName())) {
                        json.put(tenent.getNickName(), emp.getNickName());
                    }

                    // An entry already found under the base DN for this uid is updated, otherwise
                    // a new one is added, so the same pass serves new and existing directory
                    // entries.
                    if (LdapService.searchByUid(ctx, emp.getLdapUid(), tenent.getLdapBasedn())) {
                        LdapService.update(tenent.getLdapBasedn(), emp.getLdapUid(), json, tenent.getLdapUid(), ctx);
                    } else {
                        LdapService.add(tenent.getLdapBasedn(), emp.getLdapUid(), json, tenent.getLdapUid(), ctx);
                    }

                }
            }
            // The context is closed only on this path, since an exception in the loop goes
            // straight to the catch. Queued records are saved after all directory writes, and only
            // if any were queued.
            connect.close(ctx);
            if (emps.size() > 0)
                orgEmployeeService.save(emps);

            results.put("code", 200);
            results.put("msg", "同步成功");
            return results;
        } catch (Exception e) {
            LOG.error("将选中租户用户批量同步失败", e);
            results.put("msg", e.getMessage());
            results.put("code", -1);
        }
        return results;
    }

    //  将数据库中所有的租户用户同步到ldap
    @RequestMapping(value = "/allSynUser")
    @ResponseBody
    public Map<String, Object> allSynUser() {
        Map<String, Object> results = new HashMap<>();
        try {

            // A single-thread pool is created per request; shutdown lets the submitted sync finish
            // but accepts no further tasks, so its thread ends once synUser returns. The future is
            // never read, so code 200 only means the sync was started.
            ExecutorService executors = Executors.newFixedThreadPool(1);
            CompletableFuture
                    .supplyAsync(() -> synUser(), executors);
            executors.shutdown();

            results.put("code", 200);
            results.put("msg", "用户数据较多，异步同步中，请稍后访问");
        } catch (Exception e) {
            LOG.error("同步数据库中所有的用户至ldap失败", e);
            results.put("msg", e.getMessage());
            results.put("code", -1);
        }
        return results;
    }

    /**
     * Pushes every loaded employee that has a tenant to that tenant's directory, using the same
     * attribute mapping and update-or-add choice as selectSynUser. A connection is opened and
     * closed per employee, even when the employee has no uid. It returns null on both paths; the
     * first exception is logged and ends the loop, leaving the remaining employees unsynced.
     */
    public String synUser() {
        JSONObject json = new JSONObject();
        List<OrgEmployee> allEmps = orgEmployeeService.findAllUserByTenentIdNoNull();
        try {
            for (int i = 0; i < allEmps.size(); i++) {
                OrgEmployee emp = allEmps.get(i);
                // Blank tenant ids are skipped before any tenant lookup or connection.
                if (!StringUtils.isBlank(emp.getTenentId())) {
                    TenentConfiguration tenent = tenentConfigService.findById(emp.getTenentId());
                    ConnectLdap connect = new ConnectLdap();
                    DirContext ctx = connect.init(tenent.getLdapUrl(), tenent.getLdapUser(), tenent.getLdapPassword());
                    // Recreated per employee so attributes of the previous employee are not
                    // carried into this entry.
                    json = new JSONObject();
                    if (!StringUtils.isBlank(emp.getLdapUid())) {

                        json.put(tenent.getLdapUid(), emp.getLdapUid());
                        if (!StringUtils.isBlank(tenent.getEmpName()) && !StringUtils.isBlank(emp.getEmpName())) {
                            json.put(tenent.getEmpName(), emp.getEmpName());
                        }
                        if (!StringUtils.isBlank(tenent.getEmpManager()) && !StringUtils.isBlank(emp.getEmpManager())) {
                            json.put(tenent.getEmpManager(), emp.getEmpManager());
                        }
                        if (!StringUtils.isBlank(tenent.getEmail()) && !StringUtils.isBlank(emp.getEmail())) {
                            json.put(tenent.getEmail(), emp.getEmail());
                        }
                        if (!StringUtils.isBlank(tenent.getNickName()) && !StringUtils.isBlank(emp.getNickName())) {
                            json.put(tenent.getNickName(), emp.getNickName());
                        }

                        if (LdapService.searchByUid(ctx, emp.getLdapUid(), tenent.getLdapBasedn())) {
                            LdapService.update(tenent.getLdapBasedn(), emp.getLdapUid(), json, tenent.getLdapUid(), ctx);
                        } else {
                            LdapService.add(tenent.getLdapBasedn(), emp.getLdapUid(), json, tenent.getLdapUid(), ctx);
                        }

                    }
                    connect.close(ctx);
                }
            }
            return null;
        } catch (Exception e) {
            LOG.error("异步处理同步所有用户信息失败", e);
        }
        return null;
    }

    //  租户用户自助修改密码
    @RequestMapping(value = "/userResetPassword")
    @ResponseBody
    public Map<String, Object> userResetPassword(String newPasswordOne, String newPasswordTwo, String oldPassword) {
        Map<String, Object> results = new HashMap<>();
        // The two new passwords must match exactly; equals is called on the second value, so if it
        // is missing a NullPointerException is thrown instead of a result being returned.
        if (newPasswordTwo.equals(newPasswordOne)) {
            // The employee number comes from the Shiro session attribute _currUserNum, so the
            // password changed is always that of the logged-in user.
            String empNum = (String) SecurityUtils.getSubject().getSession().getAttribute("_currUserNum");
            OrgEmployee orgEmployee = orgEmployeeService.getUser(empNum);
            // Only users with a tenant id can change their password here, since the tenant
            // supplies the directory to change.
            if (StringUtils.isNoneEmpty(orgEmployee.getTenentId())) {
                TenentConfiguration tenent = tenentConfigService.findById(orgEmployee.getTenentId());
                ConnectLdap connect = new ConnectLdap();
                try {
                    DirContext ctx = connect.init(tenent.getLdapUrl(), tenent.getLdapUser(), tenent.getLdapPassword());

                    // The condition uses the configured name attribute when one is set, else the
                    // uid attribute: with name attribute cn and name Li it is "cn=Li"; with no
                    // name attribute and uid attribute uid it is "uid=li01".
                    String cn = StringUtils.isEmpty(tenent.getEmpName()) ? tenent.getLdapUid() : tenent.getEmpName();

                    String condition = cn + "=" + (StringUtils.isEmpty(tenent.getEmpName()) ? orgEmployee.getLdapUid() : orgEmployee.getEmpName());

                    // The old password is checked against the directory before anything changes;
                    // the value written is newPasswordTwo, which equals newPasswordOne after the
                    // check above.
                    if (LdapService.verification(ctx, connect, condition, tenent.getLdapBasedn(), oldPassword, tenent.getLdapUrl())) {
                        LdapService.userResetPassword(orgEmployee.getLdapUid(), tenent.getLdapBasedn(), tenent.getLdapUid(), newPasswordTwo, ctx);
                        results.put("code", 200);
                        results.put("msg", "修改成功，请重新登录");
                    } else {
                        results.put("code", -1);
                        results.put("msg", "原始密码校验失败");
                    }
                    // Reached only when no exception occurs; on failure the catch runs without
                    // closing the context.
                    connect.close(ctx);

                } catch (Exception e) {
                    LOG.error("租户用户自助修改密码失败", e);
                    results.put("code", -1);
                    results.put("msg", e.getMessage());
                }
            } else {
                results.put("code", -1);
                results.put("msg", "该用户不属于任何租户，无法修改密码");
            }
        } else {
            results.put("code", -1);
            results.put("msg", "2次新密码不一致");
        }
        return results;
    }

    /**
     * Serves the self-service password page; without ResponseBody the returned view name is
     * resolved to a template rather than written as the body.
     */
    @RequestMapping("/userSetPassword")
    public ModelAndView index() {
        ModelAndView modelAndView = new ModelAndView();
        modelAndView.setViewName("/console/tenent/user/index");
        return modelAndView;
    }
}
