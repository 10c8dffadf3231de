/*
 * Handles the tenant admin console: paging and looking up tenants, creating or editing a tenant's
 * LDAP connection and field mappings, testing an LDAP login, and managing each tenant's extended
 * attributes. Writes go through TenentConfigService and OrgEmployeeService, with the acting user
 * read from the Shiro session attribute "_currUserName". Deleting tenants also removes their
 * employees' LDAP entries via ConnectLdap and LdapService. Deleting attributes strips those keys
 * from each employee's XML expansion data before the attribute rows go. Both deletes run on a
 * one-thread pool while the request thread waits for the result.
 */
package com.taldelor.smartforms.controller;

import com.alibaba.fastjson.JSONObject;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.entity.TenentConfiguration;
import com.taldelor.smartforms.entity.TenentExtendedAttr;
import com.taldelor.smartforms.ldap.ConnectLdap;
import com.taldelor.smartforms.ldap.LdapService;
import com.taldelor.smartforms.service.OrgEmployeeService;
import com.taldelor.smartforms.service.TenentConfigService;
import com.taldelor.smartforms.utils.XmlDataUtils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.naming.directory.DirContext;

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

/**
 * @Description: 租户管理所有接口
 */
@Controller
@RequestMapping("/console/tenent")
public class TenentConfigController {

    /**
     * Shared by delete, delTenent, testLink, deleteAttr and delAttr to log failures before they
     * are turned into response maps.
     */
    private static final Logger LOG = LoggerFactory.getLogger(TenentConfigController.class);

    /**
     * Holds tenant and extended-attribute rows; used for lookups, the uniqueness checks and all
     * tenant writes.
     */
    @Autowired
    private TenentConfigService tenentConfigService;

    /**
     * Loads, rewrites and deletes the employees tied to a tenant id, which the two delete flows
     * need.
     */
    @Autowired
    private OrgEmployeeService orgEmployeeService;

    /**
     * @Description: 转向租户管理首页
     */
    @RequestMapping("/index")
    public ModelAndView index() {
        // Only sets the view name; the grid data is loaded separately through /shows.
        ModelAndView modelAndView = new ModelAndView();
        modelAndView.setViewName("/console/tenent/index");
        return modelAndView;
    }

    /**
     * @Description: 查询租户信息
     */
    @RequestMapping("/shows")
    @ResponseBody
    public Map<String, Object> shows(Integer page, Integer rows, String tenentName) {
        // Paging and the name filter are left to the service; the map it returns goes out as the
        // JSON body unchanged.
        return tenentConfigService.shows(page, rows, tenentName);
    }

    /**
     * @Description: 保存或更新租户信息
     */
    @RequestMapping("/saveOrUpdate")
    @ResponseBody
    public Map<String, Object> saveOrUpdate(String tenentName, String tenentId, String ldapUrl
            , String ldapBasedn, String ldapUser, String ldapPassword, String ldapUid, String empName
            , String email, String nickName, String empManager) {

        Map<String, Object> map = new HashMap<>();

        // 获取当前登录用户
        String uname = (String) SecurityUtils.getSubject().getSession().getAttribute("_currUserName");

        // A blank or missing tenentId means a new tenant; any other value is taken as the id of an
        // existing row to edit.
        if (StringUtils.isBlank(tenentId)) {
            map = save(tenentName, tenentId, ldapUrl, ldapBasedn, ldapUser
                    , ldapPassword, ldapUid, empName, email, nickName, empManager, uname);
        } else {
            map = update(tenentName, tenentId, ldapUrl, ldapBasedn, ldapUser
                    , ldapPassword, ldapUid, empName, email, nickName, empManager, uname);
        }
        return map;
    }

    /**
     * @Description: 保存租户信息
     */
    public Map<String, Object> save(String tenentName, String tenentId, String ldapUrl
            , String ldapBasedn, String ldapUser, String ldapPassword, String ldapUid, String empName
            , String email, String nickName, String empManager, String uname) {

        Map<String, Object> map = new HashMap<>();
        // The row is created only when isExist(ldapUrl, ldapBasedn) returns true; false gives the
        // "ldap info already exists" reply and nothing is written.
        if (tenentConfigService.isExist(ldapUrl, ldapBasedn)) {
            TenentConfiguration tenentConfiguration = new TenentConfiguration();
            // The stored id is the literal prefix "tenentId:" followed by a random UUID, so it is
            // "tenentId:" plus 36 characters; any tenentId the caller passed is ignored.
            tenentConfiguration.setTenentId(new StringBuilder("tenentId:").append(UUID.randomUUID()).toString());

            // The creator and the last updater both start as the session user, with create and
            // update times taken from the clock at save time.
            tenentConfiguration.setCreator(uname);
            tenentConfiguration.setUpdateBy(uname);
            tenentConfiguration.setUpdateTime(new Timestamp(System.currentTimeMillis()));
            tenentConfiguration.setCreateTime(new Timestamp(System.currentTimeMillis()));

            tenentConfiguration.setTenentName(tenentName);
            tenentConfiguration.setLdapUrl(ldapUrl);
            tenentConfiguration.setLdapBasedn(ldapBasedn);
            tenentConfiguration.setLdapUser(ldapUser);
            tenentConfiguration.setLdapPassword(ldapPassword);
            tenentConfiguration.setLdapUid(ldapUid);
            tenentConfiguration.setEmpName(empName);
            tenentConfiguration.setEmail(email);
            tenentConfiguration.setNickName(nickName);
            tenentConfiguration.setEmpManager(empManager);

            tenentConfigService.save(tenentConfiguration);
            map.put("success", true);
            map.put("msg", "保存成功");
        } else {
            map.put("success", false);
            map.put("msg", "该ldap 信息已存在");
        }
        return map;
    }

    /**
     * @Description: 更新租户信息
     */
    public Map<String, Object> update(String tenentName, String tenentId, String ldapUrl
            , String ldapBasedn, String ldapUser, String ldapPassword, String ldapUid, String empName
            , String email, String nickName, String empManager, String uname) {

        Map<String, Object> map = new HashMap<>();
        // A tenant whose getTenentId() is empty is answered with "index does not exist" and
        // nothing is changed.
        TenentConfiguration tenent = tenentConfigService.findById(tenentId);
        if (!StringUtils.isEmpty(tenent.getTenentId())) {
            // Keeping the same URL and base DN skips the isExist check, so a tenant can be renamed
            // or get new credentials without clashing with its own LDAP pair. Changing either
            // value needs isExist to return true.
            if ((tenent.getLdapBasedn().equals(ldapBasedn) && tenent.getLdapUrl().equals(ldapUrl)) || tenentConfigService.isExist(ldapUrl, ldapBasedn)) {
                // Creator and create time are left as stored; only the update stamps and the
                // editable fields are replaced.
                tenent.setUpdateBy(uname);
                tenent.setUpdateTime(new Timestamp(System.currentTimeMillis()));
                tenent.setTenentName(tenentName);
                tenent.setLdapUrl(ldapUrl);
                tenent.setLdapBasedn(ldapBasedn);
                tenent.setLdapUser(ldapUser);
                tenent.setLdapPassword(ldapPassword);
                tenent.setLdapUid(ldapUid);
                tenent.setEmpName(empName);
                tenent.setEmail(email);
                tenent.setNickName(nickName);
                tenent.setEmpManager(empManager);
                tenentConfigService.update(tenent);
                map.put("success", true);
                map.put("msg", "更新成功");
            } else {
                map.put("success", false);
                map.put("msg", "该ldap 信息已存在");
            }
        } else {
            map.put("success", false);
            map.put("msg", "索引不存在");
        }
        return map;
    }

    /**
     * @Description: 删除租户信息
     */
    @RequestMapping("/delete")
    @ResponseBody
    public Map<String, Object> delete(@RequestParam("tenentIds[]") List<String> tenentIds) {
        Map<String, Object> results = new HashMap<>();
        try {
            // A new single-thread pool is made per request. shutdown() right after submitting
            // still lets the queued task run, and get() blocks this request until delTenent
            // returns or throws.
            ExecutorService executors = Executors.newFixedThreadPool(1);
            CompletableFuture<Map<String, Object>> resultCompletableFuture = CompletableFuture.supplyAsync(() -> delTenent(tenentIds), executors);
            executors.shutdown();
            results.putAll(resultCompletableFuture.get());
        } catch (Exception e) {
            // delTenent catches its own exceptions, so this branch mostly sees errors from the
            // executor or from get() itself.
            LOG.error("删除租户时异常：", e);
            results.put("code", -1);
            results.put("success", e.getMessage());
        }
        return results;
    }

    /**
     * For each id it opens an LDAP context with that tenant's stored credentials and deletes every
     * employee entry by the employee's ldapUid under the tenant base DN. It then closes the
     * context and deletes those employee rows. Tenant rows are removed in one call after the loop,
     * so an exception at any tenant leaves all tenant rows in place. The reply is code 200 or -1
     * with the message.
     */
    public Map<String, Object> delTenent(List<String> tenentIds) {
        Map<String, Object> map = new HashMap<>();
        try {
            List<TenentConfiguration> tenents = new ArrayList<>();
            for (String id : tenentIds) {
                TenentConfiguration tenent = tenentConfigService.findById(id);
                // 链接ldap
                ConnectLdap connect = new ConnectLdap();
                DirContext ctx = connect.init(tenent.getLdapUrl(), tenent.getLdapUser(), tenent.getLdapPassword());
                // 查询该租户下的用户列表
                List<OrgEmployee> emps = orgEmployeeService.getUserByTenentId(id);
                for (int i = 0; i < emps.size(); i++) {
                    // The tenant's ldapUid is passed with the base DN, so each delete is keyed by
                    // the attribute name the tenant is mapped to.
                    LdapService.delete(ctx, emps.get(i).getLdapUid(), tenent.getLdapBasedn(), tenent.getLdapUid());

                }
                // The context is closed before the employee rows are deleted, and before the next
                // tenant's connection is opened.
                connect.close(ctx);
                tenents.add(tenent);
                orgEmployeeService.delete(emps);
            }
            tenentConfigService.delete(tenents);
            map.put("code", 200);
            map.put("msg", "删除成功");
            return map;
        } catch (Exception e) {
            LOG.error("删除租户时异常：", e);
            map.put("code", -1);
            map.put("msg", e.getMessage());
        }
        return map;
    }

    /**
     * @Description: 测试链接
     */
    @RequestMapping("/testLink")
    @ResponseBody
    public Map<String, Object> testLink(@RequestParam("ldapUrl") String ldapUrl,
                                        @RequestParam("ldapUser") String ldapUser,
                                        @RequestParam("ldapPassword") String ldapPassword) {
        Map<String, Object> results = new HashMap<>();
        try {
            ConnectLdap connect = new ConnectLdap();
            // Success means only that init returned a context with these credentials. It is closed
            // at once and nothing is read from it; any exception gives the generic "check the
            // data" reply.
            DirContext ctx = connect.init(ldapUrl, ldapUser, ldapPassword);
            ctx.close();
            results.put("success", true);
            results.put("msg", "连接成功");
        } catch (Exception e) {
            LOG.error("测试连接ldap失败：", e);
            results.put("success", false);
            results.put("msg", "连接失败，请核查数据");
        }
        return results;
    }

    /**
     * @Description: 查询单个租户信息
     */
    @RequestMapping("/findTenentById")
    @ResponseBody
    public Map<String, Object> findTenentById(String tenentId) {
        Map<String, Object> results = new HashMap<>();
        // The tenant row and its extended attributes come back together under "tenent" and "attr"
        // for the edit form.
        results.put("tenent", tenentConfigService.findById(tenentId));
        results.put("attr", tenentConfigService.findTenentAttrById(tenentId));
        return results;
    }

    /**
     * @Description: 转向租户管理下额外属性首页
     */
    @RequestMapping("/attr/index")
    public ModelAndView arrtIndex(String tenentId) {
        ModelAndView modelAndView = new ModelAndView();
        modelAndView.setViewName("/console/tenent/attr/index");

        // The tenant id is handed to the view so the attribute grid and its save and delete calls
        // stay scoped to one tenant.
        modelAndView.addObject("tenentId", tenentId);
        return modelAndView;
    }

    /**
     * @Description: 查询额外属性
     */
    @RequestMapping("/attr/shows")
    @ResponseBody
    public Map<String, Object> attrShows(Integer page, Integer rows, String tenentId) {
        return tenentConfigService.attrShows(page, rows, tenentId);
    }

    /**
     * @Description: 添加额外属性
     */
    @RequestMapping("/attr/save")
    @ResponseBody
    public Map<String, Object> saveAttr(String attribute, String explain, String tenentId) {

        Map<String, Object> map = new HashMap<>();

        // 获取当前登录用户
        String uname = (String) SecurityUtils.getSubject().getSession().getAttribute("_currUserName");


        // As with tenants, the attribute is stored only when isExistArrt returns true for this
        // name and tenant; otherwise the reply is "attribute already exists".
        if (tenentConfigService.isExistArrt(attribute, tenentId)) {
            TenentExtendedAttr attr = new TenentExtendedAttr();
            attr.setAttribute(attribute);
            attr.setCreateTime(new Timestamp(System.currentTimeMillis()));
            attr.setCreator(uname);
            attr.setExplain(explain);
            attr.setTenentId(tenentId);
            // Attribute ids are plain random UUIDs without the tenant-style prefix.
            attr.setTenentAttrId(UUID.randomUUID().toString());
            tenentConfigService.saveAttr(attr);
            map.put("success", true);
            map.put("msg", "保存成功");
        } else {
            map.put("success", false);
            map.put("msg", "该属性已存在");
        }
        return map;
    }

    /**
     * @Description: 删除额外属性
     */
    @RequestMapping("/attr/delete")
    @ResponseBody
    public Map<String, Object> deleteAttr(@RequestParam("tenentAttrIds[]") List<String> tenentAttrIds
            , String tenentId) {
        Map<String, Object> results = new HashMap<>();
        try {
            ExecutorService executors = Executors.newFixedThreadPool(1);
            // Same pattern as delete: the work runs on a one-off single-thread pool and this
            // thread waits on get(), so the reply holds delAttr's outcome.
            CompletableFuture<Map<String, Object>> resultCompletableFuture = CompletableFuture.supplyAsync(() -> delAttr(tenentAttrIds, tenentId), executors);
            executors.shutdown();
            results.putAll(resultCompletableFuture.get());
            executors.shutdown();

        } catch (Exception e) {
            LOG.error("对应用户表中的属性和清空ldap属性时异常：", e);
            results.put("success", false);
            results.put("code", -1);
            results.put("msg", e.getMessage());
        }
        return results;
    }

    /**
     * Each attribute id is looked up once per employee and its key is removed from that employee's
     * expansion data. The attribute rows are deleted, then the rewritten employees are saved.
     */
    public Map<String, Object> delAttr(List<String> tenentAttrIds, String tenentId) {
        Map<String, Object> results = new HashMap<>();
        try {

            // 查询该租户名下的用户
            List<OrgEmployee> emps = orgEmployeeService.getUserByTenentId(tenentId);
            List<OrgEmployee> empUpdate = new ArrayList<>();
            List<TenentExtendedAttr> tenents = new ArrayList<>();
            // 租户下没有用户时也要删除属性
            if (emps.isEmpty()) {
                for (String id : tenentAttrIds) {
                    tenents.add(tenentConfigService.findAttrById(id));
                }
            }
            for (int i = 0; i < emps.size(); i++) {
                OrgEmployee emp = emps.get(i);
                JSONObject json = XmlDataUtils.xmlToJson(XmlDataUtils.toString(emp.getExpansionAttr()));
                // 没有填写扩展属性的用户, 其row为空
                json = json.getJSONObject("root") == null || json.getJSONObject("root").getJSONObject("row") == null ? new JSONObject() : json.getJSONObject("root").getJSONObject("row");
                for (String id : tenentAttrIds) {
                    // 获取属性
                    TenentExtendedAttr attr = tenentConfigService.findAttrById(id);
                    // 删除数据中对应的属性值
                    json.remove(attr.getAttribute());
                    // Attributes are gathered only on the first employee, so each appears once in
                    // the delete list. With 3 employees and 2 ids, findAttrById runs 6 times but 2
                    // rows are deleted.
                    if (i == 0) {
                        tenents.add(attr);
                    }
                }
                // Only the row object, minus the removed keys, is turned back into XML and set on
                // the employee. Every employee is queued for update, even if none of its keys
                // matched.
                emp.setExpansionAttr(XmlDataUtils.toW3CDocument(XmlDataUtils.jsonToXml(json)));
                empUpdate.add(emp);
            }
            // 删除属性
            tenentConfigService.deleteAttr(tenents);
            // Employees are saved after the attribute rows are deleted; an exception in either
            // step comes back as code -1 with the message.
            orgEmployeeService.updateEmp(empUpdate);
            results.put("success",true);
            results.put("code",200);
            return results;
        } catch (Exception e) {
            LOG.error("对应用户表中的属性和清空ldap属性时异常：", e);
            results.put("success", false);
            results.put("code", -1);
            results.put("msg", e.getMessage());
        }
        return results;
    }


}
