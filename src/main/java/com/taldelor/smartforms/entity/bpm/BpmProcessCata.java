/*
 * JPA entity for table BPM_PROCESS_CATA, one catalogue node with a name, an optional parent node
 * id and creation and update audit columns. The mapping annotations sit on the getters, so the
 * provider uses property access, and the three getters marked transient carry display names that a
 * caller fills in and that are never stored. Because the parent is held as a plain id string,
 * building the tree and resolving the parent name is left to the calling code.
 */
package com.taldelor.smartforms.entity.bpm;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * 流程目录实体 
 */
@SuppressWarnings("serial")
@Entity
@Table(name = "BPM_PROCESS_CATA")
public class BpmProcessCata  implements Serializable {

	/**
	 * Backing fields are unannotated; what gets persisted depends solely on the annotated getters
	 * below.
	 */
	private String cataId;
	private String cataName;
	private String parentCataId;
	private Timestamp createTime;
	private String creator;
	private Timestamp updateTime;
	private String updateBy;
	private String parentCataName;
	private String creatorName;
	private String updateByName;

	/**
	 * A no-argument constructor is needed so the persistence provider can create the entity when
	 * loading rows.
	 */
	public BpmProcessCata() {
	}

	/**
	 * Sets only the key, leaving every other field null.
	 */
	public BpmProcessCata(String cataId) {
		this.cataId = cataId;
	}

	/**
	 * Fills the seven persisted columns but leaves the three transient display names null.
	 */
	public BpmProcessCata(String cataId, String cataName, String parentCataId,
						  Timestamp createTime, String creator, Timestamp updateTime,
						  String updateBy) {
		this.cataId = cataId;
		this.cataName = cataName;
		this.parentCataId = parentCataId;
		this.createTime = createTime;
		this.creator = creator;
		this.updateTime = updateTime;
		this.updateBy = updateBy;
	}

	/**
	 * The key sits on the getter, and that is what selects property access for the whole entity.
	 */
	@Id
	@Column(name = "CATA_ID", unique = true, nullable = false, length = 100)
	public String getCataId() {
		return this.cataId;
	}

	public void setCataId(String cataId) {
		this.cataId = cataId;
	}

	@Column(name = "CATA_NAME", length = 100)
	public String getCataName() {
		return this.cataName;
	}

	public void setCataName(String cataName) {
		this.cataName = cataName;
	}

	/**
	 * Parent id is a plain string with no relationship mapping, so a null value, or one matching
	 * no row, is not rejected by the mapping.
	 */
	@Column(name = "PARENT_CATA_ID", length = 100)
	public String getParentCataId() {
		return this.parentCataId;
	}

	public void setParentCataId(String parentCataId) {
		this.parentCataId = parentCataId;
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
	 * Transient, so the value is neither read from nor written to the table and is lost when the
	 * entity is reloaded.
	 */
	@Transient
	public String getParentCataName() {
		return parentCataName;
	}

	public void setParentCataName(String parentCataName) {
		this.parentCataName = parentCataName;
	}
	
	@Transient
	public String getCreatorName() {
		return creatorName;
	}

	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}
	
	@Transient
	public String getUpdateByName() {
		return updateByName;
	}

	public void setUpdateByName(String updateByName) {
		this.updateByName = updateByName;
	}

}
