/*
 * Manages pass-by (circulation) records, the BpmPassBy rows that link a document instance to a
 * target user, through the inherited gdao. There are lookups by document, by target user and by
 * id, a paged variant, and batch create and delete. Create gives each record a generated id and an
 * unread status, and two methods flip that status. selectIsReadList runs a paged JDBC join against
 * DAT_DOCUMENT for the user in the current Shiro session. createWithReadRight chains four steps:
 * it writes a routing time record, creates the records, grants each target user read access to the
 * document, and writes an operation log entry.
 */
package com.taldelor.smartforms.service.bpm;

import com.taldelor.smartforms.dao.bpm.BpmRoutingTimeRecordDao;
import com.taldelor.smartforms.entity.bpm.BpmPassBy;
import com.taldelor.smartforms.entity.bpm.BpmRoutingTimeRecord;
import com.taldelor.smartforms.service.BaseDataService;
import com.taldelor.smartforms.service.DatDocumentRightService;
import com.taldelor.smartforms.service.SysOptrLogService;
import com.taldelor.smartforms.utils.PageUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 传阅数据相关操作接口
 */
@Service
public class BpmPassByService extends BaseDataService {
    /**
     * Lookups that find nothing only log a warning here and hand back an empty list or null; they
     * do not throw.
     */
    private static final Logger LOG = LoggerFactory.getLogger(BpmPassByService.class);
    
    /**
     * Used only by createWithReadRight, which writes a "__passby" routing time record before any
     * pass-by rows are created.
     */
    @Autowired
    private BpmRoutingTimeRecordDao bpmRoutingTimeRecordDao;
    @Autowired
    private SysOptrLogService sysOptrLogService;
    @Autowired
    private DatDocumentRightService datDocumentRightService;

    /**
     * 检索全部的传阅记录（所有环节，所有传阅目标人）
     * 
     * @param documentId
     *            流程实例ID
     * @return List<BpmPassBy>
     */
    public List<BpmPassBy> listAll(String documentId) {
        // createTime sorts oldest first. Records saved by one create call share a single
        // timestamp, so this clause alone does not order them among themselves.
        String hql = "from BpmPassBy where documentId=? order by createTime";
        List<BpmPassBy> passbyList = gdao.queryHQL(hql, documentId);
        // An empty list is returned as is, never null; the case is only logged.
        if (passbyList.isEmpty()) {
            LOG.warn("找不到传阅记录！documentId：" + documentId);
        }
        return passbyList;
    }

    /**
     * 分页检索全部的传阅记录（所有环节，所有传阅目标人）
     * 
     * @param documentId
     *            流程实例ID
     * @param nowPage
     *            当前页码
     * @param pageSize
     *            页面记录数
     * @return List<BpmPassBy>
     */
    public List<BpmPassBy> listAll(String documentId, int nowPage, int pageSize) {
        // Negative page numbers are made positive, so -3 behaves like 3, and both 0 and 1 give
        // offset 0. For example, nowPage 3 with pageSize 10 gives offset 20, which selects rows 21
        // to 30.
        nowPage = Math.abs(nowPage);
        int offset = 0;
        if (nowPage > 1) {
            offset = (nowPage - 1) * pageSize;
        }
        else {
            offset = 0;
        }
        BpmPassBy passbyExam = new BpmPassBy();
        passbyExam.setDocumentId(documentId);
        Session ss = gdao.getSession();
        // Uses the same filter and ordering as the unpaged listAll, with Hibernate applying the
        // offset and row limit.
        Criteria criteria = ss.createCriteria(BpmPassBy.class);
        criteria.add(Restrictions.eq("documentId", documentId));
        criteria.addOrder(Order.asc("createTime"));
        criteria.setFirstResult(offset);
        criteria.setMaxResults(pageSize);
        List<BpmPassBy> passbyList = criteria.list();
        if (passbyList.isEmpty()) {
            LOG.warn("找不到传阅记录！documentId：" + documentId);
        }
        return passbyList;
    }

    /**
     * 检索传阅目标人的传阅信息
     * 
     * @param documentId
     *            流程实例ID
     * @param toUserId
     *            传阅目标人
     * @return List<BpmPassBy>
     */
    public List<BpmPassBy> listByTargetUser(String documentId, String toUserId) {
        String hql = "from BpmPassBy where documentId=? and toUserId=? order by createTime";
        List<BpmPassBy> passbyList = gdao.queryHQL(hql, documentId, toUserId);
        if (passbyList.isEmpty()) {
            LOG.warn("找不到传阅记录！documentId：" + documentId + ", fromUserId=" + toUserId);
        }
        return passbyList;
    }

    /**
     * 检索传阅数据
     * 
     * @param passById
     *            传阅数据ID
     * @return BpmPassBy
     */
    public BpmPassBy load(String passById) {
        // Returns null when no row has this id, so callers must check before using the result.
        BpmPassBy passby = gdao.findById(BpmPassBy.class, passById);
        if (passby == null) {
            LOG.warn("没有找到传阅信息！passbyId：" + passById);
        }
        return passby;
    }

    /**
     * 创建传阅记录
     * 
     * @param passbyList
     *            List<BpmPassBy>
     * @return List<String>
     */
    public List<String> create(List<BpmPassBy> passbyList) {
        // 传阅数据ID
        List<String> ids = new ArrayList<String>();
        // One timestamp is taken for the whole batch, so every record created in one call gets an
        // equal createTime.
        Timestamp tsnow = new Timestamp((new Date()).getTime());
        for (BpmPassBy pby: passbyList) {
            // The id is "bpm_passby:" followed by a random UUID, and ids are added in input order,
            // so the returned list lines up with passbyList.
            String pbyId = "bpm_passby:" + UUID.randomUUID().toString();
            pby.setPassById(pbyId);
            pby.setCreateTime(tsnow);
            // New records always start as "no", meaning unread; updateReadStatus later sets "yes".
            pby.setIsRead("no");
            ids.add(pbyId);
        }
        // Saving is skipped for an empty list, in which case the returned id list is also empty.
        if (passbyList != null && !passbyList.isEmpty()) {
            // 保存记录
            gdao.save(passbyList);
        }
        return ids;
    }

    /**
     * 删除传阅数据记录
     * 
     * @param passbyIds
     *            删除传阅数据的ID列表
     * @return String
     */
    public String delete(String [] passbyIds) {
        List<BpmPassBy> passbyList = new ArrayList<BpmPassBy>();
        String delmsg = "";
        // Ids with no matching record are skipped without any message. Each found record adds
        // "documentId(passById)", joined by a full-width comma, for example "D1(p1)，D2(p2)".
        for (int i = 0; i < passbyIds.length; i++) {
            BpmPassBy passby = gdao.findById(BpmPassBy.class, passbyIds[i]);
            if (passby != null) {
                passbyList.add(passby);
                delmsg = delmsg + passby.getDocumentId() + "(" + passby.getPassById() + ")";
                if (i < passbyIds.length - 1) {
                    delmsg = delmsg + "，";
                }
            }
        }
        // Deletion and the info log happen only when at least one record was found; otherwise the
        // empty string is returned.
        if (!passbyList.isEmpty()) {
            // 删除传阅记录
            gdao.delete(passbyList);
            LOG.info("删除传阅信息，已删除：" + delmsg);
        }
        return delmsg;
    }

    /**
     * 更新传阅记录为已读
     * 
     * @param passbyId
     *            传阅记录ID
     * @return Boolean
     */
    public boolean updateReadStatus(String passbyId) {
        // Returns false when the id is unknown, and true after the flag is set to "yes" and the
        // update call returns.
        boolean result = false;
        BpmPassBy passby = gdao.findById(BpmPassBy.class, passbyId);
        if (passby == null) {
            LOG.warn("找不到传阅记录！passbyId：" + passbyId);
        }
        else {
            passby.setIsRead("yes");
            gdao.update(passby);
            result = true;
        }
        return result;
    }

    /**
     * 更新传阅记录为未读
     * 
     * @param passbyId
     *            传阅记录ID
     * @return Boolean
     */
    public boolean updateUnreadStatus(String passbyId) {
        boolean result = false;
        BpmPassBy passby = gdao.findById(BpmPassBy.class, passbyId);
        if (passby == null) {
            LOG.warn("找不到传阅记录！passbyId：" + passbyId);
        }
        else {
            // Mirrors updateReadStatus but writes "no". It also returns false for an unknown id.
            passby.setIsRead("no");
            gdao.update(passby);
            result = true;
        }
        return result;
    }
    /**
     * 
     * 已读、未读方法
     * @param appId
     * @param formName
     * @param nowPage
     * @param pageSize
     * @param isRead
     * @return
     */
    public Map<String, Object> selectIsReadList(String appId, String formName, String nowPage, String pageSize, String isRead) {
    	
        // The employee number comes from the Shiro session attribute "_currUserNum". It filters on
        // B.CREATOR, so the lists hold only circulations that this user created.
        Subject subject = SecurityUtils.getSubject();
		org.apache.shiro.session.Session session = subject.getSession();
		String empNum = (String) session.getAttribute("_currUserNum");
    	
    	// A count query with the same WHERE clause runs first to give PageUtil the total; its
    	// alias S is read back on the next line.
    	String sql = "SELECT count(*) S FROM DAT_DOCUMENT A JOIN BPM_PASS_BY B ON A.DOCUMENT_ID = B.DOCUMENT_ID " +
		"WHERE B.IS_READ='"+escapeSqlValue(isRead)+"'" +
		"and B.CREATOR='"+escapeSqlValue(empNum)+"'" +
		"and A.APP_ID='" + escapeSqlValue(appId) + "' " +
		"and A.FORM_NAME='" + escapeSqlValue(formName) + "' ";
    	List<Map<String, Long>> slist = gdao.executeJDBCSqlQuery(sql);
    	// Concatenating with "" before Long.valueOf accepts whatever numeric type the JDBC layer
    	// returns for count(*).
    	Long totalCount = Long.valueOf(slist.get(0).get("S")+"");
    	// 分页信息
        PageUtil page = new PageUtil();
        // Page metadata is built from the raw string parameters and the total count, and is
        // returned alongside the rows.
        page.pageing(nowPage, pageSize, totalCount);
        
        // Formats both timestamps as text and pulls the title and order number out of the XML in
        // DOCUMENT_DATA with EXTRACTVALUE. nowPage and pageSize are then parsed with
        // Integer.parseInt, so non-numeric strings raise NumberFormatException.
        sql = "SELECT A.DOCUMENT_ID,TO_CHAR(A.CREATE_TIME,'YYYY-MM-DD HH24:MI:SS') DRAFT_TIME," +
				"EXTRACTVALUE(A.DOCUMENT_DATA,'/root/docTitle') DOCUMENT_TITLE," +
				"EXTRACTVALUE(A.DOCUMENT_DATA,'/root/orderNum') ORD_NUMBER," +
				"TO_CHAR(B.CREATE_TIME,'YYYY-MM-DD HH24:MI:SS') CREATE_TIME,B.FROM_USER_ID,B.TO_USER_NAME,B.TASK_ID,B.TASK_NAME,B.IS_READ,B.NOTE " +
				"FROM DAT_DOCUMENT A JOIN BPM_PASS_BY B ON A.DOCUMENT_ID = B.DOCUMENT_ID " +
				"WHERE B.IS_READ='"+escapeSqlValue(isRead)+"'" +
				"and B.CREATOR='"+escapeSqlValue(empNum)+"'" +
				"and A.APP_ID='" + escapeSqlValue(appId) + "' " +
				"and A.FORM_NAME='" + escapeSqlValue(formName) + "' ";

		//查询列表开始
		List<Map<String, Object>> datas = gdao.executeJDBCSqlQuery(sql, Integer.parseInt(nowPage), Integer.parseInt(pageSize),new ArrayList());
		
		//返回结果
		Map<String, Object> map = new HashMap<String, Object>();
        // The caller receives the rows under "result" and the page metadata under "pageData".
        map.put("result", datas);
        map.put("pageData", page.getPageData());
		return map;
    }

    /**
     * 转义SQL字符串字面量中的单引号
     */
    private static String escapeSqlValue(String value) {
        // Doubles each single quote so it stays inside the literal, for example O'Neil becomes
        // O''Neil. Null is passed through, and string concatenation then writes it as the text
        // null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * 创建传阅记录，并设置传阅数据的读取权限
     * 
     * @param passbyList 传阅记录
     * @param ipAddr     请求IP地址
     * @param documentId 文档实例ID
     * @param curUserNum 当前用户ID(传阅发送人)
     * @return List<String>
     */
    public List<String> createWithReadRight(List<BpmPassBy> passbyList, String ipAddr, String documentId, String curUserNum) {
        // 记录流程时间
        BpmRoutingTimeRecord rtimeRec = new BpmRoutingTimeRecord();
        // The routing time record is written before the pass-by rows, keyed by documentId with
        // type "__passby" and the sender as creator.
        rtimeRec.setDocumentId(documentId);
        rtimeRec.setRoutingType("__passby");
        rtimeRec.setCreator(curUserNum);
        bpmRoutingTimeRecordDao.create(rtimeRec);
        // 传阅数据ID
        List<String> ids = create(passbyList);
        // 更新传阅用户的读取权限
        for (BpmPassBy passBy: passbyList) {
            // Grants each target employee the "read" right on the document, tagged
            // "_bpm_passby_read". There is one save call per record, so a repeated target user
            // gets repeated calls.
            datDocumentRightService.save(curUserNum, documentId, passBy.getToUserId(), "employee", "read", "_bpm_passby_read");
        }
        String logmsg = "传阅文档，documentId=" + documentId;
        // Logs under the "bpmrouting" category with the sender's IP address and employee number,
        // then returns the ids from create in input order.
        sysOptrLogService.create("bpmrouting", logmsg, ipAddr, curUserNum);
        return ids;
    }
}
