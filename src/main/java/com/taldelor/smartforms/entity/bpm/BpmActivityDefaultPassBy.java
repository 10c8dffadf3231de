/*
 * Maps one row of BPM_ACTIVITY_DEFAULT_PASS_BY, a default recipient configured for an activity, to
 * a JPA entity accessed through its getters. The owning activity is stored as a plain string key
 * in ACTIVITY_ID rather than a mapped association, so loading a row does not load the activity and
 * no cascade is declared. The class declares no serialVersionUID, so the serialization runtime
 * derives one from the class shape, and adding or removing members changes it.
 */
package com.taldelor.smartforms.entity.bpm;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 流程环节默认传阅（抄阅）设置
 */
@Entity
@Table(name = "BPM_ACTIVITY_DEFAULT_PASS_BY")
public class BpmActivityDefaultPassBy implements Serializable {

	// Fields

	private String defPassById;
	private String bpmActivityMeta;	// 所属环节ID（BpmActivityMeta.activityId）
	private String organizeType;	// 传阅对象类型：employee/department/role
	private String organizeObjId;
	private String title;
	private String content;
	private String dynamic;
	private String creator;
	private Timestamp createTime;

	// Property accessors

	@Id
	@Column(name = "DEF_PASS_BY_ID", unique = true, nullable = false, length = 100)
	public String getDefPassById() {
		return this.defPassById;
	}

	/**
	 * No generator is declared; the caller assigns the key before saving.
	 */
	public void setDefPassById(String defPassById) {
		this.defPassById = defPassById;
	}

	@Column(name = "ACTIVITY_ID", length = 100)
	public String getBpmActivityMeta() {
		return this.bpmActivityMeta;
	}

	/**
	 * Setting this id points the default at another activity; nothing in this class checks that
	 * the activity exists.
	 */
	public void setBpmActivityMeta(String bpmActivityMeta) {
		this.bpmActivityMeta = bpmActivityMeta;
	}

	/**
	 * Stored unchecked; nothing in this class limits it to the three listed kinds.
	 */
	@Column(name = "ORGANIZE_TYPE", length = 50)
	public String getOrganizeType() {
		return this.organizeType;
	}

	public void setOrganizeType(String organizeType) {
		this.organizeType = organizeType;
	}

	@Column(name = "ORGANIZE_OBJ_ID", length = 100)
	public String getOrganizeObjId() {
		return this.organizeObjId;
	}

	public void setOrganizeObjId(String organizeObjId) {
		this.organizeObjId = organizeObjId;
	}

	@Column(name = "TITLE", length = 500)
	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Column(name = "CONTENT", length = 4000)
	public String getContent() {
		return this.content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Column(name = "DYNAMIC", length = 2000)
	public String getDynamic() {
		return this.dynamic;
	}

	public void setDynamic(String dynamic) {
		this.dynamic = dynamic;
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
}
