/*
 * Creates view columns and lists the columns of a view through the current session of the injected
 * Hibernate SessionFactory. DetDataViewDao calls create here when it builds a new view.
 */
package com.taldelor.smartforms.dao;

import com.taldelor.smartforms.entity.DetViewColumn;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("DetViewColumnDao")
public class DetViewColumnDao implements Serializable {	
	private static final long serialVersionUID = 1L;

	@Autowired
	private SessionFactory sessionFactory;
	
	/**
	 * Overwrites any id and timestamps already on the column with a "columnid:"-prefixed random
	 * UUID and one shared instant, then saves the column and returns the id.
	 */
	public String create(DetViewColumn column){
		String columnId = "columnid:"+UUID.randomUUID().toString();
		column.setColumnId(columnId);
		
		Session session = sessionFactory.getCurrentSession();		
		Timestamp tsnow = new Timestamp(new Date().getTime());
		column.setCreateTime(tsnow);
		column.setUpdateTime(tsnow);
		
		session.save(column);
		
		return columnId;
	}
	
	/**
	 * Columns come back in ascending columnOrder; a view with no columns gives an empty list.
	 */
	public List<DetViewColumn> getAllColumnByView(String viewId){
		List<DetViewColumn> columns = new ArrayList<DetViewColumn>();
		
		Session session = sessionFactory.getCurrentSession();		
		Criteria criteria = session.createCriteria(DetViewColumn.class);
		criteria.createCriteria("detDataView").add(Restrictions.eq("viewId", viewId));
		criteria.addOrder(Order.asc("columnOrder"));
		
		columns = criteria.list();
		
		return columns;
	}
	
}
