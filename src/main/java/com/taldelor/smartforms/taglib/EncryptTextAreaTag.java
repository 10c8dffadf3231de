/*
 * Renders a multi-line text box whose content is editable, read-only or masked, depending on the
 * current user's roles and the request's mode parameter. doTag runs the inherited init, then gets
 * the user's roles through Spring beans from the inherited context. It matches those roles against
 * the editrole and readrole lists and builds the textarea markup. The markup and a display text
 * then go to the inherited renderHTML.
 */
package com.taldelor.smartforms.taglib;

import com.taldelor.smartforms.entity.OrgRole;
import com.taldelor.smartforms.exceptions.SmartformsException;
import com.taldelor.smartforms.service.DatDocumentService;
import com.taldelor.smartforms.service.OrgRoleService;
import com.opensymphony.xwork2.util.logging.Logger;
import com.opensymphony.xwork2.util.logging.LoggerFactory;

import java.io.IOException;
import java.util.List;

import javax.servlet.jsp.JspException;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.web.util.HtmlUtils;

/**
 * 描述 ：按角色权限加密显示的多行文本框 <br>
 */
public class EncryptTextAreaTag extends AbstractComponent {
	private static final Logger logger = LoggerFactory.getLogger(EncryptTextAreaTag.class);

	/**
	 * When true, only the display text handed to renderHTML is HTML-escaped and has its newlines
	 * turned into <br/>; the textarea markup keeps the raw value.
	 */
	protected boolean escape = false;

	/**
	 * 编辑权限
	 */
	protected String editrole;

	/**
	 * 控件类
	 */
	protected String controleclass;

	/**
	 * 阅读权限
	 */
	protected String readrole;

	/**
	 * 加密的字段
	 */
	protected String decrypt;

	/**
	 * 存储的字段
	 */
	protected String encrypt;

	public String getDecrypt() {
		return decrypt;
	}

	public void setDecrypt(String decrypt) {
		this.decrypt = decrypt;
	}

	public String getEncrypt() {
		return encrypt;
	}

	public void setEncrypt(String encrypt) {
		this.encrypt = encrypt;
	}

	public boolean isEscape() {
		return escape;
	}

	public void setEscape(boolean escape) {
		this.escape = escape;
	}

	public String getEditrole() {
		return editrole;
	}

	public void setEditrole(String editrole) {
		this.editrole = editrole;
	}

	public String getControleclass() {
		return controleclass;
	}

	public void setControleclass(String controleclass) {
		this.controleclass = controleclass;
	}

	public String getReadrole() {
		return readrole;
	}

	public void setReadrole(String readrole) {
		this.readrole = readrole;
	}

	/**
	 * Builds the textarea markup from the base field styles, the optional htmlattrs and a role
	 * decision, then delegates output to renderHTML with an empty checked value.
	 */
	@Override
	public void doTag() throws JspException, IOException {

		// If init fails, the error is logged and the method returns before writing anything, so no
		// field appears on the page.
		try {
			super.init();
		} catch (SmartformsException e) {
			logger.error("加密多行文本框控件渲染时发生异常！", e);
			return;
		}
		String html = "";
		html = "<textarea ";
		String fieldsStyle = this.getBaseFieldsStyles();
		html += "  " + fieldsStyle + "  ";
		if (StringUtils.isNotBlank(htmlattrs)) {
			html += " " + htmlattrs + " ";
		}

		// Sets the inherited datDocumentService field from the Spring context; the user id it
		// returns is the key for the role lookup below.
		datDocumentService = (DatDocumentService) wac.getBean("datDocumentService", DatDocumentService.class);
		String userNum = datDocumentService.getCurrentUserId();
		OrgRoleService orgRoleService = (OrgRoleService) wac.getBean("orgRoleService", OrgRoleService.class);
		List<OrgRole> roles = orgRoleService.getUserRoles(userNum);
		boolean readAuth = false;
		boolean editAuth = false;
		// temp records that the user holds an edit role and is never cleared by the mode check
		// below, so such a user still sees the real value, read-only.
		boolean temp = false;
		// editrole is split on any of the characters comma, semicolon, pipe and space, and each
		// non-empty role code must match a piece exactly; for example, editrole "admin,mgr" and
		// role "mgr" set editAuth. A blank editrole skips the check.
		if (!StringUtils.isBlank(this.getEditrole())) {
			for (int j = 0; j < roles.size(); j++) {
				if (!StringUtils.isEmpty(roles.get(j).getRoleCode())) {
					if (ArrayUtils.contains(StringUtils.split(this.getEditrole(), ",;| "), roles.get(j).getRoleCode())) {
						editAuth = true;
						temp = true;
					}
				}
			}
		}
		if (!StringUtils.isBlank(this.getReadrole())) {
			for (int j = 0; j < roles.size(); j++) {
				if (!StringUtils.isEmpty(roles.get(j).getRoleCode())) {
					if (ArrayUtils.contains(StringUtils.split(this.getReadrole(), ",;| "), roles.get(j).getRoleCode())) {
						readAuth = true;
					}
				}
			}
		}
		// A matched edit role stays editable only when mode is exactly "edit"; a missing, blank or
		// different mode clears editAuth.
		String mode = request.getParameter("mode");
		if (!StringUtils.isBlank(mode)) {
			{
				if (!mode.equals("edit")) {
					editAuth = false;
				}
			}
		} else {
			editAuth = false;
		}

		// Example: the user holds an edit role and mode is absent, so editAuth is false and temp
		// is true, and the value is shown read-only; a user with neither role gets the masked
		// text.
		if (editAuth) {
			html += " > ";
			html += value;
		} else {

			if (!readAuth) {
				if (temp) {
					html += " readonly=\"readonly\" > ";
					html += value;
				} else {
					html += "    readonly=\"readonly\" /> ";
					html += "*****";
				}
			} else {
				html += " readonly=\"readonly\" > ";
				html += value;
			}
		}
		html += "</textarea>";
		String htext = value;
		if (this.escape) {

			htext = HtmlUtils.htmlEscape(htext);
			htext = htext.replace("\n", "<br/>");
		}

		this.renderHTML(wac, documentId, html, request, "", htext, pageContext);

	}

}
