/*
 * JPA entity for ORG_LDAP_SOURCE, one row per configured LDAP source. Each row holds the
 * connection details (URL, base DN, bind account and password) and the names of the directory
 * attributes to read for the user id, login account, email and display name. It also holds a
 * manager value, the BPM employee number tied to the LDAP account, and creator/updater audit
 * fields. The class only stores these values; code that connects to the directory would read them
 * through the getters.
 */
package com.taldelor.smartforms.entity;

import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * @className:OrgLdapSource
 * @description:org_ldap_source表记录配置的LDAP信息
 */
@Entity
@Table(name = "ORG_LDAP_SOURCE")
public class OrgLdapSource {

	/**
	 * The id is assigned by the caller, since there is no generator. Unlike the other columns, its
	 * column name is mixed case.
	 */
	@Id
	@Column(name = "org_ldap_Id", length = 100)
	private String orgLdapId; // ID
	@Column(name = "LDAP_URL", length = 200)
	private String ldapUrl; // LDAP 链接
	/**
	 * The field is spelled basedn, so the accessors are getBasedn and setBasedn, and JPQL uses
	 * basedn.
	 */
	@Column(name = "BASE_DN", length = 200)
	private String basedn; // LDAP 基本目录
	@Column(name = "LDAP_ACCOUNT", length = 100)
	private String ldapAccount; // LDAP 登录账号
	/**
	 * The password is kept as a plain string column, and the setter stores it unchanged.
	 */
	@Column(name = "LDAP_PASSWORD", length = 100)
	private String ldapPassword; // LDAP 登录密码
	@Column(name = "LDAP_UID", length = 100)
	private String ldapUid; // LDAP 用户标识
	@Column(name = "LOGIN_ACCOUNT", length = 100)
	private String loginAccount; // LDAP中对应的登录账号属性字段
	@Column(name = "LDAP_EMAIL", length = 100)
	private String ldapEmail; // LDAP中对应的电子邮箱属性字段
	@Column(name = "LDAP_NAME", length = 100)
	private String ldapName; // LDAP中对应的名字属性字段
	/**
	 * Only the existing comment describes this column; the code does nothing with the value beyond
	 * storing it.
	 */
	@Column(name = "manager", length = 100)
	private String manager; // 管理员
	@Column(name = "BPM_EMPLOYEE_ID", length = 100)
	private String bpmEmployeeId; // LDAP账号对应BPM员工编号
	
	/**
	 * No length is given here, so the column type comes from the Timestamp mapping. The audit
	 * values are filled only by callers.
	 */
	@Column(name = "create_time")
	private Timestamp createTime; // 创建时间
	@Column(name = "creator", length = 100)
	private String creator; // 创建人
	@Column(name = "update_time")
	private Timestamp updateTime; // 更新时间
	@Column(name = "update_by", length = 100)
	private String updateBy; // 更新人

	/**
	 * The empty constructor lets JPA create instances when it loads rows.
	 */
	public OrgLdapSource() {
		
	}

	public String getOrgLdapId() {
		return orgLdapId;
	}

	public void setOrgLdapId(String orgLdapId) {
		this.orgLdapId = orgLdapId;
	}

	public String getLdapUrl() {
		return ldapUrl;
	}

	public void setLdapUrl(String ldapUrl) {
		this.ldapUrl = ldapUrl;
	}

	public String getBasedn() {
		return basedn;
	}

	public void setBasedn(String basedn) {
		this.basedn = basedn;
	}

	public String getLdapAccount() {
		return ldapAccount;
	}

	public void setLdapAccount(String ldapAccount) {
		this.ldapAccount = ldapAccount;
	}

	public String getLdapPassword() {
		return ldapPassword;
	}

	public void setLdapPassword(String ldapPassword) {
		this.ldapPassword = ldapPassword;
	}

	public String getLdapUid() {
		return ldapUid;
	}

	public void setLdapUid(String ldapUid) {
		this.ldapUid = ldapUid;
	}

	public String getLoginAccount() {
		return loginAccount;
	}

	public void setLoginAccount(String loginAccount) {
		this.loginAccount = loginAccount;
	}

	public String getLdapEmail() {
		return ldapEmail;
	}

	public void setLdapEmail(String ldapEmail) {
		this.ldapEmail = ldapEmail;
	}

	public String getLdapName() {
		return ldapName;
	}

	public void setLdapName(String ldapName) {
		this.ldapName = ldapName;
	}

	public String getManager() {
		return manager;
	}

	public void setManager(String manager) {
		this.manager = manager;
	}

	public String getBpmEmployeeId() {
		return bpmEmployeeId;
	}

	public void setBpmEmployeeId(String bpmEmployeeId) {
		this.bpmEmployeeId = bpmEmployeeId;
	}

	public Timestamp getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public Timestamp getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Timestamp updateTime) {
		this.updateTime = updateTime;
	}

	public String getUpdateBy() {
		return updateBy;
	}

	public void setUpdateBy(String updateBy) {
		this.updateBy = updateBy;
	}

	
}
