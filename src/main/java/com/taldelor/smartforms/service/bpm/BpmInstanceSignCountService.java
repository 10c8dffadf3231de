/*
 * Stores and looks up BpmInstanceSignCount records through the inherited gdao, finding one by
 * exchange record id with a Hibernate Criteria query and creating new ones with a generated id and
 * audit fields.
 */
package com.taldelor.smartforms.service.bpm;

import com.taldelor.smartforms.entity.bpm.BpmInstanceSignCount;
import com.taldelor.smartforms.service.BaseDataService;

import java.sql.Timestamp;
import java.util.List;
import java.util.UUID;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class BpmInstanceSignCountService extends BaseDataService{
    private static final Logger LOG = LoggerFactory.getLogger(BpmInstanceSignCountService.class);
    
    /**
     * Returns the first row whose exchangeRecordId matches, or null when none does; the query sets
     * no order, so with several matches the row picked is not fixed.
     */
    public BpmInstanceSignCount findByExchRecId(String exchRecId){
        BpmInstanceSignCount instSignCount = null;
        Criteria critria = this.gdao.getSession().createCriteria(BpmInstanceSignCount.class);
        critria.add(Restrictions.eq("exchangeRecordId", exchRecId));
        List<BpmInstanceSignCount> countlist = critria.list();
        if(!CollectionUtils.isEmpty(countlist)){
            instSignCount = countlist.get(0);
        }
        return instSignCount;
    }
    
    public String create(String curUserId, String documentId, String instanceId,
            String exchRecId, int signCount, String actyBpdId){
        BpmInstanceSignCount instSignCount = new BpmInstanceSignCount();
        // The id is "signcountid:" followed by a random UUID, and it is returned so the caller can
        // refer to the new row.
        String uid = new StringBuilder("signcountid:").append(UUID.randomUUID().toString()).toString();
        instSignCount.setSignCountId(uid);
        instSignCount.setDocumentId(documentId);
        instSignCount.setInstanceId(instanceId);
        instSignCount.setExchangeRecordId(exchRecId);
        instSignCount.setSignCount(signCount);
        instSignCount.setActivityBpdId(actyBpdId);
        // One timestamp feeds both create and update times, so a new row shows them equal.
        Timestamp tsnow = new Timestamp(System.currentTimeMillis());
        instSignCount.setCreateTime(tsnow);
        instSignCount.setCreator(curUserId);
        instSignCount.setUpdateBy(curUserId);
        instSignCount.setUpdateTime(tsnow);
        gdao.save(instSignCount);        
        return uid;
    }
}
