/*
 * Saves a routing-time record after giving it an id and a creation time. The id is "bpmroutime:"
 * followed by a random UUID, and it is returned to the caller.
 */
package com.taldelor.smartforms.dao.bpm;

import com.taldelor.smartforms.entity.bpm.BpmRoutingTimeRecord;

import java.sql.Timestamp;
import java.util.UUID;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("bpmRoutingTimeRecordDao")
public class BpmRoutingTimeRecordDao {

	@Autowired
	private SessionFactory sessionFactory;
	
	public String create(BpmRoutingTimeRecord rtimeRecord){
		String uid = new StringBuilder("bpmroutime:").append(UUID.randomUUID().toString()).toString();
		rtimeRecord.setRecordId(uid);
		// The creation time comes from the application server's clock, not the database's.
		Timestamp tsnow = new Timestamp(System.currentTimeMillis());
		rtimeRecord.setCreateTime(tsnow);
		Session session = sessionFactory.getCurrentSession();
		session.save(rtimeRecord);
		return uid;
	}
}
