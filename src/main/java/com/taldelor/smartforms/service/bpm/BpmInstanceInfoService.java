/*
 * Keeps a local BpmInstanceInfo record that ties a form document to a remote BPM process instance,
 * and answers lookups, counts and paged searches over those records. On creation, create() pulls
 * the instance's details from the BPM server through BpmInstanceUtils, stamps the creator from the
 * Shiro session, saves the record, and then closes the received first-task rows through
 * BpmTaskInfoService. search() builds one Hibernate Criteria with an optional correlated subquery
 * on DatDocument. It uses that Criteria first for the total count and then for the ordered page of
 * rows. The other reads are plain HQL through the inherited gdao.
 */
package com.taldelor.smartforms.service.bpm;

import com.taldelor.smartforms.entity.DatDocument;
import com.taldelor.smartforms.entity.bpm.BpmGlobalConfig;
import com.taldelor.smartforms.entity.bpm.BpmInstanceInfo;
import com.taldelor.smartforms.entity.bpm.BpmTaskInfo;
import com.taldelor.smartforms.exceptions.SmartformsException;
import com.taldelor.smartforms.exentity.BpmInstanceSearchVO;
import com.taldelor.smartforms.exentity.HttpReturnStatus;
import com.taldelor.smartforms.service.BaseDataService;
import com.taldelor.smartforms.utils.bpm.BpmInstanceUtils;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.hibernate.type.StringType;
import org.hibernate.type.Type;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class BpmInstanceInfoService extends BaseDataService{
    private static final Logger LOG = LoggerFactory.getLogger(BpmInstanceInfoService.class);
    
    /**
     * Supplies the BPM server configuration that create() passes to BpmInstanceUtils.
     */
    @Autowired
    private BpmGlobalConfigService bpmGlobalConfigService;
    
    /**
     * Used only by create() to find and close the task rows of the instance's first task.
     */
    @Autowired
    private BpmTaskInfoService bpmTaskInfoService;
    
    public BpmInstanceInfoService() {
    }
    
    /**
     * The document ID is the key passed to findById, so each document has at most one instance
     * record. A blank ID returns null without querying, and an unknown ID logs a warning and also
     * returns null.
     */
    public BpmInstanceInfo load(String documentId) {
        BpmInstanceInfo instInfo = null;
        if(StringUtils.isNotBlank(documentId)){
            instInfo = this.gdao.findById(BpmInstanceInfo.class, documentId);
            if(instInfo == null) {
                LOG.warn(new StringBuilder("找不到流程文档实例信息！文档ID：")
                        .append(documentId).toString());
            }
        }
        return instInfo;
    }
    
    public BpmInstanceInfo loadByInstId(String instanceId) throws SmartformsException{
        //查询BPM文档实例信息
        String hql = "from BpmInstanceInfo where instanceId=?";
        List<BpmInstanceInfo> infoList = this.gdao.queryHQL(hql, instanceId);
        BpmInstanceInfo instInfo = null;
        // No match only logs a warning and returns null. More than one match throws, because one
        // approval document cannot be bound to several process instances. Exactly one match
        // returns that record.
        if(infoList==null || infoList.isEmpty()){
            LOG.warn(new StringBuilder("找不到流程文档实例信息！实例ID：")
                    .append(instanceId).toString());
        }else{
            if(infoList.size()>1){
                String msg = new StringBuilder("审批文档无法与多个流程实例进行绑定！instanceId=")
                        .append(instanceId).toString();
                LOG.error(msg);
                throw new SmartformsException(msg);
            }else{
                instInfo = infoList.get(0);
            }
        }
        return instInfo;
    }
    
    /**
     * 创建BPM实例信息
     */
    public String create(HttpServletRequest request, String documentId, String appId, 
            String instanceId, String firstTaskId){
        //创建实例ID
        String infoId = new StringBuilder("bpm_inst_info:")
                .append(UUID.randomUUID().toString()).toString();
        // The returned infoId comes from the prefix "bpm_inst_info:" plus a random UUID and is
        // never set on this record.
        BpmInstanceInfo instInfo = new BpmInstanceInfo();
        instInfo.setDocumentId(documentId);
        instInfo.setAppId(appId);
        instInfo.setInstanceId(instanceId);
        instInfo.setFirstTaskId(firstTaskId);
        
        //查询流程实例信息
        BpmGlobalConfig bpmcfg = this.bpmGlobalConfigService.getFirstActConfig();
        BpmInstanceUtils instUtils = new BpmInstanceUtils(bpmcfg, true, request.getServletContext());
        // Every field defaults to an empty string, and taskAmount defaults to 0. A failed or
        // non-200 reply from the BPM server still saves a record, with only the IDs, creator and
        // times filled in.
        String snapshotId="";
        String bpdId="";
        String bpdName="";
        String procAppId="";
        Integer taskAmount=0;
        String dueTime="";
        String startTime="";
        String instanceName="";
        String instanceState="";
        String instanceExecState="";
        String isDraft="";
        String lastModifiedTime="";
        HttpReturnStatus httpStatus = instUtils.getInstance(request, instanceId, true);
        // The client is closed right after the single getInstance call, because the rest of the
        // method only reads the returned status.
        instUtils.closeClient();
        // There are two gates. The HTTP code must be 200 with a non-blank body, and the body's own
        // "status" field must also be the string "200". Only then is the "data" object read.
        if(200==httpStatus.getCode() && StringUtils.isNotBlank(httpStatus.getMsg())){
            JSONObject jsoInstance = new JSONObject(httpStatus.getMsg());
            String status = jsoInstance.optString("status", "");
            if("200".equals(status)){
                JSONObject jsoData = jsoInstance.optJSONObject("data");
                snapshotId = jsoData.optString("snapshotID", "");
                bpdId = jsoData.optString("processTemplateID", "");
                bpdName = jsoData.optString("processTemplateName", "");
                procAppId = jsoData.optString("processAppID", "");
                JSONArray jayTask = jsoData.optJSONArray("tasks");
                if(jayTask!=null){
                    // The task count is the length of the "tasks" array. For example, three
                    // entries give taskAmount 3, and a missing array leaves it at 0.
                    taskAmount=jayTask.length();
                }
                dueTime = jsoData.optString("dueDate", "");
                startTime = jsoData.optString("creationTime", "");
                instanceName = jsoData.optString("name", "");
                instanceState = jsoData.optString("state", "");
                instanceExecState = jsoData.optString("executionState", "");
                lastModifiedTime=jsoData.optString("lastModificationTime", "");
            }
        }
        instInfo.setSnapshotBpdId(snapshotId);
        instInfo.setBpdId(bpdId);
        instInfo.setBpdName(bpdName);
        instInfo.setProcessAppId(procAppId);
        instInfo.setTaskAmount(taskAmount);
        instInfo.setDueTime(dueTime);
        instInfo.setStartTime(startTime);
        instInfo.setInstanceName(instanceName);
        instInfo.setInstanceState(instanceState);
        instInfo.setInstanceExecState(instanceExecState);
        instInfo.setIsDraft(isDraft);
        instInfo.setLastModifiedTime(lastModifiedTime);
        
        //从当前session获取用户信息，填充创建者信息
        Session session =  SecurityUtils.getSubject().getSession();
        // The user number comes from the Shiro session attribute "_currUserNum". It is recorded as
        // both creator and last updater.
        String currUserNum = (String)session.getAttribute("_currUserNum");
        instInfo.setCreator(currUserNum);
        instInfo.setUpdateBy(currUserNum);
        // A single timestamp is used for both creation and update time, so a new record shows them
        // as equal.
        Timestamp tsnow = new Timestamp((new Date()).getTime());
        instInfo.setCreateTime(tsnow);
        instInfo.setUpdateTime(tsnow);
        
        gdao.save(instInfo);
        
        //将首个任务中状态为"Received"的任务记录置为"Closed"(已办)
        List<BpmTaskInfo> taskInfos = this.bpmTaskInfoService.getTaskInfoByTaskId(firstTaskId);
        for(BpmTaskInfo tk : taskInfos){
            if("Received".equalsIgnoreCase(tk.getTaskStatus())){
                tk.setTaskStatus("Closed");
                tk.setTaskState("STATE_FINISHED");
                this.gdao.update(tk);
            }
        }
        
        return infoId;
    }
    
    public void update(BpmInstanceInfo instInfo){
        //查询实例信息
        BpmInstanceInfo dbInstInfo = this.gdao.findById(BpmInstanceInfo.class, instInfo.getDocumentId());
        //更新实例信息字段
        if(dbInstInfo!=null){
            dbInstInfo.setUpdateTime(new Timestamp((new Date()).getTime()));
            // Every property except createTime, creator and updateTime is copied from the
            // argument. Null or empty fields in the argument therefore overwrite the stored
            // values.
            BeanUtils.copyProperties(instInfo, dbInstInfo, 
                    new String[]{"createTime", "creator", "updateTime"});
            
            //从当前session获取用户信息，填充更新者信息
            Session session =  SecurityUtils.getSubject().getSession();
            String currUserNum = (String)session.getAttribute("_currUserNum");
            dbInstInfo.setUpdateBy(currUserNum);
            Timestamp tsnow = new Timestamp((new Date()).getTime());
            dbInstInfo.setUpdateTime(tsnow);
            
            this.gdao.update(dbInstInfo);
        }
    }
    
    /**
     * Newest updates come first. Page numbering and offsets are left to gdao.queryHQLByPage.
     */
    public List<BpmInstanceInfo> listAll(int page, int rows){
        String hql = "from BpmInstanceInfo order by updateTime desc";
        List<Object> params = new ArrayList<>();
        List<BpmInstanceInfo> instanceList = gdao.queryHQLByPage(hql, page, rows, params);
        return instanceList;
    }
    
    public List<BpmInstanceInfo> listAll(String bpdName, int page, int rows){
        String hql = "from BpmInstanceInfo where bpdName=? order by updateTime desc";
        List<Object> params = new ArrayList<>();
        params.add(bpdName);
        List<BpmInstanceInfo> instanceList = gdao.queryHQLByPage(hql, page, rows, params);
        return instanceList;
    }
    
    public long countByExecState(List<String> execStates){
        long ttlCount = 0;
        // An empty state list counts every record, not zero. A non-empty list is copied into a
        // List<Object> and bound to the named IN parameter "execState".
        if(!execStates.isEmpty()){
            String hql = "from BpmInstanceInfo where instanceExecState in (:execState)";
            Map<String, List<Object>> conditions = new HashMap<>();
            List<Object> tmpList = new ArrayList<>();
            for(String str : execStates){
                tmpList.add(str);
            }
            conditions.put("execState", tmpList);
            ttlCount = this.gdao.countSqlWithIn(hql, conditions);
        }else{
            ttlCount =  this.gdao.countAll(BpmInstanceInfo.class);
        }
        return ttlCount;
    }
    
    public List<BpmInstanceInfo> search(Integer page, Integer rows, BpmInstanceSearchVO searchVo,
            AtomicLong ttlCount){
        // ttlCount is an output parameter. It is reset to 0 first and then set to the filtered
        // total before the page is fetched.
        ttlCount.set(0L);
        List<BpmInstanceInfo> resultInstList = new ArrayList<>();
        org.hibernate.Session ss = gdao.getSession();
        Criteria criteria = ss.createCriteria(BpmInstanceInfo.class, "i");
        // Each filter is added only when its search field is non-blank. Blank fields place no
        // restriction on the query.
        if(StringUtils.isNotBlank(searchVo.getInstanceName())){
            criteria.add(Restrictions.like("i.instanceName", searchVo.getInstanceName(), MatchMode.EXACT));
        }
        if(StringUtils.isNotBlank(searchVo.getInstanceId())){
            criteria.add(Restrictions.eq("i.instanceId", searchVo.getInstanceId()));
        }
        if(StringUtils.isNotBlank(searchVo.getDatDocId())){
            criteria.add(Restrictions.eq("i.documentId", searchVo.getDatDocId()));
        }
        // "All" means no filter on execution state.
        if(StringUtils.isNotBlank(searchVo.getInstanceStatus()) && !"All".equals(searchVo.getInstanceStatus())){
            criteria.add(Restrictions.eq("i.instanceExecState", searchVo.getInstanceStatus()));
        }
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd");
        // The start date parses as midnight of that day, and only records created strictly after
        // it match. An unparsable date is logged, and that bound is skipped rather than failing
        // the search.
        if(StringUtils.isNotBlank(searchVo.getStartDate())){
            try {
                Timestamp ts = new Timestamp(sdf.parse(searchVo.getStartDate()).getTime());
                criteria.add(Restrictions.gt("i.createTime", ts));
            } catch (ParseException e) {
                LOG.error("查询开始日期格式有误，转换失败！");
            }
        }
        if(StringUtils.isNotBlank(searchVo.getEndDate())){
            try {
                // One day is added to the end date, and records must be created before that next
                // midnight. This includes the whole end day, for example a record created late in
                // the evening of the end date.
                Timestamp ts = new Timestamp(DateUtils.addDays(sdf.parse(searchVo.getEndDate()), 1).getTime());
                criteria.add(Restrictions.lt("i.createTime", ts));
            } catch (ParseException e) {
                LOG.error("查询结束日期格式有误，转换失败！");
            }
        }
        //判断是否有应用ID或表单名称条件需要设置，如有，则设置关联子表d查询的子查询条件
        if(StringUtils.isNotBlank(searchVo.getAppId()) 
                || StringUtils.isNotBlank(searchVo.getFormName())){
            DetachedCriteria subCriteria = DetachedCriteria.forClass(DatDocument.class, "d");
            // This correlates the subquery with the outer instance row, so exists() tests that
            // row's own document.
            subCriteria.add(Property.forName("d.documentId").eqProperty("i.documentId"));
            
            if(StringUtils.isNotBlank(searchVo.getAppId())){
                // The application ID is matched through a join on the document's datApplication
                // association.
                subCriteria.createCriteria("d.datApplication").add(Restrictions.eq("appId", searchVo.getAppId()));
            }
            if(StringUtils.isNotBlank(searchVo.getFormName())){
                subCriteria.add(Restrictions.eq("d.formName", searchVo.getFormName()));
            }
            if(StringUtils.isNotBlank(searchVo.getDatDocId())){
                subCriteria.add(Restrictions.eq("d.documentId", searchVo.getDatDocId()));
            }
            //过滤表单字段值，XPath路径与字段值均作为参数绑定
            if(!CollectionUtils.isEmpty(searchVo.getDocDataFieldMap())){
                for(String key : searchVo.getDocDataFieldMap().keySet()){
                    // Map values are cast to String, so a value of another type fails here. Each
                    // key becomes an XPath under /root, for example "amount" gives "/root/amount".
                    // That path and the value are compared through the database's extractvalue on
                    // the document_data column.
                    String value = (String) searchVo.getDocDataFieldMap().get(key);
                    String sqlqy = "extractvalue({alias}.document_data, ?)=?";
                    subCriteria.add(Restrictions.sqlRestriction(sqlqy,
                            new Object[]{new StringBuilder("/root/").append(key).toString(), value},
                            new Type[]{StringType.INSTANCE, StringType.INSTANCE}));
                }
            }
            criteria.add(Subqueries.exists(subCriteria.setProjection(Projections.property("d.documentId"))));
        }
        
        //设置总数
        Long sumcount = (Long)criteria.setProjection(Projections.rowCount()).uniqueResult();
        ttlCount.set(sumcount);
        
        // The count projection is cleared so the same filtered criteria can be reused to fetch the
        // page of records.
        criteria.setProjection(null);
        criteria.addOrder(Order.desc("i.updateTime"));
        
        //Pagination  分页        
        page = Math.abs(page);        
        int start=0;        
        if(page>1){            
            start=(page-1)*rows.intValue();
        }else{            
            start=0;                    
        }                
        criteria.setFirstResult(start);
        criteria.setMaxResults(rows);
        resultInstList = criteria.list();        
                 
        return resultInstList;
    }
    
    public List<BpmInstanceInfo> listAllUnarchive(){
        // Completed instances count as unarchived when isArchived is null or "no".
        String hql = "from BpmInstanceInfo where instanceExecState=? and  (isArchived is null or isArchived=?)";
        List<BpmInstanceInfo> instInfoList = this.gdao.queryHQL(hql, "Completed", "no");
        return instInfoList;
    }
    
    public List<BpmInstanceInfo> listAllArchived(){
        // Only the exact value "yes" counts as archived. A completed instance with any other
        // non-null isArchived value appears in neither this list nor the unarchived one.
        String hql = "from BpmInstanceInfo where instanceExecState=? and isArchived=?";
        List<BpmInstanceInfo> instInfoList = this.gdao.queryHQL(hql, "Completed", "yes");
        return instInfoList;
    }
}
