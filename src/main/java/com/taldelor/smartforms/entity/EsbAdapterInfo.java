/*
 * JPA entity for ESB_ADAPTER_INFO, one row per adapter. Each row holds the adapter's name, an
 * explanation, its URL, a username and password, and an ESB id, plus creator/updater audit fields.
 * All columns except the id may be null, and the class stores whatever the setters receive without
 * validating it. Column names keep the APDAPTER spelling, so they must match the table exactly.
 */
package com.taldelor.smartforms.entity;

import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * @className:EsbAdapterInfo
 * @description:esb适配器信息
 */
@Entity
@Table(name = "ESB_ADAPTER_INFO")
public class EsbAdapterInfo {
	
	/**
	 * The id is assigned by the caller, since no generator is declared. Field access applies, so
	 * queries use the field names shown here.
	 */
	@Id
	@Column(name = "APDAPTER_ID", unique = true, nullable = false, length = 100)
	private String adapterId;
	/**
	 * No length is given for this column or the next five, so schema generation uses the JPA
	 * default string length of 255.
	 */
	@Column(name = "APDAPTER_NAME")
	private String adapterName;
	@Column(name = "APDAPTER_EXPLAIN")
	private String adapterExplain;
	@Column(name = "APDAPTER_URL")
	private String adapterUrl;
	/**
	 * The field, getter and setter for the username and password use the apdapter spelling, while
	 * the other adapter fields use adapter. JPQL must refer to them as apdapterUserName and
	 * apdapterPwd.
	 */
	@Column(name = "APDAPTER_USERNAME")
	private String apdapterUserName;
	/**
	 * The setter stores the password string unchanged, and the getter returns it as stored.
	 */
	@Column(name = "APDAPTER_PWD")
	private String apdapterPwd;
	@Column(name = "APDAPTER_ESB_ID")
	private String adapterEsbId;
	
	@Column(name = "CREATE_TIME", length = 7)
	private Timestamp createTime;
	@Column(name = "CREATOR", length = 100)
	private String creator;
	@Column(name = "UPDATE_TIME", length = 7)
	private Timestamp updateTime;
	@Column(name = "UPDATE_BY", length = 100)
	private String updateBy;
	
	/**
	 * No-argument constructor used by JPA when loading rows.
	 */
	public EsbAdapterInfo(){}

	public String getAdapterEsbId() {
		return adapterEsbId;
	}

	public void setAdapterEsbId(String adapterEsbId) {
		this.adapterEsbId = adapterEsbId;
	}

	public String getAdapterId() {
		return adapterId;
	}
	public void setAdapterId(String adapterId) {
		this.adapterId = adapterId;
	}
	public String getAdapterName() {
		return adapterName;
	}
	public void setAdapterName(String adapterName) {
		this.adapterName = adapterName;
	}
	public String getAdapterExplain() {
		return adapterExplain;
	}
	public void setAdapterExplain(String adapterExplain) {
		this.adapterExplain = adapterExplain;
	}
	public String getAdapterUrl() {
		return adapterUrl;
	}
	public void setAdapterUrl(String adapterUrl) {
		this.adapterUrl = adapterUrl;
	}
	public String getApdapterUserName() {
		return apdapterUserName;
	}
	public void setApdapterUserName(String apdapterUserName) {
		this.apdapterUserName = apdapterUserName;
	}
	public String getApdapterPwd() {
		return apdapterPwd;
	}
	public void setApdapterPwd(String apdapterPwd) {
		this.apdapterPwd = apdapterPwd;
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
