/*
 * Counts and pages through script library entries via the current Hibernate session. Counting
 * works from an application entity, while listing matches on a plain appId property, where a blank
 * id selects the "_global_script" entries.
 */
package com.taldelor.smartforms.dao;

import com.taldelor.smartforms.entity.DatApplication;
import com.taldelor.smartforms.entity.DetScriptLib;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Example;
import org.hibernate.criterion.Order;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("detScriptLibDao")
public class DetScriptLibDao {

	@Autowired
	private SessionFactory sessionFactory;
			

	public long countAll(DatApplication datApp){
		long ttlCount = 0;
		if(datApp!=null){
			String hql = "select count(*) from DetScriptLib where datApplication=:datapp";
			Session session = sessionFactory.getCurrentSession();
			Query q = session.createQuery(hql);
			q.setEntity("datapp", datApp);
			ttlCount = (Long)q.uniqueResult();
		}
		
		return ttlCount;
	}
	
	public List<DetScriptLib> listAll(String datAppId,int page,int rows){

		// Pages are 1-based after the sign is dropped; page 4 with 20 rows starts at row 60, and
		// pages 0 and 1 start at row 0.
		page = Math.abs(page);
		int start = 0;
		if(page>1){
			start = (page-1)*rows;
		}
		else{
			start = 0;
		}	
		
		List<DetScriptLib> jsList = new ArrayList<DetScriptLib>();	
		
		Session session = sessionFactory.getCurrentSession();
		// Query by example: only appId is set on the example, and Example.create leaves out
		// null-valued properties by default. A null, empty or whitespace-only id falls back to
		// "_global_script".
		DetScriptLib jsExam =new DetScriptLib();
		if(StringUtils.isBlank(datAppId))
			jsExam.setAppId("_global_script");
		else jsExam.setAppId(datAppId);
		
		Criteria criteria = session.createCriteria(DetScriptLib.class);
		criteria.add(Example.create(jsExam));
		criteria.addOrder(Order.asc("scriptName"));
		
		criteria.setFirstResult(start);
		criteria.setMaxResults(rows);
		
		jsList = criteria.list();    
		return jsList;
		
		
	}
}
