/*
 * Stores and queries the audit trail of a BPM workflow, with one record per action taken on a
 * document, such as an approval or a return. Read methods filter the saved records by document,
 * instance, exchange type, source node or sending user, mostly ordered by creation time, and log a
 * warning when nothing matches. Creation gives each record a key of "inst_exch_rec:" plus a UUID.
 * It fills task, instance, node and snapshot details from the local task table or, failing that,
 * from the BPM server, and resolves user IDs to employee names. Deletion removes a batch of
 * records by ID and reports what it removed.
 */
package com.taldelor.smartforms.service.bpm;

import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.entity.bpm.BpmGlobalConfig;
import com.taldelor.smartforms.entity.bpm.BpmInstanceExchangeRecord;
import com.taldelor.smartforms.entity.bpm.BpmTaskInfo;
import com.taldelor.smartforms.exceptions.SmartformsException;
import com.taldelor.smartforms.exentity.HttpReturnStatus;
import com.taldelor.smartforms.service.BaseDataService;
import com.taldelor.smartforms.service.OrgEmployeeService;
import com.taldelor.smartforms.utils.HttpRequestUtils;
import com.taldelor.smartforms.utils.bpm.BpmClientUtils;
import com.taldelor.smartforms.utils.bpm.BpmOrganizeUtils;
import com.taldelor.smartforms.utils.bpm.BpmTaskUtils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.cookie.Cookie;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.hibernate.Query;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Spring service bean; the gdao object behind every query, save and delete below is inherited from
 * BaseDataService.
 */
@Service
public class BpmInstanceExchangeRecordService extends BaseDataService{
	
	private static final Logger LOG = LoggerFactory.getLogger(BpmInstanceExchangeRecordService.class);
	
	/**
	 * Supplies the BPM server configuration used to build the REST clients in createSelf.
	 */
	@Autowired
	private BpmGlobalConfigService bpmGlobalConfigService;
	
	/**
	 * Maps user IDs and BPM user names to employees, whose names and numbers are written into each
	 * new record.
	 */
	@Autowired
	private OrgEmployeeService orgEmployeeService;

	/**
	 * Local store of task info, checked before any remote BPM call is made.
	 */
	@Autowired
	private BpmTaskInfoService bpmTaskInfoService;
	
	/**
	 * 根据表单ID获取其流程流转记录
	 * @param documentId
	 * @return
	 */
	public List<BpmInstanceExchangeRecord> listAll(String documentId) {
		// The positional parameter binds the document ID; ascending createTime returns the actions
		// in the order they happened.
		String hql = "from BpmInstanceExchangeRecord where documentId=? " +
					"order by createTime"; 
		List<BpmInstanceExchangeRecord> recordList = gdao.queryHQL(hql, documentId);
		// An empty result only logs a warning; the list from the query is returned as it is, so
		// callers must handle the empty case themselves.
		if (recordList.isEmpty()) {
			LOG.warn("找不到BPM流转记录！documentId："+documentId);
		}
		return recordList;
	}
	
	/**
	 * Paged variant; ttlCount is an out-parameter that receives the total number of matching
	 * records, so a pager can be sized while only one page of rows is returned.
	 */
	public List<BpmInstanceExchangeRecord> listAll(String documentId, int page, int rows, AtomicLong ttlCount) {
		List<BpmInstanceExchangeRecord> reclist = gdao.findByPage("from BpmInstanceExchangeRecord where documentId=?  order by createTime", page, rows, documentId);
		// The count repeats the same filter without paging or ordering, so it counts every record
		// for the document regardless of page and rows.
		long count = gdao.count("from BpmInstanceExchangeRecord where documentId=? ", new Object[]{documentId});
		ttlCount.set(count);
		if (reclist.isEmpty()) {
			LOG.warn("找不到流转记录！documentId: {}", documentId);
		}
		return reclist;
	}
	
	/**
	 * Same as the single-argument listAll, but keeps only records of one exchange type.
	 */
	public List<BpmInstanceExchangeRecord> listAll(String documentId, String exchangeType) {
		String hql = "from BpmInstanceExchangeRecord where documentId=? and  exchangeType=? " +
					"order by createTime"; 
		List<BpmInstanceExchangeRecord> recordList = gdao.queryHQL(hql, documentId, exchangeType);
		if (recordList.isEmpty()) {
			LOG.warn("找不到BPM操作记录！documentId："+documentId+", exchangeType="+exchangeType);
		}
		return recordList;
	}
	
	/**
	 * 获取指定单据的一种或多种流转类型的流程流转操作记录列表
	 * @param documentId
	 * @param exchangeTypes
	 * @return
	 */
	public List<BpmInstanceExchangeRecord> listAll(String documentId, List<String> exchangeTypes) {
		// Mixes a positional parameter for the document ID with a named list parameter, which is
		// why the query is built directly on the Hibernate session rather than through queryHQL.
		String hql = "from BpmInstanceExchangeRecord where documentId=? and  exchangeType in (:extypes) " +
				" order by createTime"; 
			//此处使用setParameterList
			Query query = gdao.getSession().createQuery(hql);
			query.setParameter(0, documentId);
			// setParameterList expands the list into the IN clause; for example, two types become
			// two bound values.
			query.setParameterList("extypes", exchangeTypes);
		List<BpmInstanceExchangeRecord> recordList = query.list();
		if (recordList.isEmpty()) {
			LOG.warn("找不到BPM操作记录！documentId："+documentId);
		}
		return recordList;
	}
	
	/**
	 * Narrows the history to records of one exchange type that leave a given source node.
	 */
	public List<BpmInstanceExchangeRecord> listBySrcNodeId(String documentId, String exchangeType, String srcNode) {
		String hql = "from BpmInstanceExchangeRecord where documentId=? and  exchangeType=? and srcNodeId=? " +
					 "order by createTime"; 
		List<BpmInstanceExchangeRecord> recordList = gdao.queryHQL(hql, documentId, exchangeType, srcNode);
		if (recordList.isEmpty()) {
			LOG.warn("找不到BPM操作记录！documentId："+documentId+", exchangeType="+exchangeType+", srcNode="+srcNode);
		}
		return recordList;
	}
	
	/**
	 * 根据现节点发出人（指现节点执行人或上一级节点执行人）查找记录
	 * @param documentId
	 * @param fromUserId
	 * @return
	 */
	public List<BpmInstanceExchangeRecord> listByFromUser(String documentId, String fromUserId) {
		// fromUserId matches the actor that createSelf stores from its actionUserId argument.
		String hql = "from BpmInstanceExchangeRecord where documentId=? and fromUserId=?  order by createTime"; 
		List<BpmInstanceExchangeRecord> recordList = gdao.queryHQL(hql, documentId, fromUserId);
		if (CollectionUtils.isEmpty(recordList)) {
			LOG.warn("找不到BPM流转记录！documentId="+documentId+", fromUserId="+fromUserId);
		}
		return recordList;
	}
	
	/**
	 * 根据现节点发出人（指现节点执行人或上一级节点执行人）查找记录，排除指定的流转类型
	 * @param documentId
	 * @param fromUserId
	 * @param exchangeType
	 * @return
	 */
	public List<BpmInstanceExchangeRecord> listByUserExcludeType(String documentId, String fromUserId, String exchangeType) {
		// The != condition excludes exactly one type, so records of every other type from that
		// user are kept.
		String hql = "from BpmInstanceExchangeRecord where documentId=? and fromUserId=?  and exchangeType!=?  order by createTime"; 
		List<BpmInstanceExchangeRecord> recordList = gdao.queryHQL(hql, documentId, fromUserId, exchangeType);
		if (CollectionUtils.isEmpty(recordList)) {
			LOG.warn("找不到BPM流转记录！documentId="+documentId+", fromUserId="+fromUserId);
		}
		return recordList;
	}
	
	/**
	 * 通过流程流转记录的ID来获取该记录对象
	 * @param recordId: 创建之后返回的recordId（前缀为"inst_exch_rec:"，后缀是uuid）
	 * @return 若找不到则返回 null
	 */
	public BpmInstanceExchangeRecord load(String recordId) {
		// Primary-key lookup; the argument must be the full prefixed ID returned by create, and a
		// miss returns null after a warning.
		BpmInstanceExchangeRecord record = gdao.findById(BpmInstanceExchangeRecord.class, recordId);
		if (record == null) {
			LOG.warn("找不到流程实例流转记录！记录ID："+recordId);
		}
		return record;
	}
	
	/**
	 * 根据流程实例ID获取所有流转记录
	 * @param instanceId
	 * @return
	 */
	public List<BpmInstanceExchangeRecord> listAllByInstId(String instanceId) {
		// There is no order by clause, so unlike the document queries, the row order is whatever
		// the database returns.
		String hql = "from BpmInstanceExchangeRecord where instanceId=?";
		List<BpmInstanceExchangeRecord> reclist = gdao.queryHQL(hql, instanceId);
		if (reclist.isEmpty()) {
			LOG.warn("找不到流转记录！instanceId: {}", instanceId);
		}
		return reclist;
	}

	/**
	 * 创建一条流程实例流转记录
	 * 比如一个流程实例要同意，则创建一条意见为 同意 的流转记录
	 * @param request
	 * @param documentId
	 * @param taskId
	 * @param appId
	 * @param targetNodeId
	 * @param exchangeType		流转类型
	 * @param toUserId
	 * @param description
	 * @param actionManId	现执行人ID（被退回的那个人ID），而不是上一节点执行人ID(即toUserId)
	 * @return
	 */
	public String create(HttpServletRequest request, String documentId, String taskId, String appId, 
				String targetNodeId, String exchangeType, String toUserId, String description, String actionManId) throws SmartformsException {
		// Request-based entry point: the remote host supplies the IP address, and the Shiro
		// session supplies the creator.
		return createSelf(request, documentId, taskId, appId, targetNodeId, exchangeType, toUserId, description, actionManId);
	}
	
	/**
	 * 创建一条流程实例流转记录
	 * 比如一个流程实例要同意，则创建一条意见为 同意 的流转记录
	 * @param cookie
	 * @param documentId
	 * @param taskId
	 * @param appId
	 * @param targetNodeId
	 * @param exchangeType		流转类型
	 * @param toUserId
	 * @param description
	 * @param actionManId
	 * @return
	 */
	public String create(Cookie cookie, String documentId, String taskId, String appId, 
						String targetNodeId, String exchangeType, String toUserId, String description, String actionManId) throws SmartformsException {
		// Cookie-based entry point: BPM calls are made with the cookie, the IP address stays
		// empty, and the creator is looked up from the BPM current user.
		return createSelf(cookie, documentId, taskId, appId, targetNodeId, exchangeType, toUserId, description, actionManId);
	}
	
	/**
	 * 创建一条流转记录并保存
	 * @param webobj	HttpServletRequest 或 Cookie
	 * @param documentId
	 * @param taskId
	 * @param appId
	 * @param targetNodeId
	 * @param exchangeType
	 * @param toUserId
	 * @param description
	 * @param actionUserId
	 * @return 新记录的ID
	 */
	private String createSelf(Object webobj, String documentId, String taskId, String appId, 
						String targetNodeId, String exchangeType, String toUserId, String description, String actionUserId) throws SmartformsException {
		BpmInstanceExchangeRecord record = new BpmInstanceExchangeRecord();
		// The ID is generated up front so it can be returned to the caller; load expects exactly
		// this prefixed form.
		String recordId = "inst_exch_rec:"+UUID.randomUUID().toString();
		record.setRecordId(recordId);
		
		//设置单据ID
		record.setDocumentId(documentId);
		
		//设置任务（节点）实例ID、名称 等
		String ipAddr = "";
		String taskName = "";
		String instanceId = "";
		String srcNodeId = "";
		String snapshotId = "";
		//GET DATA：1 为 request，2 为 cookie
		int webobjType = HttpRequestUtils.isRequestOrCookieType(webobj);
		// The configuration is fetched once and reused for both the remote task client and the
		// user client.
		BpmGlobalConfig bpmcfg = bpmGlobalConfigService.getFirstActConfig();
		// Local task info is preferred, and the BPM server is queried only when no row exists for
		// taskId. When several rows share the task ID, the first one supplies the values.
		List<BpmTaskInfo> tmpTasks = bpmTaskInfoService.getTaskInfoByTaskId(taskId);
		if (!CollectionUtils.isEmpty(tmpTasks)) {
			if (webobjType == 1) {
				HttpServletRequest request = (HttpServletRequest) webobj;
				ipAddr = HttpRequestUtils.getRemoteHost(request);
			}
			BpmTaskInfo task = tmpTasks.get(0);
			taskName = task.getTaskName();
			instanceId = task.getInstanceId();
			srcNodeId = task.getNodeId();
			snapshotId = task.getSnapshotBpdId();
		}
		else {
			HttpReturnStatus taskHttpStatus = null;
			if (webobjType == 1) {
				HttpServletRequest request = (HttpServletRequest) webobj; 
				// Each client is closed right after its single call; the IP address is only
				// available in the request case.
				BpmTaskUtils taskUtils = new BpmTaskUtils(bpmcfg, true, request.getServletContext());
				taskHttpStatus = taskUtils.getTaskDetails(request, taskId, true);
				ipAddr = HttpRequestUtils.getRemoteHost(request);
				taskUtils.closeClient();
			}
			else if (webobjType == 2) {
				Cookie cookie = (Cookie) webobj; 
				BpmTaskUtils taskUtils = new BpmTaskUtils(bpmcfg, true);
				taskHttpStatus = taskUtils.getTaskDetails(cookie, taskId);
				taskUtils.closeClient();
			}
			else {
				// Reached only when the local lookup found nothing; when local task info exists,
				// an invalid web object is still rejected at the creator step below.
				throw new SmartformsException("Web对象类型不正确，无法执行请求！");
			}
			// An error result or a missing JSON part leaves these fields as empty strings, so the
			// record is still saved with a blank task name, instance, node or snapshot.
			if (taskHttpStatus != null && !BpmClientUtils.isErrorResult(taskHttpStatus)) {
				JSONObject jsoMsg = new JSONObject(taskHttpStatus.getMsg());
				JSONObject jsoData = jsoMsg.optJSONObject("data");
				if (jsoData != null) {
					taskName = jsoData.optString("name", "");
					instanceId = jsoData.optString("piid", "");
					srcNodeId = jsoData.optString("flowObjectID", "");
					// The snapshot ID sits deeper in the task detail response, at
					// data.data.variables.pubBo.snapshotId.
					JSONObject jsoData2 = jsoData.optJSONObject("data");
					if (jsoData2 != null) {
						JSONObject jsoVar = jsoData2.optJSONObject("variables");
						if (jsoVar != null) {
							JSONObject jsobo = jsoVar.optJSONObject("pubBo");
							if (jsobo != null) {
								snapshotId = jsobo.optString("snapshotId", "");
							}
						}
					}
				}
			}
		}
		record.setIpAddress(ipAddr);
		
		//操作者
		String currUserNum = "";
		// For requests, the creator is the employee number held in the Shiro session attribute.
		if (webobjType == 1) {
			Session session = SecurityUtils.getSubject().getSession();
			currUserNum = (String) session.getAttribute("_currUserNum");
		}
		else if (webobjType == 2) {
			Cookie cookie = (Cookie) webobj; 
			BpmOrganizeUtils orgUtils = new BpmOrganizeUtils(bpmcfg, false);
			HttpReturnStatus userStatus = orgUtils.getCurrentUser(cookie);
			orgUtils.closeClient();
			// If the BPM call fails, or the BPM user name matches no employee, the creator stays
			// empty.
			if (!BpmClientUtils.isErrorResult(userStatus)) {
				JSONObject jsoMsg = new JSONObject(userStatus.getMsg());
				JSONObject jsoData = jsoMsg.optJSONObject("data");
				if (jsoData != null) {
					String userName = jsoData.optString("userName", "");
					OrgEmployee emp = orgEmployeeService.getEmployeeByBpmName(userName);
					if (emp != null) {
						currUserNum = emp.getEmpNum();
					}
				}
			}
		}
		else {
			// Past this branch, webobjType is known to be 1 or 2, so every saved record came
			// through a request or a cookie.
			throw new SmartformsException("Web对象类型不正确，无法执行请求！");
		}
		
		//根据任务查询 的当前任务
		record.setTaskId(taskId);
		record.setTaskName(taskName);
		//设当前（现节点）操作人
		record.setFromUserId(actionUserId);
		// fromUserName stays empty when actionUserId matches no employee.
		String actionUserName = "";
		OrgEmployee orgemp = orgEmployeeService.getUser(actionUserId);
		if (orgemp != null) {
			actionUserName = orgemp.getEmpName();
		}
		record.setFromUserName(actionUserName);
		
		//接收人，多个ID以分号分隔
		record.setToUserId(toUserId);
		String toUserName = "";
		if (StringUtils.isNotBlank(toUserId)) {
			// For a semicolon list, each non-blank ID found as an employee adds its name followed
			// by ";". For example, "u1;u2;" with both users known gives "Name1;Name2;", and
			// unknown IDs are skipped. A single ID gives the bare name with no trailing semicolon.
			if (toUserId.indexOf(";") >= 0) {
				String tmpIds[] = toUserId.split(";");
				for (String id: tmpIds) {
					if (StringUtils.isNotBlank(id)) {
						OrgEmployee empuser = orgEmployeeService.getUser(id);
						if (empuser != null) {
							toUserName += empuser.getEmpName() + ";";
						}
					}
				}
			}
			else {
				OrgEmployee empuser = orgEmployeeService.getUser(toUserId);
				if (empuser != null) {
					toUserName = empuser.getEmpName();
				}
			}
		}
		record.setToUserName(toUserName);
		
		//设置创建时间为 当前时间
		Timestamp tsnow = new Timestamp(new Date().getTime());
		// The timestamp is taken from wall-clock milliseconds; the document queries above sort by
		// this value.
		record.setCreateTime(tsnow);
		//设置创建人 为当前用户
		record.setCreator(currUserNum);
		//设置流转类型
		record.setExchangeType(exchangeType);
		//应用ID
		record.setAppId(appId);
		
		//procinst ID
		record.setInstanceId(instanceId);
		
		//源节点ID
		record.setSrcNodeId(srcNodeId);
		//目标节点ID
		record.setTargetNodeId(targetNodeId);
		
		//设置流转記录說明
		record.setDescription(description);
		//快照ID
		record.setSnapshotId(snapshotId);
		
		//保存到数据库
		gdao.save(record);
		
		return recordId;
	}
	
	/**
	 * Takes a record already filled in by the caller; only the ID and creation time are set here,
	 * overwriting any values it had.
	 */
	public String create(BpmInstanceExchangeRecord newExchRecord) {
		String recordId = "inst_exch_rec:"+UUID.randomUUID().toString();
		newExchRecord.setRecordId(recordId);
		
		//设置创建时间为 当前时间
		Timestamp tsnow = new Timestamp(new Date().getTime());
		newExchRecord.setCreateTime(tsnow);

		//保存到数据库
		gdao.save(newExchRecord);
		
		return recordId;
	}
	
	
	/**
	 * 删除BPM流转记录
	 * @param delRecordIds
	 * @return 返回已被成功删除的记录信息
	 */
	public String delete(String[] delRecordIds) {
		// Found records are collected first so they all go to a single gdao.delete call; IDs with
		// no record are skipped without any message.
		List<BpmInstanceExchangeRecord> recordList = new ArrayList<BpmInstanceExchangeRecord>();
		String delmsg = "";
		for (int i=0;i<delRecordIds.length;i++) {
			BpmInstanceExchangeRecord record = gdao.findById(BpmInstanceExchangeRecord.class, delRecordIds[i]);
			if (record != null) {
				recordList.add(record);
				delmsg += record.getRecordId() + "(docid:" + record.getDocumentId()+"，taskId:"+record.getTaskId()+"，taskName:"+record.getTaskName() + ")";
				// The separator test uses the position in the input array, so a separator follows
				// each found record except one at the last index.
				if (i < delRecordIds.length - 1) {
					delmsg += "，";
				}
			}
		}
		// When no ID was found, nothing is deleted or logged, and an empty string is returned.
		if (!recordList.isEmpty()) {
			gdao.delete(recordList);
			LOG.info("删除流转记录，已删除："+delmsg);
		}
		return delmsg;
	}



}
