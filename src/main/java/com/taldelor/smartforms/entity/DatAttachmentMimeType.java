/*
 * JPA entity for DAT_ATTACHMENT_MIME_TYPE. Each row pairs a file extension with a MIME type string
 * and is keyed by MIME_ID. Only the id is required.
 */
package com.taldelor.smartforms.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * DatAttachmentMimeType entity.
 */
@Entity
@Table(name = "DAT_ATTACHMENT_MIME_TYPE")
public class DatAttachmentMimeType implements Serializable {

	// Fields

	private String mimeId;
	private String fileExtName;
	private String mimeType;

	// Constructors

	/** default constructor */
	public DatAttachmentMimeType() {
	}

	/** minimal constructor */
	public DatAttachmentMimeType(String mimeId) {
		// Sets only the id; the extension and MIME type columns are nullable and stay null.
		this.mimeId = mimeId;
	}

	/** full constructor */
	public DatAttachmentMimeType(String mimeId, String fileExtName,
			String mimeType) {
		this.mimeId = mimeId;
		this.fileExtName = fileExtName;
		this.mimeType = mimeType;
	}

	// Property accessors
	@Id
	@Column(name = "MIME_ID", unique = true, nullable = false, length = 100)
	public String getMimeId() {
		return this.mimeId;
	}

	public void setMimeId(String mimeId) {
		this.mimeId = mimeId;
	}

	/**
	 * No uniqueness is declared on FILE_EXT_NAME, so the mapping does not stop two rows from
	 * sharing an extension.
	 */
	@Column(name = "FILE_EXT_NAME", length = 100)
	public String getFileExtName() {
		return this.fileExtName;
	}

	public void setFileExtName(String fileExtName) {
		this.fileExtName = fileExtName;
	}

	/**
	 * MIME_TYPE allows up to 1000 characters.
	 */
	@Column(name = "MIME_TYPE", length = 1000)
	public String getMimeType() {
		return this.mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

}
