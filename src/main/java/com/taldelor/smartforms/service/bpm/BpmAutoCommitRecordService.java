/*
 * Reads and writes the records of timed automatic submission for process nodes. The list methods
 * filter by document, instance or task and sort by createTime ascending. For a blank id they
 * return an empty list without querying, and `load` returns null. `saveOrUpdate` assigns an id
 * when one is missing, then either copies the incoming values onto the stored row or inserts the
 * record as new.
 */
package com.taldelor.smartforms.service.bpm;

import com.taldelor.smartforms.entity.bpm.BpmAutoCommitRecord;
import com.taldelor.smartforms.service.BaseDataService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

/**
 * 节点定时自动提交记录 数据访问服务类。
 *
 */
@Service
public class BpmAutoCommitRecordService extends BaseDataService{
	private static final Logger LOG= LoggerFactory.getLogger(BpmAutoCommitRecordService.class);
    /**
     * 获取所有记录
     * @return
     */
    public List<BpmAutoCommitRecord> listAll() {
        return gdao.findAll(BpmAutoCommitRecord.class);
    }
    
    /**
     * 根据表单文档id获取对应所有记录
     * 
     * @param documentId
     * @return
     */
    public List<BpmAutoCommitRecord> listByDocumentId(String documentId){
        // A blank id returns this empty, mutable list. Otherwise the list from the DAO replaces
        // it.
        List<BpmAutoCommitRecord> records=new ArrayList<BpmAutoCommitRecord>();
        if(StringUtils.isNotBlank(documentId)) {
            String hql="from BpmAutoCommitRecord where documentId=? order by createTime";
            records=gdao.queryHQL(hql, documentId);
        }
        return records;
    }
    
    /**
     * 根据流程实例id获取对应所有记录
     * 
     * @param instanceId
     * @return
     */
    public List<BpmAutoCommitRecord> listByInstanceId(String instanceId){
        List<BpmAutoCommitRecord> records=new ArrayList<BpmAutoCommitRecord>();
        if(StringUtils.isNotBlank(instanceId)) {
            String hql="from BpmAutoCommitRecord where instanceId=? order by createTime";
            records=gdao.queryHQL(hql, instanceId);
        }
        return records;
    }
    
    /**
     * 根据任务id获取对应所有记录
     * 
     * @param taskId
     * @return
     */
    public List<BpmAutoCommitRecord> listByTaskId(String taskId){
        List<BpmAutoCommitRecord> records=new ArrayList<BpmAutoCommitRecord>();
        if(StringUtils.isNotBlank(taskId)) {
            String hql="from BpmAutoCommitRecord where taskId=? order by createTime";
            records=gdao.queryHQL(hql, taskId);
        }
        return records;
    }
    
    /**
     * 获取一条记录
     * @param recordId
     * @return
     */
    public BpmAutoCommitRecord load(String recordId) {
        BpmAutoCommitRecord record=null;
        if(StringUtils.isNotBlank(recordId)) {
            record=gdao.findById(BpmAutoCommitRecord.class, recordId);
        }
        return record;
    }
    
    /**
     * 保存或者更新一条数据
     * @param record
     * @return 返回新建或者更新的记录id
     */
    public String saveOrUpdate(BpmAutoCommitRecord record) {
        
        String recordId=record.getRecordId();
        // A generated id cannot match a stored row, so a record that arrives without an id always
        // takes the insert branch below. The caller's object is given the new id in place.
        if(StringUtils.isBlank(record.getRecordId())) {
            recordId="bpmautocommit:"+UUID.randomUUID().toString(); //主键
            record.setRecordId(recordId);
        }
        
        BpmAutoCommitRecord dbrecord=gdao.findById(BpmAutoCommitRecord.class, recordId);
        if(dbrecord!=null) {
            // Spring's copyProperties also copies null values. Every field except createTime and
            // creator is therefore overwritten with the incoming record's values, including fields
            // left unset.
            BeanUtils.copyProperties(record, dbrecord, new String[] {"createTime","creator"});
            dbrecord.setUpdateTime(new Timestamp(System.currentTimeMillis()));
            gdao.update(dbrecord);
        }else {
            // One instant is used for both stamps, so a new record has createTime equal to
            // updateTime.
            Timestamp tsnow=new Timestamp(System.currentTimeMillis());
            record.setCreateTime(tsnow);
            record.setUpdateTime(tsnow);
            gdao.save(record);
        }
        
        // The method returns the id whether it was passed in or generated.
        return recordId;
    }
}
