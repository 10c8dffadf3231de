/*
 * Creates, updates and loads instance sync-signal records, and lists them by process status.
 * Create sets a prefixed UUID id plus create and update times, and update refreshes only the
 * update time. The status listing uses native SQL and returns raw column maps instead of entities.
 * It can add FOR UPDATE so that the matched rows stay locked until the caller's transaction ends.
 * All methods use the thread-bound Hibernate session.
 */
package com.taldelor.smartforms.dao.bpm;

import com.taldelor.smartforms.entity.bpm.BpmInstanceSyncSignal;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.transform.Transformers;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("bpmInstanceSyncSignalDao")
public class BpmInstanceSyncSignalDao {

	@Autowired
	private SessionFactory sessionFactory;
	
	/**
	 * 创建
	 * @param syncSignal
	 * @return
	 */
	public String create(BpmInstanceSyncSignal syncSignal){
		// The id is "bpmsyncsignal:" followed by a random UUID, and it is returned once the object
		// is saved.
		String uid = new StringBuilder("bpmsyncsignal:").append(UUID.randomUUID().toString()).toString();
		Timestamp tsnow = new Timestamp(System.currentTimeMillis());
		syncSignal.setSignalId(uid);
		syncSignal.setCreateTime(tsnow);
		// On creation the create and update times hold the same instant.
		syncSignal.setUpdateTime(tsnow);
		Session ss = sessionFactory.getCurrentSession();
		ss.save(syncSignal);
		return uid;
	}
	
	/**
	 * 更新
	 * @param syncSignal
	 * @return
	 */
	public boolean update(BpmInstanceSyncSignal syncSignal){
		boolean result = false;
		// A null, empty or whitespace-only signalId skips the update and returns false. Otherwise
		// the update time is refreshed and the object is attached for update, returning true.
		if(StringUtils.isNotBlank(syncSignal.getSignalId())){
			Session ss = sessionFactory.getCurrentSession();
			syncSignal.setUpdateTime(new Timestamp(System.currentTimeMillis()));
			// Session.update attaches the given object to the session, and its row is written when
			// the session flushes.
			ss.update(syncSignal);
			result = true;
		}
		return result;
	}
	
	public BpmInstanceSyncSignal load(String signalId){
		BpmInstanceSyncSignal signal = null;
		// A blank id returns null without touching the database. Session.get also returns null
		// when no row has that id.
		if(StringUtils.isNotBlank(signalId)){
			Session ss = sessionFactory.getCurrentSession();
			signal = (BpmInstanceSyncSignal) ss.get(BpmInstanceSyncSignal.class, signalId);
		}
		return signal;
	}
	
	/**
	 * 按流程状态查询同步信号，可选加锁查询
	 * @param procStatus
	 * @param lockQuery
	 * @return
	 */
	public List<Map<String,Object>> listByProcStatus(String procStatus,boolean lockQuery){
		// Native SQL against the table, so the map keys are database column names such as
		// PROCESS_STATUS, not entity property names.
		String sql = "select * from BPM_INSTANCE_SYNC_SIGNAL where PROCESS_STATUS=?";
		Session ss = sessionFactory.getCurrentSession();
		
		if(lockQuery){
			// With FOR UPDATE, the selected rows stay locked until the current transaction commits
			// or rolls back. Other transactions that try to lock the same rows wait until then.
			sql = new StringBuilder(sql).append(" for update").toString();
		}
		SQLQuery sq = ss.createSQLQuery(sql);
		sq.setParameter(0, procStatus);
		// Turns each result row into a Map keyed by column alias, so callers read values by column
		// name.
		sq.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
		List<Map<String, Object>> syncSignalList = sq.list();
		
		return syncSignalList;
	}



	
	
}
