/*
 * Stores and reads the organization objects (employees, roles and departments) attached to a
 * process activity metadata record under a given type. updateOTNotifyPeo replaces them: it deletes
 * every row of that type, parses the three input strings into new rows, and saves them with
 * generated ids. getByProcActyMetaId reads the rows back, resolves each one to its entity, and
 * builds semicolon-joined display strings. Its empId string uses the same "name(number);" shape
 * that updateOTNotifyPeo parses.
 */
package com.taldelor.smartforms.service.bpm;

import com.taldelor.smartforms.entity.OrgDepartment;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.entity.OrgRole;
import com.taldelor.smartforms.entity.bpm.BpmProcActyMetaOrganizer;
import com.taldelor.smartforms.service.BaseDataService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * 流程组织架构元数据服务
 */
@Service
public class BpmProcActyMetaOrganizerService extends BaseDataService {

    /**
     * 删除对应流程活动元数据中的组织对象
     * 
     * @param procActyMetaId
     *            流程活动元数据id
     * @param type
     *            类型
     */
    public void delete(String procActyMetaId, String type) {
        // Removes every row matching both the type and the activity id. The HQL binds type first,
        // which is why the arguments are passed in that order.
        String hql = "delete from BpmProcActyMetaOrganizer where type=? and procActyMetaId=?";
        gdao.deleteByHql(hql, type, procActyMetaId);
    }

    /**
     * 创建流程活动元数据中的组织对象
     * 
     * @param metaOrganizers
     *            组织对象列表
     */
    public void create(List<BpmProcActyMetaOrganizer> metaOrganizers) {
        // Each row gets a fresh "metaOrgId:" plus UUID id, overwriting any id it already had, and
        // rows are saved one at a time.
        for (BpmProcActyMetaOrganizer metaOrganizer : metaOrganizers) {
            metaOrganizer.setMetaOrgId("metaOrgId:" + UUID.randomUUID().toString());
            gdao.save(metaOrganizer);
        }
    }

    /**
     * 更新流程活动元数据中的通知人
     * 
     * @param procActyMetaId
     *            流程活动元数据id
     * @param empIds
     *            通知人
     * @param roleIds
     *            通知角色
     * @param deptIds
     *            通知部门
     * @param type
     *            类型
     */
    public void updateOTNotifyPeo(String procActyMetaId, String empIds, String roleIds, String deptIds, String type) {
        // Deleting first gives replace semantics: calling with all three strings blank simply
        // clears this type.
        delete(procActyMetaId, type);

        List<BpmProcActyMetaOrganizer> organizers = new ArrayList<BpmProcActyMetaOrganizer>();
        if (StringUtils.isNotBlank(empIds)) {
            // Employees are expected as "name(id);" pairs. Splitting on ");" and keeping the text
            // after the last "(" turns "Li(E01);Wang(E02);" into "Li(E01" and "Wang(E02", then
            // into "E01" and "E02".
            String[] empArray = empIds.split("\\);");
            for (String emp : empArray) {
                if (StringUtils.isNotBlank(emp)) {
                    emp = emp.substring(emp.lastIndexOf("(") + 1, emp.length());
                    BpmProcActyMetaOrganizer organizer = new BpmProcActyMetaOrganizer();
                    organizer.setObjectId(emp);
                    organizer.setObjectType("employee");
                    organizer.setProcActyMetaId(procActyMetaId);
                    organizer.setType(type);
                    organizers.add(organizer);
                }
            }

        }
        if (StringUtils.isNotBlank(roleIds)) {
            // Roles and departments are plain semicolon-separated ids. Java's split drops trailing
            // empty strings, so "R1;R2;" yields exactly two rows.
            String[] roleArray = roleIds.split(";");
            for (String role : roleArray) {
                BpmProcActyMetaOrganizer organizer = new BpmProcActyMetaOrganizer();
                organizer.setObjectId(role);
                organizer.setObjectType("role");
                organizer.setProcActyMetaId(procActyMetaId);
                organizer.setType(type);
                organizers.add(organizer);
            }
        }
        if (StringUtils.isNotBlank(deptIds)) {
            String[] deptArray = deptIds.split(";");
            for (String dept : deptArray) {
                BpmProcActyMetaOrganizer organizer = new BpmProcActyMetaOrganizer();
                organizer.setObjectId(dept);
                organizer.setObjectType("department");
                organizer.setProcActyMetaId(procActyMetaId);
                organizer.setType(type);
                organizers.add(organizer);
            }
        }
        create(organizers);
    }

    /**
     * 通过流程活动元数据id获取组织信息
     * 
     * @param procActyMetaId
     *            流程活动元数据id
     * @param type
     *            类型
     * @return Map<String,String> 返回组织类型、组织名称的map
     */
    public Map<String, String> getByProcActyMetaId(String procActyMetaId, String type) {
        // Every key is always put in the result, holding "" when no object of that kind exists.
        Map<String, String> map = new HashMap<String, String>();
        String name = "";
        String empName = "";
        String empId = "";
        String account = "";
        String deptName = "";
        String deptId = "";
        String deptNumCode = "";
        String roleName = "";
        String roleId = "";
        String roleCode = "";
        List<BpmProcActyMetaOrganizer> organizers = gdao.queryHQL("from BpmProcActyMetaOrganizer  where procActyMetaId=? and type=?", procActyMetaId, type);
        for (BpmProcActyMetaOrganizer organizer : organizers) {
            String objectId = organizer.getObjectId();
            String objectType = organizer.getObjectType();
            // Rows with any other objectType, or whose entity can no longer be found, are skipped
            // without a message.
            if ("employee".equals(objectType)) {
                OrgEmployee employee = gdao.findById(OrgEmployee.class, objectId);
                if (employee != null) {
                    name = name + employee.getNickName() + ";";
                    account = account + employee.getEmpName() + ";";
                    empName = empName + employee.getNickName() + ";";
                    // Produces "nick(empNum);" entries. For example, two employees give
                    // "Li(E01);Wang(E02);".
                    empId = empId + employee.getNickName() + "(" + employee.getEmpNum() + ");";
                }
            }
            else if ("department".equals(objectType)) {
                OrgDepartment department = gdao.findById(OrgDepartment.class, objectId);
                if (department != null) {
                    name = name + department.getDeptName() + ";";
                    deptName = deptName + department.getDeptName() + ";";
                    // deptId and roleId collect the entity's number field rather than the stored
                    // objectId.
                    deptId = deptId + department.getDeptNum() + ";";
                    deptNumCode = deptNumCode + department.getDeptNumCode() + ";";
                }
            }
            else if ("role".equals(objectType)) {
                OrgRole role = gdao.findById(OrgRole.class, objectId);
                if (role != null) {
                    name = name + role.getRoleName() + ";";
                    roleName = roleName + role.getRoleName() + ";";
                    roleId = roleId + role.getRoleNum() + ";";
                    roleCode = roleCode + role.getRoleCode() + ";";
                }
            }
        }
        // With one role R and no other objects, name and roleName both become "R;" and all
        // employee and department keys stay "".
        map.put("name", name);
        map.put("empName", empName);
        map.put("empId", empId);
        map.put("account", account);
        map.put("deptName", deptName);
        map.put("deptId", deptId);
        map.put("deptNumCode", deptNumCode);
        map.put("roleName", roleName);
        map.put("roleId", roleId);
        map.put("roleCode", roleCode);
        return map;
    }
}
