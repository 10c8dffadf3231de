/*
 * JPA entity for table BPM_PROC_ACTY_META_ORGANIZER, linking a process activity configuration id
 * to an object given by a type and an id, with a further type column. Unlike the other entities in
 * this package, it does not implement Serializable.
 */
package com.taldelor.smartforms.entity.bpm;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/*
 * @func 流程活动配置表中的流程对象和组织交互表
 * */
@Entity
@Table(name = "BPM_PROC_ACTY_META_ORGANIZER")
public class BpmProcActyMetaOrganizer {
	/**
	 * Caller-assigned string key, declared unique and non-null.
	 */
	@Id
	@Column(name = "META_ORG_ID", length = 100, nullable = false, unique = true)
	private String metaOrgId;
	@Column(name = "OBJECT_TYPE", length = 100)
	private String objectType;
	@Column(name = "OBJECT_ID", length = 100)
	private String objectId;
	/**
	 * Plain string reference with no relationship mapping, so nothing at the JPA level checks that
	 * the configuration row exists.
	 */
	@Column(name = "PROC_ACTY_META_ID", length = 100)
	private String procActyMetaId;
	/**
	 * Maps the column named TYPE, separate from OBJECT_TYPE.
	 */
	@Column(name = "TYPE", length = 100)
	private String type;
	public String getMetaOrgId() {
		return metaOrgId;
	}
	public void setMetaOrgId(String metaOrgId) {
		this.metaOrgId = metaOrgId;
	}
	public String getObjectType() {
		return objectType;
	}
	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}
	public String getObjectId() {
		return objectId;
	}
	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getProcActyMetaId() {
		return procActyMetaId;
	}
	public void setProcActyMetaId(String procActyMetaId) {
		this.procActyMetaId = procActyMetaId;
	}
}
