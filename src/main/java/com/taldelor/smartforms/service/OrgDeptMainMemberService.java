/*
 * Lists the employees of a department and all of its descendants one page at a time, and moves
 * employees into or out of a department. The department scope comes from
 * OrgDepartmentService.getDeptChildren. Paging and counting either run HQL on the session directly
 * or go through OrgEmployeeService. The membership changes are bulk HQL updates on empDept.
 */
package com.taldelor.smartforms.service;

import com.taldelor.smartforms.entity.OrgDepartment;
import com.taldelor.smartforms.entity.OrgEmployee;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/*
*
* 主要负责部门导航中人员的显示
* */
@Service
public class OrgDeptMainMemberService extends BaseDataService {
    @Autowired
    private OrgDepartmentService orgDepartmentService;
    @Autowired
    private OrgEmployeeService orgEmployeeService;

    /**
     * Returns a map with "total" and "rows" for a paged grid. page starts at 1: the offset is
     * (page-1)*rows, floored at 0, so page 3 with 20 rows skips 40.
     */
    public Map<String, Object> deptMember(int page, int rows, String deptId, String name) {
        Map<String, Object> result = new HashMap<String, Object>();
        String hql = "";
        List<OrgEmployee> employees = new ArrayList<OrgEmployee>();
        Long count = 0L;
        // A null deptId or "0", the navigation root, lists all employees sorted by empName
        // descending.
        if (deptId == null || deptId.equals("0")) {
            hql = "from OrgEmployee  where 1=1";
            if (StringUtils.isNotBlank(name)) {
                // The name filter is a case-insensitive substring match on empName or nickName.
                // The count query reuses the same where clause, so total matches the filtered
                // rows.
                hql += " and (lower(empName) like :name or lower(nickName) like :name) ";
                String pattern = "%" + name.toLowerCase() + "%";
                Query query = gdao.getSession().createQuery(hql + "order by empName desc");
                query.setParameter("name", pattern);
                query.setFirstResult(Math.max(0, (page - 1) * rows));
                query.setMaxResults(rows);
                employees = query.list();
                Query countQuery = gdao.getSession().createQuery("select count(*) " + hql);
                countQuery.setParameter("name", pattern);
                count = (Long) countQuery.uniqueResult();
            } else {
                Query pageQuery = gdao.getSession().createQuery(hql + "order by empName desc");
                pageQuery.setFirstResult(Math.max(0, (page - 1) * rows));
                pageQuery.setMaxResults(rows);
                employees = pageQuery.list();
                count = gdao.count(hql);
            }
        } else {
            // The scope is deptId plus at most 900 descendants, taken in getDeptChildren order.
            // Descendants beyond that number are not included.
            List<OrgDepartment> departments = orgDepartmentService.getDeptChildren(deptId);
            List<String> deptIds = new ArrayList<>();
            deptIds.add(deptId);
            int tmp = 0;
            for (OrgDepartment department : departments) {
                deptIds.add(department.getDeptNum());
                tmp++;
                if (tmp == 900) {
                    break;
                }
            }
            hql = "from OrgEmployee where empDept in (:empDept)";
            if (StringUtils.isNotBlank(name)) {
                hql += " and (lower(empName) like :name or lower(nickName) like :name) ";
                String pattern = "%" + name.toLowerCase() + "%";
                Query query = gdao.getSession().createQuery(hql + "order by empName asc");
                query.setParameterList("empDept", deptIds);
                query.setParameter("name", pattern);
                query.setFirstResult(Math.max(0, (page - 1) * rows));
                query.setMaxResults(rows);
                employees = query.list();
                Query countQuery = gdao.getSession().createQuery("select count(*) " + hql);
                countQuery.setParameterList("empDept", deptIds);
                countQuery.setParameter("name", pattern);
                count = (Long) countQuery.uniqueResult();
            } else {
                // Without a name filter, paging and counting over the same department list go to
                // OrgEmployeeService.
                employees = orgEmployeeService.findByPage(hql + "order by empName asc", page, rows, deptIds);
                count = orgEmployeeService.employeeCount(hql, deptIds);
            }
        }
        result.put("total", count);
        result.put("rows", employees);
        return result;
    }


    /**
     * empIds is separated by semicolons, for example "e1;e2". One HQL update moves all of them
     * into deptId without loading the entities.
     */
    public void addDeptEmp(String deptId, String empIds) {
        String[] empIdArray = empIds.split(";");
        String sql = "update OrgEmployee  set  empDept =:empDept  where empNum in (:empNum)";
        Query query = gdao.getSession().createQuery(sql);
        query.setParameter("empDept", deptId);
        query.setParameterList("empNum", empIdArray);
        query.executeUpdate();
    }

    public void deleteDeptEmp(String empIds) {
        //删除部门下的成员
        if (StringUtils.isNotBlank(empIds)) {
            String[] empIdArray = empIds.split(";");
            // Removing members clears empDept to an empty string; the employee rows themselves
            // stay. A blank empIds does nothing.
            String hql = "update from OrgEmployee set empDept='' where empNum in (:empNum)";
            Query query = gdao.getSession().createQuery(hql);
            query.setParameterList("empNum", empIdArray);
            query.executeUpdate();
        }
    }

}
