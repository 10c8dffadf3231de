/*
 * Shiro access filter that maps document URLs to an action flag (open, save, update, delete). It
 * asks the document rights service whether the session user may do that action on the app and form
 * in the path. isAccessAllowed picks the flag by path prefix, cuts the app and form part out of
 * the path, and passes it to authority, which splits it and calls the service. Any path matching
 * no known prefix is denied, and a denial redirects to the shared 403 page.
 */
package com.taldelor.smartforms.shiro;

import com.taldelor.smartforms.service.DatDocumentRightService;

import javax.inject.Inject;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.apache.shiro.web.filter.AccessControlFilter;

public class DocumentAclFilter extends AccessControlFilter{
	
	/**
	 * Gives the final yes or no for an app id, form id, user and flag.
	 */
	@Inject
	private DatDocumentRightService datDocumentRightServcie;
	
	@Override
	protected boolean isAccessAllowed(ServletRequest servletRequest, ServletResponse servletResponse, Object mappedValue)
			throws Exception {
		HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;
		String servletPath = httpServletRequest.getServletPath();
		Session session = SecurityUtils.getSubject().getSession();
		// Set by MyRealm at login; null when the attribute is absent.
		String userId = (String) session.getAttribute("_currUserNum");
		// 如果访问的是点击url，有固定格式(/console/template/engine/openform/appid:应用Id.xsp/表单Id.xsp)
		if(servletPath.startsWith("/console/template/engine/openform/appid:") 
				&& servletPath.indexOf("appid:") >0 
				&& servletPath.indexOf(".xsp")>0) {
			// Keeps the text from "appid:" up to the first ".xsp", so anything after the first
			// suffix is dropped.
			servletPath = servletPath.substring(servletPath.indexOf("appid:"), servletPath.indexOf(".xsp"));
			return authority(userId, "open", servletPath);
		}// 如果访问的是save地址，有固定格式(/console/datdoc/save/appid:应用Id.action/表单Id.action)
		else if(servletPath.startsWith("/console/datdoc/save/appid:") 
				&& servletPath.indexOf("appid:") >0 
				&& servletPath.indexOf(".action")>0) {
			servletPath = servletPath.substring(servletPath.indexOf("appid:"), servletPath.indexOf(".action"));
			return authority(userId, "save", servletPath);
		}
		// 如果访问的是update地址，有固定格式(/console/datdoc/edit/appid:应用Id.xsp/表单Id.xsp)
		else if(servletPath.startsWith("/console/datdoc/edit/appid:") 
				&& servletPath.indexOf("appid:") >0 
				&& servletPath.indexOf(".xsp")>0) {
			servletPath = servletPath.substring(servletPath.indexOf("appid:"), servletPath.indexOf(".xsp"));
			return authority(userId, "update", servletPath);
		}
		// 如果访问的是delete地址，有固定格式(/console/datdoc/delete/appid:应用Id.action/表单Id.action)
		else if(servletPath.startsWith("/console/datdoc/delete/appid:") 
				&& servletPath.indexOf("appid:") >0 
				&& servletPath.indexOf(".action")>0) {
			servletPath = servletPath.substring(servletPath.indexOf("appid:"), servletPath.indexOf(".action"));
			return authority(userId, "delete", servletPath);
		}
		// Default deny: paths under this filter that match none of the four patterns are rejected.
		return false;
	}

	@Override
	protected boolean onAccessDenied(ServletRequest servletRequest, ServletResponse servletResponse) throws Exception {
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		HttpServletRequest request = (HttpServletRequest) servletRequest; // 可以方便的获取客户端访问信息如sessionId，ip等信息
		String path = request.getContextPath();
		String basePath = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + path + "/";
		// Same redirect as the other filters, built from the request's scheme, host, port and
		// context path.
		response.sendRedirect(basePath + "console/error/403.xsp");
		return false;
	}
	
	/**
	 * xsp地址权限校验
	 * @param userId
	 * @param flag
	 * @param url 应用id/表单ID
	 * @return
	 */
	public boolean authority(String userId, String flag, String url) {
		// The split must yield exactly two parts, app id then form id. For example "A1/F1" gives
		// appId "A1" and formId "F1", while "A1" or "A1/F1/x" returns false without calling the
		// service.
		String[] appIdAndFormids = url.split("/");
		if(appIdAndFormids.length == 2) {
			String appId = appIdAndFormids[0];
			String formId = appIdAndFormids[1];
			return datDocumentRightServcie.execute(appId, formId, userId, flag);
		}
		return false;
	}

}
