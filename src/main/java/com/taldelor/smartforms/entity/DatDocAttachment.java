/*
 * Maps each row of DAT_DOC_ATTACHMENT to a JPA entity, one instance per attachment id. The mapping
 * annotations sit on the getters, so the persistence provider reads and writes state through the
 * getter and setter pairs. Any logic added to a setter therefore also runs when rows are loaded.
 * DOCUMENT_ID is a plain string column with a non-unique index, so many attachments can share one
 * document id and look-ups by that id can use the index. Four properties are @Transient and live
 * only in memory.
 */
package com.taldelor.smartforms.entity;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * 数据文档附件
 */
@Entity
@Table(name = "DAT_DOC_ATTACHMENT", indexes = { @Index(columnList = "DOCUMENT_ID", unique = false) })
public class DatDocAttachment implements Serializable {

	private String attachmentId;
	// Holds the document id as text only, with no declared relation, so JPA neither checks that
	// the document exists nor cascades anything to or from it.
	private String documentId;
	private String attachmentName;
	private String fileName;
	private String fileExt;
	// A boxed Long, so an unknown size can stay null instead of being forced to 0; it is kept
	// apart from the string fileSizeView, and neither is derived from the other here.
	private Long fileSize;
	private String filePath;
	private String attachmentFolder;
	private String attachmentVersion;
	private Timestamp createTime;
	private String creator;
	private Timestamp updateTime;
	private String updateBy;
	// This field and the three below it back @Transient getters, so they are never saved or
	// loaded; on a freshly queried entity all four are null until code sets them.
	private String creatorName;
	private String updateByName;
	private String delDisplay;
	private String fileSizeView;

	public DatDocAttachment() {
	}

	// There is no @GeneratedValue, so the caller must assign this id, at most 100 characters,
	// before persisting; a null id cannot be stored because the column is NOT NULL.
	@Id
	@Column(name = "ATTACHMENT_ID", unique = true, nullable = false, length = 100)
	public String getAttachmentId() {
		return this.attachmentId;
	}

	public void setAttachmentId(String attachmentId) {
		this.attachmentId = attachmentId;
	}

	@Column(name = "DOCUMENT_ID", length = 100)
	public String getDocumentId() {
		return this.documentId;
	}

	public void setDocumentId(String documentId) {
		this.documentId = documentId;
	}

	@Column(name = "ATTACHMENT_NAME", length = 500)
	public String getAttachmentName() {
		return this.attachmentName;
	}

	public void setAttachmentName(String attachmentName) {
		this.attachmentName = attachmentName;
	}

	@Column(name = "FILE_NAME", length = 500)
	public String getFileName() {
		return this.fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	@Column(name = "FILE_EXT", length = 50)
	public String getFileExt() {
		return this.fileExt;
	}

	public void setFileExt(String fileExt) {
		this.fileExt = fileExt;
	}

	@Column(name = "FILE_SIZE", precision = 19, scale = 0)
	public Long getFileSize() {
		return this.fileSize;
	}

	public void setFileSize(Long fileSize) {
		this.fileSize = fileSize;
	}

	// Allows up to 1000 characters, twice FILE_NAME's 500; the setter checks nothing, so an
	// over-long path only fails when written to the column.
	@Column(name = "FILE_PATH", length = 1000)
	public String getFilePath() {
		return this.filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	@Column(name = "ATTACHMENT_FOLDER", length = 200)
	public String getAttachmentFolder() {
		return this.attachmentFolder;
	}

	public void setAttachmentFolder(String attachmentFolder) {
		this.attachmentFolder = attachmentFolder;
	}

	@Column(name = "ATTACHMENT_VERSION", length = 50)
	public String getAttachmentVersion() {
		return this.attachmentVersion;
	}

	public void setAttachmentVersion(String attachmentVersion) {
		this.attachmentVersion = attachmentVersion;
	}

	// java.sql.Timestamp is mapped directly, so unlike the java.util.Date properties of the rule
	// entities it needs no @Temporal annotation.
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

	// Not persisted: code that shows a display name next to the CREATOR id has to fill this after
	// loading.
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

	@Transient
	public String getDelDisplay() {
		return this.delDisplay;
	}

	public void setDelDisplay(String delDisplay) {
		this.delDisplay = delDisplay;
	}

	// Not persisted and not computed from fileSize here; it stays null unless code sets it.
	@Transient
	public String getFileSizeView() {
		return this.fileSizeView;
	}

	public void setFileSizeView(String fileSizeView) {
		this.fileSizeView = fileSizeView;
	}
}
