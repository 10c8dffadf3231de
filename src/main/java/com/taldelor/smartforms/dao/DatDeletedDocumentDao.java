/*
 * Reads, stores, updates and removes deleted-document records through the current Hibernate
 * session of the injected SessionFactory. Lookups go by application id, form name or primary key.
 * Both update and deleteDocument fetch the persistent row first and act only on ids that exist.
 */
package com.taldelor.smartforms.dao;

import com.taldelor.smartforms.entity.DatDeletedDocument;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("datDeletedDocumentDao")
public class DatDeletedDocumentDao {
	@Autowired
	private SessionFactory sessionFactory;
	
	/**
	 * Returns every record whose appId equals the argument, in no set order; an id with no match
	 * gives an empty list.
	 */
	public List<DatDeletedDocument> getAllDocumentByAppId(String datAppId){
		Session session = sessionFactory.getCurrentSession();
		Criteria criteria = session.createCriteria(DatDeletedDocument.class);
		criteria.add(Restrictions.eq("appId", datAppId));
		List<DatDeletedDocument> docList = criteria.list();	
		return docList;
	}
 	
	public List<DatDeletedDocument> getAllDocumentByFormName(String formName){
		Session session = sessionFactory.getCurrentSession();
		Criteria criteria = session.createCriteria(DatDeletedDocument.class);
		criteria.add(Restrictions.eq("formName",formName ));
		List<DatDeletedDocument> docList = criteria.list();	
		return docList;
	}
	
 	/**
 	 * Returns null when no record has that id.
 	 */
 	public DatDeletedDocument load(String documentId){
 		Session session = sessionFactory.getCurrentSession();
		DatDeletedDocument doc = (DatDeletedDocument)session.get(DatDeletedDocument.class, documentId);
		return doc;
 	}
 	
	public void create(DatDeletedDocument deldoc){
		Session session = sessionFactory.getCurrentSession();
		session.save(deldoc);
	}
	
	/**
	 * Copies every readable property of doc onto the row loaded by its document id, so null fields
	 * in doc overwrite stored values. Returns false without writing when the id is not found.
	 */
	public boolean update(DatDeletedDocument doc){
		boolean result = false;
		Session session = sessionFactory.getCurrentSession();
		String docId = doc.getDocumentId();
		DatDeletedDocument dbdoc = (DatDeletedDocument)session.get(DatDeletedDocument.class, docId);
		if(dbdoc!=null){
			BeanUtils.copyProperties(doc, dbdoc);	
			session.update(dbdoc);
			result = true;
		}
		
		return result;
	}	
	
	/**
	 * All matching rows are loaded before any is deleted. Ids that match no record are skipped
	 * silently, and an empty array does nothing.
	 */
	public void deleteDocument(String[] documentIds){
		Session session = sessionFactory.getCurrentSession();

		List<DatDeletedDocument> docList = new ArrayList<DatDeletedDocument>();
		for(int i=0;i<documentIds.length;i++){
			String docId = documentIds[i];
			DatDeletedDocument doc = (DatDeletedDocument)session.get(DatDeletedDocument.class, docId);
			if(doc!=null) docList.add(doc);						
		}	
				
		if(!docList.isEmpty()){
			for(DatDeletedDocument deldoc: docList){
				session.delete(deldoc);
			}
		}

	}
	
}
