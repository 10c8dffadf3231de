/*
 * Manages per-application access-control entries. Each entry grants an employee, department, role
 * or "default" object an access level and create/delete document permits. getDatAppAcl pages the
 * raw entries of one object type; users, roles and departments reuse it and replace its "rows"
 * with JSON built from the referenced organization records. notBelongAcl pages the candidates not
 * yet listed, add, edit and delete write entries, and edit and delete block removing or demoting
 * an application's last "manager" entry. designer and isManagerAcl resolve a user's rights from
 * the employee entry, then department, role membership and the default entry.
 */
package com.taldelor.smartforms.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taldelor.smartforms.entity.DatAppAcl;
import com.taldelor.smartforms.entity.DatApplication;
import com.taldelor.smartforms.entity.OrgDepartment;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.entity.OrgRole;
import com.taldelor.smartforms.entity.OrgRoleMember;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Service;

/**
 * 描述：<br>用户操作ACL数据库表
 */
@Service
public class DatAppAclService extends BaseDataService {

    /**
     * 获取应用库中ACL的信息
     * @param nowPage  当前页
     * @param size 每页数
     * @param aclObjectType
     * @param datAppId
     * @return Map
     */
    public Map<String, Object> getDatAppAcl(int nowPage, int size, String aclObjectType, String datAppId) {
        Map<String, Object> map = new HashMap<String, Object>();

        // Only the id is set; the count query binds this object against the datApplication
        // association to filter by application.
        DatApplication datApplication = new DatApplication();
        datApplication.setAppId(datAppId);

        String hql = "from DatAppAcl where aclObjectType=? and datApplication=?";
        int start = 0;
        // Converts the 1-based page to a row offset. Page 3 with size 10 gives start 20, pages 0
        // and 1 both give 0, and a negative page is made positive, so -2 gives start 10.
        nowPage = Math.abs(nowPage);
        if (nowPage > 1) {
            start = (nowPage - 1) * size;
        } else {
            start = 0;
        }

        Session session = gdao.getSession();
        // Filters by object type and joins datApplication to match appId, then returns at most
        // size rows beginning at start.
        Criteria criteria=session.createCriteria(DatAppAcl.class);
        criteria.add(Restrictions.eq("aclObjectType", aclObjectType));
        criteria.createCriteria("datApplication").add(Restrictions.eq("appId", datAppId));
        criteria.setFirstResult(start);
        criteria.setMaxResults(size);
        List<DatAppAcl> datas=criteria.list();
        // The total is counted with HQL over the same filter but without paging, so "total" counts
        // all matching entries while "rows" holds only the current page.
        Long count = gdao.count(hql, aclObjectType, datApplication);

        map.put("total", count);
        map.put("rows", datas);

        return map;
    }
    /**
     * 取得应用库中用户的信息
     * @param page 当前页
     * @param pageSize 每页数
     * @param appId
     * @return Map
     */
    public Map<String, Object> users(int page, int pageSize, String appId) {
        Map<String, Object> datAcls = getDatAppAcl(page, pageSize, "employee", appId);
        List<DatAppAcl> datas = (List<DatAppAcl>) datAcls.get("rows");
        JSONArray users = new JSONArray();
        if (!datas.isEmpty()) {
            for (DatAppAcl datAppAcl : datas) {
                // The entry's aclObjectId is looked up as an employee id. Entries whose employee
                // is not found are skipped, so "rows" can hold fewer items than the page size even
                // though "total" still counts them.
                OrgEmployee orgEmployee = gdao.findById(OrgEmployee.class, datAppAcl.getAclObjectId());
                if (orgEmployee != null) {
                    JSONObject object = new JSONObject();
                    object.put("empNum", orgEmployee.getEmpNum());
                    object.put("empName", orgEmployee.getEmpName());
                    object.put("nickName", orgEmployee.getNickName());
                    object.put("appId", datAppAcl.getDatApplication().getAppId());
                    object.put("createDocPermit", datAppAcl.getCreateDocPermit());
                    object.put("deleteDocPermit", datAppAcl.getDeleteDocPermit());
                    object.put("aclLevel", datAppAcl.getAclLevel());
                    object.put("aclId", datAppAcl.getAclId());

                    users.add(object);
                }
            }
        }
        // The entity list is replaced by the JSON array, while "total" from getDatAppAcl is kept
        // unchanged.
        datAcls.put("rows", users);

        return datAcls;
    }
    /**
     * 查询不在应用库ACL中的对象，可按名称进行模糊查询
     * @param entity 表对应的实体名
     * @param page 当前页
     * @param pageSize 页大小
     * @param aclObjectType 集合名，比如说是员工
     * @param appId 应用库ID
     * @param entityProperty 表中的字段名
     * @param appAclPorperty dat_app_acl对应的字段名
     * @param name 需要进行模糊查询的字符串
     * @return Map
     */
    public <T> Map<String, Object> notBelongAcl(Class<T> entity, int page, int pageSize, String aclObjectType,
                                                String appId, String entityProperty, String appAclPorperty, String name) {
        Map<String, Object> map = new HashMap<String, Object>();

        DatApplication datApplication = new DatApplication();
        datApplication.setAppId(appId);

        // Both property names are concatenated into the HQL rather than bound as parameters, so
        // each must pass isPropertyName; an empty or rejected name raises IllegalArgumentException
        // before any query runs.
        if (!isPropertyName(entityProperty) || !isPropertyName(appAclPorperty)) {
            throw new IllegalArgumentException("Invalid property name");
        }

        // With entity OrgEmployee, entityProperty empNum and appAclPorperty aclObjectId, this
        // yields "from OrgEmployee where empNum not in (select aclObjectId from DatAppAcl where
        // aclObjectType=? and datApplication=?)".
        String hql = "from " + entity.getSimpleName() + " where " + entityProperty + " not in " + "(select " + appAclPorperty
                + " from DatAppAcl where aclObjectType=? and datApplication=?)";
        List<Object> params = new ArrayList<Object>();
        params.add(aclObjectType);
        params.add(datApplication);
        // The name filter is only added for the three key properties handled below; for any other
        // entityProperty a non-blank name is ignored. Lowercasing both the pattern and the column
        // makes the match case-insensitive, so "Li" becomes "%li%".
        if (StringUtils.isNotBlank(name)) {
            // 模糊查询的字符串以参数形式绑定到HQL中
            String pattern = "%" + name.toLowerCase() + "%";
            if ("empNum".equals(entityProperty)) {
                hql += " and (lower(empName) like ? or lower(nickName) like ?)";
                params.add(pattern);
                params.add(pattern);
            } else if ("roleNum".equals(entityProperty)) {
                hql += " and lower(roleName) like ?";
                params.add(pattern);
            } else if ("deptNum".equals(entityProperty)) {
                hql += " and lower(deptName) like ?";
                params.add(pattern);
            }
        }
        // The argument order must match the '?' placeholders: object type, application, then one
        // or two patterns.
        Object[] args = params.toArray();

        List<T> datas = gdao.findByPage(hql, page, pageSize, args);
        // The count reuses the same HQL and arguments, so "total" reflects the filtered but
        // unpaged result.
        Long count = gdao.count(hql, args);

        map.put("total", count);
        map.put("rows", datas);

        return map;
    }

    /**
     * Accepts non-empty strings made only of letters, digits, '_', '$' and '.', such as "empNum"
     * or "a.b". A value like "empNum or 1=1" fails on its spaces and '='.
     */
    private static boolean isPropertyName(String property) {
        if (StringUtils.isEmpty(property)) {
            return false;
        }
        for (char c : property.toCharArray()) {
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '$' && c != '.') {
                return false;
            }
        }
        return true;
    }

    /**
     *
     * @param appid
     * @param aclLevel
     * @param type 当前操作对象的类型，如employee
     * @param docPermit  create或者delete
     * @param objIds 对象ID 组合的list
     * @param username
     * @return  Map
     */
    public Map<String, Object> add(String appid, String aclLevel, String type, List<String> docPermit, List<String> objIds, String username) {

        // If no application has this id, nothing is saved.
        DatApplication datapp = gdao.findById(DatApplication.class, appid);
        if (datapp != null) {
            // Creates one new entry per object id, each with a fresh "aclid:"-prefixed UUID.
            // Existing entries are not checked, so adding an id twice yields two entries for it.
            for (String objId : objIds) {
                DatAppAcl appacl = new DatAppAcl();
                appacl.setAclId("aclid:" + UUID.randomUUID().toString());
                appacl.setIsDefault("no");
                appacl.setDatApplication(datapp);
                appacl.setAclLevel(aclLevel);
                // Both permits start "off" and are switched "on" only when docPermit contains
                // "create" or "delete"; other values are ignored. For example, ["create"] gives
                // create on and delete off.
                appacl.setCreateDocPermit("off");
                appacl.setDeleteDocPermit("off");
                for (String permit : docPermit){
                    if ("create".equals(permit)) {
                        appacl.setCreateDocPermit("on");
                    }

                    if ("delete".equals(permit)) {
                        appacl.setDeleteDocPermit("on");
                    }
                }
                appacl.setAclObjectType(type);
                // One timestamp is shared by the create and update times, and username is recorded
                // as both creator and updater.
                java.sql.Timestamp date = new Timestamp(System.currentTimeMillis());
                appacl.setAclObjectId(objId);
                appacl.setCreateTime(date);
                appacl.setCreator(username);
                appacl.setUpdateTime(date);
                appacl.setUpdateBy(username);
                gdao.save(appacl);
            }
        }
        return null;
    }
    /**
     * 删除应用库中指定对象的ACL，应用库至少保留一个管理员
     * @param aclObjectType 对象类型，如employee
     * @param appId 应用库ID
     * @param objIds id 组合的list
     */
    public void delete(String aclObjectType, String appId, List<String> objIds) throws Exception {
        // Only the first matched entry is checked against the manager rule, but every entry
        // matched for the object is deleted together.
        DatApplication datApplication = new DatApplication();
        datApplication.setAppId(appId);
        for (String objId : objIds) {
            String hql = "from DatAppAcl where aclObjectType=? and datApplication=? and aclObjectId=?";
            List<DatAppAcl> datAppAcls = gdao.queryHQL(hql, aclObjectType, datApplication, objId);
            if (!datAppAcls.isEmpty()) {
                DatAppAcl datAppAcl = datAppAcls.get(0);
                // A manager entry may be removed only if another "manager" entry of any object
                // type exists in the same application. Otherwise an Exception stops the loop at
                // this id, and the remaining ids are not processed.
                if (datAppAcl.getAclLevel().equals("manager")) {
                    List<DatAppAcl> datAppAclsExist = gdao.queryHQL("from DatAppAcl where aclId!=? and aclLevel=? and datApplication=?",
                            datAppAcl.getAclId(), "manager", datApplication);
                    if (datAppAclsExist.isEmpty()) {
                        throw new Exception("应用库至少保留一个管理员");
                    }
                }
                gdao.delete(datAppAcls);
            }
        }
    }
    /**
     * 获取应用角色的信息
     * @param page 分页的第几页
     * @param pageSize 分页的页大小，即每页的数量
     * @param appId 应用库ID
     * @return Map  所有ACL中type为role的数据
     */
    public Map<String, Object> roles(int page, int pageSize, String appId) {
        // Works like users but resolves role entries through OrgRole, again skipping entries whose
        // role is not found.
        Map<String, Object> datAcls = getDatAppAcl(page, pageSize, "role", appId);
        List<DatAppAcl> datas = (List<DatAppAcl>) datAcls.get("rows");
        JSONArray users = new JSONArray();
        if (!datas.isEmpty()) {
            for (DatAppAcl datAppAcl : datas) {
                OrgRole orgRole = gdao.findById(OrgRole.class, datAppAcl.getAclObjectId());
                if (orgRole != null) {
                    JSONObject object = new JSONObject();
                    object.put("roleNum", orgRole.getRoleNum());
                    object.put("roleName", orgRole.getRoleName());
                    object.put("appId", datAppAcl.getDatApplication().getAppId());
                    object.put("createDocPermit", datAppAcl.getCreateDocPermit());
                    object.put("deleteDocPermit", datAppAcl.getDeleteDocPermit());
                    object.put("aclLevel", datAppAcl.getAclLevel());
                    object.put("aclId", datAppAcl.getAclId());

                    users.add(object);
                }
            }
        }
        datAcls.put("rows", users);
        return datAcls;
    }
    /**
     * 获取应用部门的信息
     * @param page 分页的第几页
     * @param pageSize 分页的页大小，即每页的数量
     * @param appId 应用库的ID
     * @return Map 部门相关的信息
     */
    public Map<String, Object> departments(int page, int pageSize, String appId) {
        Map<String, Object> datAcls = getDatAppAcl(page, pageSize, "department", appId);
        List<DatAppAcl> datas = (List<DatAppAcl>) datAcls.get("rows");
        JSONArray users = new JSONArray();
        if (!datas.isEmpty()) {
            for (DatAppAcl datAppAcl : datas) {
                OrgDepartment orgDepartment = gdao.findById(OrgDepartment.class, datAppAcl.getAclObjectId());
                if (orgDepartment != null) {
                    JSONObject object = new JSONObject();
                    object.put("deptNum", orgDepartment.getDeptNum());
                    object.put("deptName", orgDepartment.getDeptName());
                    // The parent department is found through getParentDeptNum, and its name rather
                    // than its number is stored under "parentDeptNum". When no parent is found,
                    // the value is an empty string.
                    OrgDepartment parentDept = gdao.findById(OrgDepartment.class, orgDepartment.getParentDeptNum());
                    if (parentDept != null) {
                        object.put("parentDeptNum", parentDept.getDeptName());
                    } else {
                        object.put("parentDeptNum", "");
                    }
                    object.put("appId", datAppAcl.getDatApplication().getAppId());
                    object.put("createDocPermit", datAppAcl.getCreateDocPermit());
                    object.put("deleteDocPermit", datAppAcl.getDeleteDocPermit());
                    object.put("aclLevel", datAppAcl.getAclLevel());
                    object.put("aclId", datAppAcl.getAclId());

                    users.add(object);
                }
            }
        }
        datAcls.put("rows", users);
        return datAcls;
    }

    /**
     * Description：判断是不是都有查看设计和打开的权限
     * @param appId,objId,objectType 分别为应用ID，对象ID，对象Type
     * @return int
     */
    public int acls(String appId, String objId, String objectType, String type) {
        // Returns 1 when an entry grants access, 2 for an explicit denial ("noaccess" under
        // "open"), and 0 when no entry decides. Entries are checked in query order and the first
        // deciding one wins.
        DatApplication datApplication = new DatApplication();
        datApplication.setAppId(appId);

        String hql = "from DatAppAcl where aclObjectType=? and datApplication=? and aclObjectId=?";
        List<DatAppAcl> datAppAcls = new ArrayList<DatAppAcl>();
        // For the "default" object type objId is ignored, and every default entry of the
        // application is scanned.
        if ("default".equals(objectType)) {
            hql = "from DatAppAcl where aclObjectType=? and datApplication=?";
            datAppAcls = gdao.queryHQL(hql, objectType, datApplication);
        } else {
            datAppAcls = gdao.queryHQL(hql, objectType, datApplication, objId);
        }
        for (DatAppAcl datAppAcl : datAppAcls) {
            // For "desiger" only a "manager" level grants access and nothing denies; a type other
            // than "desiger" or "open" always yields 0.
            if ("desiger".equals(type)) {
                if ("manager".equals(datAppAcl.getAclLevel())) {
                    return 1;
                }
            } else if ("open".equals(type)) {
                if (datAppAcl.getAclLevel().equals("manager") || datAppAcl.getAclLevel().equals("editor") ||
                        datAppAcl.getAclLevel().equals("author") || datAppAcl.getAclLevel().equals("reader")) {
                    return 1;
                } else if (datAppAcl.getAclLevel().equals("noaccess")) {
                    return 2;
                }
            }
        }
        return 0;
    }

    public boolean designer(String appId, String userId, String type) {
        // Resolves in a fixed order: employee, department, each role, then default. The first
        // layer returning 1 or 2 ends the search, so an employee-level "noaccess" overrides a
        // department "manager" entry. For example, if the user has no entry but the department has
        // "reader", type "open" returns true through the department.
        int acls = acls(appId, userId, "employee", type);
        if (acls == 1) {
            return true;
        } else if (acls == 2) {
            return false;
        }

        OrgEmployee orgEmployee = gdao.findById(OrgEmployee.class, userId);
        if (orgEmployee != null) {
            String departmentId = orgEmployee.getEmpDept();
            if (StringUtils.isNotBlank(departmentId)) {
                acls = acls(appId, departmentId, "department", type);
                if (acls == 1) {
                    return true;
                } else if (acls == 2) {
                    return false;
                }
            }
        }
        //判断用户是否角色
        String hql="from OrgRoleMember where empNum=?";
        // Roles are visited in query order, and the first role with a deciding entry wins even if
        // a later role would decide differently.
        List<OrgRoleMember> orgRoleMembers=gdao.queryHQL(hql,userId);
        for(OrgRoleMember orgRoleMember:orgRoleMembers){
            String roleNum=orgRoleMember.getRoleNum();
            acls = acls(appId, roleNum, "role", type);
            if (acls == 1) {
                return true;
            } else if (acls == 2) {
                return false;
            }
        }
        acls = acls(appId, "", "default", type);
        if (acls == 1) {
            return true;
        } else if (acls == 2) {
            return false;
        }

        // When no layer decides, access is refused.
        return false;
    }
    /**
     *  编辑模式下的 修改具体操作的等级、删除或创建的权限
     * @param aclId
     * @param aclLevel
     * @param createDocPermit
     * @param deleteDocPermit
     * @param appId
     * @return void
     */
    public void edit(String aclId, String aclLevel, String createDocPermit, String deleteDocPermit,String appId) throws Exception {
        // An unknown aclId changes nothing and raises no error.
        DatAppAcl datAppAcl = gdao.findById(DatAppAcl.class, aclId);
        if (datAppAcl != null) {
            // Demoting a manager requires another "manager" entry in the application given by the
            // appId parameter; the entry's own application is not consulted for this check.
            if (datAppAcl.getAclLevel().equals("manager") && !aclLevel.equals("manager")) {
                DatApplication datApplication=new DatApplication();
                datApplication.setAppId(appId);
                List<DatAppAcl> datAppAcls = gdao.queryHQL("from DatAppAcl where aclId!=? and aclLevel=? and datApplication=?",
                        aclId, "manager",datApplication);
                if (datAppAcls.isEmpty()) {
                    throw new Exception("应用库至少保留一个管理员");
                }
            }
            // The permit values are stored exactly as passed, without the on/off mapping that add
            // applies.
            datAppAcl.setAclLevel(aclLevel);
            datAppAcl.setCreateDocPermit(createDocPermit);
            datAppAcl.setDeleteDocPermit(deleteDocPermit);
            // Only updateTime is refreshed; updateBy keeps its previous value.
            datAppAcl.setUpdateTime(new Timestamp(System.currentTimeMillis()));
            gdao.update(datAppAcl);
        }
    }

    /**
     * 根据角色编号拼接该角色所在的所有应用库标题
     * @param roleNum 角色的编号
     * @return 应用库标题，以分号分隔
     */
    public String getRoleAppName(String roleNum) {
        String appName = "";
        // Example: a role listed in applications titled A and B yields "A;B;" with a trailing
        // separator, and a role with no entries yields "".
        String hql = "from DatAppAcl where aclObjectType='role' and aclObjectId=?";
        List<DatAppAcl> datAppAcls = gdao.queryHQL(hql, roleNum);
        for (DatAppAcl datAppAcl : datAppAcls) {
            appName += datAppAcl.getDatApplication().getAppTitle() + ";";
        }

        return appName;
    }
    /**
     *  判断是否为管理员，如果是直接在所在的acl 中找到返回true，
     *  如果不是直接进行二次找，找到其是那个角色或部门的管理员，如果都找不到的话就返回 false
     * @param appId 应用库的ID
     * @param empNum    员工号
     * @return boolean
     */
    public boolean isManagerAcl(String appId, String empNum) {
        DatApplication datApplication = new DatApplication();
        datApplication.setAppId(appId);

        //判断用户是否管理员
        String hql = "from DatAppAcl where aclObjectType=? and datApplication=? and aclObjectId=? and aclLevel=?";
        // A direct employee entry at level "manager" is enough on its own to return true.
        List<DatAppAcl> manager = gdao.queryHQL(hql, "employee", datApplication, empNum, "manager");
        if (!manager.isEmpty()) {
            return true;
        }

        //很有可能是部门呀，角色呀，或者是默认的
        hql = "from DatAppAcl where aclObjectType!=? and datApplication=? and aclLevel=?";
        // Next, every non-employee "manager" entry is scanned. A default entry makes any employee
        // a manager, a role entry counts if the employee belongs to that role, and a department
        // entry counts if it equals the employee's department.
        manager = gdao.queryHQL(hql, "employee", datApplication, "manager");
        for (DatAppAcl datAppAcl : manager) {
            String aclObjectType = datAppAcl.getAclObjectType();
            String aclObjectId = datAppAcl.getAclObjectId();
            if ("default".equals(aclObjectType)) {
                return true;
            } else if ("role".equals(aclObjectType)) {
                String roleHql = "from OrgRoleMember where empNum=? and roleNum=?";
                // Role membership is confirmed by an OrgRoleMember row pairing this employee
                // number with the entry's role number.
                manager = gdao.queryHQL(roleHql, empNum, aclObjectId);
                if (!manager.isEmpty()) {
                    return true;
                }
            } else if ("department".equals(aclObjectType)) {
                // Only the employee's direct department is compared; parent departments are not
                // taken into account.
                OrgEmployee orgEmployee = gdao.findById(OrgEmployee.class, empNum);
                if (orgEmployee != null) {
                    String departmentId = orgEmployee.getEmpDept();
                    if (aclObjectId.equals(departmentId)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

}
