/*
 * JPA entity for the API_IDENTITY_TOKEN table, holding a token key, account fields, session
 * cookies, a validity flag and audit columns. Mapping annotations sit on the getters, so Hibernate
 * reads and writes the columns through the accessors rather than the fields.
 */
package com.taldelor.smartforms.entity;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 开放接口的用户身份令牌
 */
@Entity
@Table(name = "API_IDENTITY_TOKEN")
public class ApiIdentityToken implements Serializable {

	private static final long serialVersionUID = 1L;

	// Fields
	/** 令牌ID */
	private String idTokenId;
	/** 令牌键 */
	private String tokenKey;
	/** 账号(加密) */
	private String accountName;
	/** 密码(加密) */
	private String accounPsw;
	/** 会话cookies */
	private String cookies;
	/** 是否有效: yes/no */
	private String isValid;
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
	public ApiIdentityToken() {
	}

	// Property accessors
	@Id
	@Column(name = "ID_TOKEN_ID", unique = true, nullable = false, length = 100)
	public String getIdTokenId() {
		// The key has no generator annotation, so an ID must be set before the entity is saved.
		return this.idTokenId;
	}

	public void setIdTokenId(String idTokenId) {
		this.idTokenId = idTokenId;
	}

	@Column(name = "TOKEN_KEY", length = 500)
	public String getTokenKey() {
		return this.tokenKey;
	}

	public void setTokenKey(String tokenKey) {
		this.tokenKey = tokenKey;
	}

	@Column(name = "ACCOUNT_NAME", length = 500)
	public String getAccountName() {
		// Stored exactly as set; this class does no encryption or decryption of account values.
		return this.accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	@Column(name = "ACCOUN_PSW", length = 500)
	public String getAccounPsw() {
		// The property and its column ACCOUN_PSW are spelled this way and must stay matched to the
		// table.
		return this.accounPsw;
	}

	public void setAccounPsw(String accounPsw) {
		this.accounPsw = accounPsw;
	}

	@Column(name = "COOKIES", columnDefinition = "CLOB")
	public String getCookies() {
		// Mapped to a CLOB through columnDefinition, so it is not limited like the 500-character
		// string columns.
		return this.cookies;
	}

	public void setCookies(String cookies) {
		this.cookies = cookies;
	}

	@Column(name = "IS_VALID", length = 10)
	public String getIsValid() {
		// A 10-character string; the entity itself does not restrict it to yes or no.
		return this.isValid;
	}

	public void setIsValid(String isValid) {
		this.isValid = isValid;
	}

	@Column(name = "CREATOR", length = 100)
	public String getCreator() {
		return this.creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	@Column(name = "CREATE_TIME", length = 7)
	public Timestamp getCreateTime() {
		// The length attribute applies to string columns; on this timestamp it has no effect.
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
