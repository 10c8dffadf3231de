/*
 * Maps one ORG_COMPANY row with an id, code, name and short name. It keeps no audit stamps and has
 * no behaviour beyond the accessors that JPA uses for property access.
 */
package com.taldelor.smartforms.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 公司
 */
@Entity
@Table(name = "ORG_COMPANY")
public class OrgCompany implements Serializable {

	private static final long serialVersionUID = 1L;

	// Fields
	/** 公司ID */
	private String companyNum;
	/** 公司编码 */
	private String companyCode;
	/** 公司名称 */
	private String companyName;
	/** 公司简称 */
	private String companyNick;

	// Constructors
	/** default constructor */
	public OrgCompany() {
	}

	// Property accessors
	@Id
	@Column(name = "COMPANY_NUM", unique = true, nullable = false, length = 100)
	public String getCompanyNum() {
		// COMPANY_NUM has no generator, so the caller assigns it before persisting.
		return this.companyNum;
	}

	public void setCompanyNum(String companyNum) {
		this.companyNum = companyNum;
	}

	@Column(name = "COMPANY_CODE", length = 100)
	public String getCompanyCode() {
		// The code is a separate column from the id and is not declared unique here, so two
		// companies may share a code.
		return this.companyCode;
	}

	public void setCompanyCode(String companyCode) {
		this.companyCode = companyCode;
	}

	@Column(name = "COMPANY_NAME", length = 200)
	public String getCompanyName() {
		return this.companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	@Column(name = "COMPANY_NICK", length = 200)
	public String getCompanyNick() {
		return this.companyNick;
	}

	public void setCompanyNick(String companyNick) {
		this.companyNick = companyNick;
	}

}
