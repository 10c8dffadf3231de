/*
 * Saves error-mail records raised during instance sync and reads them back by instance id, through
 * the thread-bound Hibernate session.
 */
package com.taldelor.smartforms.dao.bpm;

import com.taldelor.smartforms.entity.bpm.BpmInstanceSyncErrmail;

import java.sql.Timestamp;
import java.util.List;
import java.util.UUID;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("bpmInstanceSyncErrmailDao")
public class BpmInstanceSyncErrmailDao {

	@Autowired
	private SessionFactory sessionFactory;
	
	
	
	/**
	 * 创建错误邮件
	 * @param errmail
	 * @return
	 */
	public String create(BpmInstanceSyncErrmail errmail){
		// The id is the prefix "bpmsyncerrmail:" followed by a random UUID. It is set on the
		// object before saving and returned to the caller, along with the creation time stamped
		// just below.
		String uid = new StringBuilder("bpmsyncerrmail:").append(UUID.randomUUID().toString()).toString();
		errmail.setSignalErrmailId(uid);
		Timestamp tsnow = new Timestamp(System.currentTimeMillis());
		errmail.setCreateTime(tsnow);
		Session ss = sessionFactory.getCurrentSession();
		ss.save(errmail);
		return uid;
	}
	
	/**
	 * 返回指定流程实例的错误邮件
	 * @param instanceId
	 * @return
	 */
	public List<BpmInstanceSyncErrmail> listByInstanceId(String instanceId){
		String hql = "from BpmInstanceSyncErrmail where instanceId=?";
		Session ss = sessionFactory.getCurrentSession();
		
		Query q = ss.createQuery(hql);
		// Binds instanceId to positional parameter 0. The query has no order by, so rows come back
		// in whatever order the database gives.
		q.setParameter(0, instanceId);
		return q.list();
	}
	
	
}
