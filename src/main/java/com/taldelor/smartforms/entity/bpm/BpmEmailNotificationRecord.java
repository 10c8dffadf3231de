/*
 * Maps BPM_EMAIL_NOTIFICATION_RECORD rows with field access, each holding one email's sender,
 * recipient, copy and blind-copy lists, title and content. Ids tie each row to a document, a meta
 * record, a task info row and EN_ID. All links are bare strings with no JPA association, so
 * related rows are fetched separately by id.
 */
package com.taldelor.smartforms.entity.bpm;

import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name="BPM_EMAIL_NOTIFICATION_RECORD")
public class BpmEmailNotificationRecord {

    /**
     * No generator is declared, so the caller supplies this key.
     */
    @Id
    @Column(name = "RECORD_ID", unique = true, nullable = false, length = 100)
    private String recordId;

    @Column(name = "EN_ID", length = 100)
    private String enId;

    /**
     * Unlike the timestamp columns elsewhere, no length is given here, which makes no difference
     * because length applies only to strings.
     */
    @Column(name = "CREATE_TIME")
    private Timestamp createTime;

    /**
     * Several addresses share one string of up to 2000 characters, the writer decides how they are
     * joined, and a longer joined list may not fit the column.
     */
    @Column(name="RECIPIENTS", length = 2000)
    private String recipients;

    /**
     * Title allows 400 characters and content 1000, so a schema generated from this mapping holds
     * at most those lengths.
     */
    @Column(name = "TITLE", length = 400)
    private String title;

    @Column(name = "CONTENT", length = 1000)
    private String content;

    @Column(name = "DOCUMENT_ID", length = 100)
    private String documentId;

    @Column(name = "META_ID", length = 100)
    private String metaId;

    @Column(name = "SEND_TYPE", length = 100)
    private String sendType;

    @Column(name = "COPY_TO", length = 2000)
    private String copyTo;

    @Column(name = "BC_COPY_TO", length = 2000)
    private String bcCopyTo;

    @Column(name = "SEND_FROM", length = 100)
    private String sendFrom;

    /**
     * The field name is bpmTaskInfoId while the column is BPM_TASKINFO_ID, so JPQL queries use the
     * field name and native SQL uses the column name.
     */
    @Column(name = "BPM_TASKINFO_ID", length = 100)
    private String bpmTaskInfoId;

    /**
     * This column has the same 2000-character limit as the recipient and copy columns.
     */
    @Column(name = "ASSIGN_TO", length = 2000)
    private String assignTo;

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public String getEnId() {
        return enId;
    }

    public void setEnId(String enId) {
        this.enId = enId;
    }

    public Timestamp getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Timestamp createTime) {
        this.createTime = createTime;
    }

    public String getRecipients() {
        return recipients;
    }

    public void setRecipients(String recipients) {
        this.recipients = recipients;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDocumentId() {
        return documentId;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    public String getMetaId() {
        return metaId;
    }

    public void setMetaId(String metaId) {
        this.metaId = metaId;
    }

    public String getSendType() {
        return sendType;
    }

    public void setSendType(String sendType) {
        this.sendType = sendType;
    }

    public String getCopyTo() {
        return copyTo;
    }

    public void setCopyTo(String copyTo) {
        this.copyTo = copyTo;
    }

    public String getBcCopyTo() {
        return bcCopyTo;
    }

    public void setBcCopyTo(String bcCopyTo) {
        this.bcCopyTo = bcCopyTo;
    }

    public String getSendFrom() {
        return sendFrom;
    }

    public void setSendFrom(String sendFrom) {
        this.sendFrom = sendFrom;
    }

    public String getBpmTaskInfoId() {
        return bpmTaskInfoId;
    }

    public void setBpmTaskInfoId(String bpmTaskInfoId) {
        this.bpmTaskInfoId = bpmTaskInfoId;
    }

    public String getAssignTo() {
        return assignTo;
    }

    public void setAssignTo(String assignTo) {
        this.assignTo = assignTo;
    }
}
