/*
 * Stores one diagram's data as a JPA entity mapped to BPM_PROCESS_USER_DIAGRAM and keyed by the
 * string DIAGRAM_ID. The annotations sit on the fields, so the provider uses field access, and the
 * getters and setters are plain pass-throughs it does not need. The snapshot, BPD and process-app
 * ids are plain string columns named like those of the snapshot entity. No JPA association is
 * declared, so any link between the two entities rests on matching values only.
 */
package com.taldelor.smartforms.entity.bpm;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * BpmProcessUserDiagram entity.
 */
@Entity
@Table(name = "BPM_PROCESS_USER_DIAGRAM")
public class BpmProcessUserDiagram implements Serializable {

	// Fields

	@Id
	@Column(name = "DIAGRAM_ID", unique = true, nullable = false, length = 100)
	private String diagramId;
	/**
	 * columnDefinition = "CLOB" makes generated DDL use that literal type, so the diagram text has
	 * no length cap here, but the target database must understand the type name.
	 */
	@Column(name = "DIAGRAM_DATA", columnDefinition = "CLOB")
	private String diagramData;
	@Column(name = "SNAPSHOT_ID", length = 100)
	private String snapshotId;
	@Column(name = "BPD_ID", length = 100)
	private String bpdId;
	@Column(name = "PROCESS_APP_ID", length = 100)
	private String processAppId;
	@Column(name = "CREATE_TIME", length = 7)
	private Timestamp createTime;
	@Column(name = "CREATOR", length = 100)
	private String creator;
	@Column(name = "UPDATE_TIME", length = 7)
	private Timestamp updateTime;
	@Column(name = "UPDATE_BY", length = 100)
	private String updateBy;
	@Column(name = "DIAGRAM_ALT_NAME", length = 200)
	private String diagramAltName;
	@Column(name = "PARENT_NODE_BPD_ID", length = 100)
	private String parentNodeBpdId;
	/**
	 * The Java property is langResVer while the column is LANGRES_VERSION, so JPQL uses the
	 * property name and native SQL uses the column name.
	 */
	@Column(name = "LANGRES_VERSION", length = 100)
	private String langResVer;
	@Column(name = "SNAPSHOT_UID", length = 100)
	private String snapshotUid;

	/**
	 * This public no-arg constructor leaves every field null; JPA needs it to create instances
	 * when loading rows.
	 */
	public BpmProcessUserDiagram() {
		super();
	}

	public String getDiagramId() {
		return this.diagramId;
	}

	public void setDiagramId(String diagramId) {
		this.diagramId = diagramId;
	}

	public String getDiagramData() {
		return this.diagramData;
	}

	public void setDiagramData(String diagramData) {
		this.diagramData = diagramData;
	}

	public String getSnapshotId() {
		return this.snapshotId;
	}

	public void setSnapshotId(String snapshotId) {
		this.snapshotId = snapshotId;
	}

	public String getBpdId() {
		return this.bpdId;
	}

	public void setBpdId(String bpdId) {
		this.bpdId = bpdId;
	}

	public String getProcessAppId() {
		return this.processAppId;
	}

	public void setProcessAppId(String processAppId) {
		this.processAppId = processAppId;
	}

	public Timestamp getCreateTime() {
		return this.createTime;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}

	public String getCreator() {
		return this.creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getUpdateBy() {
		return this.updateBy;
	}

	public void setUpdateBy(String updateBy) {
		this.updateBy = updateBy;
	}

	public Timestamp getUpdateTime() {
		return this.updateTime;
	}

	public void setUpdateTime(Timestamp updateTime) {
		this.updateTime = updateTime;
	}

	public String getDiagramAltName() {
		return diagramAltName;
	}

	public void setDiagramAltName(String diagramAltName) {
		this.diagramAltName = diagramAltName;
	}

	public String getParentNodeBpdId() {
		return parentNodeBpdId;
	}

	public void setParentNodeBpdId(String parentNodeBpdId) {
		this.parentNodeBpdId = parentNodeBpdId;
	}

	public String getLangResVer() {
		return this.langResVer;
	}

	public void setLangResVer(String langResVer) {
		this.langResVer = langResVer;
	}

	public String getSnapshotUid() {
		return this.snapshotUid;
	}

	public void setSnapshotUid(String snapshotUid) {
		this.snapshotUid = snapshotUid;
	}

}
