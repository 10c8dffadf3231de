/*
 * Wraps the thread-bound Hibernate session with CRUD, HQL queries, paging, counting and raw JDBC
 * access. Every method goes through getCurrentSession, so calls need a session bound to the
 * current thread, normally by a Spring transaction. HQL methods funnel into createQuery, which
 * trims an unmatched trailing ')' and binds positional parameters. Count methods prefix "select
 * count(*)" to a from-clause query after stripOrder removes a trailing order by. JDBC methods
 * borrow the session's connection through doWork or doReturningWork, and paged SQL is wrapped in
 * an Oracle rownum query.
 */
package com.taldelor.smartforms.dao;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Example;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

/**
 * 通用Hibernate数据访问对象
 * HQL参数为JDBC风格的?占位符, 从0开始顺序绑定
 */
@Repository("gdao")
public class GenericDao {

	/**
	 * Matches "order by" in any case with any whitespace between the words; \b keeps it from
	 * matching inside a longer word that starts with "by".
	 */
	private static final Pattern ORDER_BY = Pattern.compile("(?i)order\\s+by\\b");

	@Autowired
	private SessionFactory sessionFactory;

	public Session getSession() {
		return sessionFactory.getCurrentSession();
	}

	/**
	 * 当前事务标记为回滚
	 */
	public void rollback() {
		// Throws NoTransactionException when no Spring-managed transaction is active; the rollback
		// itself happens when that transaction ends.
		TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
	}

	public Serializable save(Object entity) {
		// Returns the generated or assigned identifier.
		return getSession().save(entity);
	}

	public void update(Object entity) {
		getSession().update(entity);
	}

	public void delete(Object entity) {
		getSession().delete(entity);
	}

	public void delete(Collection<?> entities) {
		// Deletes entities one at a time in the same session; nothing is flushed here.
		for (Object entity : entities) {
			getSession().delete(entity);
		}
	}

	public void save(Collection<?> entities) {
		for (Object entity : entities) {
			getSession().save(entity);
		}
	}

	public void update(Collection<?> entities) {
		for (Object entity : entities) {
			getSession().update(entity);
		}
	}

	public <T> T findById(Class<T> cls, Serializable id) {
		return getSession().get(cls, id);
	}

	/** 与findById相同：找不到时返回null（调用方都按null判断，Session.load的代理在找不到时才抛异常） */
	public <T> T load(Class<T> cls, Serializable id) {
		return getSession().get(cls, id);
	}

	public <T> List<T> findAll(Class<T> cls) {
		// The entity is named by its fully qualified class name.
		return find("from " + cls.getName());
	}

	public <T> List<T> findAllByOrder(Class<T> cls, String order) {
		// order is appended to the HQL as written, e.g. "createTime desc".
		return find("from " + cls.getName() + " order by " + order);
	}

	public <T> List<T> findPageByOrder(Class<T> cls, String order, int page, int rows) {
		return findByPage("from " + cls.getName() + " order by " + order, page, rows);
	}

	public <T> List<T> findByPage(Class<T> cls, int page, int rows) {
		return findByPage("from " + cls.getName(), page, rows);
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> find(String hql) {
		return queryHQL(hql);
	}

	/**
	 * HQL查询
	 * @param hql 查询语句
	 * @param params 按?顺序的参数
	 */
	@SuppressWarnings("rawtypes")
	public List queryHQL(String hql, Object... params) {
		// Positional parameters bind in array order from index 0.
		return createQuery(hql, params).list();
	}

	@SuppressWarnings("rawtypes")
	public List queryHQLByList(String hql, List<?> params) {
		return queryHQL(hql, toArray(params));
	}

	public <T> List<T> queryHQLByPage(String hql, Integer page, Integer rows, List<?> params) {
		return findByPage(hql, page, rows, toArray(params));
	}

	/**
	 * HQL分页查询, 页码从1开始
	 */
	@SuppressWarnings("unchecked")
	public <T> List<T> findByPage(String hql, Integer page, Integer rows, Object... params) {
		Query query = createQuery(hql, params);
		setPage(query, page, rows);
		return query.list();
	}

	public <T> List<T> findByPageSQl(String hql, int page, int rows, Object... params) {
		return findByPage(hql, page, rows, params);
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> findExample(T example) {
		return getSession().createCriteria(example.getClass()).add(Example.create(example)).list();
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> findExampleByPage(T example, int page, int rows) {
		Criteria criteria = getSession().createCriteria(example.getClass()).add(Example.create(example));
		// A negative page counts as its absolute value, and pages 0 and 1 both start at the first
		// row; rows of 0 or less turns paging off. Page 3 with 20 rows starts at row 40.
		page = Math.abs(page);
		if (rows > 0) {
			criteria.setFirstResult((page > 1) ? (page - 1) * rows : 0);
			criteria.setMaxResults(rows);
		}
		return criteria.list();
	}

	/**
	 * 按HQL统计记录数, hql为from子句开始的查询语句
	 */
	public Long count(String hql, Object... params) {
		// e.g. "from Foo f where f.a=? order by f.b" becomes "select count(*) from Foo f where
		// f.a=?"; a null result counts as 0.
		Object count = createQuery("select count(*) " + stripOrder(hql), params).uniqueResult();
		return count == null ? 0L : ((Number) count).longValue();
	}

	public Long countByList(String hql, List<?> params) {
		return count(hql, toArray(params));
	}

	public <T> long countAll(Class<T> cls) {
		return count("from " + cls.getName());
	}

	/**
	 * 统计HQL记录数, 命名参数为集合(in (:name))
	 */
	public Long countSqlWithIn(String hql, Map<String, List<Object>> params) {
		Query query = getSession().createQuery("select count(*) " + stripOrder(hql));
		// Each key binds a named list parameter, e.g. "ids" for in (:ids), so each named parameter
		// in the HQL needs a map entry.
		for (Map.Entry<String, List<Object>> param : params.entrySet()) {
			query.setParameterList(param.getKey(), param.getValue());
		}
		Object count = query.uniqueResult();
		return count == null ? 0L : ((Number) count).longValue();
	}

	public int deleteByHql(String hql, Object... params) {
		return createQuery(hql, params).executeUpdate();
	}

	/**
	 * 按SQL统计记录数, sql为from子句开始的查询语句
	 */
	public Long countSql(String sql, List<?> params) {
		List<Map<String, Object>> result = executeJDBCSqlQuery("select count(*) CNT " + stripOrder(sql), params);
		// The count is read back by its label CNT; no rows gives 0.
		return result.isEmpty() ? 0L : ((Number) result.get(0).get("CNT")).longValue();
	}

	public Long countSql(String sql) {
		return countSql(sql, null);
	}

	/**
	 * 执行JDBC SQL(DDL或更新)
	 */
	public void executeJDBCSql(final String sql) {
		// Runs on the session's own connection, so it takes part in the current transaction; the
		// statement is closed afterwards.
		getSession().doWork(conn -> {
			try (Statement stmt = conn.createStatement()) {
				stmt.execute(sql);
			}
		});
	}

	public <T> List<Map<String, T>> executeJDBCSqlQuery(String sql) {
		return executeJDBCSqlQuery(sql, null);
	}

	/**
	 * JDBC SQL查询, 每行为列标签到值的Map
	 */
	@SuppressWarnings("unchecked")
	public <T> List<Map<String, T>> executeJDBCSqlQuery(final String sql, final List<?> params) {
		return getSession().doReturningWork(conn -> {
			List<Map<String, T>> rows = new ArrayList<Map<String, T>>();
			try (PreparedStatement ps = conn.prepareStatement(sql)) {
				if (params != null) {
					for (int i = 0; i < params.size(); i++) {
						// JDBC parameter indexes start at 1, hence i + 1.
						ps.setObject(i + 1, params.get(i));
					}
				}
				try (ResultSet rs = ps.executeQuery()) {
					ResultSetMetaData meta = rs.getMetaData();
					while (rs.next()) {
						Map<String, T> row = new LinkedHashMap<String, T>();
						for (int c = 1; c <= meta.getColumnCount(); c++) {
							// Keys are column labels (aliases) in select-list order; two columns
							// with the same label keep only the later value.
							row.put(meta.getColumnLabel(c), (T) rs.getObject(c));
						}
						rows.add(row);
					}
				}
			}
			return rows;
		});
	}

	/**
	 * JDBC SQL分页查询, 页码从1开始(Oracle rownum分页)
	 */
	public <T> List<Map<String, T>> executeJDBCSqlQuery(String sql, Integer page, Integer rows, List<?> params) {
		// Missing paging values or non-positive rows return every row unpaged.
		if (page == null || rows == null || rows <= 0) {
			return executeJDBCSqlQuery(sql, params);
		}
		// Page 2 with 10 rows gives start 10: the inner query keeps rownum <= 20 and the outer one
		// rownum_ > 10, i.e. rows 11 to 20. Each result map also carries the added rownum_ column.
		int start = (Math.abs(page) > 1) ? (Math.abs(page) - 1) * rows : 0;
		String pageSql = "select * from ( select row_.*, rownum rownum_ from ( " + sql + " ) row_ where rownum <= "
				+ (start + rows) + " ) where rownum_ > " + start;
		return executeJDBCSqlQuery(pageSql, params);
	}

	private Query createQuery(String hql, Object... params) {
		// 旧版Hibernate忽略HQL末尾多余的')'(项目中多处HQL如此), 5.2会拒绝: 去掉不配对的末尾')'
		if (hql.endsWith(")") && StringUtils.countMatches(hql, ')') > StringUtils.countMatches(hql, '(')) {
			// e.g. "from A a where (a.x=?))" has one '(' and two ')', so one ')' is dropped; only
			// a single character is ever removed.
			hql = hql.substring(0, hql.length() - 1);
		}
		Query query = getSession().createQuery(hql);
		if (params != null) {
			for (int i = 0; i < params.length; i++) {
				// With null params nothing is bound.
				query.setParameter(i, params[i]);
			}
		}
		return query;
	}

	private void setPage(Query query, Integer page, Integer rows) {
		if (page != null && rows != null && rows > 0) {
			int p = Math.abs(page);
			// Page 3 with 20 rows starts at row 40; pages 0 and 1 start at row 0.
			query.setFirstResult((p > 1) ? (p - 1) * rows : 0);
			query.setMaxResults(rows);
		}
	}

	private static Object[] toArray(List<?> params) {
		// A null list stays null, so createQuery binds nothing.
		return params == null ? null : params.toArray();
	}

	/**
	 * 统计时去掉末尾的order by子句
	 */
	private static String stripOrder(String ql) {
		Matcher m = ORDER_BY.matcher(ql);
		int idx = -1;
		// Keeps the last match, so only the final order by is a candidate for removal.
		while (m.find()) {
			idx = m.start();
		}
		// The clause is cut only when it starts after position 0 with no ')' following, so an
		// order by inside a subquery or over() is kept, e.g. "from A a where a.id in (select b.id
		// from B b order by b.x)" stays whole.
		return (idx > 0 && ql.indexOf(')', idx) < 0) ? ql.substring(0, idx) : ql;
	}
}
