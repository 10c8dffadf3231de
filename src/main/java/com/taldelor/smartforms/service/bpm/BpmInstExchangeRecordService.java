/*
 * Reads, creates and deletes BPM instance exchange records through the inherited gdao. Records are
 * listed by document id or by instance id. The paged lists are ordered by createTime and write the
 * total match count into the caller's AtomicLong. The unpaged lists use query-by-example. Empty
 * lists and missing loads are logged as warnings. create assigns a prefixed random UUID and the
 * current time before saving. delete removes whichever of the given ids exist and returns a text
 * summary of them.
 */
package com.taldelor.smartforms.service.bpm;

import com.taldelor.smartforms.entity.bpm.BpmInstanceExchangeRecord;
import com.taldelor.smartforms.service.BaseDataService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class BpmInstExchangeRecordService extends BaseDataService {

	private static final Logger LOG = LoggerFactory
			.getLogger(BpmInstExchangeRecordService.class);

	/**
	 * ttlCount is an out-parameter: a second, unpaged count query fills it so the caller can work
	 * out the number of pages, while page and rows go straight to gdao.findByPage.
	 */
	public List<BpmInstanceExchangeRecord> listAll(String documentId,int page,int rows,AtomicLong ttlCount) {
		List<BpmInstanceExchangeRecord> reclist = gdao
				.findByPage("from BpmInstanceExchangeRecord where documentId=?  order by createTime", page,rows,documentId);
		long count = gdao.count("from BpmInstanceExchangeRecord where documentId=? ", new Object[]{documentId});
		ttlCount.set(count);
		if (reclist.isEmpty()) {
			LOG.warn("找不到流转记录！documentId: {}",documentId);
		}
		return reclist;
	}
	public List<BpmInstanceExchangeRecord> listAll(String documentId) {
		BpmInstanceExchangeRecord examRecord=new BpmInstanceExchangeRecord();
		examRecord.setDocumentId(documentId);
		// Query by example with only documentId set on the probe record; unlike the paged variant,
		// no sort order is requested.
		List<BpmInstanceExchangeRecord> reclist = gdao.findExample(examRecord);
		if (reclist.isEmpty()) {
			LOG.warn("找不到流转记录！documentId: {}",documentId);
		}
		return reclist;
	}
	/**
	 * Same as the paged documentId lookup, but keyed on instanceId.
	 */
	public List<BpmInstanceExchangeRecord> listAllByInstId(String instanceId,int page,int rows,AtomicLong ttlCount) {
		List<BpmInstanceExchangeRecord> reclist = gdao
				.findByPage("from BpmInstanceExchangeRecord where instanceId=?  order by createTime",page,rows,instanceId);
		long count = gdao.count("from BpmInstanceExchangeRecord where instanceId=? ", new Object[]{instanceId});
		ttlCount.set(count);
		
		if (reclist.isEmpty()) {
			LOG.warn("找不到流转记录！instanceId: {}",instanceId);
		}
		return reclist;
	}
	public List<BpmInstanceExchangeRecord> listAllByInstId(String instanceId) {
		BpmInstanceExchangeRecord examRecord=new BpmInstanceExchangeRecord();
		examRecord.setInstanceId(instanceId);
		List<BpmInstanceExchangeRecord> reclist = gdao.findExample(examRecord);
		if (reclist.isEmpty()) {
			LOG.warn("找不到流转记录！instanceId: {}",instanceId);
		}
		return reclist;
	}
	/**
	 * Returns null after logging a warning if gdao.load finds nothing, so callers must check the
	 * result.
	 */
	public BpmInstanceExchangeRecord load(String recordId) {
		BpmInstanceExchangeRecord record=gdao.load(BpmInstanceExchangeRecord.class,recordId);
		if (record == null) {
			LOG.warn("找不到流转记录！recordId:"+recordId);
		}
		return record;
	}
	public String create(BpmInstanceExchangeRecord record){
		// Any id already on the record is overwritten with inst_exch_rec: followed by a random
		// UUID.
		String recordId="inst_exch_rec:" + UUID.randomUUID().toString();
		record.setRecordId(recordId);
		// This createTime is the field the paged listings sort on.
		record.setCreateTime(new Timestamp((new Date()).getTime()));
		gdao.save(record);
		return recordId;
	}
	
	/**
	 * 删除参数中recordId对应的流转记录
	 * @param delRecordIds
	 * @return 删除msg
	 */
	public String delete(String[] delRecordIds){
		List<BpmInstanceExchangeRecord> recordList=new ArrayList<>();
		String delmsg="";
		// Ids with no stored record are skipped silently. The separator depends on the position in
		// the input array, not on matches: for ids [a, b] where b is missing, the message ends
		// with a comma after a's entry.
		for (int i=0;i<delRecordIds.length;i++) {
			BpmInstanceExchangeRecord record=gdao.findById(BpmInstanceExchangeRecord.class, delRecordIds[i]);
			if(record!=null){
				recordList.add(record);
				delmsg+=record.getRecordId()+"(docid:"+record.getDocumentId()+"，taskId:"+record.getTaskId()+"，taskName:"+record.getTaskName()+")";
				if(i<delRecordIds.length-1){
					delmsg+="，";
				}
			}
		}
		// All found records go to a single gdao.delete call; if none matched, nothing is deleted
		// or logged and an empty string is returned.
		if(!recordList.isEmpty()){
			gdao.delete(recordList);
			LOG.info("删除流转记录，已删除："+delmsg);
		}
		return delmsg;
	}
}
