/*
 * Serializable view of one employee for user lists. It holds identity, contact, organisation,
 * employment-date and directory-binding fields as strings, along with a tenant id, a JSON object
 * of extended attributes and a list of tenant extended attributes. All properties are plain
 * getters and setters with no checks or conversions, so values such as dates keep whatever format
 * the code that filled them used.
 */
package com.taldelor.smartforms.exentity;

import com.alibaba.fastjson.JSONObject;
import com.taldelor.smartforms.entity.TenentExtendedAttr;

import java.io.Serializable;
import java.util.List;

/**
 * 用户列表的显示对象：OrgEmployee的属性（BeanUtils.copyProperties复制，不含密码和扩展属性XML）加扩展属性JSON和租户扩展属性
 */
public class OrgEmployeeObject implements Serializable {

	private String empNum; // 工号
	private String empName; // 用户名
	private String nickName; // 姓名
	private String empEnName; // 英文名
	private String formerName; // 曾用名
	private String namePinyin; // 姓名拼音
	/**
	 * jobNumber is stored separately from empNum; nothing here keeps the two in step.
	 */
	private String jobNumber;
	private String gender; // 性别
	private String identityCard; // 身份证号
	private String nation; // 民族
	private String email;
	private String mobile;
	private String telephone;
	private String address;
	private String empDept; // 部门
	private String empPosition; // 职位
	private String parentPosition; // 上级职位
	/**
	 * empManager, empType and companyNum are plain strings like empDept and empPosition; no lookup
	 * or check is made against organisation data.
	 */
	private String empManager;
	private String empType;
	private String companyNum;
	/**
	 * Both employment dates are strings rather than date types, so sorting or comparing them
	 * depends on the text format they were written in.
	 */
	private String datesEmployed; // 入职日期
	private String departureTime; // 离职日期
	/**
	 * The three LDAP fields are independent strings; a blank value is simply stored and gets no
	 * special handling here.
	 */
	private String ldapUid;
	private String ldapName;
	private String bindLdapSource;
	private String tenentId; // 租户ID
	/**
	 * attrJson is a fastjson JSONObject rather than a string, so callers read extended attributes
	 * by key instead of parsing text.
	 */
	private JSONObject attrJson; // 扩展属性（expansionAttr转换的JSON）
	/**
	 * tenentName holds a list of TenentExtendedAttr objects, not a single name string.
	 */
	private List<TenentExtendedAttr> tenentName; // 租户扩展属性

	public String getEmpNum() {
		return empNum;
	}

	public void setEmpNum(String empNum) {
		this.empNum = empNum;
	}

	public String getEmpName() {
		return empName;
	}

	public void setEmpName(String empName) {
		this.empName = empName;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getEmpEnName() {
		return empEnName;
	}

	public void setEmpEnName(String empEnName) {
		this.empEnName = empEnName;
	}

	public String getFormerName() {
		return formerName;
	}

	public void setFormerName(String formerName) {
		this.formerName = formerName;
	}

	public String getNamePinyin() {
		return namePinyin;
	}

	public void setNamePinyin(String namePinyin) {
		this.namePinyin = namePinyin;
	}

	public String getJobNumber() {
		return jobNumber;
	}

	public void setJobNumber(String jobNumber) {
		this.jobNumber = jobNumber;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getIdentityCard() {
		return identityCard;
	}

	public void setIdentityCard(String identityCard) {
		this.identityCard = identityCard;
	}

	public String getNation() {
		return nation;
	}

	public void setNation(String nation) {
		this.nation = nation;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getEmpDept() {
		return empDept;
	}

	public void setEmpDept(String empDept) {
		this.empDept = empDept;
	}

	public String getEmpPosition() {
		return empPosition;
	}

	public void setEmpPosition(String empPosition) {
		this.empPosition = empPosition;
	}

	public String getParentPosition() {
		return parentPosition;
	}

	public void setParentPosition(String parentPosition) {
		this.parentPosition = parentPosition;
	}

	public String getEmpManager() {
		return empManager;
	}

	public void setEmpManager(String empManager) {
		this.empManager = empManager;
	}

	public String getEmpType() {
		return empType;
	}

	public void setEmpType(String empType) {
		this.empType = empType;
	}

	public String getCompanyNum() {
		return companyNum;
	}

	public void setCompanyNum(String companyNum) {
		this.companyNum = companyNum;
	}

	public String getDatesEmployed() {
		return datesEmployed;
	}

	public void setDatesEmployed(String datesEmployed) {
		this.datesEmployed = datesEmployed;
	}

	public String getDepartureTime() {
		return departureTime;
	}

	public void setDepartureTime(String departureTime) {
		this.departureTime = departureTime;
	}

	public String getLdapUid() {
		return ldapUid;
	}

	public void setLdapUid(String ldapUid) {
		this.ldapUid = ldapUid;
	}

	public String getLdapName() {
		return ldapName;
	}

	public void setLdapName(String ldapName) {
		this.ldapName = ldapName;
	}

	public String getBindLdapSource() {
		return bindLdapSource;
	}

	public void setBindLdapSource(String bindLdapSource) {
		this.bindLdapSource = bindLdapSource;
	}

	public String getTenentId() {
		return tenentId;
	}

	public void setTenentId(String tenentId) {
		this.tenentId = tenentId;
	}

	/**
	 * The getter returns the stored JSONObject itself, so keys a caller adds or removes show up in
	 * this object.
	 */
	public JSONObject getAttrJson() {
		return attrJson;
	}

	public void setAttrJson(JSONObject attrJson) {
		this.attrJson = attrJson;
	}

	/**
	 * The stored list is handed out directly, so changes a caller makes to it also change this
	 * object.
	 */
	public List<TenentExtendedAttr> getTenentName() {
		return tenentName;
	}

	public void setTenentName(List<TenentExtendedAttr> tenentName) {
		this.tenentName = tenentName;
	}

}
