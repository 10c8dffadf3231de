/*
 * Shiro access filter that checks the session user against the app ACL service for two URL
 * families. Designer paths are checked with the "desiger" flag and document index paths with
 * "open", and the user number comes from the "_currUserNum" session attribute set by MyRealm.
 * Other paths pass, and a denied request is redirected to the shared 403 page.
 */
package com.taldelor.smartforms.shiro;

import com.taldelor.smartforms.service.DatAppAclService;

import javax.inject.Inject;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.apache.shiro.web.filter.AccessControlFilter;

public class DatAppAuthorizationFilter extends AccessControlFilter{
	
	/**
	 * Its designer method decides both the design check and the open check.
	 */
	@Inject
	private DatAppAclService datAppAclService;
	
	@Override
	protected boolean isAccessAllowed(ServletRequest servletRequest, ServletResponse servletResponse, Object mappedValue)
			throws Exception {
		HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;
		String servletPath = httpServletRequest.getServletPath();
		Session session = SecurityUtils.getSubject().getSession();
		String userId = (String) session.getAttribute("_currUserNum");
		// 如果访问的是点击url，有固定格式(/console/datapp/designer/appid:应用Id.xsp/表单Id.xsp)
		if(servletPath.startsWith("/console/datapp/designer/appid:")) {
			// Keeps the text from "appid:" up to the first ".xsp"; with no ".xsp" indexOf returns
			// -1 and substring throws.
			String appId = servletPath.substring(servletPath.indexOf("appid:"), servletPath.indexOf(".xsp"));
			return datAppAclService.designer(appId, userId, "desiger");
		}else if(servletPath.startsWith("/console/datdoc/index/appid:")) {
			String appId = servletPath.substring(servletPath.indexOf("appid:"), servletPath.indexOf(".xsp"));
			return datAppAclService.designer(appId, userId, "open");
		}
		// Paths outside both prefixes are not checked by this filter.
		return true;
	}

	@Override
	protected boolean onAccessDenied(ServletRequest servletRequest, ServletResponse servletResponse) throws Exception {
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		HttpServletRequest request = (HttpServletRequest) servletRequest; // 可以方便的获取客户端访问信息如sessionId，ip等信息
		String path = request.getContextPath();
		// Absolute URL from scheme, host, port and context path, so the redirect stays inside this
		// application.
		String basePath = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + path + "/";
		response.sendRedirect(basePath + "console/error/403.xsp");
		// Returning false tells Shiro the response is handled and stops the filter chain.
		return false;
	}

}
