/*
 * Serves paged document lists for the user whose number is stored in the Shiro session attribute
 * _currUserNum. Each public method escapes the caller's filter strings with escapeSql and builds
 * Oracle SQL by concatenation. It runs the SQL through the inherited gdao and returns a map whose
 * "total" and "rows" keys hold a count and one page of row maps. Most methods run a separate count
 * query with the same WHERE clause, so the total covers every match and not just the page.
 * selectDealtWithList instead passes a shared FROM tail to gdao.countSql and turns the result into
 * a page count. Apart from the injected services, calls share no state, and no call order is
 * needed.
 */
package com.taldelor.bpmportal.service;

import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.entity.bpm.BpmGlobalConfig;
import com.taldelor.smartforms.service.BaseDataService;
import com.taldelor.smartforms.service.OrgEmployeeService;
import com.taldelor.smartforms.service.bpm.BpmGlobalConfigService;
import com.taldelor.smartforms.service.bpm.BpmTaskInfoService;
import com.taldelor.smartforms.utils.bpm.BpmServiceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * A Spring singleton whose only fields are injected services and a logger, so its methods keep
 * nothing between requests; gdao comes from BaseDataService.
 */
@Service
public class HomeService extends BaseDataService {

    private static final Logger LOG = LoggerFactory.getLogger(HomeService.class);
    @Autowired
    private BpmGlobalConfigService bpmGlobalConfigService;
    @Autowired
    private OrgEmployeeService orgEmployeeService;
    @Autowired
    private HttpServletRequest request;
    @Autowired
    private BpmTaskInfoService bpmTaskInfoService;

    // 单引号加倍，使参数值只能留在SQL字符串字面量内
    private static String escapeSql(String value) {
        // For example, O'Neil becomes O''Neil. A null input comes back as null, so the isNotBlank
        // checks below still see it as blank.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * 
    * @Title: selectHaveTodoList
    * @Description: 已办列表显示所有流程
    * @param appId
    * @param formName
    * @param nowPage
    * @param pageSize
    * @return
    * Map<String,Object>
     */
    public Map<String,Object> selectHaveTodoList(String appId,String formName, String nowPage,String pageSize){
        // The session must already hold _currUserNum, because every WHERE clause below compares a
        // user column with it.
        Session session = SecurityUtils.getSubject ().getSession ();
        appId = escapeSql(appId);
        formName = escapeSql(formName);

        String empNum = (String)session.getAttribute("_currUserNum");
        // Both queries in this method reuse this IN list, so the count and the page cover the same
        // exchange types.
        String sqlInParams="'submit','reject','transfer','oversign'";//提交、驳回、转办、超签

        // The count query repeats the page query's join and filters, so "total" matches the number
        // of rows across all pages.
        String sql = "SELECT count(*) S FROM DAT_DOCUMENT A JOIN BPM_INSTANCE_EXCHANGE_RECORD B ON A.DOCUMENT_ID=B.DOCUMENT_ID WHERE (B.FROM_USER_ID='"+empNum+"' OR B.CREATOR='"+empNum+"') ";
        sql += "and B.EXCHANGE_TYPE in ("+sqlInParams+") ";
        // The app and form filters go on or off together: when appId is blank, formName is ignored
        // even if it is set.
        if (StringUtils.isNotBlank(appId)){
            sql+= "and A.APP_ID='"+appId+"' ";
            sql+= "and A.FORM_NAME='"+formName+"' ";
        }
        List<Map<String, Long>> slist = this.gdao.executeJDBCSqlQuery(sql);
        // count(*) comes back in whatever numeric type the driver uses, and going through its
        // string form lets any of them become a Long; the query always returns exactly one row.
        Long totalCount = Long.valueOf(slist.get(0).get("S")+ "");

        // DRAFT_TIME comes from the document and CREATE_TIME from the exchange record; title and
        // order number are read from the document XML at /root/docTitle and /root/orderNum.
        sql = "select A.DOCUMENT_ID,TO_CHAR(A.CREATE_TIME,'YYYY-MM-DD HH24:MI:SS') DRAFT_TIME ," +
                "EXTRACTVALUE(A.DOCUMENT_DATA,'/root/docTitle') DOCUMENT_TITLE," +
                "EXTRACTVALUE(A.DOCUMENT_DATA,'/root/orderNum') ORD_NUMBER," +
                "TO_CHAR(B.CREATE_TIME,'YYYY-MM-DD HH24:MI:SS') CREATE_TIME," +
                "B.TASK_NAME,B.TO_USER_NAME,B.FROM_USER_NAME,B.INSTANCE_ID,B.APP_ID " +
                "FROM DAT_DOCUMENT A JOIN BPM_INSTANCE_EXCHANGE_RECORD B ON A.DOCUMENT_ID=B.DOCUMENT_ID WHERE (B.FROM_USER_ID='"+empNum+"' OR B.CREATOR='"+empNum+"') ";
        sql += "and B.EXCHANGE_TYPE in ("+sqlInParams+") ";
        if (StringUtils.isNotBlank(appId)){
            sql+= "and A.APP_ID='"+appId+"' ";
            sql+= "and A.FORM_NAME='"+formName+"' ";
        }
        // Newest exchange first, so page 1 shows the most recent hand-offs.
        sql += "order by B.CREATE_TIME desc";

        // nowPage and pageSize arrive as strings; a non-numeric value makes Integer.parseInt throw
        // NumberFormatException before any page is read.
        List<Map<String, Object>> datas = this.gdao.executeJDBCSqlQuery(
                sql, Integer.parseInt(nowPage), Integer.parseInt(pageSize), new ArrayList());

        List<String> instanceIds = new LinkedList<String>();
        OrgEmployee orgEmployee;
        for(Map<String,Object> map : datas){
            if(map.get("INSTANCE_ID") != null){
                instanceIds.add(map.get("INSTANCE_ID")+"");
            }
            if(map.get("CREATOR")!=null){
                orgEmployee = orgEmployeeService.getUser(map.get("CREATOR")+"");
                if(orgEmployee != null){
                    map.put("FROM_USER_NAME",orgEmployee.getNickName());
                }else {
                    map.put("FROM_USER_NAME", "");
                }
            }
        }

        // "total" holds a row count here, not a page count.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("total", totalCount);
        map.put("rows", datas);

        return map;
    }

    
    /**
     * 
    * @Title: selectCreateList
    * @Description: 查询起草的列表（平时）
    * @param appId
    * @param formName
    * @param nowPage
    * @param pageSize
    * @return
    * Map<String,Object>
     */
    public Map<String,Object> selectCreateList(String appId,String formName, String nowPage,String pageSize){
    	Session session = SecurityUtils.getSubject ().getSession ();
        String empNum = (String)session.getAttribute("_currUserNum");
        appId = escapeSql(appId);
        formName = escapeSql(formName);
        // Counts only the process instances the current user started, joined to their documents.
        String sql = "select count(*) S from DAT_DOCUMENT A JOIN BPM_INSTANCE_INFO B on A.DOCUMENT_ID = B.DOCUMENT_ID "+
                "where B.CREATOR='"+empNum+"' ";
        // As in the other lists, a blank appId drops both the app and the form filter.
        if (StringUtils.isNotBlank(appId)){
            sql+= "and A.APP_ID='"+appId+"' ";
            sql+= "and A.FORM_NAME='"+formName+"' ";
        }
        List<Map<String, Long>> slist = gdao.executeJDBCSqlQuery(sql);
        Long totalCount = Long.valueOf(slist.get(0).get("S") + "");

        // CREATOR is selected here so the loop below can resolve a nickname for each row.
        sql = "select A.DOCUMENT_ID,TO_CHAR(A.CREATE_TIME,'YYYY-MM-DD HH24:MI:SS') DRAFT_TIME," +
                "EXTRACTVALUE(A.DOCUMENT_DATA,'/root/docTitle') DOCUMENT_TITLE," +
                "EXTRACTVALUE(A.DOCUMENT_DATA,'/root/orderNum') ORD_NUMBER," +
                "TO_CHAR(B.CREATE_TIME,'YYYY-MM-DD HH24:MI:SS') CREATE_TIME," +
                "B.CREATOR,B.INSTANCE_ID,B.SNAPSHOT_BPD_ID " +
                "FROM DAT_DOCUMENT A JOIN BPM_INSTANCE_INFO B on A.DOCUMENT_ID = B.DOCUMENT_ID WHERE B.CREATOR='"+empNum+"' ";
        if (StringUtils.isNotBlank(appId)){
            sql+= "and A.APP_ID='"+appId+"' ";
            sql+= "and A.FORM_NAME='"+formName+"' ";
        }
        // Sorted by instance start time, newest first, to match the count query's filters.
        sql += "order by B.CREATE_TIME desc";

        List<Map<String, Object>> datas = this.gdao.executeJDBCSqlQuery(
                sql, Integer.parseInt(nowPage), Integer.parseInt(pageSize), new ArrayList());

        List<String> instanceIds = new LinkedList<String>();
        OrgEmployee orgEmployee;
        // Each row with a CREATOR gets FROM_USER_NAME set to that employee's nickname; if getUser
        // returns null, an empty string is stored so the key is still present.
        for(Map<String,Object> map : datas){
            if(map.get("INSTANCE_ID") != null){
                instanceIds.add(map.get("INSTANCE_ID")+"");
            }
            if(map.get("CREATOR")!=null){
                orgEmployee = orgEmployeeService.getUser(map.get("CREATOR")+"");
                if(orgEmployee != null){
                    map.put("FROM_USER_NAME",orgEmployee.getNickName());
                }else {
                    map.put("FROM_USER_NAME", "");
                }
            }
        }
        //得到BpmServiceUtils的服务类
        BpmGlobalConfig gcfg = bpmGlobalConfigService.getFirstActConfig();
        BpmServiceUtils bpmService = new BpmServiceUtils(gcfg,true);

        // Same result shape as selectHaveTodoList: total rows plus the current page.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("total", totalCount);
        map.put("rows", datas);

        return map;
    }

    
    /**
     * 待办列表查找
    * @Title: selectDealtWithList
    * @Description: 
    * @param appId
    * @param formName
    * @param page
    * @param rows
    * @return
    * Map<String,Object>
     */
    public Map<String, Object> selectDealtWithList(String appId, String formName, Integer page, Integer rows){
        // selectDealtWithList takes page and rows as Integer, unlike the string paging arguments
        // of the other list methods.
        Map<String, Object> data = new HashMap<String, Object>();
        Session session = SecurityUtils.getSubject ().getSession ();
        String employeeId = (String)session.getAttribute("_currUserNum");
        appId = escapeSql(appId);
        formName = escapeSql(formName);

        // This tail is shared by the page query and countSql, so both see the same rows:
        // unfinished, received tasks in running, active instances assigned to the user. Here the
        // app and form filters are always applied, even when blank.
        String sql = "from BPM_TASK_INFO b ,DAT_DOCUMENT a where b.TASK_STATE!='STATE_FINISHED' and b.TASK_STATUS='Received' " +
                " and b.INSTANCE_STATE='STATE_RUNNING' and b.INSTANCE_EXEC_STATE='Active' " +
                " and b.DOCUMENT_ID=a.DOCUMENT_ID " +
                " and b.ASSIGNED_TO='"+employeeId+"' " +
                " and  a.APP_ID='"+appId+"' and a.FORM_NAME='"+formName+"' " +
                " order by b.CREATE_TIME desc";

        // Prepending the select list to the shared tail keeps the filters for the data query and
        // the count in one place.
        String viewSql = "select  a.APP_ID,TO_CHAR(a.CREATE_TIME,'YYYY-MM-DD HH24:MI:SS') DRAFT_TIME, " +
                "b.DOCUMENT_ID,b.TASK_NAME,b.TASK_ID taskId," +
                "EXTRACTVALUE(a.DOCUMENT_DATA,'/root/docTitle') DOCUMENT_TITLE," +
                "EXTRACTVALUE(a.DOCUMENT_DATA,'/root/orderNum') ORD_NUMBER," +
                " to_char(b.CREATE_TIME,'yyyy-mm-dd hh24:mi:ss') CREATE_TIME,b.CREATOR "+ sql ;




        // page and rows are unboxed when passed on, so a null for either throws
        // NullPointerException.
        List<Map<String, Object>> datas = this.gdao.executeJDBCSqlQuery(viewSql, page, rows, new ArrayList());

        OrgEmployee orgEmployee;
        for (Map<String,Object> map : datas) {
            if(map.get("CREATOR")!=null){
                orgEmployee = orgEmployeeService.getUser(map.get("CREATOR")+"");
                if(orgEmployee != null){
                    map.put("FROM_USER_NAME",orgEmployee.getNickName());
                }else {
                    map.put("FROM_USER_NAME", "");
                }
            }
            // Every row is a task assigned to the current user, so TO_USER_NAME is filled from the
            // session nickname rather than from the database.
            map.put("TO_USER_NAME", (String)session.getAttribute("_currUserNickName"));
        }
        // The returned count is turned into a number of pages below.
        Long count = gdao.countSql(sql);
        // Ceiling division, for example 23 rows with rows=10 gives 23/10+1 = 3 pages, while 20
        // rows gives exactly 2. If rows is 0, the remainder throws ArithmeticException.
        if (count % rows != 0) {
            count = count / rows + 1;
        } else {
            count /= rows;
        }
        // An empty result still reports one page, so "total" here is never below 1.
        if (count == 0) {
            count = 1L;
        }
        data.put("total", count);
        data.put("rows", datas);
        return data;
    }

    
    /**
     * 督办列表
    * @Title: selectRequisitionList
    * @Description: 
    * @param appId
    * @param formName
    * @param nowPage
    * @param pageSize
    * @return
    * Map<String,Object>
     */
    public Map<String,Object> selectRequisitionList(String appId,String formName, String nowPage,String pageSize){
        Session session = SecurityUtils.getSubject ().getSession ();
        String empNum = (String)session.getAttribute("_currUserNum");
        String sqlInParams="'submit','reject','transfer','oversign'";//提交、驳回、转办、超签
        appId = escapeSql(appId);
        formName = escapeSql(formName);

        // Documents come from three sources: instances the user created, exchange records the user
        // sent with one of the four types, and active tasks assigned to the user. UNION drops
        // repeated rows, and count(distinct DOCUMENT_ID) counts a document reached through several
        // sources once.
        String sql = "select count(distinct C.DOCUMENT_ID) S from" +
                " ( select A.DOCUMENT_ID,A.APP_ID,A.FORM_NAME,B.CREATE_TIME from DAT_DOCUMENT A JOIN BPM_INSTANCE_INFO B on A.DOCUMENT_ID = B.DOCUMENT_ID and B.CREATOR='"+empNum+"' ";
        sql += "UNION ";
        sql += "select A.DOCUMENT_ID,A.APP_ID,A.FORM_NAME,B.CREATE_TIME ";
        sql += "from DAT_DOCUMENT A JOIN BPM_INSTANCE_EXCHANGE_RECORD B ON A.DOCUMENT_ID=B.DOCUMENT_ID and B.FROM_USER_ID='"+empNum+"' " +
                "and B.EXCHANGE_TYPE in ("+sqlInParams+")  ";
        sql += "UNION ";
        sql += "select A.DOCUMENT_ID,A.APP_ID,A.FORM_NAME,B.CREATE_TIME ";
        sql += "from DAT_DOCUMENT A JOIN BPM_TASK_INFO B on A.DOCUMENT_ID = B.DOCUMENT_ID " +
                "and b.task_state!='STATE_FINISHED' and b.task_status='Received' and b.instance_state='STATE_RUNNING' and b.instance_exec_state='Active'  and b.assigned_to='"+empNum+"' ";

        // The app and form filters apply to the combined derived table C, so all three sources are
        // filtered the same way; unlike the first two lists, they are never skipped.
        sql+=") C where C.APP_ID='"+appId+"' and  C.FORM_NAME='"+formName+"' ";
        List<Map<String, Long>> slist = this.gdao.executeJDBCSqlQuery(sql);
        Long totalCount = Long.valueOf(slist.get(0).get("S")+ "");

        // The outer DISTINCT lists only document columns and leaves out CREATE_TIME, which differs
        // between the three sources. Because every listed column depends on DOCUMENT_ID, each
        // document shows once, which matches the distinct count above.
        sql = "select distinct C.DOCUMENT_ID,C.APP_ID,C.FORM_NAME,C.DOCUMENT_TITLE,C.ORD_NUMBER,C.DRAFT_TIME from( " +
                "select A.DOCUMENT_ID,A.APP_ID,A.FORM_NAME,EXTRACTVALUE(A.DOCUMENT_DATA,'/root/docTitle') DOCUMENT_TITLE," +
                "EXTRACTVALUE(A.DOCUMENT_DATA,'/root/orderNum') ORD_NUMBER," +
                "TO_CHAR(A.CREATE_TIME,'YYYY-MM-DD HH24:MI:SS') DRAFT_TIME,TO_CHAR(B.CREATE_TIME,'YYYY-MM-DD HH24:MI:SS') CREATE_TIME from DAT_DOCUMENT A JOIN BPM_INSTANCE_INFO B on A.DOCUMENT_ID = B.DOCUMENT_ID and B.CREATOR='"+empNum+"' ";
        sql += "UNION ";
        sql += "select A.DOCUMENT_ID,A.APP_ID,A.FORM_NAME,EXTRACTVALUE(A.DOCUMENT_DATA,'"+"/root/docTitle"+"') DOCUMENT_TITLE," +
                "EXTRACTVALUE(A.DOCUMENT_DATA,'"+"/root/orderNum"+"') ORD_NUMBER," +
                "TO_CHAR(A.CREATE_TIME,'YYYY-MM-DD HH24:MI:SS') DRAFT_TIME,TO_CHAR(B.CREATE_TIME,'YYYY-MM-DD HH24:MI:SS') CREATE_TIME ";
        sql += "from DAT_DOCUMENT A JOIN BPM_INSTANCE_EXCHANGE_RECORD B ON A.DOCUMENT_ID=B.DOCUMENT_ID and B.FROM_USER_ID='"+empNum+"' " +
                "and B.EXCHANGE_TYPE in ("+sqlInParams+")  ";
        sql += "UNION ";
        sql += "select A.DOCUMENT_ID,A.APP_ID,A.FORM_NAME,EXTRACTVALUE(A.DOCUMENT_DATA,'"+"/root/docTitle"+"') DOCUMENT_TITLE," +
                "EXTRACTVALUE(A.DOCUMENT_DATA,'"+"/root/orderNum"+"') ORD_NUMBER," +
                "TO_CHAR(A.CREATE_TIME,'YYYY-MM-DD HH24:MI:SS') DRAFT_TIME,TO_CHAR(B.CREATE_TIME,'YYYY-MM-DD HH24:MI:SS') CREATE_TIME ";
        sql += "from DAT_DOCUMENT A JOIN BPM_TASK_INFO B on A.DOCUMENT_ID = B.DOCUMENT_ID " +
                "and b.task_state!='STATE_FINISHED' and b.task_status='Received' and b.instance_state='STATE_RUNNING' and b.instance_exec_state='Active'  and b.assigned_to='"+empNum+"' ";

        // The page query's filter is the same as the count query's, so "total" and the paged rows
        // refer to the same set of documents.
        sql+=") C where C.APP_ID='"+appId+"' and  C.FORM_NAME='"+formName+"' ";

        // ORD_NUMBER comes from EXTRACTVALUE as text, so the descending sort compares strings, not
        // numbers.
        sql += "order by C.ORD_NUMBER desc ";

        List<Map<String, Object>> datas = this.gdao.executeJDBCSqlQuery(
                sql, Integer.parseInt(nowPage), Integer.parseInt(pageSize), new ArrayList());

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("total", totalCount);
        map.put("rows", datas);

        return map;
    }

    
    /**
     * 是否已读的列表查询（没有形成统计在首页显示
     * 首页已读那里使用的是相同的动作-------那么就统计count，列表展示详情）
    * @Title: selectIsReadList
    * @Description: 
    * @param appId
    * @param formName
    * @param nowPage
    * @param pageSize
    * @return
    * Map<String,Object>
     */
    public Map<String,Object> selectIsReadList(String appId,String formName, String nowPage,String pageSize,String isRead){
    	Session session = SecurityUtils.getSubject ().getSession ();
        String empNum = (String)session.getAttribute("_currUserNum");
        appId = escapeSql(appId);
        formName = escapeSql(formName);
        // isRead is escaped like the other caller values because it is also placed inside a quoted
        // literal.
        isRead = escapeSql(isRead);

        // Selects BPM_PASS_BY entries whose CREATOR is the current user and whose IS_READ equals
        // the given flag. Here the app and form filters are always applied.
        String sql = "SELECT count(*) S FROM DAT_DOCUMENT A JOIN BPM_PASS_BY B ON A.DOCUMENT_ID = B.DOCUMENT_ID WHERE B.IS_READ='"+isRead+"'" +
                "and B.CREATOR='"+empNum+"'" +
                "and A.APP_ID='"+appId+"' " +
                "and A.FORM_NAME='"+formName+"' ";
        List<Map<String, Long>> slist = this.gdao.executeJDBCSqlQuery(sql);
        Long totalCount = Long.valueOf(slist.get(0).get("S")+ "");

        // This query has no ORDER BY, so the order of rows within and across pages is left to the
        // database.
        sql ="SELECT A.DOCUMENT_ID,TO_CHAR(A.CREATE_TIME,'YYYY-MM-DD HH24:MI:SS') DRAFT_TIME,EXTRACTVALUE(A.DOCUMENT_DATA,'/root/docTitle') DOCUMENT_TITLE,EXTRACTVALUE(A.DOCUMENT_DATA,'/root/orderNum') ORD_NUMBER," +
                "TO_CHAR(B.CREATE_TIME,'YYYY-MM-DD HH24:MI:SS') CREATE_TIME,B.FROM_USER_ID,B.TO_USER_NAME,B.TASK_ID,B.TASK_NAME,B.IS_READ,B.NOTE " +
                "FROM DAT_DOCUMENT A JOIN BPM_PASS_BY B ON A.DOCUMENT_ID = B.DOCUMENT_ID WHERE B.IS_READ='"+isRead+"'" +
                "and B.CREATOR='"+empNum+"'" +
                "and A.APP_ID='"+appId+"' " +
                "and A.FORM_NAME='"+formName+"' ";
       
        // The count and page queries use the same WHERE clause, so "total" is the number of
        // matching pass-by rows.
        List<Map<String, Object>> datas = this.gdao.executeJDBCSqlQuery(
                sql, Integer.parseInt(nowPage), Integer.parseInt(pageSize), new ArrayList());
        
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("total", totalCount);
        map.put("rows", datas);

        return map;
    }

}
