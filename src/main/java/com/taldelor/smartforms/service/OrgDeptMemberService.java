/*
 * Reads and edits the links between departments and employees. An employee belongs to a department
 * either through an OrgDeptMember row or through the empDept column of OrgEmployee. deptMember
 * pages through only the OrgDeptMember side; the empNum lookups merge both sides. Department
 * subtrees come from OrgDepartmentService, and all queries run through the inherited gdao and its
 * Hibernate session.
 */
package com.taldelor.smartforms.service;

import com.taldelor.smartforms.entity.OrgDepartment;
import com.taldelor.smartforms.entity.OrgDeptMember;
import com.taldelor.smartforms.entity.OrgEmployee;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
/**
 * 部门人员关联查询逻辑
 *
 */
public class OrgDeptMemberService extends BaseDataService {

    /**
     * Supplies getDeptChildren, which expands a department into its sub-departments.
     */
    @Autowired
    private OrgDepartmentService orgDepartmentService;

    /**
     * Used only by deptMember to page and count when no name filter is given.
     */
    @Autowired
    private OrgEmployeeService orgEmployeeService;

    /**
     * Returns a map with "total" (the count over all matches) and "rows" (one page of OrgEmployee
     * sorted by empName descending). A null deptId or "0" searches every employee that has any
     * OrgDeptMember row.
     */
    public Map<String, Object> deptMember(int page, int rows, String deptId, String name) {

        Map<String, Object> result = new HashMap<String, Object>();

        String hql = "";
        List<OrgEmployee> employees = new ArrayList<OrgEmployee>();
        Long count = 0L;

        if (deptId != null && !deptId.equals("0")) {

            List<OrgDepartment> departments = orgDepartmentService.getDeptChildren(deptId);
            List<String> deptIds = new ArrayList<>();
            deptIds.add(deptId);
            // Stops after 900 child departments, so the IN list holds at most 901 ids; members of
            // any further children are not returned.
            int tmp = 0;
            for (OrgDepartment department : departments) {
                deptIds.add(department.getDeptNum());
                if (++tmp == 900) {
                    break;
                }
            }

            hql = "from OrgEmployee where empNum in(" + "select empNum from OrgDeptMember where deptNum in (:empDept)"
                    + ")";

            if (StringUtils.isNotBlank(name)) {
                // 按姓名或昵称模糊匹配
                String pattern = "%" + escapeLike(name.toLowerCase()) + "%";
                // The same named parameter appears twice, so a single bound pattern serves both
                // the empName and the nickName test; escapeLike prepares the text for the '!'
                // escape character.
                hql += " and (lower(empName) like :name escape '!' or lower(nickName) like :name escape '!') ";

                Query pageQuery = gdao.getSession().createQuery(hql + "order by empName desc");
                pageQuery.setParameterList("empDept", deptIds);
                pageQuery.setParameter("name", pattern);
                // Pages are 1-based: page 3 with 20 rows skips 40 results. A page of 0 or below is
                // treated as page 1.
                pageQuery.setFirstResult(Math.max(page - 1, 0) * rows);
                pageQuery.setMaxResults(rows);
                employees = pageQuery.list();

                // The count reuses the filter without the order by, so "total" covers every match
                // and not just this page.
                Query countQuery = gdao.getSession().createQuery("select count(*) " + hql);
                countQuery.setParameterList("empDept", deptIds);
                countQuery.setParameter("name", pattern);
                count = (Long) countQuery.uniqueResult();
            } else {
                // The department ids are passed on so the helper can bind the :empDept list.
                employees = orgEmployeeService.findByPage(hql + "order by empName desc", page, rows, deptIds);
                count = orgEmployeeService.employeeCount(hql, deptIds);
            }

        } else {

            // Without a department, any employee with at least one OrgDeptMember row qualifies,
            // whatever the department.
            hql = "from OrgEmployee where empNum in(" + "select empNum from OrgDeptMember) ";
            if (StringUtils.isNotBlank(name)) {
                // 按姓名或昵称模糊匹配
                String pattern = "%" + escapeLike(name.toLowerCase()) + "%";
                hql += " and (lower(empName) like :name escape '!' or lower(nickName) like :name escape '!') ";

                Query listQuery = gdao.getSession().createQuery(hql + " order by empName desc");
                listQuery.setParameter("name", pattern);
                listQuery.setFirstResult(Math.max(page - 1, 0) * rows);
                listQuery.setMaxResults(rows);
                employees = listQuery.list();

                Query countQuery = gdao.getSession().createQuery("select count(*) " + hql);
                countQuery.setParameter("name", pattern);
                count = (Long) countQuery.uniqueResult();
            } else {
                Query listQuery = gdao.getSession().createQuery(hql + " order by empName desc");
                listQuery.setFirstResult(Math.max(page - 1, 0) * rows);
                listQuery.setMaxResults(rows);
                employees = listQuery.list();
                // The total is counted from the same unfiltered HQL that selects the rows.
                count = gdao.count(hql);
            }

        }

        result.put("total", count);
        result.put("rows", employees);
        return result;
    }

    /**
     * Doubles '!' first, then prefixes '%' and '_' with '!', so "5%_a!" becomes "5!%!_a!!". If '!'
     * were handled last, the escapes just added would be doubled again.
     */
    private static String escapeLike(String value) {
        return value.replace("!", "!!").replace("%", "!%").replace("_", "!_");
    }

    /**
     * empIds is a ';'-separated list, and a blank value does nothing. An employee is skipped only
     * if a row with the same department, employee and isMajorDept already exists, so the same pair
     * can still be saved under a different isMajorDept value.
     */
    public void addDeptEmp(String deptId, String empIds, String isMajorDept, String creator) {

        String hql = "from OrgDeptMember where deptNum=? and empNum=? and isMajorDept=?";
        if (StringUtils.isNotBlank(empIds)) {
            String[] empIdArray = empIds.split(";");
            for (String empId : empIdArray) {
                List<OrgDeptMember> deptMembers = gdao.queryHQL(hql, deptId, empId, isMajorDept);
                if (deptMembers.isEmpty()) {
                    OrgDeptMember member = new OrgDeptMember();
                    // The create time and update time come from two separate Date calls, so they
                    // can differ slightly.
                    member.setCreateTime(new Timestamp(new Date().getTime()));
                    member.setCreator(creator);
                    member.setDeptMemId("dept_member_id:" + UUID.randomUUID().toString());
                    member.setDeptNum(deptId);
                    member.setEmpNum(empId);
                    member.setIsMajorDept(isMajorDept);
                    member.setUpdateBy(creator);
                    member.setUpdateTime(new Timestamp(new Date().getTime()));
                    gdao.save(member);
                }
            }
        }

    }

    /**
     * Removes all listed ';'-separated employees from the department in one bulk delete, whatever
     * their isMajorDept value. A blank list does nothing.
     */
    public void deleteDeptEmp(String deptId, String empIds) {

        if (StringUtils.isNotBlank(empIds)) {
            String[] empIdArray = empIds.split(";");
            String hql = "delete from OrgDeptMember where deptNum=:deptNum and empNum in (:empNum)";
            Query query = gdao.getSession().createQuery(hql);
            query.setParameter("deptNum", deptId);
            query.setParameterList("empNum", empIdArray);
            query.executeUpdate();
        }
    }

    //查询部门及其子部门下的人员编号（兼职与正式员工）并去重
    public List<String> listMemberByDeptId(String deptId){

        // Unlike deptMember, every child department is included here with no cap of 900.
        String hql = "";
        List<OrgDepartment> departments = orgDepartmentService.getDeptChildren(deptId);
        List<String> deptIds = new ArrayList<>();
        deptIds.add(deptId);
        for (OrgDepartment department : departments) {
            deptIds.add(department.getDeptNum());
        }

        List<String> empNums = new ArrayList<>();
        //查询兼职人员
        hql = "select  empNum from OrgEmployee where empNum in (" + "select empNum from OrgDeptMember where deptNum in (:empDept)"
                + ")"+" order by empName desc";
        Query conditionQuery = gdao.getSession().createQuery(hql);
        conditionQuery.setParameterList("empDept", deptIds);
        // This list is then extended with the employees whose empDept is in the subtree.
        empNums = conditionQuery.list();

        //查正式员工
        String empDeptHQL = "select  empNum from OrgEmployee where empDept in(:deptIds) ";
        Query empDeptQuery = gdao.getSession().createQuery(empDeptHQL);
        empDeptQuery.setParameterList("deptIds",deptIds);
        List<String> mainEmpNum = empDeptQuery.list();
        // 合并兼职人员与正式员工
        empNums.addAll(mainEmpNum);
        //去重
        List<String> list = new ArrayList<String>();
        // The HashSet removes duplicates, for example an employee found through both sources, but
        // it also drops the empName order the first query produced.
        Set<String> temp = new HashSet<>(empNums);
        list.addAll(temp);
        return list;
    }

    //通过部门查找人员
    public List<String> getEmpNumByDeptId(String deptId){
        // Looks only at this one department, not its children. As above, the result is
        // deduplicated and its order is not defined.
        String hql = "";
        List<String> empNums = new ArrayList<>();

        //查询兼职人员
        hql = "select  empNum from OrgEmployee where empNum in (" + "select empNum from OrgDeptMember where deptNum = ? "
                + ")";
        List<String> partTimeEmpNums = gdao.queryHQL(hql,deptId);
        empNums.addAll(partTimeEmpNums);
        //查正式员工
        String empDeptHQL = "select  empNum from OrgEmployee where empDept = ?  ";

        List<String> mainEmpNum = gdao.queryHQL(empDeptHQL,deptId);

        // 合并兼职人员与正式员工
        empNums.addAll(mainEmpNum);
        //去重
        List<String> list = new ArrayList<String>();
        Set<String> temp = new HashSet<>(empNums);
        list.addAll(temp);
        return list;
    }

    //通过员工号查找部门
    public List<String> getDeptIdbyEmpNum(String empNum){

        // Each row is a department id, not an employee number.
        List<String> deptId = new ArrayList<String>();

        //查找正式部门
        String mainHQL = "select empDept from OrgEmployee where empNum = ? ";
        List<String> mainDeptId = gdao.queryHQL(mainHQL,empNum);
        // 查找兼职部门
        String partTimeQL = "select deptNum from OrgDeptMember where empNum = ? ";
        List<String> partTimeDeptId= gdao.queryHQL(partTimeQL,empNum);

        // Ids from empDept come first, then the OrgDeptMember ones. Nothing is deduplicated, so a
        // department found both ways appears twice.
        deptId.addAll(mainDeptId);
        deptId.addAll(partTimeDeptId);
        return deptId;
    }
}
