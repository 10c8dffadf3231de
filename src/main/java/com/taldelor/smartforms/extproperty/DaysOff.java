/*
 * Runs after a leave application is saved. At step "1", or when no step is sent, it sets
 * Have_Leave to 'Y' on the current employee's overtime record for the day given in "numsa".
 */
package com.taldelor.smartforms.extproperty;

import com.taldelor.smartforms.service.OrgEmployeeService;

import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.SecurityUtils;
import org.json.JSONObject;
import org.springframework.web.context.WebApplicationContext;

/**
 * 请假申请保存后扩展属性
 */
public class DaysOff implements ISmartCtrlExtParmProperty {

	@Override
	public Object execute(WebApplicationContext wac, String documentId,
			HttpServletRequest request, JSONObject param) {
		OrgEmployeeService orgEmployeeService = wac.getBean("orgEmployeeService", OrgEmployeeService.class);
		String empNum = (String) SecurityUtils.getSubject().getSession().getAttribute("_currUserNum");
		
		//#.获取节点步骤
		String stepId = "";
		if(param.has("__stepId"))
			stepId = param.getString("__stepId");
		
		if(stepId.equals("") || stepId.equals("1") ) {
			// With org.json, getString throws a JSONException if "numsa" is missing.
			String numsa=param.getString("numsa");
			String sql=" update   Overtime_records set Have_Leave='Y'  where   Over_time='"+escapeSql(numsa)+"' and emp_num='"+escapeSql(empNum)+"'";
			orgEmployeeService.executeSql(sql);
		}
		return null;
	 }

	// 转义SQL字符串字面量中的单引号
	private static String escapeSql(String value) {
		// Doubles single quotes so that the value stays inside its SQL literal.
		return value == null ? null : value.replace("'", "''");
	}
}
