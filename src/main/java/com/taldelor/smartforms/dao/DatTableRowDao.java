/*
 * Hibernate repository that loads the rows of one table inside one document, sorted by sortNum
 * ascending. It uses the factory's current session, so callers need an active session context.
 */
package com.taldelor.smartforms.dao;

import com.taldelor.smartforms.entity.DatTableRow;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("datTableRowDao")
public class DatTableRowDao {

	@Autowired
	private SessionFactory sessionFactory;

	public List<DatTableRow> list(final String documentId,
			final String tableId) {
		final Session session = sessionFactory.getCurrentSession(); // 获取当前session
		Criteria criteria = session.createCriteria(DatTableRow.class);
		criteria.add(Restrictions.eq("tableId", tableId));
		// A nested criteria joins through the datDocument association, so the filter applies to
		// the owning document's documentId.
		criteria.createCriteria("datDocument").add(Restrictions.eq("documentId", documentId));
		criteria.addOrder(Order.asc("sortNum"));
		List<DatTableRow> datrows = criteria.list();
		return datrows;
	}
}
