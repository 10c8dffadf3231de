/*
 * Reads and maintains per-employee workflow to-do rows (BpmTaskInfo) through the inherited gdao,
 * and builds the paged to-do and already-handled lists. Most reads enable the session filter
 * "employeeTodosFilter" just around one query and disable it afterward; the filter stays on the
 * shared Hibernate session until that disable call. Reassignment closes the open rows of a task
 * and inserts one copied row per new assignee. The handled-list query keeps only the newest
 * exchange record per process instance. Each of its rows is then enriched with the process name,
 * open task names and owners through the injected metadata, employee and document services.
 */
package com.taldelor.smartforms.service.bpm;

import com.alibaba.fastjson.JSONObject;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.entity.bpm.BpmActivityMeta;
import com.taldelor.smartforms.entity.bpm.BpmGlobalConfig;
import com.taldelor.smartforms.entity.bpm.BpmProcessMeta;
import com.taldelor.smartforms.entity.bpm.BpmTaskInfo;
import com.taldelor.smartforms.exentity.HttpReturnStatus;
import com.taldelor.smartforms.service.BaseDataService;
import com.taldelor.smartforms.service.DatDocumentService;
import com.taldelor.smartforms.service.OrgEmployeeService;
import com.taldelor.smartforms.utils.bpm.BpmClientUtils;
import com.taldelor.smartforms.utils.bpm.BpmTaskUtils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Spring singleton service; database access goes through the gdao inherited from BaseDataService.
 */
@Service
public class BpmTaskInfoService extends BaseDataService {
    
    /**
     * Shared logger; warnings here mark lookups that matched no rows, and the lookup still returns
     * normally.
     */
    private static final Logger LOG = LoggerFactory.getLogger(BpmTaskInfoService.class);
    
    private static final long serialVersionUID = 1L;
    
    @Autowired
    private BpmGlobalConfigService bpmGlobalConfigService;
    
    @Autowired
    private BpmActivityMetaService bpmActivityMetaService;
	@Autowired
	private  DatDocumentService datDocumentService;
	@Autowired
	private  OrgEmployeeService orgEmployeeService;
	@Autowired
	private BpmProcessMetaService bpmProcessMetaService;
	/**
	 * Reference to this same service as a Spring bean; getDoneDealt uses it only to call the
	 * two-argument getTaskInfosByInstanceId.
	 */
	@Autowired
	private  BpmTaskInfoService  bpmTaskInfoService;
    

    /**
     * 获取待办任务列表页面数据
     *
     * @param employeeId   用户编号
     * @param employeeName 用户名称
     * @param page
     * @param rows
     * @param appId        文档所属应用ID
     * @param formName     文档所属表单名称
     * @return
     */
    public Map<String, Object> findByPage(String employeeId, String employeeName, Integer page, Integer rows, String appId, String formName) {
        // Result keys are pagenumber, pagecout (the total page count), data and state, which is
        // always true.
        Map<String, Object> data = new HashMap<String, Object>();
        // Shared FROM/WHERE part, reused by the row query and the count; it keeps only open,
        // received rows of running, active instances for one assignee, app and form.
        String sql = new StringBuilder("from BPM_TASK_INFO b ,dat_document a where b.task_state!='STATE_FINISHED' and ")
                .append("b.task_status='Received'  and b.instance_state='STATE_RUNNING' and b.instance_exec_state='Active'  and b.document_id=a.document_id  ")
                .append(" and b.assigned_to=?  and  a.app_id=? and a.form_name=? ")
                .append(" order by b.create_time desc").toString();
        // Adds the selected columns to the shared part; the title is read from the /root/docTitle
        // element of the document XML, and create_time becomes a formatted string.
        String viewSql = new StringBuilder("select  a.app_id appId, b.document_id,b.task_name,b.TASK_ID taskId, to_char(b.create_time,'yyyy-mm-dd hh24:mi:ss') create_time ")
                .append(",extractvalue(a.document_data ,'/root/docTitle') docTitle ").append(sql).toString();
        // The order of the parameters must match the three placeholders: assignee, app id, form
        // name.
        List<Object> params = new ArrayList<>();
        params.add(employeeId);
        params.add(appId);
        params.add(formName);
        List<Map<String, Object>> datas = gdao.executeJDBCSqlQuery(viewSql, page, rows, params);

        // Turns the row count into a page count by ceiling division, e.g. 45 rows with rows=10
        // gives 45/10+1 = 5 pages, and 40 rows gives 4; rows must be non-zero or the modulo throws
        // ArithmeticException.
        Long count = gdao.countSql(sql, params);
        if (count % rows != 0) {
            count = (count / rows) + 1;
        } else {
            count = count / rows;
        }
        // An empty result still reports one page, so the caller never sees zero pages.
        if (count == 0) {
            count = 1L;
        }
        data.put("pagenumber", page);
        data.put("pagecout", count);
        data.put("data", datas);
        data.put("state", true);
        return data;
    }
    
    
    public List<BpmTaskInfo> querryBpmTaskInfo(String bpdId, String instanceId, String taskId) {
        // Looks up rows that match one workflow instance, task and process definition together.
        String hql = "from BpmTaskInfo where instanceId=? and taskId=? and bpdId=?";
        // The arguments are passed in placeholder order (instanceId, taskId, bpdId), not in the
        // order of the method parameters.
        List<BpmTaskInfo> bpmTaskInfos = gdao.queryHQL(hql, instanceId, taskId, bpdId);
        return bpmTaskInfos;
    }
    
    public void updateBpmTaskInfo(List<BpmTaskInfo> bpmTaskInfos) {
        for (BpmTaskInfo bpmTaskInfo : bpmTaskInfos) {
            // Loads the stored row by the infoId of each incoming object, so the incoming objects
            // are used only as a source of values.
            BpmTaskInfo taskInfo = gdao.findById(BpmTaskInfo.class, bpmTaskInfo.getInfoId());
            // Copies every property except infoId, createTime and creator, so those three keep
            // their stored values.
            BeanUtils.copyProperties(bpmTaskInfo, taskInfo, new String[]{"infoId", "createTime", "creator"});
            gdao.update(taskInfo);
        }
    }
    
    public void updateBpmTaskInfoStatus(String[] taskInfoIds) {
        for (String id : taskInfoIds) {
            // Each id is looked up on its own; an unknown id is logged and the loop goes on with
            // the next one.
            BpmTaskInfo taskInfo = gdao.findById(BpmTaskInfo.class, id);
            if (taskInfo != null) {
                gdao.update(taskInfo);
            } else {
                LOG.warn(new StringBuilder("找不到待办任务信息！taskInfoId：").append(id).toString());
            }
        }
    }
    
    /**
     * 根据id删除待办任务信息
     *
     * @param infoIds
     * @return 返回删除的数据信息，格式为：assignedTo(taskId=xxx,id=xxx)，assignedTo(taskId=xxx,id=xxx)， ...
     */
    public String delete(String[] infoIds) {
        // Gathers the rows that exist so they can be removed in one delete call; ids with no row
        // are skipped.
        List<BpmTaskInfo> taskList = new ArrayList<>();
        String delmsg = "";
        for (int i = 0; i < infoIds.length; i++) {
            BpmTaskInfo info = gdao.findById(BpmTaskInfo.class, infoIds[i]);
            if (info != null) {
                taskList.add(info);
                // Builds the summary as assignedTo(taskId=…,id=…) for each row found.
                delmsg += new StringBuilder().append(info.getAssignedTo()).append("(taskId=").append(info.getTaskId())
                        .append(",id=").append(info.getInfoId()).append(")").toString();
                // A full-width comma is added after a found entry unless its id is at the last
                // index of infoIds.
                if (i < infoIds.length - 1) {
                    delmsg += "，";
                }
            }
        }
        // The delete call and the log line run only when at least one row was found; otherwise an
        // empty string is returned.
        if (!taskList.isEmpty()) {
            gdao.delete(taskList);
            LOG.info(new StringBuilder("删除待办任务信息，已删除：").append(delmsg).toString());
        }
        return delmsg;
    }
    
    public void updateAssignedTo(String documentId, String instanceId, String taskId, List<OrgEmployee> employees, String curentAssignedTo, String taskNodeId) {
        Session session = gdao.getSession();
        // The to-do filter is enabled for the query below and disabled at the end of the method.
        session.enableFilter("employeeTodosFilter");
        String hql = "from BpmTaskInfo where documentId=? and instanceId=? and taskId=? ";
        // Loads every filtered row of this task for the document and instance; if none match,
        // nothing is closed and no new rows are added.
        List<BpmTaskInfo> bpmTaskInfos = gdao.queryHQL(hql, documentId, instanceId, taskId);
        
        // 结束当前待办状态记录
        if (!CollectionUtils.isEmpty(bpmTaskInfos)) {
            // Only rows that are not yet finished and closed are updated, so rows that are already
            // closed are not written again.
            List<BpmTaskInfo> updTaskList = bpmTaskInfos.stream().filter(tkifo -> !"STATE_FINISHED".equals(tkifo.getTaskState())
                    && !"Closed".equals(tkifo.getTaskStatus())).collect(Collectors.toList());
            for (BpmTaskInfo tkifo : updTaskList) {
                tkifo.setTaskState("STATE_FINISHED");
                tkifo.setTaskStatus("Closed");
                gdao.update(tkifo);
            }
            // 刷入数据库
            gdao.getSession().flush();
            // Flush writes the closed states to the database first; clear then detaches all loaded
            // rows, so the first row is used only as a template for values.
            gdao.getSession().clear();
            
            // 拷贝信息，添加新的待办
            BpmTaskInfo currentTaskInfo = bpmTaskInfos.get(0);
            // With a null or empty employee list, the task is only closed and no one is assigned.
            if (!CollectionUtils.isEmpty(employees)) {
                // Duplicate employees collapse to one employee number, so each assignee gets
                // exactly one new row.
                Set<String> empNumSet = new HashSet<>();
                employees.stream().forEach(emp -> {
                    empNumSet.add(emp.getEmpNum());
                });
                // One timestamp is shared, so all rows from the same reassignment get the same
                // createTime.
                Timestamp tsnow = new Timestamp(System.currentTimeMillis());
                for (String empNum : empNumSet) {
                    BpmTaskInfo bpmTaskInfo = new BpmTaskInfo();
                    // Copies every field of the first loaded row, including its task, instance and
                    // document ids; the lines below override identity, assignee, state and times.
                    BeanUtils.copyProperties(currentTaskInfo, bpmTaskInfo);
                    // A fresh id prefixed with "taskinfo:" makes each copy a new row rather than
                    // an overwrite of the template.
                    bpmTaskInfo.setInfoId(new StringBuilder("taskinfo:").append(UUID.randomUUID().toString()).toString());
                    bpmTaskInfo.setAssignedTo(empNum);
                    bpmTaskInfo.setTaskState("STATE_CLAIMED");
                    bpmTaskInfo.setTaskStatus("Received");
                    bpmTaskInfo.setCreateTime(tsnow);
                    bpmTaskInfo.setCreator(curentAssignedTo); // “操作人”字段
                    gdao.save(bpmTaskInfo);
                }
            }
        }
        // Turns the filter off so later queries on the same session are not narrowed by it.
        session.disableFilter("employeeTodosFilter");
    }
    
    public List<BpmTaskInfo> getAllReceivedTask() {
        // Unconditional query; the set of rows returned depends only on the employeeTodosFilter
        // enabled below.
        String hql = "from BpmTaskInfo";
        Session session = gdao.getSession();
        session.enableFilter("employeeTodosFilter");
        List<BpmTaskInfo> bpmTaskInfos = gdao.queryHQL(hql);
        session.disableFilter("employeeTodosFilter");
        return bpmTaskInfos;
    }
    
    /**
     * 更新BpmTaskInfo之状态为“已关闭”
     *
     * @param documentId
     * @param instanceId
     * @param taskIds
     *
     */
    public void updateTaskInfoClosedState(String documentId, String instanceId, List<String> taskIds) {
        // Selects by task id alone; documentId and instanceId do not narrow the query.
        String hql = "from BpmTaskInfo where taskId in (:taskIds)";
        Query qtk = gdao.getSession().createQuery(hql);
        qtk.setParameterList("taskIds", taskIds);
        List<BpmTaskInfo> taskInfoList = qtk.list();
        taskInfoList.forEach(task -> {
            task.setTaskState("STATE_FINISHED");
            task.setTaskStatus("Closed");
        });
        // All matched rows are marked STATE_FINISHED/Closed in memory first and then passed
        // together to one update call.
        gdao.update(taskInfoList);
    }
    
    /**
     * 根据表单实例ID获取工作流待办任务信息
     *
     * @param instanceId
     * @return 如果查询不到，则返回空集合（长度为0）
     */
    public List<BpmTaskInfo> getTaskInfosByInstanceId(String instanceId) {
        // Criteria query with no session filter, so rows of every state for the instance are
        // returned.
        Criteria critria = gdao.getSession().createCriteria(BpmTaskInfo.class);
        critria.add(Restrictions.eq("instanceId", instanceId));
        // Sorted by node id first and by creation time within a node, so rows of the same node are
        // adjacent.
        critria.addOrder(Order.asc("nodeId"));
        critria.addOrder(Order.asc("createTime"));
        List<BpmTaskInfo> infoList = critria.list();
        // Criteria.list yields an empty list rather than null, so callers may read size() without
        // a null check.
        if (infoList.isEmpty()) {
            LOG.warn(new StringBuilder("根据实例ID获取不到任务信息！instanceId：").append(instanceId).toString());
        }
        return infoList;
    }
    
    /**
     * 根据任务ID获取工作流待办任务信息集合
     *
     * @param taskId
     * @return 如果查询不到，则返回空集合（长度为0）
     */
    public List<BpmTaskInfo> getTaskInfoByTaskId(String taskId) {
        String hql = "from BpmTaskInfo where taskId=?";
        List<BpmTaskInfo> infoList = gdao.queryHQL(hql, taskId);
        // Empty result is only logged; the list is returned as is.
        if (CollectionUtils.isEmpty(infoList)) {
            LOG.warn(new StringBuilder("根据任务ID获取不到任务信息！taskId：").append(taskId).toString());
        }
        return infoList;
    }
    
    /**
     * 根据任务ID判断工作流任务是否已关闭
     *
     * @param taskId
     * @return 如果查询不到已关闭的任务信息，则返回false
     */
    public boolean getTaskStateByTaskId(String taskId) {
        // Matches only rows that are both STATE_FINISHED and Closed for the task.
        String hql = "from BpmTaskInfo where taskId=? and taskState= ? and  taskStatus=? ";
        List<BpmTaskInfo> infoList = gdao.queryHQL(hql, taskId, "STATE_FINISHED", "Closed");
        if (CollectionUtils.isEmpty(infoList)) {
            LOG.warn(new StringBuilder("根据任务ID获取不到任务信息！taskId：").append(taskId).toString());
        }
        // True when at least one closed row exists; the warning is logged whenever none does, even
        // if open rows for the task exist.
        return infoList.size() > 0;
    }
    
    /**
     * 根据任务ID获取工作流待处理任务信息集合
     *
     * @param taskId
     * @return 待处理任务信息集合
     */
    public List<BpmTaskInfo> getTaskPerByTaskId(String taskId) {
        // Returns only rows still waiting for action, i.e. STATE_CLAIMED and Received.
        String hql = "from BpmTaskInfo where taskId=? and taskState= ? and  taskStatus=? ";
        List<BpmTaskInfo> infoList = gdao.queryHQL(hql, taskId, "STATE_CLAIMED", "Received");
        if (CollectionUtils.isEmpty(infoList)) {
            LOG.warn(new StringBuilder("根据任务ID获取不到任务信息！taskId：").append(taskId).toString());
        }
        return infoList;
    }
    
    /**
     * 查询某位用户的所有任务信息（未经排序）
     * @param employeeNum
     * @return
     */
    public List<BpmTaskInfo> getUserAllTaskInfo(String employeeNum) {
        // Unsorted variant; the rows are the assignee's rows that pass the to-do filter.
        List<BpmTaskInfo> bpmTaskInfos = new ArrayList<>();
        String hql = "from BpmTaskInfo where assignedTo=?";
        Session session = gdao.getSession();
        session.enableFilter("employeeTodosFilter");
        bpmTaskInfos = gdao.queryHQL(hql, employeeNum);
        session.disableFilter("employeeTodosFilter");
        return bpmTaskInfos;
    }
    
    /**
     * 查询某位用户的所有任务信息
     * @param employeeNum
     * @return
     */
    public List<BpmTaskInfo> getUserAllTaskInfo(String employeeNum, LinkedHashMap<String, String> orderCols) {
        // Same filtered query as the one-argument variant, with an ORDER BY built from orderCols
        // and the task names replaced by activity display names.
        List<BpmTaskInfo> bpmTaskInfos = new ArrayList<>();
        String hql = "from BpmTaskInfo where assignedTo=?";
        // orderCols must not be null; an empty map leaves the query unsorted.
        if (!orderCols.isEmpty()) {
            hql += " order by ";
            int count = 0;
            for (String key : orderCols.keySet()) {
                // Keys and values go into the HQL as written, in insertion order, e.g.
                // {createTime=desc, nodeId=asc} gives "order by createTime desc, nodeId asc"; keys
                // must be entity property names and values valid directions.
                hql += key + " " + orderCols.get(key);
                if (count < orderCols.size() - 1) {
                    hql += ", ";
                }
                count++;
            }
        }
        Session session = gdao.getSession();
        session.enableFilter("employeeTodosFilter");
        bpmTaskInfos = gdao.queryHQL(hql, employeeNum);
        session.disableFilter("employeeTodosFilter");
        // Replaces each task name with the activity's alternative name when one is set; otherwise
        // the stored name is kept.
        bpmTaskInfos.forEach(tkifo -> {
            BpmActivityMeta taskActyMeta = bpmActivityMetaService.getActivityByTaskId(tkifo.getTaskId(), tkifo.getDocumentId());
            if (taskActyMeta != null && StringUtils.isNotBlank(taskActyMeta.getActivityAltName())) {
                tkifo.setTaskName(taskActyMeta.getActivityAltName());
            }
        });
        return bpmTaskInfos;
    }
    
    /**
     * 分页查询某位用户的所有任务信息
     * @param employeeNum
     * @return
     */
    public List<BpmTaskInfo> getUserAllTaskInfo(String employeeNum, LinkedHashMap<String, String> orderCols, int page, int rows) {
        // Paged form of the sorted query; the ORDER BY is built the same way, so paging follows
        // that order.
        List<BpmTaskInfo> bpmTaskInfos = new ArrayList<>();
        String hql = "from BpmTaskInfo where assignedTo=?";
        if (!orderCols.isEmpty()) {
            hql += " order by ";
            int count = 0;
            for (String key : orderCols.keySet()) {
                hql += key + " " + orderCols.get(key);
                if (count < orderCols.size() - 1) {
                    hql += ", ";
                }
                count++;
            }
        }
        Session session = gdao.getSession();
        session.enableFilter("employeeTodosFilter");
        List<Object> params = new ArrayList<>();
        params.add(employeeNum);
        // page and rows are handed to queryHQLByPage together with the single assignee parameter.
        bpmTaskInfos = gdao.queryHQLByPage(hql, page, rows, params);
        session.disableFilter("employeeTodosFilter");
        bpmTaskInfos.forEach(tkifo -> {
            BpmActivityMeta taskActyMeta = bpmActivityMetaService.getActivityByTaskId(tkifo.getTaskId(), tkifo.getDocumentId());
            if (taskActyMeta != null && StringUtils.isNotBlank(taskActyMeta.getActivityAltName())) {
                tkifo.setTaskName(taskActyMeta.getActivityAltName());
            }
        });
        return bpmTaskInfos;
    }
    
    /**
     * 根据表单实例ID获取工作流待办任务信息
     *
     * @param instanceId
     * @return 如果查询不到，则返回空集合（长度为0）
     */
    public List<BpmTaskInfo> getTaskInfosByInstanceId(String instanceId, String taskStatus) {
        // Unlike the one-argument variant, this one filters by task status, applies no ordering
        // and uses no session filter.
        Criteria critria = gdao.getSession().createCriteria(BpmTaskInfo.class);
        critria.add(Restrictions.eq("instanceId", instanceId));
        critria.add(Restrictions.eq("taskStatus", taskStatus));
        List<BpmTaskInfo> infoList = critria.list();
        if (infoList.isEmpty()) {
            LOG.warn(new StringBuilder("根据实例ID获取不到任务信息！instanceId=").append(instanceId).append(", taskStatus=").append(taskStatus).toString());
        }
        return infoList;
    }
    
    /**
     * 统计某位用户的待办任务数量
     * @param empNum
     * @return
     */
    public long countUserReceivedTasks(String empNum) {
        // Counts, under the to-do filter, the rows assigned to one employee; the HQL has no state
        // conditions of its own.
        String hql = "from BpmTaskInfo where assignedTo=?";
        Session session = gdao.getSession();
        session.enableFilter("employeeTodosFilter");
        long ttlCount = gdao.count(hql, new Object[]{empNum});
        session.disableFilter("employeeTodosFilter");
        return ttlCount;
    }
    
    /**
     * Rows of one instance that pass the to-do filter, in no particular order.
     */
    public List<BpmTaskInfo> getReceivedTaskInfoByInstId(String instanceId) {
        List<BpmTaskInfo> bpmTaskInfos = new ArrayList<>();
        String hql = "from BpmTaskInfo where instanceId=?";
        Session session = gdao.getSession();
        session.enableFilter("employeeTodosFilter");
        bpmTaskInfos = gdao.queryHQL(hql, instanceId);
        session.disableFilter("employeeTodosFilter");
        return bpmTaskInfos;
    }

	public List<BpmTaskInfo> getReceivedTaskInfoBydocId(String documentId) {
		List<BpmTaskInfo> bpmTaskInfos = new ArrayList<>();
		// Spells out the open-task conditions (not finished, Received, running, Active) and also
		// applies the session filter.
		String hql = "from BpmTaskInfo where documentId=? and taskState !='STATE_FINISHED'  and taskStatus ='Received' and instanceState='STATE_RUNNING' and  instanceExecState='Active'";
		Session session = gdao.getSession();
		session.enableFilter("employeeTodosFilter");
		bpmTaskInfos = gdao.queryHQL(hql, documentId);
		session.disableFilter("employeeTodosFilter");
		return bpmTaskInfos;
	}
    
    /**
     * Same as the one-argument variant, further narrowed to one node of the instance.
     */
    public List<BpmTaskInfo> getReceivedTaskInfoByInstId(String instanceId, String nodeId) {
        List<BpmTaskInfo> bpmTaskInfos = new ArrayList<>();
        String hql = "from BpmTaskInfo where instanceId=? and nodeId=?";
        Session session = gdao.getSession();
        session.enableFilter("employeeTodosFilter");
        bpmTaskInfos = gdao.queryHQL(hql, instanceId, nodeId);
        session.disableFilter("employeeTodosFilter");
        return bpmTaskInfos;
    }
    
    /**
     * 查询工作任务所在节点的活动ID
     *
     * @param request
     * @param taskId
     * @return
     */
    public String getTaskActivityBpdId(HttpServletRequest request, String taskId) {
        // Defaults to an empty string, so a failed remote lookup returns "" rather than null.
        String nodeId = "";
        // 查询待办信息中是否有该任务记录
        List<BpmTaskInfo> taskInfo = getTaskInfoByTaskId(taskId);
        // 调用bpm接口查询
        if (taskInfo.isEmpty()) {
            // 获取bpm接口配置
            BpmGlobalConfig gcfg = bpmGlobalConfigService.getFirstActConfig();
            // 查任务详细信息
            BpmTaskUtils taskUtils = new BpmTaskUtils(gcfg, true, request.getServletContext());
            // Reached only when no local row exists for the task; asks the BPM server for the task
            // details using the first active configuration.
            HttpReturnStatus taskStatus = taskUtils.getTaskDetails(request, taskId, true);
            // The client is closed right after the call; the answer is read from the returned
            // status object alone.
            taskUtils.closeClient();
            // On an error result only an error is logged and the empty node id is returned.
            if (!BpmClientUtils.isErrorResult(taskStatus)) {
                JSONObject jsoTaskMsg = JSONObject.parseObject(taskStatus.getMsg());
                JSONObject jsoTaskData = jsoTaskMsg.getJSONObject("data");
                // The node id is the flowObjectID field inside the data object of the response; a
                // missing field becomes "".
                nodeId = jsoTaskData.getString("flowObjectID");
                nodeId = (nodeId == null) ? "" : nodeId;
            } else {
                LOG.error("获取任务详细信息失败！taskId=" + taskId);
            }
        } else {
            // 查待办信息服务缓存的数据
            nodeId = taskInfo.get(0).getNodeId();
        }
        return nodeId;
    }


	/**
	 * 获取已办数据列表页面数据
	 *
	 * @param employeeId 用户编号
	 * @param page
	 * @param rows
	 * @param type        1查询办理中的数据 ，其他值查询已完成数据
	 * @return
	 */
	public Map<String, Object> getDoneDealt(String employeeId, Integer page, Integer rows,
											Integer type) {
		// Result keys are total and rows.
		Map<String, Object> map = new HashMap<String, Object>();
		// Any exception in the block, including a null type or a null INSTANCE_ID, is logged and
		// gives total 0 with rows set to the string "[]".
		try {
			List<Object> params = new ArrayList<>();
			params.add(employeeId);
			// type 1 selects instances whose execution state is Active; any other value selects
			// Completed ones.
			if (type == 1) {
				params.add("Active");
			} else {
				params.add("Completed");
			}

			// Joins exchange records sent by the employee to the employee, the document creator,
			// the document and the instance, and drops documents marked DELETED while keeping
			// those with no status.
			String sql = " from BPM_INSTANCE_EXCHANGE_RECORD b,  org_employee emp ,  org_employee createUser ,  dat_document doc,  bpm_instance_info i      where b.FROM_USER_ID =emp.emp_num   and emp.emp_num=?   and createUser.emp_num=doc.creator   and b.document_id=doc.document_id   and b.instance_Id=i.instance_Id   and  (doc.DOCUMENT_STATUS!='DELETED' or doc.DOCUMENT_STATUS is null )   and instance_exec_state=? ";


			// Selects every record column, the creator's nickname and the document title as a CLOB
			// taken from /root/docTitle.
			String viewSql = new StringBuilder("select to_char(b.CREATE_TIME,'yyyy-mm-dd hh24:mi:ss') as CREATE_TIME_NEW ,b.*,createUser.nick_name,   extract(doc.document_data,'/root/docTitle/text()').getClobVal() title ")
					.append(sql).toString();

			// 每个流程实例只取最新的一条流转记录
			String sqlcols = " t.create_time_new, t.record_id, t.document_id, t.task_id, t.task_name, t.app_id, t.from_user_id, t.from_user_name, t.to_user_id, t.to_user_name, t.create_time, t.exchange_type, t.instance_id, t.src_node_id, t.target_node_id, t.description, t.creator, t.snapshot_id, t.ip_address, t.nick_name, t.rw, dbms_lob.substr(t.title,500) title  ";
			// row_number over INSTANCE_ID by CREATE_TIME descending keeps only rw = 1, the newest
			// record of each instance; e.g. an instance with three records yields one row. The
			// title is cut to its first 500 characters.
			viewSql = new StringBuilder("  select  ").append(sqlcols)
					.append("  from ( select a.*, row_number() ")
					.append(" over(partition by INSTANCE_ID order by CREATE_TIME  desc) rw    from ( ")
					.append(viewSql).append("  ) a ) t")
					.append("   where t.rw = 1 order by t.CREATE_TIME_NEW desc  ")
					.toString();


			//分页查询
			List<Map<String, Object>> datas = gdao.executeJDBCSqlQuery(viewSql, page, rows, params);

			// The count wraps the whole windowed query, so total counts instances, not exchange
			// records.
			viewSql = new StringBuilder("from (").append(viewSql).append(") ").toString();

			// The same parameter list serves the page query and the count, since both hold the
			// same two placeholders.
			Long count = gdao.countSql(viewSql, params);

			for (int i = 0; i < datas.size(); i++) {
				Map<String, Object> tmpdat = datas.get(i);
				// Row maps are read with upper-case keys matching the column labels.
				String docTitle = (String) tmpdat.get("TITLE");
				// A null document id becomes an empty string so it can still be used in the
				// fallback title and the activity lookups.
				String docid = tmpdat.get("DOCUMENT_ID") == null ? "" : tmpdat.get("DOCUMENT_ID").toString();
				// A blank title is replaced by the untitled label followed by the document id in
				// parentheses.
				if (StringUtils.isBlank(docTitle)) {
					tmpdat.put("TITLE", new StringBuilder("无标题(").append(docid).append(")").toString());
				} else if (StringUtils.containsIgnoreCase(docTitle, "![CDATA[")) {
					// CDATA markers are stripped from the title, e.g. "<![CDATA[Leave]]>" becomes
					// "Leave".
					docTitle = StringUtils.replace(docTitle, "<![CDATA[", "");
					docTitle = StringUtils.replace(docTitle, "]]>", "");
					tmpdat.put("TITLE", docTitle);
				}

				// If the instance has no task rows, BPD_NAME, TASK_NAME and TASK_OWNER are not set
				// for this row.
				List<BpmTaskInfo> tasks = getTaskInfosByInstanceId(tmpdat.get("INSTANCE_ID").toString());
				if (tasks.size() > 0) {
					// The process name comes from the first task row's app id and bpd id; if no
					// metadata is found, the name is set to "".
					BpmProcessMeta procMeta = bpmProcessMetaService.getBpmProcessMeta(tasks.get(0).getProcessAppId(), tasks.get(0).getBpdId());
					if (procMeta != null) {
						tmpdat.put("BPD_NAME", procMeta.getWorkflowName());
					} else {
						tmpdat.put("BPD_NAME", "");
					}

					// For running instances, the names and owners of the still-received tasks are
					// filled in; finished instances get a fixed finished label.
					if (type == 1) {
						String tinstId = (String) tmpdat.get("INSTANCE_ID");
						if (StringUtils.isNotBlank(tinstId)) {
							Set<String> taskIds = new HashSet<>();
							Set<String> taskOwnerNums = new HashSet<>();
							// Sets remove duplicate task ids and owners, so an open task assigned
							// to several people is named once and each person is listed once.
							List<BpmTaskInfo> tmpTasks = bpmTaskInfoService.getTaskInfosByInstanceId(tinstId, "Received");
							tmpTasks.forEach(ttk -> {
								if (StringUtils.isNotBlank(ttk.getTaskId())) {
									taskIds.add(ttk.getTaskId());
								}
								if (StringUtils.isNotBlank(ttk.getAssignedTo())) {
									taskOwnerNums.add(ttk.getAssignedTo());
								}
							});

							//流程为办理中时记录待办任务
							StringBuffer sbufTaskName = new StringBuffer();
							// Each task name is the activity's alternative name, else its plain
							// name, or "--" when no activity metadata is found.
							taskIds.forEach(tiik -> {
								BpmActivityMeta taskActyMeta = bpmActivityMetaService.getActivityByTaskId(tiik, docid);
								if (taskActyMeta != null) {
									if (StringUtils.isNotBlank(taskActyMeta.getActivityAltName())) {
										sbufTaskName.append(taskActyMeta.getActivityAltName() + ",");
									} else {
										sbufTaskName.append(taskActyMeta.getActivityName() + ",");
									}
								} else {
									sbufTaskName.append("--,");
								}
							});

							// Removes the trailing comma, e.g. "Approve,Review," becomes
							// "Approve,Review".
							String tmpTaskNames = sbufTaskName.toString().trim();
							if (tmpTaskNames.endsWith(",")) {
								tmpTaskNames = tmpTaskNames.substring(0, tmpTaskNames.length() - 1);
							}
							tmpdat.put("TASK_NAME", tmpTaskNames);

							StringBuffer subfOwners = new StringBuffer();
							// Owners with no employee record are left out; the nicknames of the
							// others are joined with commas.
							taskOwnerNums.forEach(tkown -> {
								OrgEmployee orgemp = orgEmployeeService.getUser(tkown);
								if (orgemp != null) {
									subfOwners.append(orgemp.getNickName() + ",");
								}
							});
							// Drops the trailing comma the same way as for the task names; no
							// known owner gives "".
							String tmpOwnerNames = subfOwners.toString();
							if (tmpOwnerNames.endsWith(",")) {
								tmpOwnerNames = tmpOwnerNames.substring(0, tmpOwnerNames.length() - 1);
							}
							tmpdat.put("TASK_OWNER", tmpOwnerNames);
						}

					} else {
						// Rows of completed instances get the finished label instead of task
						// names, and TASK_OWNER is not set.
						tmpdat.put("TASK_NAME", "已结束");
					}
				}
			}

			// On success, total is the instance count and rows holds the enriched page of row
			// maps.
			map.put("total", count);
			map.put("rows", datas);
			return map;
		} catch (Exception e) {
			LOG.error("获取已办审批任务时发生异常！", e);
			// On failure rows holds the string "[]", not a list, and total is 0.
			map.put("rows", "[]");
			map.put("total", 0);
		}
		return map;
	}



}
