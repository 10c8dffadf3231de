/*
 * Deletes followed-process records whose followId is in the given list, using one bulk HQL
 * statement, and returns the number of rows deleted.
 */
package com.taldelor.smartforms.dao.bpm;

import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("bpmProcessFollowedDao")
public class BpmProcessFollowedDao {
	
	@Autowired
	private SessionFactory sessionFactory;

	public int delete(List<String> ids){
		Session ss = sessionFactory.getCurrentSession();
		String hql = "delete from BpmProcessFollowed where followId in (:ids)";
		Query q = ss.createQuery(hql);
		// setParameterList expands the list into the IN clause. A bulk HQL delete runs straight
		// against the database, so entities already loaded in this session do not see the
		// deletion.
		q.setParameterList("ids", ids);
		int result = q.executeUpdate();
		return result;
	}
}
