/*
 * Counts and reads the fields of a form definition through the current Hibernate session. Fields
 * are tied to a form by the detFormDefine association, and lookups join on its formId.
 */
package com.taldelor.smartforms.dao;

import com.taldelor.smartforms.entity.DetFormDefine;
import com.taldelor.smartforms.entity.DetFormField;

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

@Repository("detFormFieldDao")
public class DetFormFieldDao implements Serializable {
	private static final long serialVersionUID = 1L;

	@Autowired
	private SessionFactory sessionFactory;

	/**
	 * A null form gives 0 without a query.
	 */
	public long countAll(DetFormDefine form){

		long ttlCount = 0;
		if(form!=null){
			String hql = "select count(*) from DetFormField where detFormDefine=:form";
			Session session = sessionFactory.getCurrentSession();
			Query q = session.createQuery(hql);
			q.setEntity("form", form);
			ttlCount = (Long)q.uniqueResult();
		}
		
		return ttlCount;
	}	
	
	/**
	 * Returns the fields of the form in creation order, oldest first; an unknown form id gives an
	 * empty list.
	 */
	public List<DetFormField> getAllFieldByForm(String formId){
		List<DetFormField> fields = new ArrayList<DetFormField>();
		
		Session session = sessionFactory.getCurrentSession();		
		Criteria criteria = session.createCriteria(DetFormField.class);
		criteria.createCriteria("detFormDefine").add(Restrictions.eq("formId", formId));
		criteria.addOrder(Order.asc("createTime"));
				
		fields = criteria.list();
		
		return fields;
	}
	
	/**
	 * Expects at most one field with that name in the form. uniqueResult returns null when nothing
	 * matches and throws when several rows match.
	 */
	public DetFormField loadByName(String formId,String fieldName){
		Session session = sessionFactory.getCurrentSession();
		Criteria criteria = session.createCriteria(DetFormField.class);
		criteria.add(Restrictions.eq("fieldName", fieldName));
		criteria.createCriteria("detFormDefine").add(Restrictions.eq("formId", formId));
		
		DetFormField field = (DetFormField)criteria.uniqueResult();
		
		return field;
	}
}
