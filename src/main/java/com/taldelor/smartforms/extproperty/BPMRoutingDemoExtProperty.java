/*
 * Builds a one-element employee list for BPM routing: it looks up two service beans from the
 * Spring context and reads the current user number from the Shiro session. It then fetches one
 * employee by a fixed key and returns that employee in a list.
 */
package com.taldelor.smartforms.extproperty;

import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.service.DatDocumentService;
import com.taldelor.smartforms.service.OrgEmployeeService;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.Subject;
import org.springframework.web.context.WebApplicationContext;

public class BPMRoutingDemoExtProperty implements  ISmartCtrlExtProperty{
		@Override
	    public Object execute(WebApplicationContext wac,String documentId,HttpServletRequest request)
	    { 
			List<OrgEmployee> orgEmployees=new ArrayList<OrgEmployee>();
			OrgEmployeeService orgEmployeeService = (OrgEmployeeService) wac.getBean("orgEmployeeService", OrgEmployeeService.class);
			DatDocumentService datDocumentService = (DatDocumentService) wac.getBean("datDocumentService", DatDocumentService.class);
			datDocumentService.getDocumentById(documentId);

			Subject subject = SecurityUtils.getSubject();
			Session session = subject.getSession();
			String userNum = (String) session.getAttribute("_currUserNum");
			// The employee is fetched by a constant key, so every call returns the same employee
			// whatever the document or session user is. If getUser returns null, the list holds
			// one null element.
			OrgEmployee emp = orgEmployeeService.getUser("empid:c9bd16cd-2636-4c28-a54f-d32751c46642");
			orgEmployees.add(emp);
	        return orgEmployees;//需要一个List
	    }
	}
