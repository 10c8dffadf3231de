/*
 * Runs raw SQL on the JDBC connection behind the current Hibernate session by way of doWork,
 * either as one statement or as a list sent as a single JDBC batch. On failure, both paths log the
 * SQL, roll back the connection and rethrow the SQLException. The statement is closed in finally
 * either way.
 */
package com.taldelor.smartforms.service;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.jdbc.Work;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 在当前Hibernate会话的连接上执行原生SQL
 */
@Service
public class NativeSqlService extends BaseDataService {


    private static final Logger LOG = LoggerFactory.getLogger(NativeSqlService.class);

	public void execute(final String sql){

		Session session = gdao.getSession();
		session.doWork(new Work() {
			@Override
			public void execute(Connection connection) throws SQLException {
				Statement st = connection.createStatement();
				try {
					st.execute(sql);
				} catch(SQLException sqlex){
					LOG.error("执行SQL出错！sql output: " + sql, sqlex);
					connection.rollback();
					throw sqlex;
				} finally {
					st.close();
				}
			}
		});

	}
	
	public void execute(final List<String> batchSql){

		Session session = gdao.getSession();
		session.doWork(new Work() {
			public void execute(Connection connection) throws SQLException {
				Statement st = connection.createStatement();
				// All statements are queued before anything runs. An empty list gives an empty
				// batch.
				for(String sql : batchSql)
					st.addBatch(sql);
				try {
					st.executeBatch();
				} catch(SQLException sex){
					LOG.error("批量执行SQL出错！sql output: " + batchSql, sex);
					// The rollback covers all uncommitted work on this connection, including any
					// earlier work in the same transaction, not only this batch.
					connection.rollback();
					throw sex;
				} finally {
					st.close();
				}
			}
		});
		
	}

}
