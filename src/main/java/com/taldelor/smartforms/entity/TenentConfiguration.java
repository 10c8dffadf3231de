/*
 * Maps one row of TENENT_CONFIGURATION to a JPA entity that holds a tenant's directory connection
 * settings and the attribute names used to read user records from that directory. Annotations on
 * the getters give property access, so the provider moves each value through its getter and
 * setter. The entity itself opens no connection and reads no directory; it only carries strings.
 */
package com.taldelor.smartforms.entity;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 租户配置(租户的LDAP连接及用户属性映射)
 */
@Entity
@Table(name = "TENENT_CONFIGURATION")
public class TenentConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	// Fields
	/** 租户ID */
	private String tenentId;
	/** 租户名称 */
	private String tenentName;
	/** LDAP地址 */
	private String ldapUrl;
	/** LDAP BaseDN */
	private String ldapBasedn;
	/** LDAP管理账号 */
	private String ldapUser;
	/** LDAP管理密码 */
	private String ldapPassword;
	/** 账号属性名 */
	private String ldapUid;
	/** 登录名属性名 */
	private String empName;
	/** 邮箱属性名 */
	private String email;
	/** 姓名属性名 */
	private String nickName;
	/** 上级属性名 */
	private String empManager;
	/** 创建人 */
	private String creator;
	/** 创建时间 */
	private Timestamp createTime;
	/** 更新人 */
	private String updateBy;
	/** 更新时间 */
	private Timestamp updateTime;

	// Constructors
	/** default constructor */
	public TenentConfiguration() {
	}

	// Property accessors
	@Id
	@Column(name = "TENENT_ID", unique = true, nullable = false, length = 100)
	public String getTenentId() {
		return this.tenentId;
	}

	/**
	 * Assigned key with no generator; set it before persisting.
	 */
	public void setTenentId(String tenentId) {
		this.tenentId = tenentId;
	}

	@Column(name = "TENENT_NAME", length = 200)
	public String getTenentName() {
		return this.tenentName;
	}

	public void setTenentName(String tenentName) {
		this.tenentName = tenentName;
	}

	/**
	 * The URL, base DN and admin account share a 500-character limit, while the password gets 200
	 * and each attribute-name column below gets 100.
	 */
	@Column(name = "LDAP_URL", length = 500)
	public String getLdapUrl() {
		return this.ldapUrl;
	}

	public void setLdapUrl(String ldapUrl) {
		this.ldapUrl = ldapUrl;
	}

	@Column(name = "LDAP_BASEDN", length = 500)
	public String getLdapBasedn() {
		return this.ldapBasedn;
	}

	public void setLdapBasedn(String ldapBasedn) {
		this.ldapBasedn = ldapBasedn;
	}

	@Column(name = "LDAP_USER", length = 500)
	public String getLdapUser() {
		return this.ldapUser;
	}

	public void setLdapUser(String ldapUser) {
		this.ldapUser = ldapUser;
	}

	/**
	 * Mapped as an ordinary string column, so the value is written and read exactly as set, with
	 * no conversion in this class.
	 */
	@Column(name = "LDAP_PASSWORD", length = 200)
	public String getLdapPassword() {
		return this.ldapPassword;
	}

	public void setLdapPassword(String ldapPassword) {
		this.ldapPassword = ldapPassword;
	}

	/**
	 * From here through the manager attribute, each value is a directory attribute name rather
	 * than user data.
	 */
	@Column(name = "LDAP_UID", length = 100)
	public String getLdapUid() {
		return this.ldapUid;
	}

	public void setLdapUid(String ldapUid) {
		this.ldapUid = ldapUid;
	}

	@Column(name = "EMP_NAME", length = 100)
	public String getEmpName() {
		return this.empName;
	}

	public void setEmpName(String empName) {
		this.empName = empName;
	}

	@Column(name = "EMAIL", length = 100)
	public String getEmail() {
		return this.email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	@Column(name = "NICK_NAME", length = 100)
	public String getNickName() {
		return this.nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	/**
	 * Stored as text like the others; the entity does not resolve managers into any hierarchy.
	 */
	@Column(name = "EMP_MANAGER", length = 100)
	public String getEmpManager() {
		return this.empManager;
	}

	public void setEmpManager(String empManager) {
		this.empManager = empManager;
	}

	@Column(name = "CREATOR", length = 100)
	public String getCreator() {
		return this.creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	/**
	 * Column length counts only for string columns in JPA, so it does not size this timestamp.
	 */
	@Column(name = "CREATE_TIME", length = 7)
	public Timestamp getCreateTime() {
		return this.createTime;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}

	@Column(name = "UPDATE_BY", length = 100)
	public String getUpdateBy() {
		return this.updateBy;
	}

	public void setUpdateBy(String updateBy) {
		this.updateBy = updateBy;
	}

	@Column(name = "UPDATE_TIME", length = 7)
	public Timestamp getUpdateTime() {
		return this.updateTime;
	}

	public void setUpdateTime(Timestamp updateTime) {
		this.updateTime = updateTime;
	}

}
