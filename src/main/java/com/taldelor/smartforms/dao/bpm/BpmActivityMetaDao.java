/*
 * Reads activity metadata rows that belong to one process definition, using the Hibernate session
 * bound to the current thread. Calls therefore need an open session, for example one opened by a
 * surrounding transaction. The count method filters on the process entity itself. Both list
 * methods join to the process through its association, match its workflowId and sort by sortNum
 * ascending. The three-argument list method adds an offset and a row cap for paging.
 */
package com.taldelor.smartforms.dao.bpm;

import com.taldelor.smartforms.entity.bpm.BpmActivityMeta;
import com.taldelor.smartforms.entity.bpm.BpmProcessMeta;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("bpmActivityMetaDao")
public class BpmActivityMetaDao {

	@Autowired
	private SessionFactory sessionFactory;
	
	/**
	 * 统计指定流程元定义下的活动定义数
	 * @param procMeta
	 */
	public long countAll(BpmProcessMeta procMeta){
		// Stays 0 when procMeta is null, so no query runs in that case.
		long ttlCount = 0;
		if(procMeta != null){
			String hql = "select count(*) from BpmActivityMeta where bpmProcessMeta=:procMeta";
			Session session = sessionFactory.getCurrentSession();
			Query q = session.createQuery(hql);
			q.setEntity("procMeta", procMeta);
			// An HQL count(*) returns a Long, which is unboxed into the long result.
			ttlCount = (Long)q.uniqueResult();
		}
		return ttlCount;
	}
	
	/**
	 * 查询指定流程元定义下的活动定义列表
	 * @param workflowId
	 */
	public List<BpmActivityMeta> listAll(String workflowId){
		List<BpmActivityMeta> activityList = new ArrayList<BpmActivityMeta>();
		Session session = sessionFactory.getCurrentSession();
		Criteria criteria = session.createCriteria(BpmActivityMeta.class);
		// Creating a sub-criteria on the bpmProcessMeta association adds an inner join, and the
		// restriction applies to the joined process's workflowId rather than to the activity.
		criteria.createCriteria("bpmProcessMeta").add(Restrictions.eq("workflowId", workflowId));
		criteria.addOrder(Order.asc("sortNum"));
		activityList = criteria.list();
		return activityList;
	}
	
	/**
	 * 返回活动元定义列表
	 * @param workflowId
	 * @param page
	 * @param rows
	 */
	public List<BpmActivityMeta> listAll(String workflowId, int page, int rows){
		// A negative page becomes positive, so -3 acts like 3, while 0 and 1 both fall through to
		// offset 0. For example, page 3 with rows 20 gives start (3-1)*20 = 40.
		page = Math.abs(page);
		int start = 0;
		if(page > 1){
			start = (page-1)*rows;
		}else{
			start =0;
		}
		List<BpmActivityMeta> formList = new ArrayList<BpmActivityMeta>();
		Session session = sessionFactory.getCurrentSession();
		Criteria criteria = session.createCriteria(BpmActivityMeta.class);
		criteria.createCriteria("bpmProcessMeta").add(Restrictions.eq("workflowId", workflowId));
		criteria.addOrder(Order.asc("sortNum"));
		criteria.setFirstResult(start);
		// The page returns at most rows entries taken from the sorted list, starting at start; a
		// last page can be shorter.
		criteria.setMaxResults(rows);
		formList = criteria.list();
		return formList;
	}
}
