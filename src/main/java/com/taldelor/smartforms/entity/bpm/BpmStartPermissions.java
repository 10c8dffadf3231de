package com.taldelor.smartforms.entity.bpm;

import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * BpmStartPermissions entity.
 */
@Entity
@Table(name = "BPM_START_PERMISSIONS")
public class BpmStartPermissions {
	@Id
	@Column(name = "PERMISSION_ID", unique = true, nullable = false, length = 100)
	private String permissionId;
	@Column(name = "RIGHT_OBJECT_TYPE", length = 100)
	private String rightObjectType;
	@Column(name = "RIGHT_OBJECT_ID", length = 100)
	private String rightObjectId;
	@Column(name = "CREATE_TIME")
	private Timestamp createTime;
	@Column(name = "CREATOR", length = 100)
	private String creator;
	@Column(name = "UPDATETIME")
	private Timestamp updateTime;
	@Column(name = "UPDATE_BY", length = 100)
	private String updateBy;
	@Column(name = "SNAPSHOT_ID", length = 100)
	private String snapshotId;

	/**
	 * @return the permissionId
	 */
	public String getPermissionId() {
		return permissionId;
	}

	/**
	 * @param permissionId
	 *            the permissionId to set
	 */
	public void setPermissionId(String permissionId) {
		this.permissionId = permissionId;
	}

	/**
	 * @return the rightObjectType
	 */
	public String getRightObjectType() {
		return rightObjectType;
	}

	/**
	 * @param rightObjectType
	 *            the rightObjectType to set
	 */
	public void setRightObjectType(String rightObjectType) {
		this.rightObjectType = rightObjectType;
	}

	/**
	 * @return the rightObjectId
	 */
	public String getRightObjectId() {
		return rightObjectId;
	}

	/**
	 * @param rightObjectId
	 *            the rightObjectId to set
	 */
	public void setRightObjectId(String rightObjectId) {
		this.rightObjectId = rightObjectId;
	}

	/**
	 * @return the createTime
	 */
	public Timestamp getCreateTime() {
		return createTime;
	}

	/**
	 * @param createTime
	 *            the createTime to set
	 */
	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}

	/**
	 * @return the creator
	 */
	public String getCreator() {
		return creator;
	}

	/**
	 * @param creator
	 *            the creator to set
	 */
	public void setCreator(String creator) {
		this.creator = creator;
	}

	/**
	 * @return the updateTime
	 */
	public Timestamp getUpdateTime() {
		return updateTime;
	}

	/**
	 * @param updateTime
	 *            the updateTime to set
	 */
	public void setUpdateTime(Timestamp updateTime) {
		this.updateTime = updateTime;
	}

	/**
	 * @return the updateBy
	 */
	public String getUpdateBy() {
		return updateBy;
	}

	/**
	 * @param updateBy
	 *            the updateBy to set
	 */
	public void setUpdateBy(String updateBy) {
		this.updateBy = updateBy;
	}

	/**
	 * @return the snapshotId
	 */
	public String getSnapshotId() {
		return snapshotId;
	}

	/**
	 * @param snapshotId
	 *            the snapshotId to set
	 */
	public void setSnapshotId(String snapshotId) {
		this.snapshotId = snapshotId;
	}

}
