/*
 * Records and queries operation log entries (SysOptrLog). Plain counts, listings and lookups go
 * through GenericDao. Date-range queries, counts and deletes go through SysOptrLogDao, after
 * "yyyy-MM-dd" strings are turned into Timestamps spanning whole days. Methods that return entries
 * log a warning when nothing is found but still return the empty list or null. create writes the
 * full description plus a shortened action text and returns the generated id.
 */
package com.taldelor.smartforms.service;

import com.taldelor.smartforms.dao.GenericDao;
import com.taldelor.smartforms.dao.SysOptrLogDao;
import com.taldelor.smartforms.entity.SysOptrLog;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class SysOptrLogService {

	@Resource
	private GenericDao gdao;
	@Resource
	private SysOptrLogDao logdao;
	private static final Logger logger = LoggerFactory.getLogger(SysOptrLogService.class);

	public long countAll() {
		long count = gdao.countAll(SysOptrLog.class);
		return count;
	}

	public List<SysOptrLog> listAll() {
		List<SysOptrLog> logs = gdao.findAllByOrder(SysOptrLog.class, "createTime desc");
		if (logs.isEmpty()) {
			logger.warn("没有找到操作日志");
		}
		return logs;
	}

	/**
	 * page and rows are passed straight to findPageByOrder; results come newest first.
	 */
	public List<SysOptrLog> listAll(int page, int rows) {
		List<SysOptrLog> logs = gdao.findPageByOrder(SysOptrLog.class, "createTime desc", page, rows);
		if (logs.isEmpty()) {
			logger.warn("没有找到操作日志");
		}
		return logs;
	}

	public List<SysOptrLog> getLogByExample(SysOptrLog example, int page, int rows) {
		List<SysOptrLog> logs = gdao.findExampleByPage(example, page, rows);
		if (logs.isEmpty()) {
			logger.warn("没有找到操作日志");
		}
		return logs;
	}

	public List<SysOptrLog> queryLog(int page, int rows, String sdate, String edate, String optrtype)
			throws ParseException {
		// sdate and edate must be in yyyy-MM-dd form, or parse throws ParseException; one Calendar
		// is reused for both bounds.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Calendar cale = null;
		Date dt1 = sdf.parse(sdate);
		cale = Calendar.getInstance();
		cale.setTime(dt1);
		// The parsed date is midnight in the morning half, so setting HOUR to 0 keeps midnight and
		// the start becomes sdate 00:00:01; the lenient Calendar turns HOUR 23 below into 23:00,
		// so the end becomes edate 23:59:59.
		cale.set(Calendar.HOUR, 0);
		cale.set(Calendar.MINUTE, 0);
		cale.set(Calendar.SECOND, 1);
		dt1 = cale.getTime();
		Date dt2 = sdf.parse(edate);
		cale.setTime(dt2);
		cale.set(Calendar.HOUR, 23);
		cale.set(Calendar.MINUTE, 59);
		cale.set(Calendar.SECOND, 59);
		dt2 = cale.getTime();
		Timestamp ts1 = new java.sql.Timestamp(dt1.getTime());
		Timestamp ts2 = new java.sql.Timestamp(dt2.getTime());
		// optrtype is passed through unchanged to logdao.queryLog along with the two day bounds.
		List<SysOptrLog> logsList = logdao.queryLog(page, rows, ts1, ts2, optrtype);
		if (logsList.isEmpty()) {
			logger.warn("没有找到操作日志");
		}
		return logsList;
	}

	/**
	 * Builds the same day bounds as queryLog, so the count matches the listed pages for the same
	 * arguments.
	 */
	public long queryLogCount(String sdate, String edate, String optrtype) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Calendar cale = null;
		Date dt1 = sdf.parse(sdate);
		cale = Calendar.getInstance();
		cale.setTime(dt1);
		cale.set(Calendar.HOUR, 0);
		cale.set(Calendar.MINUTE, 0);
		cale.set(Calendar.SECOND, 1);
		dt1 = cale.getTime();
		Date dt2 = sdf.parse(edate);
		cale.setTime(dt2);
		cale.set(Calendar.HOUR, 23);
		cale.set(Calendar.MINUTE, 59);
		cale.set(Calendar.SECOND, 59);
		dt2 = cale.getTime();
		java.sql.Timestamp ts1 = new java.sql.Timestamp(dt1.getTime());
		java.sql.Timestamp ts2 = new java.sql.Timestamp(dt2.getTime());
		long ttlCount = logdao.queryLogCount(ts1, ts2, optrtype);

		return ttlCount;
	}

	public SysOptrLog load(String id) {
		SysOptrLog log = gdao.findById(SysOptrLog.class, id);
		if (log == null) {
			logger.warn("找不到操作日志对象");
		}
		return log;
	}

	
	public String create( String logType,String actionDescr, String ipAddr, String optrMan) {
		SysOptrLog log = new SysOptrLog();		
		// The id is "logid:" plus a random UUID, and it is returned so callers can refer to the
		// entry.
		String uid = "logid:" + UUID.randomUUID().toString(); 
		log.setLogId(uid);
		log.setIpAddr(ipAddr);
		log.setLogType(logType);
		log.setLogDescr(actionDescr);
		// actionDescr must not be null; logDescr keeps the full text while logAction is cut to 500
		// characters plus "......", so a 600-character description is stored there as 506
		// characters.
		if(actionDescr.length()>500)
			log.setLogAction(actionDescr.substring(0,500)+"......");
		else
			log.setLogAction(actionDescr);
		log.setOperateMan(optrMan);
		Timestamp tsnow = new java.sql.Timestamp(new Date().getTime());
		log.setCreateTime(tsnow);
				
		gdao.save(log);		
		return uid;
	}
	

	
	/**
	 * Uses the same whole-day bounds as queryLog and returns the int reported by
	 * deleteLogBetweenDate.
	 */
	public int deleteBetweenDate(String sdate, String edate) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Calendar cale = null;
		Date dt1 = sdf.parse(sdate);
		cale = Calendar.getInstance();
		cale.setTime(dt1);
		cale.set(Calendar.HOUR, 0);
		cale.set(Calendar.MINUTE, 0);
		cale.set(Calendar.SECOND, 1);
		dt1 = cale.getTime();
		Date dt2 = sdf.parse(edate);
		cale.setTime(dt2);
		cale.set(Calendar.HOUR, 23);
		cale.set(Calendar.MINUTE, 59);
		cale.set(Calendar.SECOND, 59);
		dt2 = cale.getTime();
		Timestamp ts1 = new Timestamp(dt1.getTime());
		Timestamp ts2 = new Timestamp(dt2.getTime());
		int result = logdao.deleteLogBetweenDate(ts1, ts2);
		return result;
	}

}
