/*
 * Queries, counts and bulk-deletes operation log entries within a creation-time range, using HQL
 * on the current Hibernate session. queryLog and queryLogCount build the same filter, so the count
 * matches the total the pages are drawn from. The type "all" drops the logType condition.
 */
package com.taldelor.smartforms.dao;

import com.taldelor.smartforms.entity.SysOptrLog;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("sysOptrLogDao")
public class SysOptrLogDao {


	@Autowired
	private SessionFactory sessionFactory;
	
	//操作日志查询
	public List<SysOptrLog> queryLog(int page,int rows,Timestamp sdate,Timestamp edate,String optrtype){
		// Both date bounds are inclusive. optrtype must not be null, since equals is called on it,
		// and any value other than "all" is bound as the logType.
		String hql = "";
		List<SysOptrLog> logList = new ArrayList<SysOptrLog>();
		
		// flag records whether the HQL contains the optrType parameter, because Hibernate rejects
		// binding a parameter that the query does not declare.
		int flag=0;
		if(optrtype.equals("all")){
			hql = "from SysOptrLog where createTime>=:startdate and createTime<=:endate order by createTime desc";
		}
		else{
			flag=1;
			hql="from SysOptrLog where createTime>=:startdate and createTime<=:endate and logType=:optrType  order by createTime desc";
		}
		
		Session session = sessionFactory.getCurrentSession();
		Query q = session.createQuery(hql);
		q.setTimestamp("startdate", sdate);
		q.setTimestamp("endate", edate);
		if(flag==1) q.setString("optrType", optrtype);
		
		//修正页码
		page = Math.abs(page);
		// Page 2 with 25 rows starts at row 25; pages 0 and 1 start at row 0.
		int start = (page > 1) ? (page - 1) * rows : 0;
		q.setFirstResult(start);
		q.setMaxResults(rows);
		logList  = q.list();
		
		return logList;
	}
	
	/**
	 * Returns the row count for the same range and type filter as queryLog, without paging, so a
	 * caller can work out the number of pages.
	 */
	public long queryLogCount(Timestamp sdate,Timestamp edate,String optrtype){
		String hql = "";
		long ttlCount=0;

		int flag=0;
		if(optrtype.equals("all")){
			hql = "select count(*) from SysOptrLog where createTime>=:startdate and createTime<=:endate";
		}
		else{
			flag=1;
			hql="select count(*) from SysOptrLog where createTime>=:startdate and createTime<=:endate and logType=:optrType";
		}
		
		Session session = sessionFactory.getCurrentSession();
		Query q = session.createQuery(hql);
		q.setTimestamp("startdate", sdate);
		q.setTimestamp("endate", edate);
		if(flag==1) q.setString("optrType", optrtype);

		ttlCount = (Long)q.uniqueResult();
		return ttlCount;
	}
	
	
	
	/**
	 * Bulk HQL delete that runs without loading the entities and returns how many rows were
	 * removed; both dates are inclusive.
	 */
	public int deleteLogBetweenDate(Timestamp sdate,Timestamp edate){
		Session session = sessionFactory.getCurrentSession();
		String hql = "delete from SysOptrLog where createTime>=:startdate and createTime<=:endate";
		Query q = session.createQuery(hql);
		q.setTimestamp("startdate", sdate);
		q.setTimestamp("endate", edate);
		int result = q.executeUpdate();
		return result;
	}
	
}
