/*
 * JPA entity for table BPM_PROCESS_FOLLOW_MEMBER, one row per member of a follow entry that
 * records the process app id and process definition id being followed, the creation time and the
 * creator. The mapping annotations sit on the fields, so field access applies, and all columns
 * except the key are nullable.
 */
package com.taldelor.smartforms.entity.bpm;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 已关注的流程成员表
 *
 */
@Entity
@Table(name = "BPM_PROCESS_FOLLOW_MEMBER")
public class BpmProcessFollowMember implements Serializable{
	/**
	 * Caller-assigned string key of up to 100 characters; no generator is declared.
	 */
	@Id
	@Column(name = "FOLLOW_MEMBER_ID",unique = true, nullable = false, length = 100 )
	private String followMemberId;
    
	/**
	 * Plain string reference with no relationship mapping, so nothing checks that the follow entry
	 * exists and rows are not removed along with it.
	 */
	@Column(name = "FOLLOW_ID",length = 100)
	private String followId;
	
	/**
	 * The table declares no unique constraint across these columns, so the same app and process
	 * definition can be stored twice under one follow id.
	 */
	@Column(name = "FOLLOW_PROCESS_APP_ID",length = 100)
    private String followProcessAppId;
	
	@Column(name = "FOLLOW_BPD_ID",length = 100)
    private String followBpdId;
	
    @Column(name = "CREATE_TIME",length = 7)
    private Timestamp createTime;
    
    @Column(name = "CREATOR",length = 100)
    private String creator;

	public String getFollowMemberId() {
		return followMemberId;
	}

	public void setFollowMemberId(String followMemberId) {
		this.followMemberId = followMemberId;
	}

	public String getFollowId() {
		return followId;
	}

	public void setFollowId(String followId) {
		this.followId = followId;
	}

	public String getFollowProcessAppId() {
		return followProcessAppId;
	}

	public void setFollowProcessAppId(String followProcessAppId) {
		this.followProcessAppId = followProcessAppId;
	}

	public String getFollowBpdId() {
		return followBpdId;
	}

	public void setFollowBpdId(String followBpdId) {
		this.followBpdId = followBpdId;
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

}
