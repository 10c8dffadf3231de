/*
 * Shiro access filter that denies a page only when the user's cached menu map marks its servlet
 * path with "0". The map is stored in the session under the user number itself. A missing map, a
 * path absent from the map, or any other value lets the request through. A denial redirects to the
 * 403 page.
 */
package com.taldelor.smartforms.shiro;

import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.apache.shiro.web.filter.AccessControlFilter;

public class MenuAuthorizationFilter extends AccessControlFilter{

	@Override
	protected boolean isAccessAllowed(ServletRequest servletRequest, ServletResponse servletResponse, Object mappedValue)
			throws Exception {
		HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;
		String servletPath = httpServletRequest.getServletPath();
		Session session = SecurityUtils.getSubject().getSession();
		String userId = (String) session.getAttribute("_currUserNum");
		// Unchecked cast; the session key is the user number read from "_currUserNum", not a fixed
		// name.
		Map<String, String> cacheMenus = (Map<String, String>) session.getAttribute(userId);
		if (cacheMenus != null) {
			String isAccess = cacheMenus.get(servletPath);
			// Only the exact string "0" blocks; null or any other value falls through to allow.
			if ("0".equals(isAccess)) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected boolean onAccessDenied(ServletRequest servletRequest, ServletResponse servletResponse) throws Exception {
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		HttpServletRequest request = (HttpServletRequest) servletRequest; // 可以方便的获取客户端访问信息如sessionId，ip等信息
		String path = request.getContextPath();
		String basePath = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + path + "/";
		response.sendRedirect(basePath + "console/error/403.xsp");
		// False stops the chain once the redirect is sent.
		return false;
	}

}
