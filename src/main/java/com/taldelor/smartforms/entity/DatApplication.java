/*
 * JPA entity for DAT_APPLICATION. An application is the parent of form definitions, ACL entries,
 * documents, data views and subform definitions. Each child kind is a lazy one-to-many set mapped
 * by the child's datApplication field, so the children own the foreign key. Form definitions
 * cascade only removal, while the other four sets cascade all operations. Deleting an application
 * therefore removes every child kind, but persisting or merging it does not reach form
 * definitions. All five sets carry JsonIgnore, so JSON output holds only scalar columns plus the
 * unstored creatorName.
 */
package com.taldelor.smartforms.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * DatApplication entity.
 */
@Entity
@Table(name = "DAT_APPLICATION")
public class DatApplication implements Serializable {

	// Fields
	private String appId;
	private String appName;
	private String appTitle;
	private Timestamp createTime;
	private String creator;
	/**
	 * Not persisted, because its getter is marked Transient; callers fill it for display.
	 */
	private String creatorName;
	private String updateBy;
	private Timestamp updateTime;
	private String appTag;
	/**
	 * Each child set starts as an empty HashSet, so a new object's getters return an empty set
	 * instead of null. A setter or the full constructor can still put null in its place.
	 */
	private Set<DetFormDefine> detFormDefines = new HashSet<DetFormDefine>(0);
	private Set<DatAppAcl> datAppAcls = new HashSet<DatAppAcl>(0);
	private Set<DatDocument> datDocuments = new HashSet<DatDocument>(0);
	private Set<DetDataView> detDataViews = new HashSet<DetDataView>(0);
	private Set<DetSubformDefine> detSubformDefines = new HashSet<DetSubformDefine>(0);

	// Constructors
	/** default constructor */
	public DatApplication() {
	}

	/** minimal constructor */
	public DatApplication(String appId, String appName) {
		// Sets only the two columns declared not nullable, APP_ID and APP_NAME.
		this.appId = appId;
		this.appName = appName;
	}

	/** full constructor */
	public DatApplication(String appId, String appName, String appTitle,
			Timestamp createTime, String creator,
			Set<DetFormDefine> detFormDefines, Set<DatAppAcl> datAppAcls,
			Set<DatDocument> datDocuments, Set<DetDataView> detDataViews) {
		// Leaves updateBy, updateTime, appTag and creatorName null. detSubformDefines keeps its
		// initial empty set.
		this.appId = appId;
		this.appName = appName;
		this.appTitle = appTitle;
		this.createTime = createTime;
		this.creator = creator;
		this.detFormDefines = detFormDefines;
		this.datAppAcls = datAppAcls;
		this.datDocuments = datDocuments;
		this.detDataViews = detDataViews;
	}

	// Property accessors
	@Id
	@Column(name = "APP_ID", unique = true, nullable = false, length = 100)
	public String getAppId() {
		return this.appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	@Column(name = "APP_NAME", nullable = false, length = 100)
	public String getAppName() {
		return this.appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	@Column(name = "APP_TITLE", length = 100)
	public String getAppTitle() {
		return this.appTitle;
	}

	public void setAppTitle(String appTitle) {
		this.appTitle = appTitle;
	}

	@Column(name = "CREATE_TIME", length = 7)
	public Timestamp getCreateTime() {
		return this.createTime;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}

	@Column(name = "CREATOR", length = 100)
	public String getCreator() {
		return this.creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	/**
	 * Only REMOVE cascades here. Saving or merging an application does not save or merge its form
	 * definitions; each one needs its own save.
	 */
	@JsonIgnore
	@OneToMany(cascade = CascadeType.REMOVE, fetch = FetchType.LAZY, mappedBy = "datApplication")
	public Set<DetFormDefine> getDetFormDefines() {
		return this.detFormDefines;
	}

	public void setDetFormDefines(Set<DetFormDefine> detFormDefines) {
		this.detFormDefines = detFormDefines;
	}

	/**
	 * CascadeType.ALL carries persist, merge, remove, refresh and detach through to the ACL
	 * entries.
	 */
	@JsonIgnore
	@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, mappedBy = "datApplication")
	public Set<DatAppAcl> getDatAppAcls() {
		return this.datAppAcls;
	}

	public void setDatAppAcls(Set<DatAppAcl> datAppAcls) {
		this.datAppAcls = datAppAcls;
	}

	/**
	 * Documents also cascade all operations, so removing an application also removes its
	 * documents.
	 */
	@JsonIgnore
	@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, mappedBy = "datApplication")
	public Set<DatDocument> getDatDocuments() {
		return this.datDocuments;
	}

	public void setDatDocuments(Set<DatDocument> datDocuments) {
		this.datDocuments = datDocuments;
	}

	/**
	 * Data views cascade all operations, just like the ACL and document sets.
	 */
	@JsonIgnore
	@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, mappedBy = "datApplication")
	public Set<DetDataView> getDetDataViews() {
		return this.detDataViews;
	}

	public void setDetDataViews(Set<DetDataView> detDataViews) {
		this.detDataViews = detDataViews;
	}
	
	/**
	 * Transient means Hibernate neither reads nor writes this value; it survives only while the
	 * object lives.
	 */
	@Transient
	public String getCreatorName() {
		return creatorName;
	}

	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}

	/**
	 * Subform definitions cascade all operations. The full constructor does not take this set.
	 */
	@JsonIgnore
	@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, mappedBy = "datApplication")
	public Set<DetSubformDefine> getDetSubformDefines() {
		return detSubformDefines;
	}

	public void setDetSubformDefines(Set<DetSubformDefine> detSubformDefines) {
		this.detSubformDefines = detSubformDefines;
	}
	@Column(name = "UPDATE_BY", length = 100)
	public String getUpdateBy() {
		return updateBy;
	}

	public void setUpdateBy(String updateBy) {
		this.updateBy = updateBy;
	}
	@Column(name = "UPDATE_TIME", length = 7)
	public Timestamp getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Timestamp updateTime) {
		this.updateTime = updateTime;
	}
	/**
	 * APP_TAG holds free text of up to 2000 characters.
	 */
	@Column(name = "APP_TAG", length = 2000)
	public String getAppTag() {
		return appTag;
	}

	public void setAppTag(String appTag) {
		this.appTag = appTag;
	}
	
}
