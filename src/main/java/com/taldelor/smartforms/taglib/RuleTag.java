/*
 * Shows the tag body only when every rule named in the comma-separated name attribute allows it
 * for the current user. The user's employee and department numbers are read from the Shiro
 * session. Each rule is judged by isDisplay through DetRuleDefinitionService.
 */
package com.taldelor.smartforms.taglib;

import com.taldelor.smartforms.entity.DetRuleDefinition;
import com.taldelor.smartforms.service.DetRuleDefinitionService;
import com.opensymphony.xwork2.util.logging.Logger;
import com.opensymphony.xwork2.util.logging.LoggerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class RuleTag extends AbstractComponent {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(Logger.class);

	@Override
	public void doTag() throws JspException, IOException {
		ServletContext servletContext = ((PageContext) getJspContext()).getServletContext();
		this.wac = WebApplicationContextUtils
			.getWebApplicationContext(servletContext);
		this.pageContext = (PageContext) getJspContext();
		this.request = (HttpServletRequest) this.pageContext.getRequest();
		DetRuleDefinitionService detRuleDefinitionService =  (DetRuleDefinitionService) wac.getBean(
		"detRuleDefinitionService", DetRuleDefinitionService.class);
		// Names are split on commas and trimmed in the loop, so "a, b" checks rules "a" and "b".
		String[] names = this.name.split(",");
		Session session = SecurityUtils.getSubject().getSession();
		String empNum = (String) session.getAttribute("_currUserNum");
		String deptNum = (String) session.getAttribute("_currUserDeptNum");
		List<Boolean> data= new ArrayList<Boolean>();
		boolean display = true;
		for(String tmp : names) {
			// A rule whose check throws is logged and adds no entry, so it cannot hide the body.
			try {
				data.add(isDisplay(detRuleDefinitionService, tmp.trim(), empNum, deptNum));
			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e, new String[0]);
			}
		} 
		// A single false hides the body. With an empty list the body is shown.
		for(Boolean isDisplay :data) {
			if(!isDisplay) {
				display=false;
			}
		}
		if(display) {
			getJspBody().invoke(null);
		}
	}
	
	/**
	 * An unknown rule name returns true. Otherwise the result is true exactly when membership
	 * matches visibility. A user in the rule with visible "true" sees the body, and a user not in
	 * it with visible "true" does not. Any other visible value reverses this. The comparison is
	 * exact, so "TRUE" counts as not true.
	 */
	public boolean isDisplay(DetRuleDefinitionService detRuleDefinitionService, String ruleName, String empNum, String deptNum) {
		DetRuleDefinition detRuleDefinition = detRuleDefinitionService.getRuleByName(ruleName);
		if(detRuleDefinition == null) {
			LOGGER.error("规则不存在", "规则不存在:"+ruleName);
			return true;
		}
		boolean exist = detRuleDefinitionService.userInRule(deptNum, detRuleDefinition.getRuleNum(), empNum);
		if(exist) {
			if(detRuleDefinition.getVisible().equals("true")) {
				return true;
			} else {
				return false;
			}
		} else {
			if(detRuleDefinition.getVisible().equals("true")) {
				return false;
			} else {
				return true;
			}
		}
	}
}
