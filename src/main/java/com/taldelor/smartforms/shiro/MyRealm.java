/*
 * Shiro realm that authenticates a login and fills the session with the employee details the URL
 * filters read. For a form login it validates username and password through the employee service's
 * LDAP check. A non-blank "_smart_weixin_code" session attribute selects a separate WeChat branch
 * instead. On success it stores a ticket built from the employee's JSON, minus password and
 * extension attributes, plus the employee number, department, mail, name, uid and nickname.
 * Authorization returns empty info, so this realm grants no roles or permissions.
 */
package com.taldelor.smartforms.shiro;

import com.alibaba.fastjson.JSON;
import com.taldelor.smartforms.entity.OrgDepartment;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.service.OrgDepartmentService;
import com.taldelor.smartforms.service.OrgEmployeeService;
import com.taldelor.smartforms.utils.JWTUtil;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.PrincipalCollection;
import org.springframework.beans.BeanUtils;

/**
 * 基于表单登录用户认证
 *
 */
public class MyRealm extends AuthorizingRealm {
    /**
     * ldapValidate supplies the employee record for form logins.
     */
    @Inject
    private OrgEmployeeService orgEmployeeService;
    /**
     * Used only to resolve the department name for the session.
     */
    @Inject
    private OrgDepartmentService orgDepartmentService;
    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principalCollection) {
        // Empty info: no roles or permissions come from this realm, so access rests on the URL
        // filters.
        SimpleAuthorizationInfo info = new SimpleAuthorizationInfo();
        return info;
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
    	Session session = SecurityUtils.getSubject().getSession();
		// The session is read before the token: a non-blank code here routes the login to the
		// WeChat branch.
		String code = (String) session.getAttribute("_smart_weixin_code");
        SimpleAuthenticationInfo authenticationInfo = new SimpleAuthenticationInfo();
        OrgEmployee orgEmployee = null;
        String password = "";
		if (StringUtils.isBlank(code)) {
			// The cast assumes a UsernamePasswordToken; any other token type throws
			// ClassCastException outside the try.
			UsernamePasswordToken usernamePasswordToken = (UsernamePasswordToken) token;
	        String username = usernamePasswordToken.getUsername();
	        password = new String((char[]) token.getCredentials());
			// 表单登录，调接口
	        try {
	        	orgEmployee = orgEmployeeService.ldapValidate(username, password);
				authenticationInfo = new SimpleAuthenticationInfo(username, password.toCharArray(), getName());
			} catch (Exception e) {
				// Any failure from ldapValidate becomes an AuthenticationException carrying its
				// message, which Shiro reports as a failed login.
				throw new AuthenticationException(e.getMessage());
			}
		} else {
			// 微信登录
			if (orgEmployee == null) {
				throw new AuthenticationException("本地库无该ldap人员信息");
			} else {
				authenticationInfo = new SimpleAuthenticationInfo(orgEmployee.getEmpName(), code.toCharArray(), getName());
			}
		}
		// Covers ldapValidate returning null without throwing.
		if (orgEmployee == null) {
			throw new AuthenticationException("本地库无该ldap人员信息");
		}
		OrgEmployee jwtSubject = new OrgEmployee();
		// Copies every property except the password and expansion attributes, so neither goes into
		// the ticket.
		BeanUtils.copyProperties(orgEmployee, jwtSubject, new String[] { "empPassword", "expansionAttr" });
		String jwtSubjectTmp = JSON.toJSONString(jwtSubject);
		// The trimmed employee's JSON is turned into a ticket by JWTUtil and kept as
		// "_smart_jwtSubject".
		jwtSubjectTmp = new JWTUtil().getTaiTicket(jwtSubjectTmp);
		session.setAttribute("_smart_jwtSubject", jwtSubjectTmp);
		// The URL filters read this key to identify the user, and MenuAuthorizationFilter uses its
		// value as the key of the cached menu map.
		session.setAttribute("_currUserNum", orgEmployee.getEmpNum());
		session.setAttribute("_currUserDeptNum", orgEmployee.getEmpDept());
		session.setAttribute("_currUserMail", orgEmployee.getEmail());
		session.setAttribute("_currUserName", orgEmployee.getEmpName());
		session.setAttribute("_currUserUid", orgEmployee.getLdapUid());
		session.setAttribute("_currUserNickName", orgEmployee.getNickName());
		session.setAttribute("_currUserPsw", password);//存储用户密码
		// The department name is stored only when the employee has a department and the lookup
		// finds it; otherwise "_currUserDeptName" stays unset.
		if (StringUtils.isNotBlank(orgEmployee.getEmpDept())) {
			OrgDepartment orgDepartment = orgDepartmentService.getOrgDepartmentById(orgEmployee.getEmpDept());
			if (orgDepartment != null) {
				session.setAttribute("_currUserDeptName", orgDepartment.getDeptName());
			}
		}
		return authenticationInfo;
    }
}
