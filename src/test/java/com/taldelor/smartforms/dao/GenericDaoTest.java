/*
 * Checks GenericDao's paging and counting with positional ? parameters, in HQL and in plain SQL,
 * over five operation-log rows created through SysOptrLogService.
 */
package com.taldelor.smartforms.dao;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.taldelor.smartforms.SpringWebTestBase;
import com.taldelor.smartforms.entity.SysOptrLog;
import com.taldelor.smartforms.service.SysOptrLogService;

public class GenericDaoTest extends SpringWebTestBase {

	@Autowired
	private GenericDao gdao;

	@Autowired
	private SysOptrLogService sysOptrLogService;

	@Test
	public void pagesAndCountsWithPositionalParameters() {
		// Actions run "entry 1" to "entry 5"; with single digits their text order equals their
		// number order, which the page checks rely on.
		for (int i = 1; i <= 5; i++) {
			sysOptrLogService.create("daotest", "entry " + i, "127.0.0.1", "tester");
		}
		String hql = "from SysOptrLog where logType=? and operateMan=? order by logAction";
		// Page 2 of 2 rows skips the first two, giving entries 3 and 4.
		List<SysOptrLog> page2 = gdao.findByPage(hql, 2, 2, "daotest", "tester");
		assertEquals(Arrays.asList("entry 3", "entry 4"), Arrays.asList(page2.get(0).getLogAction(), page2.get(1).getLogAction()));
		assertEquals(Long.valueOf(5), gdao.count(hql, "daotest", "tester"));

		String sql = " from SYS_OPTR_LOG where LOG_TYPE=? order by LOG_ACTION";
		// Page 3 of 2 rows skips four rows, leaving only "entry 5"; countSql takes only the from
		// clause, and the counts of 5 hold only while no other daotest rows exist.
		List<Map<String, Object>> rows = gdao.executeJDBCSqlQuery("select LOG_ACTION" + sql, 3, 2, Arrays.asList("daotest"));
		assertEquals(1, rows.size());
		assertEquals("entry 5", String.valueOf(rows.get(0).get("LOG_ACTION")));
		assertEquals(Long.valueOf(5), gdao.countSql(sql, Arrays.asList("daotest")));
	}
}
