/*
 * Maps one row of BPM_TEAMWORK_ROLE, a named group role whose members are kept as one JSON array
 * string. It also links to an exchange record by plain id and carries create and update audit
 * fields. The annotations sit on the getters, so JPA uses property access. The class neither
 * parses nor checks the member JSON; callers serialize the list before set and parse it after get.
 */
package com.taldelor.smartforms.entity.bpm;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Teamwork群组角色
 */
@Entity
@Table(name = "BPM_TEAMWORK_ROLE")
public class BpmTeamworkRole implements Serializable {

	// Fields

	private String twRoleId;
	/**
	 * The role name column holds up to 200 characters and has no unique constraint, so two roles
	 * may share a name.
	 */
	private String roleName;
	private String members;	// 成员，JSON数组
	private String exchangeRecordId;
	private String creator;
	private Timestamp createTime;
	private String updateBy;
	private Timestamp updateTime;

	// Property accessors

	@Id
	@Column(name = "TW_ROLE_ID", unique = true, nullable = false, length = 100)
	public String getTwRoleId() {
		return this.twRoleId;
	}

	public void setTwRoleId(String twRoleId) {
		this.twRoleId = twRoleId;
	}

	@Column(name = "ROLE_NAME", length = 200)
	public String getRoleName() {
		return this.roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	/**
	 * The whole member array must fit in 4000 characters once serialized. A large group can exceed
	 * that limit.
	 */
	@Column(name = "MEMBERS", length = 4000)
	public String getMembers() {
		return this.members;
	}

	public void setMembers(String members) {
		this.members = members;
	}

	/**
	 * This is a plain id string with no mapped association. Finding the related record takes a
	 * separate query on this value.
	 */
	@Column(name = "EXCHANGE_RECORD_ID", length = 100)
	public String getExchangeRecordId() {
		return this.exchangeRecordId;
	}

	public void setExchangeRecordId(String exchangeRecordId) {
		this.exchangeRecordId = exchangeRecordId;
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
