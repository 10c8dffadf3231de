/*
 * Maps one stored Groovy script to a row of DET_GROOVY_SCRIPT. It holds a class name, a type, the
 * script source in a CLOB, a description and audit columns, using property access. It also has two
 * transient name fields. The entity only holds the text, and compiling or running it happens
 * elsewhere.
 */
package com.taldelor.smartforms.entity;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Groovy脚本
 */
@Entity
@Table(name = "DET_GROOVY_SCRIPT")
public class DetGroovyScript implements Serializable {

	/**
	 * Primary key assigned by the caller.
	 */
	private String groovyId;
	private String className;
	private String groovyType;
	private String groovyScript;
	private String description;
	private Timestamp createTime;
	private String creator;
	private Timestamp updateTime;
	private String updateBy;
	private String creatorName;
	private String updateByName;

	public DetGroovyScript() {
	}

	@Id
	@Column(name = "GROOVY_ID", unique = true, nullable = false, length = 100)
	public String getGroovyId() {
		return this.groovyId;
	}

	public void setGroovyId(String groovyId) {
		this.groovyId = groovyId;
	}

	/**
	 * No uniqueness is declared, so two rows may carry the same class name.
	 */
	@Column(name = "CLASS_NAME", length = 200)
	public String getClassName() {
		return this.className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	@Column(name = "GROOVY_TYPE", length = 50)
	public String getGroovyType() {
		return this.groovyType;
	}

	public void setGroovyType(String groovyType) {
		this.groovyType = groovyType;
	}

	/**
	 * The full script source. CLOB avoids a length limit, and the type name goes straight into
	 * generated DDL.
	 */
	@Column(name = "GROOVY_SCRIPT", columnDefinition = "CLOB")
	public String getGroovyScript() {
		return this.groovyScript;
	}

	public void setGroovyScript(String groovyScript) {
		this.groovyScript = groovyScript;
	}

	@Column(name = "DESCRIPTION", length = 500)
	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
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

	@Column(name = "UPDATE_TIME", length = 7)
	public Timestamp getUpdateTime() {
		return this.updateTime;
	}

	public void setUpdateTime(Timestamp updateTime) {
		this.updateTime = updateTime;
	}

	@Column(name = "UPDATE_BY", length = 100)
	public String getUpdateBy() {
		return this.updateBy;
	}

	public void setUpdateBy(String updateBy) {
		this.updateBy = updateBy;
	}

	/**
	 * Not persisted. Callers fill these for display next to creator and updateBy.
	 */
	@Transient
	public String getCreatorName() {
		return this.creatorName;
	}

	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}

	@Transient
	public String getUpdateByName() {
		return this.updateByName;
	}

	public void setUpdateByName(String updateByName) {
		this.updateByName = updateByName;
	}
}
