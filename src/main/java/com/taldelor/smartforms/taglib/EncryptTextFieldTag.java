/*
 * Renders a single-line text input whose value is editable, read-only or masked, depending on the
 * current user's roles and the request's mode parameter. doTag runs the inherited init, then gets
 * the user's roles through Spring beans from the inherited context. It matches those roles against
 * the editrole and readrole lists and writes the decision into the input markup. That markup and a
 * display text built from checkedValue are passed to the inherited renderHTML.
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
 * 加密文本框
 * 
 */
public class EncryptTextFieldTag extends AbstractComponent {
  private static final Logger logger = LoggerFactory
      .getLogger(EncryptTextFieldTag.class);
  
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
  
  protected String decrypt;// 加密字段
  protected String encrypt;// 存储字段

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

/**
 * Autoboxes the primitive escape flag.
 */
public Boolean getEscape() {
	return escape;
}

/**
 * Unboxes into the primitive field, so passing null throws NullPointerException.
 */
public void setEscape(Boolean escape) {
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

public void setEscape(boolean escape) {
	this.escape = escape;
}
  /**
   * When true, the display text from checkedValue is HTML-escaped before rendering; the value
   * attribute in the input markup is not affected.
   */
  protected boolean escape=false;

  public String getReadrole() {
	return readrole;
}

public void setReadrole(String readrole) {
	this.readrole = readrole;
}

/**
 * Builds the input markup from the base field styles and a role decision, then passes it with
 * checkedValue to renderHTML.
 */
@Override
  public void doTag() throws JspException, IOException {

    // A failed init is only logged, and nothing is rendered for this field.
    try {
      super.init();
    } catch (SmartformsException e) {
      logger.error("加密文本框控件渲染时发生异常！", e);
      return;
    }
    String html = "";
    html = "<input  ";
    String fieldsStyle = this.getBaseFieldsStyles();
    html += "  " + fieldsStyle + "  ";
   
    
    // Sets the inherited datDocumentService field; the current user id it returns selects the
    // roles checked below.
    datDocumentService = (DatDocumentService) wac.getBean(
		"datDocumentService", DatDocumentService.class);
	String userNum = datDocumentService.getCurrentUserId();
	OrgRoleService orgRoleService = (OrgRoleService) wac.getBean(
			"orgRoleService", OrgRoleService.class);
	List<OrgRole> roles = orgRoleService.getUserRoles(userNum);
	boolean readAuth = false;
	boolean editAuth = false;
	// temp keeps the edit-role match after the mode check clears editAuth, so an edit-role holder
	// outside edit mode still sees the value, read-only.
	boolean temp = false;
	// Role lists are split on comma, semicolon, pipe or space, and each non-empty role code is
	// compared exactly; for example, readrole "viewer|audit" and role "audit" set readAuth. Blank
	// lists skip their check.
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
	
	
	// Editing survives only when mode equals "edit"; a missing, blank or any other mode makes the
	// field read-only.
	String mode=request.getParameter("mode");
	if(!StringUtils.isBlank(mode)){
		{
			if(!mode.equals("edit"))
			{
				editAuth=false;
			}
		}
	}
	else
	{
		editAuth=false;
	}
	
	// Outcomes: editable value; read-only value for a read role or an edit role outside edit mode;
	// otherwise a fixed masked string in the value attribute.
	if(editAuth){
		
		html += " type=\"text\"  value=\"" + value + "\" /> ";
	}
	else {
		
		if(!readAuth){
			if(temp){
				html += " type=\"text\"    value=\"" + value + "\"    readonly=\"readonly\" /> ";	
			}
			else{
				  html += " type=\"text\"    value=\"******\"    readonly=\"readonly\" /> ";
			}
		}else{
			html += " type=\"text\"    value=\"" + value + "\"    readonly=\"readonly\" /> ";
		}						
	}					
    
    String htext = this.checkedValue;
    if (this.escape) {

		  htext = HtmlUtils.htmlEscape(htext);
	  }
    

    this.renderHTML(wac, documentId, html, request, checkedValue, htext,
        pageContext);
  }

}
