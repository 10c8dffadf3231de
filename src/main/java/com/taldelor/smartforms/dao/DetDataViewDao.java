/*
 * Counts, lists, creates and looks up the data views of an application through the current
 * Hibernate session. Creating a view also creates its first column through the injected
 * DetViewColumnDao. Paged and unpaged listings are both sorted by view name, so a page is a slice
 * of the full list.
 */
package com.taldelor.smartforms.dao;

import com.taldelor.smartforms.entity.DatApplication;
import com.taldelor.smartforms.entity.DetDataView;
import com.taldelor.smartforms.entity.DetViewColumn;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("detDataViewDao")
public class DetDataViewDao implements Serializable {

	private static final long serialVersionUID = 1L;
	@Autowired
	private SessionFactory sessionFactory;
	@Autowired
	private DetViewColumnDao detViewColumnDao;
	
	/**
	 * Counts views linked to the given application entity; a null application yields 0 without
	 * querying.
	 */
	public long countAll(DatApplication datApp){
		long ttlCount = 0;
		if(datApp!=null){
			String hql = "select count(*) from DetDataView where datApplication=:datapp";
			Session session = sessionFactory.getCurrentSession();
			Query q = session.createQuery(hql);
			q.setEntity("datapp", datApp);
			ttlCount = (Long)q.uniqueResult();
		}
		
		return ttlCount;
	}	
	
	public List<DetDataView> listView(String datAppId){
		Session session = sessionFactory.getCurrentSession();
		DatApplication datApp = new DatApplication();
		datApp.setAppId(datAppId);
		
		Criteria criteria = session.createCriteria(DetDataView.class);
		// Joins to the application association and filters on its appId, so only views of that one
		// application are returned.
		criteria.createCriteria("datApplication").add(Restrictions.eq("appId", datAppId));
		criteria.addOrder(Order.asc("viewName"));
		
		List<DetDataView> results = criteria.list();
		return results;
	}
	
	/**
	 * Pages are 1-based: the sign of nowPage is dropped, and pages 0 and 1 both start at row 0.
	 * For example, nowPage 3 with size 10 starts at row 20 and returns at most 10 views.
	 */
	public List<DetDataView> listView(String datAppId,int nowPage,int size){
		
		nowPage = Math.abs(nowPage);
		int start = 0;
		if(nowPage>1){
			start = (nowPage-1)*size;
		}
		else{
			start = 0;
		}	
		
		Session session = sessionFactory.getCurrentSession();
		DatApplication datApp = new DatApplication();
		datApp.setAppId(datAppId);
		
		Criteria criteria = session.createCriteria(DetDataView.class);
		criteria.createCriteria("datApplication").add(Restrictions.eq("appId", datAppId));
		criteria.addOrder(Order.asc("viewName"));
		criteria.setFirstResult(start);
		criteria.setMaxResults(size);
		
		List<DetDataView> viewList = criteria.list();
		return viewList;
	}
	
	/**
	 * Gives the view the id "viewid:" plus a random UUID and equal create and update times, then
	 * saves it. It then creates a column named "default_column" with an empty title and binding,
	 * copying the view's creator and updateBy, and returns the view id.
	 */
	public String create(DetDataView detView){
		Session session = sessionFactory.getCurrentSession();
		String uid = "viewid:"+UUID.randomUUID().toString();
		detView.setViewId(uid);
		Timestamp tsnow = new Timestamp(new Date().getTime());
		detView.setCreateTime(tsnow);
		detView.setUpdateTime(tsnow);
		
		session.save(detView);
		
		DetViewColumn column = new DetViewColumn();
		column.setColumnName("default_column");
		column.setColumnTitle("");
		column.setDataBinding("");
		column.setDetDataView(detView);
		column.setCreator(detView.getCreator());
		column.setUpdateBy(detView.getUpdateBy());
		
		detViewColumnDao.create(column);
		
		return uid;
	}
		
	/**
	 * Returns the first view with that name in the application, or null if there is none; when
	 * names repeat, which row comes first is not ordered.
	 */
	public DetDataView getViewByName(String appId,String viewName){
		DetDataView detview = null;
		
		Session session = sessionFactory.getCurrentSession();
		Criteria criteria = session.createCriteria(DetDataView.class);
		criteria.createCriteria("datApplication").add(Restrictions.eq("appId", appId));
		criteria.add(Restrictions.eq("viewName", viewName));
		List<DetDataView> views = criteria.list();
		if(!views.isEmpty()){
			detview = views.get(0);
		}
		
		return detview;
	}
	
	
}
