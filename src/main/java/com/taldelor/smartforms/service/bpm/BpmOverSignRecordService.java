/*
 * Stores and queries over-sign records per document and node. create assigns an id with the
 * oversignrec: prefix, both timestamps and status on. updateStatus and delete work on batches of
 * ids and skip unknown ones. isOverSign returns a matching record still in status on.
 * BpmOperationActionService reads listAll by document and node to decide whether the current user
 * is an active over-signer, so changing the status away from on withdraws that role.
 */
package com.taldelor.smartforms.service.bpm;

import com.taldelor.smartforms.entity.bpm.BpmOverSignRecord;
import com.taldelor.smartforms.service.BaseDataService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class BpmOverSignRecordService extends BaseDataService {

    private static final Logger LOG = LoggerFactory.getLogger(BpmOverSignRecordService.class);

    /**
     * The list queries only log a warning when nothing matches and still return whatever queryHQL
     * gave back.
     */
    public List<BpmOverSignRecord> listAll(String documentId) {
        String hql = "from BpmOverSignRecord where documentId=?";
        List<BpmOverSignRecord> reclist = gdao.queryHQL(hql, documentId);
        if(reclist == null || reclist.isEmpty()) {
            LOG.warn(new StringBuilder("找不到加签记录！documentId=").append(documentId).toString());
        }
        return reclist;
    }

    public List<BpmOverSignRecord> listAll(String documentId, String activityBpdId) {
        String hql = "from BpmOverSignRecord where documentId=? and activityBpdId=?";
        List<BpmOverSignRecord> reclist = gdao.queryHQL(hql, documentId, activityBpdId);
        if(reclist == null || reclist.isEmpty()) {
            LOG.warn(new StringBuilder("找不到加签记录！documentId=").append(documentId).append(", activityBpdId=").append(activityBpdId).toString());
        }
        return reclist;
    }

    public List<BpmOverSignRecord> listAllByStatus(String documentId, String status) {
        String hql = "from BpmOverSignRecord where documentId=? and status=?";
        List<BpmOverSignRecord> reclist = gdao.queryHQL(hql, documentId, status);
        if(reclist == null || reclist.isEmpty()) {
            LOG.warn(new StringBuilder("找不到加签记录！documentId=").append(documentId).append(", status=").append(status).toString());
        }
        return reclist;
    }

    public BpmOverSignRecord load(String recordId) {
        BpmOverSignRecord record = gdao.findById(BpmOverSignRecord.class, recordId);
        if(record == null) {
            LOG.warn(new StringBuilder("找不到加签记录！recordId：").append(recordId).toString());
        }
        return record;
    }

    /**
     * Uses the same filter as listAll(documentId), but built with a Hibernate Criteria instead of
     * HQL.
     */
    public List<BpmOverSignRecord> loadByDocumentId(String documentId) {
        Criteria critria = gdao.getSession().createCriteria(BpmOverSignRecord.class);
        critria.add(Restrictions.eq("documentId", documentId));
        List<BpmOverSignRecord> records = critria.list();
        if(CollectionUtils.isEmpty(records)) {
            LOG.warn(new StringBuilder("找不到加签记录！documentId：").append(documentId).toString());
        }
        return records;
    }

    /**
     * Overwrites any recordId, timestamps or status the caller set, and returns the new id.
     */
    public String create(BpmOverSignRecord record) {
        String recId = new StringBuilder("oversignrec:").append(UUID.randomUUID().toString()).toString();
        record.setRecordId(recId);
        Timestamp tsnow = new Timestamp(new Date().getTime());
        record.setCreateTime(tsnow);
        record.setUpdateTime(tsnow);
        record.setStatus("on");
        gdao.save(record);
        return recId;
    }

    /**
     * Returns how many records were updated, so a result below the number of ids means some were
     * not found; each found record gets its own update and a fresh timestamp.
     */
    public int updateStatus(List<String> recordIds, String status) {
        int result = 0;
        for(String recId : recordIds) {
            BpmOverSignRecord record = gdao.findById(BpmOverSignRecord.class, recId);
            if(record != null) {
                record.setStatus(status);
                record.setUpdateTime(new java.sql.Timestamp(new java.util.Date().getTime()));
                gdao.update(record);
                result += 1;
            } else {
                LOG.warn(new StringBuilder("找不到加签记录，不能更新状态！recordId：").append(recId).toString());
            }
        }
        return result;
    }

    /**
     * Collects the records that exist and deletes them all in one call, skipping unknown ids; when
     * none match, nothing is deleted and an empty string is returned.
     */
    public String delete(String[] recordIds) {
        List<BpmOverSignRecord> recordList = new ArrayList<BpmOverSignRecord>();
        String delmsg = "";
        for(int i=0; i<recordIds.length; i++) {
            BpmOverSignRecord record = gdao.findById(BpmOverSignRecord.class, recordIds[i]);
            if(record != null) {
                recordList.add(record);
                // Each entry reads recordId(docid:documentId，recordId:recordId), and entries are
                // separated by full-width commas.
                delmsg = new StringBuilder(delmsg)
                        .append(record.getRecordId())
                        .append("(docid:").append(record.getDocumentId())
                        .append("，recordId:").append(record.getRecordId()).append(")").toString();
                if(i < recordIds.length - 1) {
                    delmsg = new StringBuilder(delmsg).append("，").toString();
                }
            }
        }
        if(!recordList.isEmpty()) {
            gdao.delete(recordList);
            LOG.info(new StringBuilder("删除加签记录，已删除：").append(delmsg).toString());
        }
        return delmsg;
    }

    /**
     * 查找符合条件的加签记录
     */
    public BpmOverSignRecord isOverSign(String documentId, String activityBpdId, String toUserId) {
        String hql = "from BpmOverSignRecord where documentId=? and activityBpdId=?  and toUserId=? and status=?";
        List<BpmOverSignRecord> reclist = gdao.queryHQL(hql, documentId, activityBpdId, toUserId, "on");
        if(reclist == null || reclist.isEmpty()) {
            return null;
        }
        return reclist.get(0);
    }
}
