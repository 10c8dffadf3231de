/*
 * Saves email notification records and finds the latest one for a notification id, recipients and
 * document id. Both create methods set a random UUID-based record id and the current time before
 * saving through the inherited gdao, and getLatestRecord picks the newest row by that time.
 */
package com.taldelor.smartforms.service.bpm;

import com.taldelor.smartforms.entity.bpm.BpmEmailNotificationRecord;
import com.taldelor.smartforms.service.BaseDataService;

import java.sql.Timestamp;
import java.util.List;
import java.util.UUID;

import org.springframework.stereotype.Service;

/**
 * 
 *  Project name:smartforms<br>
 *  Package name:com.taldelor.smartforms.service.bpm<br> 
 */
@Service
public class BpmEmailNotificationRecordService extends BaseDataService{
	
	/**
	 * Queries rows whose createTime equals the newest createTime among records matching all three
	 * arguments, which fill the three placeholders in order.
	 */
	public BpmEmailNotificationRecord getLatestRecord(String enId,String recipients,String documentId) {
		String hql="from BpmEmailNotificationRecord where "+
				" createTime=(select max(createTime) from BpmEmailNotificationRecord where enId=? "
				+ "and recipients=? and documentId=?)";
		List<BpmEmailNotificationRecord> records=gdao.queryHQL(hql, enId,recipients,documentId);
		// Returns null when nothing matches; if several rows share that time, the first one
		// returned is used.
		if(records.isEmpty()) {
			return null;
		}else {
			return records.get(0);
		}
	}
	
	public void create(String recipients,String title,String content,String enId,String documentId) {
		BpmEmailNotificationRecord record=new BpmEmailNotificationRecord();
		record.setContent(content);
		record.setEnId(enId);
		record.setRecipients(recipients);
		record.setTitle(title);
		record.setDocumentId(documentId);
		record.setCreateTime(new Timestamp(System.currentTimeMillis()));
		record.setRecordId("emailRecord:"+UUID.randomUUID().toString());
		gdao.save(record);
	}
	
	/**
	 * 创建邮箱发送记录
	 * @param bpmEmailRecord
	 */
	public void create(BpmEmailNotificationRecord bpmEmailRecord) {
		// Overwrites any id or creation time already set on the passed record; its other fields
		// are saved as given.
		bpmEmailRecord.setRecordId("emailRecord:"+UUID.randomUUID().toString());
		bpmEmailRecord.setCreateTime(new Timestamp(System.currentTimeMillis()));
		gdao.save(bpmEmailRecord);
	}

}
