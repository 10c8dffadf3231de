/*
 * Fills request attributes for opening a contract form from the logged-in user. The user number
 * from the Shiro session leads to the employee record, then to its department, and then to the
 * employee holding its parent position. Form code can then read the department name, nickname and
 * leader name from the request. The method itself always returns true.
 */
package com.taldelor.smartforms.extproperty;

import com.taldelor.smartforms.entity.OrgDepartment;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.service.OrgDepartmentService;
import com.taldelor.smartforms.service.OrgEmployeeService;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.Subject;
import org.springframework.web.context.WebApplicationContext;

public class ContractOpenExtProperty implements ISmartCtrlExtProperty {
    @Override
    public Object execute(WebApplicationContext wac, String documentId, HttpServletRequest request) {
        Subject subject = SecurityUtils.getSubject();
        Session session = subject.getSession();
        String userNum = (String) session.getAttribute("_currUserNum");
        OrgEmployeeService orgEmployeeService = (OrgEmployeeService) wac.getBean("orgEmployeeService", OrgEmployeeService.class);
        OrgDepartmentService orgDepartmentService = (OrgDepartmentService) wac.getBean("orgDepartmentService", OrgDepartmentService.class);
        OrgEmployee orgEmployee = orgEmployeeService.getUser(userNum);
        // A missing employee skips the department lookup, so the department name falls back to an
        // empty string below.
        OrgDepartment orgDepartment = orgEmployee != null
                ? orgDepartmentService.getOrgDepartmentById(orgEmployee.getEmpDept()) : null;
        if (orgDepartment != null) {
            request.setAttribute("_currUserDeptName", orgDepartment.getDeptName());
        } else {
            request.setAttribute("_currUserDeptName", "");

        }
        if (orgEmployee != null) {
            request.setAttribute("_currUserNickName", orgEmployee.getNickName());
            String parentPosition = orgEmployee.getParentPosition();
            // The leader attribute is set only when a parent position is present and an employee
            // is found for it. Otherwise the attribute stays unset rather than empty.
            if(StringUtils.isNotBlank(parentPosition)) {
                OrgEmployee employee = orgEmployeeService.getUserByPosition(parentPosition);
                if(employee!=null){
                    request.setAttribute("_leader",employee.getEmpName());
                }
            }
        }
        return true;
    }
}
