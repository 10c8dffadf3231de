/*
 * Maps one ORG_EMPLOYEE row: login name, display name, password text, account type, main
 * department, position and manager, personal details, contact data, company, employment dates,
 * LDAP binding, tenant id and audit stamps. A set of extra tenant-specific attributes is held as
 * an XML DOM Document. The Hibernate user type named in @Type converts it to an Oracle XMLTYPE
 * column. Every other property is a plain column. Department, company, manager and LDAP source are
 * stored as string ids with no associations, so none of those rows are loaded or checked through
 * this entity.
 */
package com.taldelor.smartforms.entity;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Type;
import org.w3c.dom.Document;

/**
 * 员工
 */
@Entity
@Table(name = "ORG_EMPLOYEE")
public class OrgEmployee implements Serializable {

	/**
	 * Fixed at 1, so serialised instances stay compatible as long as this value stays the same.
	 */
	private static final long serialVersionUID = 1L;

	// Fields
	/** 员工ID */
	private String empNum;
	/** 登录账号 */
	private String empName;
	/** 姓名 */
	private String nickName;
	/** 平台用户密码(MD5) */
	private String empPassword;
	/** 用户类型: platform/ldap */
	private String empType;
	/** 主部门ID */
	private String empDept;
	/** 岗位 */
	private String empPosition;
	/** 上级岗位 */
	private String parentPosition;
	/** 上级 */
	private String empManager;
	/** 英文名 */
	private String empEnName;
	/** 曾用名 */
	private String formerName;
	/** 姓名拼音 */
	private String namePinyin;
	/** 性别 */
	private String gender;
	/** 民族 */
	private String nation;
	/** 身份证号 */
	private String identityCard;
	/** 工号 */
	private String jobNumber;
	/** 邮箱 */
	private String email;
	/** 手机 */
	private String mobile;
	/** 电话 */
	private String telephone;
	/** 地址 */
	private String address;
	/** 公司ID */
	private String companyNum;
	/** 入职时间 */
	private String datesEmployed;
	/** 离职时间 */
	private String departureTime;
	/** LDAP账号 */
	private String ldapUid;
	/** LDAP BaseDN */
	private String ldapName;
	/** 绑定的LDAP数据源ID */
	private String bindLdapSource;
	/** 租户ID */
	private String tenentId;
	/** 租户扩展属性 */
	private Document expansionAttr;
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
	public OrgEmployee() {
	}

	// Property accessors
	@Id
	@Column(name = "EMP_NUM", unique = true, nullable = false, length = 100)
	public String getEmpNum() {
		// EMP_NUM has no generator, so the caller assigns the employee id before persisting.
		return this.empNum;
	}

	public void setEmpNum(String empNum) {
		this.empNum = empNum;
	}

	@Column(name = "EMP_NAME", length = 200)
	public String getEmpName() {
		// Not declared unique by this mapping, so nothing here prevents two employees from sharing
		// the same value.
		return this.empName;
	}

	public void setEmpName(String empName) {
		this.empName = empName;
	}

	@Column(name = "NICK_NAME", length = 200)
	public String getNickName() {
		return this.nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	@Column(name = "EMP_PASSWORD", length = 200)
	public String getEmpPassword() {
		// The setter stores the string exactly as given, with no hashing or checking, and the
		// getter returns the stored text unchanged. Any transformation has to be applied before
		// setEmpPassword is called.
		return this.empPassword;
	}

	public void setEmpPassword(String empPassword) {
		this.empPassword = empPassword;
	}

	@Column(name = "EMP_TYPE", length = 50)
	public String getEmpType() {
		// Free text of up to 50 characters. The entity does not restrict it to particular account
		// types.
		return this.empType;
	}

	public void setEmpType(String empType) {
		this.empType = empType;
	}

	@Column(name = "EMP_DEPT", length = 100)
	public String getEmpDept() {
		// Holds a single department id as text. This class does not keep it in step with any other
		// record of the employee's departments.
		return this.empDept;
	}

	public void setEmpDept(String empDept) {
		this.empDept = empDept;
	}

	@Column(name = "EMP_POSITION", length = 200)
	public String getEmpPosition() {
		return this.empPosition;
	}

	public void setEmpPosition(String empPosition) {
		this.empPosition = empPosition;
	}

	@Column(name = "PARENT_POSITION", length = 200)
	public String getParentPosition() {
		return this.parentPosition;
	}

	public void setParentPosition(String parentPosition) {
		this.parentPosition = parentPosition;
	}

	@Column(name = "EMP_MANAGER", length = 500)
	public String getEmpManager() {
		return this.empManager;
	}

	public void setEmpManager(String empManager) {
		this.empManager = empManager;
	}

	@Column(name = "EMP_EN_NAME", length = 200)
	public String getEmpEnName() {
		return this.empEnName;
	}

	public void setEmpEnName(String empEnName) {
		this.empEnName = empEnName;
	}

	@Column(name = "FORMER_NAME", length = 200)
	public String getFormerName() {
		return this.formerName;
	}

	public void setFormerName(String formerName) {
		this.formerName = formerName;
	}

	@Column(name = "NAME_PINYIN", length = 200)
	public String getNamePinyin() {
		return this.namePinyin;
	}

	public void setNamePinyin(String namePinyin) {
		this.namePinyin = namePinyin;
	}

	@Column(name = "GENDER", length = 50)
	public String getGender() {
		return this.gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	@Column(name = "NATION", length = 100)
	public String getNation() {
		return this.nation;
	}

	public void setNation(String nation) {
		this.nation = nation;
	}

	@Column(name = "IDENTITY_CARD", length = 100)
	public String getIdentityCard() {
		// The identity card, email, mobile and telephone values are stored as plain text. This
		// mapping runs no format or uniqueness check on them.
		return this.identityCard;
	}

	public void setIdentityCard(String identityCard) {
		this.identityCard = identityCard;
	}

	@Column(name = "JOB_NUMBER", length = 100)
	public String getJobNumber() {
		return this.jobNumber;
	}

	public void setJobNumber(String jobNumber) {
		this.jobNumber = jobNumber;
	}

	@Column(name = "EMAIL", length = 200)
	public String getEmail() {
		return this.email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	@Column(name = "MOBILE", length = 100)
	public String getMobile() {
		return this.mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	@Column(name = "TELEPHONE", length = 100)
	public String getTelephone() {
		return this.telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	@Column(name = "ADDRESS", length = 500)
	public String getAddress() {
		return this.address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	@Column(name = "COMPANY_NUM", length = 100)
	public String getCompanyNum() {
		return this.companyNum;
	}

	public void setCompanyNum(String companyNum) {
		this.companyNum = companyNum;
	}

	@Column(name = "DATES_EMPLOYED", length = 100)
	public String getDatesEmployed() {
		// The employment and departure dates are strings rather than timestamps, so no date
		// parsing happens and comparisons on these columns are textual. They only sort in date
		// order if every value uses one fixed format.
		return this.datesEmployed;
	}

	public void setDatesEmployed(String datesEmployed) {
		this.datesEmployed = datesEmployed;
	}

	@Column(name = "DEPARTURE_TIME", length = 100)
	public String getDepartureTime() {
		return this.departureTime;
	}

	public void setDepartureTime(String departureTime) {
		this.departureTime = departureTime;
	}

	@Column(name = "LDAP_UID", length = 200)
	public String getLdapUid() {
		// The LDAP account, base DN and bound source id are independent columns. Setting one does
		// not clear or update the others.
		return this.ldapUid;
	}

	public void setLdapUid(String ldapUid) {
		this.ldapUid = ldapUid;
	}

	@Column(name = "LDAP_NAME", length = 500)
	public String getLdapName() {
		return this.ldapName;
	}

	public void setLdapName(String ldapName) {
		this.ldapName = ldapName;
	}

	@Column(name = "BIND_LDAP_SOURCE", length = 100)
	public String getBindLdapSource() {
		return this.bindLdapSource;
	}

	public void setBindLdapSource(String bindLdapSource) {
		this.bindLdapSource = bindLdapSource;
	}

	@Column(name = "TENENT_ID", length = 100)
	public String getTenentId() {
		// The tenant id is stored as text, and the entity applies no tenant filtering itself.
		return this.tenentId;
	}

	public void setTenentId(String tenentId) {
		this.tenentId = tenentId;
	}

	@Type(type = "com.taldelor.smartforms.hiextype.OracleXmlType")
	@Column(name = "EXPANSION_ATTR", columnDefinition = "XMLTYPE")
	public Document getExpansionAttr() {
		// Returns the Document object the entity holds, not a copy, so edits made to it change
		// this entity's state.
		return this.expansionAttr;
	}

	public void setExpansionAttr(Document expansionAttr) {
		this.expansionAttr = expansionAttr;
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
