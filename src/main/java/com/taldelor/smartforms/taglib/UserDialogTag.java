/*
 * Renders a user-picker field through the FreeMarker template UserDialogTag.ftl. doTag sets up the
 * Spring context, request and document id itself, then reads the stored document XML through
 * getData. From that data it takes the display names in the name field and the picked entries in
 * name+"_num". It turns those entries into an id list with getUserIds and loads the matching
 * employees from orgEmployeeService. The tag attributes and this data go into one map for the
 * template, and the resulting markup is passed to renderHTML.
 */
package com.taldelor.smartforms.taglib;

import com.alibaba.fastjson.JSON;
import com.taldelor.smartforms.entity.DatDocument;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.service.DatDocumentService;
import com.taldelor.smartforms.service.OrgEmployeeService;
import com.taldelor.smartforms.utils.FreeMarkUtil;
import com.taldelor.smartforms.utils.XmlDataUtils;
import com.opensymphony.xwork2.util.logging.Logger;
import com.opensymphony.xwork2.util.logging.LoggerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.json.XML;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * 人员选择器
 * 
 */

public class UserDialogTag extends AbstractComponent

{

	private static final Logger LOG = LoggerFactory.getLogger(UserDialogTag.class);
	private String single = "false";// 是否单选

	private String dispName;// 显示模式

	private String showcurrent = "true";// showcurrent 是否显示审批当前节点
	private String dimission = "disabled";// 是否显示离职人员dimission 否-"disabled" 是-- "enabled"
	private String deptCode;// 部门编码

	private String impExp = "disabled";// ImpExp ：不显示导入导出-"disabled" 显示导入导出--"enabled"

	@Override
	public void doTag() throws JspException, IOException {
		/**
		 * 获取context
		 */
		ServletContext servletContext = ((PageContext) this.getJspContext()).getServletContext();
		// Instead of calling init(), this fills the inherited wac, pageContext, request,
		// datDocumentService and documentId fields directly; the document id comes from the docUid
		// request attribute.
		this.wac = WebApplicationContextUtils.getWebApplicationContext(servletContext);
		this.pageContext = (PageContext) this.getJspContext();
		this.request = (HttpServletRequest) this.pageContext.getRequest();
		this.datDocumentService = (DatDocumentService) this.wac.getBean("datDocumentService", DatDocumentService.class);
		this.documentId = (String) this.request.getAttribute("docUid");
		// The defaults "useName" and "userId" also decide which stored fields are read and what
		// the template sees as name and id.
		this.name = this.name == null ? "useName" : this.name;
		this.id = this.id == null ? "userId" : this.id;

		String userName = "";
		String userId = "";
		List<OrgEmployee> orgEmployees = new ArrayList<OrgEmployee>();

		JSONObject datas = getData(datDocumentService, documentId);
		Map<String, Object> dataMap = new HashMap<String, Object>();
		// This key is preset to "" so the template always has it, even when no document data
		// exists.
		dataMap.put("returnFieldsValue", "");
		if (datas != null) {
			// Each stored field is an object whose text sits under "content". The names read here
			// also become checkedValue.
			if (datas.has(this.name)) {
				JSONObject tmpData = datas.getJSONObject(this.name);
				userName = jsonToString(tmpData);
				this.checkedValue = userName;
			}
			if (datas.has(this.name + "_num")) {
				JSONObject tmpData = datas.getJSONObject(this.name + "_num");
				userId = jsonToString(tmpData);
				// 拼接Id字符串
				String ids = getUserIds(userId);
				OrgEmployeeService orgEmployeeService = (OrgEmployeeService) this.wac.getBean("orgEmployeeService", OrgEmployeeService.class);
				// If the "_num" field is missing, orgEmployees stays empty, so total is 0 and rows
				// is an empty JSON array.
				orgEmployees = orgEmployeeService.getEmployeesById(ids);
			}
		}
		// This key is built from id, not name, so the default id reads the field
		// "userId_returnField".
		String key = this.id + "_returnField";
		if (datas != null && datas.has(key)) {
			JSONObject tmpData = datas.getJSONObject(key);
			String keyValue = jsonToString(tmpData);
			if (StringUtils.isNotBlank(keyValue)) {
				dataMap.put("returnFieldsValue", keyValue);
			}
		}

		String html = "";

		// 将html中的变量push到datamap中
		dataMap.put("id", this.id);
		dataMap.put("name", this.name);
		dataMap.put("cssstyle", this.cssstyle == null ? "" : this.cssstyle);
		dataMap.put("cssclass", this.cssclass == null ? "" : this.cssclass);
		dataMap.put("userId", userId);
		dataMap.put("userName", userName);
		dataMap.put("contextPath", this.request.getContextPath());
		dataMap.put("total", orgEmployees.size());
		// fastjson serializes the employee list with pretty formatting turned on by the true
		// argument.
		dataMap.put("rows", JSON.toJSONString(orgEmployees, true));
		dataMap.put("contextPath", this.request.getContextPath());
		dataMap.put("documentId", this.documentId == null ? "" : this.documentId);
		dataMap.put("single", this.single);
		dataMap.put("dispName", this.dispName == null ? "" : this.dispName);
		dataMap.put("showcurrent", this.showcurrent == null ? "" : this.showcurrent);
		// When dimission or impExp is null, the template gets "disabled", the same as their
		// initial values.
		dataMap.put("dimission", this.dimission == null ? "disabled" : this.dimission);
		dataMap.put("deptCode", this.deptCode == null ? "" : this.deptCode);
		dataMap.put("impExp", this.impExp == null ? "disabled" : this.impExp);

		// Only the "mode" request parameter is used; it sets modeValue before the template
		// renders.
		Enumeration<?> paraNames = this.request.getParameterNames();
		for (Enumeration<?> e = paraNames; e.hasMoreElements();) {
			String thisName = e.nextElement().toString();
			String thisValue = this.request.getParameter(thisName);
			if ("mode".equals(thisName)) {
				this.modeValue = thisValue;
			}
		}

		html = new FreeMarkUtil().getHtml("UserDialogTag.ftl", dataMap);
		// checkedValue is passed as both the value and its text. It is assigned in this method
		// only when the document has the name field.
		super.renderHTML(wac, documentId, html, request, checkedValue, checkedValue,pageContext);

	}

	/**
	 * Returns the "root" object of the document XML converted to JSON. It returns null when
	 * documentId is blank, when no document loads, or when there is no root element. docExist
	 * becomes true whenever a document loads, even without a root.
	 */
	public JSONObject getData(DatDocumentService datDocumentService, String documentId) {
		if (StringUtils.isNotBlank(documentId)) {
			DatDocument datDocument = datDocumentService.load(documentId);
			if (datDocument != null) {
				this.docExist = true;
				String xmldata = XmlDataUtils.toString(datDocument.getDocumentData());
				JSONObject jsoDocData = XML.toJSONObject(xmldata);
				if (jsoDocData.has("root")) {
					JSONObject root = jsoDocData.getJSONObject("root");
					return root;
				} else {
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the "content" entry as a string, or "" if that entry is missing.
	 */
	public String jsonToString(JSONObject data) {
		if (data.has("content")) {
			return data.get("content") + "";
		}
		return "";
	}

	/**
	 * Each non-blank entry separated by ";" must contain "(" and ")". The text between the first
	 * "(" and the first ")" is quoted. For example, "Ann(101);Bob(102)" gives "'101','102',''".
	 * The trailing '' keeps the list non-empty, so blank input gives "''".
	 */
	public String getUserIds(String userId) {
		String ids = "";
		// 拼接id字符串
		if (StringUtils.isNotBlank(userId)) {
			String[] userIdArray = userId.split(";");
			for (String tmp : userIdArray) {
				if (StringUtils.isNotBlank(tmp)) {
					ids += "'" + tmp.substring(tmp.indexOf("(") + 1, tmp.indexOf(")")) + "',";
				}
			}
		}
		ids += "''";
		return ids;
	}

	public String getSingle() {
		return single;
	}

	public void setSingle(String single) {
		this.single = single;
	}

	public String getDispName() {
		return dispName;
	}

	public void setDispName(String dispName) {
		this.dispName = dispName;
	}

	public String getShowcurrent() {
		return showcurrent;
	}

	public void setShowcurrent(String showcurrent) {
		this.showcurrent = showcurrent;
	}

	public String getDimission() {
		return dimission;
	}

	public void setDimission(String dimission) {
		this.dimission = dimission;
	}

	public String getDeptCode() {
		return deptCode;
	}

	public void setDeptCode(String deptCode) {
		this.deptCode = deptCode;
	}

	public String getImpExp() {
		return impExp;
	}

	public void setImpExp(String impExp) {
		this.impExp = impExp;
	}

}
