/*
 * Shiro realm that turns a pac4j CAS login into a local employee identity: it takes the profile id
 * from the token, looks the employee up by that value, and rejects the login if none is found. On
 * success it stores the string returned by JWTUtil.getTaiTicket for the employee's JSON, several
 * employee fields and, when resolvable, the department name in the current Shiro session. It then
 * returns the employee as principal. Authorization grants no roles or permissions.
 */
package com.taldelor.smartforms.shiro.cas;

import com.alibaba.fastjson.JSON;
import com.taldelor.smartforms.entity.OrgDepartment;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.service.OrgDepartmentService;
import com.taldelor.smartforms.service.OrgEmployeeService;
import com.taldelor.smartforms.utils.JWTUtil;

import io.buji.pac4j.realm.Pac4jRealm;
import io.buji.pac4j.subject.Pac4jPrincipal;
import io.buji.pac4j.token.Pac4jToken;

import java.util.LinkedHashMap;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.PrincipalCollection;
import org.pac4j.core.profile.CommonProfile;
import org.springframework.beans.BeanUtils;

public class CasRealm extends Pac4jRealm {

	@Inject
	private OrgEmployeeService orgEmployeeService;
	@Inject
	private OrgDepartmentService orgDepartmentService;

	@Override
	protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken authenticationToken)
			throws AuthenticationException {
		final Pac4jToken token = (Pac4jToken) authenticationToken;
		final LinkedHashMap<String, CommonProfile> profiles = token.getProfiles();
		Pac4jPrincipal principal = new Pac4jPrincipal(profiles);
		// The CAS profile id is the key passed to getUserByCN.
		String empName = principal.getProfile().getId();
		// CAS登录，查库
		OrgEmployee orgEmployee = orgEmployeeService.getUserByCN(empName);
		Session session = SecurityUtils.getSubject().getSession();
		// The session is already obtained, but nothing is written to it when the lookup fails.
		if (orgEmployee == null) {
			throw new AuthenticationException("本地库无该ldap人员信息");
		}
		OrgEmployee jwtSubject = new OrgEmployee();
		// Copying into a new object leaves the password and expansion attribute null in the
		// serialized JSON without touching the loaded employee.
		BeanUtils.copyProperties(orgEmployee, jwtSubject, new String[] { "empPassword", "expansionAttr" });
		String jwtSubjectTmp = JSON.toJSONString(jwtSubject);
		jwtSubjectTmp = new JWTUtil().getTaiTicket(jwtSubjectTmp);
		session.setAttribute("_smart_jwtSubject", jwtSubjectTmp);
		session.setAttribute("_currUserNum", orgEmployee.getEmpNum());
		session.setAttribute("_currUserDeptNum", orgEmployee.getEmpDept());
		session.setAttribute("_currUserMail", orgEmployee.getEmail());
		session.setAttribute("_currUserName", orgEmployee.getEmpName());
		session.setAttribute("_currUserUid", orgEmployee.getLdapUid());
		session.setAttribute("_currUserNickName", orgEmployee.getNickName());
		// The department name is set only when the department id is non-blank and the department
		// is found.
		if (StringUtils.isNotBlank(orgEmployee.getEmpDept())) {
			OrgDepartment orgDepartment = orgDepartmentService.getOrgDepartmentById(orgEmployee.getEmpDept());
			if (orgDepartment != null) {
				session.setAttribute("_currUserDeptName", orgDepartment.getDeptName());
			}
		}
		// The credentials are the profiles map's hash code, not a password.
		return new SimpleAuthenticationInfo(orgEmployee, profiles.hashCode(), getName());
	}

	@Override
	protected AuthorizationInfo doGetAuthorizationInfo(final PrincipalCollection principals) {
		final SimpleAuthorizationInfo info = new SimpleAuthorizationInfo();
		return info;
	}

}
