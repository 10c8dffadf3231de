/*
 * Keeps the department tree, stored as OrgDepartment rows that point to their parent through
 * parentDeptNum, with "0" as the top level. Read methods turn these rows into JSON objects or map
 * lists shaped for tree widgets, and several of them add a synthetic root node with id "0".
 * addDepartment handles both create and edit: a non-blank deptNum sends the call on to
 * updateDepartment, and both refuse a name already used under the same parent. delete refuses
 * departments that still have child departments or members. The import methods create or update
 * departments by deptNumCode and employees by name, and hand the employee writes to
 * OrgEmployeeService.
 */
package com.taldelor.smartforms.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taldelor.smartforms.entity.FmwMenuItem;
import com.taldelor.smartforms.entity.OrgDepartment;
import com.taldelor.smartforms.entity.OrgEmployee;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OrgDepartmentService extends BaseDataService implements IOrgDeptMemberService {
    private static final Logger LOG = LoggerFactory.getLogger(OrgDepartmentService.class);
    /**
     * Only importDeptEmp uses this, to create or update each imported employee.
     */
    @Autowired
    private OrgEmployeeService orgEmployeeService;

    @Override
    public boolean isMemberInDept(String deptNum, String empNum, int deepLvl) {
        return false;
    }

    @Override
    public boolean isSubDept(String deptNum, String subDeptNum, int deepLvl) {
        return false;
    }

    @Override
    public List<OrgEmployee> getMembers(String deptId, int deepLvl) {
        return null;
    }

    @Override
    public List<OrgDepartment> getSubDepts(String deptId, int deepLvl) {
        return null;
    }

    /**
     * Returns every department in the order findAllByOrder gives for updateTime, with a
     * deptLeaderName key added to each one.
     */
    public List<JSONObject> shows() {
        List<JSONObject> results = new ArrayList<JSONObject>();
        List<OrgDepartment> orgDepartments = gdao.findAllByOrder(OrgDepartment.class, "updateTime");
        for (OrgDepartment orgDepartment : orgDepartments) {
            String deptLeader = orgDepartment.getDeptLeader();
            // Round-trips the entity through JSON text, so the extra key goes on a plain
            // JSONObject and the entity itself is not touched.
            JSONObject object = JSON.parseObject(JSON.toJSONString(orgDepartment));
            // deptLeader holds an employee id. When it is blank, or no employee matches it,
            // deptLeaderName is simply left out of the object rather than set to null.
            if (!StringUtils.isBlank(deptLeader)) {
                OrgEmployee orgEmployee = gdao.findById(OrgEmployee.class, deptLeader);
                if (orgEmployee != null) {
                    String name = orgEmployee.getNickName();
                    object.put("deptLeaderName", name);
                }
            }
            results.add(object);
        }
        return results;
    }

    /**
     * Returns the direct children of parentItemId as lazily expanded tree nodes. Each node runs
     * one more query to see whether it has children of its own, and sets state to "closed" if so
     * or to "" if not.
     */
    public List<Map<String, Object>> getParentMenuItemTree(String parentItemId, String type) {
        List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> root = new ArrayList<Map<String, Object>>();
        String hql = "from OrgDepartment where parentDeptNum=?";
        List<OrgDepartment> orgDepartments = gdao.queryHQL(hql, parentItemId);
        for (OrgDepartment orgDepartment : orgDepartments) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("id", orgDepartment.getDeptNum());
            map.put("text", orgDepartment.getDeptName());
            map.put("url", "children");
            List<FmwMenuItem> obj = gdao.queryHQL("from OrgDepartment where parentDeptNum=?", orgDepartment.getDeptNum());
            if (obj.size() == 0) {
                map.put("state", "");
            } else {
                map.put("state", "closed");
            }
            results.add(map);
        }
        // For the top level "0", the child list is wrapped in one root node whose label depends on
        // whether type is blank. For example, getParentMenuItemTree("0", null) returns a
        // one-element list, and its children key holds the top departments. Any other id returns
        // the flat child list.
        if ("0".equals(parentItemId)) {
            Map<String, Object> rootMap = new HashMap<String, Object>();
            rootMap.put("id", "0");
            if (StringUtils.isBlank(type)) {
                rootMap.put("text", "全部人员");
            } else {
                rootMap.put("text", "部门导航");
            }
            rootMap.put("children", results);
            root.add(rootMap);
            return root;
        } else {
            return results;
        }
    }

    /**
     * The name is required and throws if blank. A blank parent defaults to "0", which places the
     * department at the top level.
     */
    public void addDepartment(OrgDepartment orgDepartment) throws Exception {
        if (StringUtils.isBlank(orgDepartment.getDeptName())) {
            throw new Exception("部门名称不能为空");
        }
        if (StringUtils.isBlank(orgDepartment.getParentDeptNum())) {
            orgDepartment.setParentDeptNum("0");
        }
        if (StringUtils.isBlank(orgDepartment.getDeptNum())) {
            //id 是空表示添加
            List<OrgDepartment> nameExist = gdao.queryHQL("from OrgDepartment where deptName=? and parentDeptNum=?", orgDepartment.getDeptName(), orgDepartment.getParentDeptNum());
            // Uniqueness is checked per parent, so the same name may exist under different
            // parents.
            if (nameExist.size() != 0) {
                throw new Exception("部门名称已经存在无法重复添加");
            }
            // New primary keys are "deptid:" followed by a random UUID. Both timestamps are set
            // from the same clock reading source.
            orgDepartment.setDeptNum("deptid:" + UUID.randomUUID().toString());
            orgDepartment.setCreateTime(new Timestamp(System.currentTimeMillis()));
            orgDepartment.setUpdateTime(new Timestamp(System.currentTimeMillis()));
            gdao.save(orgDepartment);
        } else {
            // A non-blank deptNum is treated as an edit of an existing row.
            updateDepartment(orgDepartment);
        }
    }

    /**
     * deptNum<>? leaves the row itself out of the duplicate check, so saving a department with its
     * name unchanged passes.
     */
    public void updateDepartment(OrgDepartment orgDepartment) throws Exception {
        List<OrgDepartment> nameExist = gdao.queryHQL("from OrgDepartment where deptName=? and parentDeptNum=? and deptNum<>?", orgDepartment.getDeptName(), orgDepartment.getParentDeptNum(), orgDepartment.getDeptNum());
        if (nameExist.size() != 0) {
            throw new Exception("部门名称已经存在无法重复添加");
        }
        // Only the listed fields are copied onto the loaded entity, so createTime and creator keep
        // their stored values. If no row has this deptNum, nothing is written and no error is
        // raised.
        OrgDepartment orgDepartmentExits = gdao.findById(OrgDepartment.class, orgDepartment.getDeptNum());
        if (orgDepartmentExits != null) {
            orgDepartmentExits.setUpdateTime(new Timestamp(System.currentTimeMillis()));
            orgDepartmentExits.setUpdateBy(orgDepartment.getUpdateBy());
            orgDepartmentExits.setDeptName(orgDepartment.getDeptName());
            orgDepartmentExits.setDeptLeader(orgDepartment.getDeptLeader());
            orgDepartmentExits.setParentDeptNum(orgDepartment.getParentDeptNum());
            orgDepartmentExits.setDeptNumCode(orgDepartment.getDeptNumCode());
            gdao.update(orgDepartmentExits);
        }
    }

    /**
     * Every id is checked before anything is removed. One blocked department aborts the whole
     * batch with an exception that names it, and none of the list is deleted. Ids that match no
     * row are skipped without error.
     */
    public void delete(List<String> departmentIds) throws Exception {
        List<OrgDepartment> orgDepartments = new ArrayList<OrgDepartment>();
        for (String departmentId : departmentIds) {
            OrgDepartment orgDepartment = gdao.findById(OrgDepartment.class, departmentId);
            if (orgDepartment != null) {
                List<OrgDepartment> orgDepartmentExist = gdao.queryHQL("from OrgDepartment where  parentDeptNum=?", departmentId);
                if (orgDepartmentExist.size() != 0) {
                    throw new Exception("请先删除" + orgDepartment.getDeptName() + "部门下的子部门");
                }
                List<OrgEmployee> orgEmployeeExist = gdao.queryHQL("from OrgEmployee where  empDept=?", departmentId);
                if (orgEmployeeExist.size() != 0) {
                    throw new Exception("请先删除" + orgDepartment.getDeptName() + "部门下的人员");
                }
                orgDepartments.add(orgDepartment);
            }
        }
        if (orgDepartments.size() != 0) {
            gdao.delete(orgDepartments);
        }
    }

    /**
     * Returns a flat list of all departments linked by pid, for a client that builds the tree
     * itself. Top-level departments carry pid "0", so they hang from the synthetic root with pid
     * "-1" that is appended last.
     */
    public List<Map<String, Object>> getOrgDepartmentTree() {
        List<Map<String, Object>> root = new ArrayList<Map<String, Object>>();
        List<OrgDepartment> orgDepartments = gdao.queryHQL("from OrgDepartment");
        for (OrgDepartment orgDepartment : orgDepartments) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("id", orgDepartment.getDeptNum());
            map.put("name", orgDepartment.getDeptName());
            map.put("pid", orgDepartment.getParentDeptNum());
            map.put("checked", false);
            root.add(map);
        }
        Map<String, Object> rootMap = new HashMap<String, Object>();
        rootMap.put("id", "0");
        rootMap.put("name", "部门导航");
        rootMap.put("pid", "-1");
        root.add(rootMap);
        return root;
    }

    /**
     * Works in two modes. With deptCode, a comma-separated list such as "A01,B02", it returns the
     * root followed by the matching departments, all placed directly under the root as leaves.
     * Without deptCode, any id except "-1" returns that department's direct children, each marked
     * isParent true whether or not it has children.
     */
    public List<Map<String, Object>> getOrgDepartmentTreeById(String id, String deptCode) {
        List<Map<String, Object>> root = new ArrayList<Map<String, Object>>();
        if (StringUtils.isNotBlank(deptCode)) {
            String[] deptCodes = deptCode.split(",");
            Query query = gdao.getSession().createQuery("from OrgDepartment where deptNumCode in(:deptNumCode)");
            query.setParameterList("deptNumCode", deptCodes);
            List<OrgDepartment> orgDepartments = query.list();
            Map<String, Object> rootMap = new HashMap<String, Object>();
            rootMap.put("id", "0");
            rootMap.put("name", "部门导航");
            rootMap.put("pid", "-1");
            rootMap.put("isParent", true);
            root.add(rootMap);
            for (OrgDepartment orgDepartment : orgDepartments) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("id", orgDepartment.getDeptNum());
                map.put("name", orgDepartment.getDeptName());
                map.put("pid", "0");
                map.put("checked", false);
                map.put("isParent", false);
                root.add(map);
            }
            return root;
        } else {
            if (!"-1".equals(id)) {
                List<OrgDepartment> orgDepartments = gdao.queryHQL("from OrgDepartment where parentDeptNum=?", id);
                for (OrgDepartment orgDepartment : orgDepartments) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("id", orgDepartment.getDeptNum());
                    map.put("name", orgDepartment.getDeptName());
                    map.put("pid", orgDepartment.getParentDeptNum());
                    map.put("checked", false);
                    map.put("isParent", true);
                    root.add(map);
                }
                return root;
            }
        }
        // Reached only when deptCode is blank and id is "-1", the pid of the root node, so the
        // caller receives just the root.
        Map<String, Object> rootMap = new HashMap<String, Object>();
        rootMap.put("id", "0");
        rootMap.put("name", "部门导航");
        rootMap.put("pid", "-1");
        rootMap.put("isParent", true);
        root.add(rootMap);
        return root;
    }

    /**
     * Returns the first row whose deptNum matches, or null when there is none.
     */
    public OrgDepartment getDepartmentByDeptNum(String deptNum) throws Exception {
        List<OrgDepartment> orgDepartments = gdao.queryHQL("from OrgDepartment where deptNum=? ", deptNum);
        if (orgDepartments.isEmpty()) {
            return null;
        }
        return orgDepartments.get(0);
    }

    /**
     * deptNum is passed as the primary key to findById.
     */
    public OrgDepartment getOrgDepartmentById(String deptNum) {
        return gdao.findById(OrgDepartment.class, deptNum);
    }

    /**
     * Collects all descendants recursively. The direct children come first, then the full subtree
     * of each child in turn.
     */
    public List<OrgDepartment> getDeptChildren(String deptNum) {
        List<OrgDepartment> results = new ArrayList<OrgDepartment>();
        List<OrgDepartment> childrens = gdao.queryHQL("from OrgDepartment where parentDeptNum=?", deptNum);
        results.addAll(childrens);
        for (OrgDepartment orgDepartment : childrens) {
            // This query only tests whether the child has children before recursing. The recursive
            // call then runs the same query again to fetch them.
            List<OrgDepartment> tmp = gdao.queryHQL("from OrgDepartment where parentDeptNum=?", orgDepartment.getDeptNum());
            if (!tmp.isEmpty()) {
                results.addAll(getDeptChildren(orgDepartment.getDeptNum()));
            }
        }
        return results;
    }

    /**
     * Looks up by the import code deptNumCode rather than the key, returning the first match or
     * null.
     */
    public OrgDepartment getDepartmentByCode(String code) {
        List<OrgDepartment> orgDepartments = gdao.queryHQL("from OrgDepartment where deptNumCode=? ", code);
        if (orgDepartments.isEmpty()) {
            return null;
        }
        return orgDepartments.get(0);
    }

    public List<OrgDepartment> getAllDepartments() {
        List<OrgDepartment> orgDepartments = gdao.queryHQL("from OrgDepartment");
        return orgDepartments;
    }

    /**
     * Each row is [code, name, parentCode], and each cell is turned into text with +"", so a null
     * cell becomes the text "null". Rows whose code is blank are skipped.
     */
    public void importDepartment(List<List<Object>> datas, String empName) {
        List<String> specialDept = new ArrayList<>();
        for (List<Object> data : datas) {
            String code = data.get(0) + "";
            String name = data.get(1) + "";
            String parentCode = data.get(2) + "";
            String parentDeptNum = null;
            if (StringUtils.isNotBlank(code)) {
                List<OrgDepartment> isExist = gdao.queryHQL("from OrgDepartment where deptNumCode=?", code);
                List<OrgDepartment> isExistParent = gdao.queryHQL("from OrgDepartment where deptNumCode=?", parentCode);
                // When no department with parentCode exists yet, for example because the parent
                // row comes later in the sheet, the department is put under "0" for now and its
                // code is kept for the second pass.
                if (isExistParent.isEmpty()) {
                    specialDept.add(code);
                    parentDeptNum = "0";
                } else {
                    parentDeptNum = isExistParent.get(0).getDeptNum();
                }
                // A code that already exists updates that row's name and parent. A code that does
                // not exist creates a new row with a UUID key.
                if (isExist.size() != 0) {
                    OrgDepartment orgDepartment = isExist.get(0);
                    orgDepartment.setUpdateTime(new Timestamp(System.currentTimeMillis()));
                    orgDepartment.setDeptName(name);
                    orgDepartment.setParentDeptNumCode(parentCode);
                    orgDepartment.setParentDeptNum(parentDeptNum);
                    orgDepartment.setUpdateBy(empName);
                    gdao.update(orgDepartment);
                } else {
                    OrgDepartment orgDepartment = new OrgDepartment();
                    orgDepartment.setDeptNum("deptid:" + UUID.randomUUID().toString());
                    orgDepartment.setCreateTime(new Timestamp(System.currentTimeMillis()));
                    orgDepartment.setUpdateTime(new Timestamp(System.currentTimeMillis()));
                    orgDepartment.setDeptName(name);
                    orgDepartment.setDeptNumCode(code);
                    orgDepartment.setParentDeptNumCode(parentCode);
                    orgDepartment.setParentDeptNum(parentDeptNum);
                    orgDepartment.setCreator(empName);
                    orgDepartment.setUpdateBy(empName);
                    gdao.save(orgDepartment);
                }
            }
        }
        // Second pass, run after every row is stored. Each held-back department whose stored
        // parentDeptNumCode now resolves is moved under that parent. For example, if row [B, x, A]
        // comes before row [A, y, ""], B first goes under "0" and is then moved under A's deptNum.
        // Departments whose parent code never resolves stay at "0".
        for (String code : specialDept) {
            List<OrgDepartment> isExist = gdao.queryHQL("from OrgDepartment where deptNumCode=?", code);
            if (!isExist.isEmpty()) {
                OrgDepartment orgDepartment = isExist.get(0);
                List<OrgDepartment> isExistParent = gdao.queryHQL("from OrgDepartment where deptNumCode=?", orgDepartment.getParentDeptNumCode());
                if (!isExistParent.isEmpty()) {
                    String parentDeptNum = isExistParent.get(0).getDeptNum();
                    orgDepartment.setParentDeptNum(parentDeptNum);
                    gdao.update(orgDepartment);
                }
            }
        }
    }

    /**
     * sheetName is a department code, and every row is imported into that department. Each row has
     * 18 columns in a fixed order, read by position.
     */
    public void importDeptEmp(String sheetName, List<List<Object>> datas, String empId) {
        List<OrgDepartment> isExist = gdao.queryHQL("from OrgDepartment where deptNumCode=?", sheetName);
        if (!isExist.isEmpty()) {
            for (List<Object> data : datas) {
                // The try wraps each row separately, so a bad row, such as one with fewer than 18
                // cells, is logged and the remaining rows still import.
                try {
                    String empName = data.get(0) + "";
                    String jobNumber = data.get(1) + "";
                    String gender = data.get(2) + "";
                    String ldapUid = data.get(3) + "";
                    String nickName = data.get(4) + "";
                    String namePinyin = data.get(5) + "";
                    String formerName = data.get(6) + "";
                    String empEnName = data.get(7) + "";
                    String empPosition = data.get(8) + "";
                    String email = data.get(9) + "";
                    String mobile = data.get(10) + "";
                    String nation = data.get(11) + "";
                    String identityCard = data.get(12) + "";
                    String companyNum = data.get(13) + "";
                    String datesEmployed = data.get(14) + "";
                    String telephone = data.get(15) + "";
                    String departureTime = data.get(16) + "";
                    String address = data.get(17) + "";
                    OrgEmployee employee = new OrgEmployee();
                    employee.setEmpName(empName);
                    employee.setJobNumber(jobNumber);
                    employee.setGender(gender);
                    employee.setLdapUid(ldapUid);
                    employee.setNickName(nickName);
                    employee.setNamePinyin(namePinyin);
                    employee.setFormerName(formerName);
                    employee.setEmpEnName(empEnName);
                    employee.setEmpPosition(empPosition);
                    employee.setEmail(email);
                    employee.setMobile(mobile);
                    employee.setNation(nation);
                    employee.setIdentityCard(identityCard);
                    employee.setCompanyNum(companyNum);
                    employee.setDatesEmployed(datesEmployed);
                    employee.setTelephone(telephone);
                    employee.setDepartureTime(departureTime);
                    employee.setAddress(address);
                    employee.setCreator(empId);
                    employee.setUpdateBy(empId);
                    employee.setEmpDept(isExist.get(0).getDeptNum());
                    // An existing employee is matched on empName, ignoring case. On a match its
                    // empNum is reused and the row's values are written through update; otherwise
                    // a new employee is created.
                    List<OrgEmployee> empExist = gdao.queryHQL("from OrgEmployee where lower(empName)=?", empName.toLowerCase());
                    if (!empExist.isEmpty()) {
                        employee.setEmpNum(empExist.get(0).getEmpNum());
                        orgEmployeeService.update(employee);
                    } else {
                        orgEmployeeService.create(employee);
                    }
                } catch (Exception e) {
                    LOG.error("excel 导入部门成员异常", e);
                }
            }
        } else {
            // An unknown department code imports no rows and only logs the error.
            LOG.error("无法查询到该部门编码的信息:" + sheetName);
        }
    }
}
