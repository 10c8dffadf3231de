/*
 * Converts between semicolon-separated employee tags and OrgEmployee objects. parseUserSelects
 * turns name(number) entries into new OrgEmployee objects through splitUserStr. splitUserIdStr
 * goes the other way: it looks ids up through the given OrgEmployeeService and writes
 * nickName(empName) entries. No state is shared between calls.
 */
package com.taldelor.smartforms.utils;

import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.service.OrgEmployeeService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class UserDialogTagUtils {
	/**
	 * 解析员工选择标签字符串
	 */
    public static List<OrgEmployee> parseUserSelects(String selectUserStr) {
    	// Blank input returns this list empty, never null.
    	List<OrgEmployee> emplist = new ArrayList<>();
    	if(StringUtils.isNotBlank(selectUserStr)) {
    		// Only a ';' after position 0 selects the multi-entry branch, and only that branch
    		// trims entries.
    		if(selectUserStr.indexOf(";") > 0) {
    			//多人
    			String[] empAry = selectUserStr.split(";");
    			for(String empStr : empAry) {
    				if(StringUtils.isNotBlank(empStr)) {
    					OrgEmployee emp = splitUserStr(empStr.trim());
    					if(emp != null) {
    						emplist.add(emp);
    					}
    				}
    			}
    		} else {
    			//单人
    			OrgEmployee emp = splitUserStr(selectUserStr);
    			if(emp != null) {
    				emplist.add(emp);
    			}
    		}
    	}
    	return emplist;
    }
    
    /**
     * Uses the last '(' and the last ')', so "abc(42)" gives nickName "abc" and empNum "42".
     * Returns null if either bracket is missing or ')' comes first.
     */
    private static OrgEmployee splitUserStr(String userStr) {
    	OrgEmployee emp = null;
    	int pos1 = userStr.lastIndexOf("(");
        int pos2 = userStr.lastIndexOf(")");
        if(pos1 >= 0 && pos1 < pos2) {
        	emp = new OrgEmployee();
        	String userName = userStr.substring(0, pos1);
            String userNum = userStr.substring(pos1 + 1, pos2);
            emp.setEmpNum(userNum);
            emp.setNickName(userName);
        } 
        return emp;
    }
    
    
    /**
     * userIds must be non-null because indexOf is called on it directly. Ids the service cannot
     * find are skipped.
     */
    public static String splitUserIdStr(OrgEmployeeService orgEmployeeService, String userIds) {
        String resultUserInfo = "";
        if(userIds.indexOf(";") >= 0) {
        	//多人
            String[] tmpIds = userIds.split(";");
            for(String id : tmpIds) {
            	if(StringUtils.isNotBlank(id)) {
            		OrgEmployee toEmp = orgEmployeeService.getUser(id);
                    if(toEmp != null) {
                    	resultUserInfo += toEmp.getNickName() + "(" + toEmp.getEmpName() + ");";
                    } 
            	}
            }
            // Drops the ';' appended after the last found employee.
            if(resultUserInfo.endsWith(";")) {
            	resultUserInfo = resultUserInfo.substring(0, resultUserInfo.length() - 1);
            }
        } else {
        	//单人
        	OrgEmployee toEmp = orgEmployeeService.getUser(userIds);
        	if(toEmp != null) {
        		resultUserInfo = toEmp.getNickName() + "(" + toEmp.getEmpName() + ")";
            } 
        }
        return resultUserInfo;
    }
}
