/*
 * Counts, lists and finds the subform definitions of an application through the current Hibernate
 * session. Every listing joins to the application association and filters on its appId. Both
 * listings sort by subform name, so a paged list is a slice of the full one.
 */
package com.taldelor.smartforms.dao;

import com.taldelor.smartforms.entity.DatApplication;
import com.taldelor.smartforms.entity.DetSubformDefine;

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

@Repository("detSubformDefineDao")
public class DetSubformDefineDao {
	
	@Autowired
	private SessionFactory sessionFactory;
	
	/**
	 * A null application gives 0 without a query.
	 */
	public long countAll(DatApplication datApp){
		long ttlCount = 0;
		if(datApp!=null){
			String hql = "select count(*) from DetSubformDefine where datApplication=:datapp";
			Session session = sessionFactory.getCurrentSession();
			Query q = session.createQuery(hql);
			q.setEntity("datapp", datApp);
			ttlCount = (Long)q.uniqueResult();
		}
		
		return ttlCount;
	}	
	
	public List<DetSubformDefine> listAll(String datAppId){
		List<DetSubformDefine> formList = new ArrayList<DetSubformDefine>();
		Session session = sessionFactory.getCurrentSession();
		
		Criteria criteria = session.createCriteria(DetSubformDefine.class);
		criteria.createCriteria("datApplication").add(Restrictions.eq("appId", datAppId));
		criteria.addOrder(Order.asc("subformName"));		
		
		formList = criteria.list();   
		
		return formList;
	}

	/**
	 * The sign of page is dropped, and pages below 2 start at row 0; page 3 with 10 rows returns
	 * rows 20 to 29 of the name-sorted list.
	 */
	public List<DetSubformDefine> listAll(String datAppId,int page,int rows){
		
		page = Math.abs(page);
		int start = 0;
		if(page>1){
			start = (page-1)*rows;
		}
		else{
			start = 0;
		}	
		
		List<DetSubformDefine> formList = new ArrayList<DetSubformDefine>();
		
		Session session = sessionFactory.getCurrentSession();
		Criteria criteria = session.createCriteria(DetSubformDefine.class);
		criteria.createCriteria("datApplication").add(Restrictions.eq("appId", datAppId));
		criteria.addOrder(Order.asc("subformName"));
		criteria.setFirstResult(start);
		criteria.setMaxResults(rows);
		
		formList = criteria.list();   

		return formList;
	}

	/**
	 * Matches the formName argument against subformName within the application and returns the
	 * first hit, or null when there is none.
	 */
	public DetSubformDefine getFormByName(String appId,String formName){
		DetSubformDefine subform = null;
		
		Session session = sessionFactory.getCurrentSession();
		Criteria criteria = session.createCriteria(DetSubformDefine.class);
		criteria.createCriteria("datApplication").add(Restrictions.eq("appId", appId));
		criteria.add(Restrictions.eq("subformName", formName));
		List<DetSubformDefine> forms = criteria.list();
		if(!forms.isEmpty()){
			subform = forms.get(0);
		}
		
		return subform;
	}

}
