/*
 * Pages through stored BPM push-message log rows by creation time and loads single rows by id.
 * getPushMsgLogs turns two yyyy-MM-dd strings into a half-open timestamp window and runs a paged
 * HQL query, newest first. It also counts matches with the same HQL and returns both results under
 * the keys total and rows.
 */
package com.taldelor.smartforms.service.bpm;

import com.taldelor.smartforms.entity.bpm.BpmOriginalPushMsgLog;
import com.taldelor.smartforms.service.BaseDataService;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class BpmOriginalPushMsgLogService extends BaseDataService {

    private static final Logger LOG = LoggerFactory.getLogger(BpmOriginalPushMsgLogService.class);

    /**
     * Throws ParseException when either date is not in yyyy-MM-dd form; page and rows go unchanged
     * to queryHQLByPage.
     */
    public Map<String, Object> getPushMsgLogs(int page, int rows, String startDate, String endDate) throws ParseException {
        Map<String, Object> resultMap = new HashMap<String, Object>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar cale = Calendar.getInstance();
        Date dt1 = sdf.parse(startDate);
        cale.setTime(dt1);
        cale.set(Calendar.HOUR, 0);
        cale.set(Calendar.MINUTE, 0);
        cale.set(Calendar.SECOND, 0);
        dt1 = cale.getTime();
        Date dt2 = sdf.parse(endDate);
        cale.setTime(dt2);
        // The end bound is midnight at the start of the day after endDate and is exclusive, so
        // every time on endDate itself matches; equal start and end dates give a one-day window.
        cale.add(Calendar.DATE, 1);
        cale.set(Calendar.HOUR, 0);
        cale.set(Calendar.MINUTE, 0);
        cale.set(Calendar.SECOND, 0);
        dt2 = cale.getTime();
        Timestamp ts1 = new Timestamp(dt1.getTime());
        Timestamp ts2 = new Timestamp(dt2.getTime());
        String hql = "from BpmOriginalPushMsgLog where createTime>=? and createTime<?  order by createTime desc";
        List<Object> params = new ArrayList<Object>();
        params.add(ts1);
        params.add(ts2);
        List<BpmOriginalPushMsgLog> loglist = gdao.queryHQLByPage(hql, page, rows, params);
        // The count reuses the same HQL and bounds, so total reports all matches across pages
        // rather than the size of this page.
        long ttlCount = gdao.count(hql, ts1, ts2);
        resultMap.put("total", ttlCount);
        resultMap.put("rows", loglist);
        return resultMap;
    }

    public BpmOriginalPushMsgLog load(String msgId) {
        BpmOriginalPushMsgLog log = gdao.findById(BpmOriginalPushMsgLog.class, msgId);
        return log;
    }
}
