/*
 * Counts, lists and finds the form definitions of an application, using the current session of the
 * injected Hibernate SessionFactory. Listings filter by joining to the application association on
 * its appId. The full list sorts by form name, while the paged list puts the most recently updated
 * forms first.
 */
package com.taldelor.smartforms.dao;

import com.taldelor.smartforms.entity.DatApplication;
import com.taldelor.smartforms.entity.DetFormDefine;

import java.io.Serializable;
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

@Repository("detFormDefineDao")
public class DetFormDefineDao implements Serializable {

	private static final long serialVersionUID = 1L;
	@Autowired
	private SessionFactory sessionFactory;

	/**
	 * Returns 0 for a null application; otherwise counts the forms whose application equals the
	 * given entity.
	 */
	public long countAll(DatApplication datApp){
		long ttlCount = 0;
		if(datApp!=null){
			String hql = "select count(*) from DetFormDefine where datApplication=:datapp";
			Session session = sessionFactory.getCurrentSession();
			Query q = session.createQuery(hql);
			q.setEntity("datapp", datApp);
			ttlCount = (Long)q.uniqueResult();
		}
		
		return ttlCount;
	}
	
	public List<DetFormDefine> listAll(String datAppId){
		List<DetFormDefine> formList = new ArrayList<DetFormDefine>();
		
		Session session = sessionFactory.getCurrentSession();
		Criteria criteria = session.createCriteria(DetFormDefine.class);
		criteria.createCriteria("datApplication").add(Restrictions.eq("appId", datAppId));
		// The unpaged list is sorted alphabetically by form name.
		criteria.addOrder(Order.asc("formName"));		
		
		formList = criteria.list();		
		return formList;
	}

	/**
	 * Page numbers are 1-based after the sign is dropped: page 0 or 1 starts at row 0, and page 2
	 * with 15 rows starts at row 15.
	 */
	public List<DetFormDefine> listAll(String datAppId,int page,int rows){

		page = Math.abs(page);
		int start = 0;
		if(page>1){
			start = (page-1)*rows;
		}
		else{
			start = 0;
		}	
		
		List<DetFormDefine> formList = new ArrayList<DetFormDefine>();	
		Session session = sessionFactory.getCurrentSession();
		Criteria criteria = session.createCriteria(DetFormDefine.class);
		criteria.createCriteria("datApplication").add(Restrictions.eq("appId", datAppId));
		// Pages are ordered newest update first, unlike the unpaged list, so the two methods can
		// return the same forms in different orders.
		criteria.addOrder(Order.desc("updateTime"));
		criteria.setFirstResult(start);
		criteria.setMaxResults(rows);
		
		formList = criteria.list();    
		return formList;
	}
	

	/**
	 * Gives the first form matching both the application id and the form name, or null when there
	 * is none.
	 */
	public DetFormDefine getFormByName(String appId,String formName){
		DetFormDefine detform = null;
		
		Session session = sessionFactory.getCurrentSession();
		Criteria criteria = session.createCriteria(DetFormDefine.class);
		criteria.createCriteria("datApplication").add(Restrictions.eq("appId", appId));
		criteria.add(Restrictions.eq("formName", formName));
		List<DetFormDefine> forms = criteria.list();
		if(!forms.isEmpty()){
			detform = forms.get(0);
		}
		
		return detform;
	}

}
