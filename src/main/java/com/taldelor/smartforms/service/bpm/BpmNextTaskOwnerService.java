/*
 * Stores, queries and changes the records of who will handle the next activity of a process
 * instance, kept as BpmNextTaskOwner rows through the inherited gdao. Reads filter by instance,
 * next activity id, process status or exchange record id and sort by sortNum; one read keeps only
 * the newest batch. The first create turns a user-selection string into one row per employee and
 * fills the process definition ids from task info rows or, failing that, from task details fetched
 * through BpmTaskUtils. Each write takes the current user number from the Shiro session attribute
 * "_currUserNum" for the audit fields. The list update and the delete flush and then clear the
 * Hibernate session.
 */
package com.taldelor.smartforms.service.bpm;

import com.taldelor.smartforms.entity.DatDocument;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.entity.bpm.BpmGlobalConfig;
import com.taldelor.smartforms.entity.bpm.BpmInstanceSignCount;
import com.taldelor.smartforms.entity.bpm.BpmNextTaskOwner;
import com.taldelor.smartforms.entity.bpm.BpmTaskInfo;
import com.taldelor.smartforms.exceptions.SmartformsException;
import com.taldelor.smartforms.exentity.HttpReturnStatus;
import com.taldelor.smartforms.service.BaseDataService;
import com.taldelor.smartforms.service.DatDocumentService;
import com.taldelor.smartforms.service.OrgEmployeeService;
import com.taldelor.smartforms.utils.UserDialogTagUtils;
import com.taldelor.smartforms.utils.bpm.BpmClientUtils;
import com.taldelor.smartforms.utils.bpm.BpmTaskUtils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Spring service with no state of its own beyond injected services; all persistence goes through
 * gdao inherited from BaseDataService.
 */
@Service
public class BpmNextTaskOwnerService extends BaseDataService {

	private static final Logger LOG = LoggerFactory.getLogger(BpmNextTaskOwnerService.class);
	
	@Autowired
	private BpmGlobalConfigService bpmGlobalConfigService;
	
	@Autowired
	private OrgEmployeeService orgEmployeeService;
	
	@Autowired
	private DatDocumentService datDocumentService;
	
	@Autowired
	private BpmInstanceSignCountService bpmInstanceSignCountService;
	
	@Autowired
	private BpmTaskInfoService bpmTaskInfoService;

	/**
	 * Returns every owner row for the instance and next activity, across all batches and statuses,
	 * ordered by sortNum. When nothing matches it logs a warning and returns an empty list, not
	 * null.
	 */
	public List<BpmNextTaskOwner> getNextOwnerList(String instanceId, String actyBpdId) {
		Criteria critria = gdao.getSession().createCriteria(BpmNextTaskOwner.class);
		critria.add(Restrictions.eq("instanceId", instanceId));
		critria.add(Restrictions.eq("nextActivityBpdId", actyBpdId));
		critria.addOrder(Order.asc("sortNum"));
		List<BpmNextTaskOwner> ownerList = critria.list();
		if (ownerList.isEmpty()) {
			LOG.warn("找不到下一环节的处理人列表！");
		}
		return ownerList;
	}
	
	/**
	 * Same query narrowed by processStatus; rows written by the first create start as "open".
	 */
	public List<BpmNextTaskOwner> getNextOwnerListByProcStatus(String instanceId, String actyBpdId, String processStatus) {
		Criteria critria = gdao.getSession().createCriteria(BpmNextTaskOwner.class);
		critria.add(Restrictions.eq("instanceId", instanceId));
		critria.add(Restrictions.eq("nextActivityBpdId", actyBpdId));
		critria.add(Restrictions.eq("processStatus", processStatus));
		critria.addOrder(Order.asc("sortNum"));
		List<BpmNextTaskOwner> ownerList = critria.list();
		if (ownerList.isEmpty()) {
			LOG.warn("找不到下一环节的处理人列表！");
		}
		return ownerList;
	}
	
	/**
	 * Keeps only the most recent batch. Sorting by createTime descending puts a newest row first,
	 * and its exchangeRecordId selects the rows that share it. Example: A(e1, t1), B(e2, t2),
	 * C(e2, t2), with t2 later than t1, gives [B, C] in sortNum order.
	 */
	public List<BpmNextTaskOwner> getLatelyNextOwnerList(String instanceId, String actyBpdId) {
		Criteria critria = gdao.getSession().createCriteria(BpmNextTaskOwner.class);
		critria.add(Restrictions.eq("instanceId", instanceId));
		critria.add(Restrictions.eq("nextActivityBpdId", actyBpdId));
		critria.addOrder(Order.desc("createTime"));
		critria.addOrder(Order.asc("sortNum"));
		List<BpmNextTaskOwner> ownerList = critria.list();
		List<BpmNextTaskOwner> latelyOwners = new ArrayList<BpmNextTaskOwner>();
		if (!ownerList.isEmpty()){
			BpmNextTaskOwner tkowner1 = ownerList.get(0);
			String exchId = tkowner1.getExchangeRecordId();
			for(BpmNextTaskOwner tkown : ownerList){
				if (exchId.equals(tkown.getExchangeRecordId())){
					latelyOwners.add(tkown);
				}
			}
			return latelyOwners;
		} else {
			LOG.warn("找不到下一环节的处理人列表！");
		}
		return latelyOwners;
	}
	
	/**
	 * All owner rows of the instance, whatever the activity.
	 */
	public List<BpmNextTaskOwner> getNextOwnerList(String instanceId) {
		Criteria critria = gdao.getSession().createCriteria(BpmNextTaskOwner.class);
		critria.add(Restrictions.eq("instanceId", instanceId));
		critria.addOrder(Order.asc("sortNum"));
		List<BpmNextTaskOwner> ownerList = critria.list();
		if (ownerList.isEmpty()) {
			LOG.warn("找不到下一环节的处理人列表！");
		}
		return ownerList;
	}
	
	/**
	 * Rows of one exchange record, whatever the instance or activity.
	 */
	public List<BpmNextTaskOwner> getNextOwnerListByExchRecId(String exchRecId) {
		Criteria critria = gdao.getSession().createCriteria(BpmNextTaskOwner.class);
		critria.add(Restrictions.eq("exchangeRecordId", exchRecId));
		critria.addOrder(Order.asc("sortNum"));
		List<BpmNextTaskOwner> ownerList = critria.list();
		if (ownerList.isEmpty()) {
			LOG.warn("找不到下一环节的处理人列表！");
		}
		return ownerList;
	}
	
	/**
	 * Prefers a stored sign count for the exchange record and counts owner rows only when no such
	 * record exists. A stored record with a null count yields 0 and does not fall back to
	 * counting. Example: no stored record and three owners saved for e1 at activity X gives 3.
	 */
	public long calcSignCountManQty(String exchRecId, String activityBpdId){
		long signCount = 0;
		BpmInstanceSignCount instSignCount = bpmInstanceSignCountService.findByExchRecId(exchRecId);
		if (instSignCount == null) {
			// Positional parameters are bound in order: exchRecId, then activityBpdId.
			String hql = "from BpmNextTaskOwner where exchangeRecordId=? and nextActivityBpdId=?";
			signCount = gdao.count(hql, exchRecId, activityBpdId);
		} else {
			signCount = (instSignCount.getSignCount() == null ? 0 : instSignCount.getSignCount());
		}
		
		return signCount;
	}
	
	/**
	 * Returns null, after a warning, when the id is unknown.
	 */
	public BpmNextTaskOwner load(String ntoId) {
		BpmNextTaskOwner owner = gdao.findById(BpmNextTaskOwner.class, ntoId);
		if (owner == null) {
			LOG.warn("找不到下一环节的处理人！");
		}
		return owner;
	}
	
	/**
	 * Writes one "open" row per employee parsed from nextOwners, with sortNum 0, 1, 2… in parse
	 * order, and returns the new ids in that order. documentId must load a document with an
	 * application, because appId is read from it for every row.
	 */
	public List<String> create(HttpServletRequest request, String instanceId, 
			String documentId, String currentTaskId, String nextActivityBpdId, 
			String nextOwners, String exchRecId) throws SmartformsException {
		List<String> nextTaskOwnerIds = new ArrayList<String>();
		
		String curUserNum = (String)SecurityUtils.getSubject().getSession().getAttribute("_currUserNum");
		
		List<OrgEmployee> emplist = UserDialogTagUtils.parseUserSelects(nextOwners);
		DatDocument datdoc = datDocumentService.load(documentId);
		// A single timestamp is shared by all rows of this call, so the batch has one createTime
		// for the newest-first read in getLatelyNextOwnerList.
		Timestamp tsnow = new Timestamp(System.currentTimeMillis());
		
		// These stay empty strings if neither source supplies a value.
		String bpdId = "";
		String snapshotId = "";
		String taskActyBpdId = "";
		
		/*
		 * 直接从bpm_task_info表获取相关信息，可能取不到！
		 */
		List<BpmTaskInfo> tmpTasks = bpmTaskInfoService.getTaskInfoByTaskId(currentTaskId);
		// When several task info rows share the task id, only the first is used.
		if (!CollectionUtils.isEmpty(tmpTasks)){
			BpmTaskInfo task1 = tmpTasks.get(0);
			bpdId = task1.getBpdId();
			snapshotId = task1.getSnapshotBpdId();
			taskActyBpdId = task1.getNodeId();
		} else {
			BpmGlobalConfig bpmcfg = bpmGlobalConfigService.getFirstActConfig();
			BpmTaskUtils taskUtils = new BpmTaskUtils(bpmcfg, true, request.getServletContext());
			HttpReturnStatus taskStatus = taskUtils.getTaskDetails(request, currentTaskId, true);
			// The client is closed before the result is checked, so the error path below does not
			// leave it open.
			taskUtils.closeClient();
		
			if (BpmClientUtils.isErrorResult(taskStatus)) {
				String msg = "获取任务详细信息失败！taskId="+currentTaskId;
				LOG.error(msg);
				LOG.error(taskStatus.getMsg());
				throw new SmartformsException(msg);
			}
		
			// Only the outer "data" object is required, because getJSONObject throws a
			// JSONException without it. Missing inner levels (data.data.variables.pubBo) just
			// leave bpdId and snapshotId empty.
			JSONObject jsoMsg = new JSONObject(taskStatus.getMsg());
			JSONObject jsoData = jsoMsg.getJSONObject("data");
			taskActyBpdId = jsoData.optString("flowObjectID", "");
			
			JSONObject jsoData2 = jsoData.optJSONObject("data");
			if (jsoData2 != null) {
				JSONObject jsoVar = jsoData2.optJSONObject("variables");
				if (jsoVar != null) {
					JSONObject jsobo = jsoVar.optJSONObject("pubBo");
					if (jsobo != null) {
						bpdId = jsobo.optString("bpdId", "");
						snapshotId = jsobo.optString("snapshotId", "");
					}
				}
			}
		}
		// Running index that becomes each row's sortNum.
		int count = 0;
		for(OrgEmployee emp : emplist) {
			String empNum = emp.getEmpNum();
			String empBpmKey = orgEmployeeService.getEmployeeBpmKeyByEmpNum(empNum);
			BpmNextTaskOwner nextOwner = new BpmNextTaskOwner();
			// Ids are "ntoid:" followed by a random UUID.
			String id = "ntoid:" + UUID.randomUUID().toString();
			nextOwner.setNtoId(id);
			nextOwner.setInstanceId(instanceId);
			nextOwner.setDocumentId(documentId);
			nextOwner.setBpdId(bpdId);
			nextOwner.setSnapshotId(snapshotId);
			nextOwner.setAppId(datdoc.getDatApplication().getAppId());
			nextOwner.setNextActivityBpdId(nextActivityBpdId);
			nextOwner.setPrevTaskId(currentTaskId);
			nextOwner.setPrevActivityBpdId(taskActyBpdId);
			nextOwner.setOwnerEmpNum(empNum);
			nextOwner.setOwnerBpmName(empBpmKey);
			nextOwner.setProcessStatus("open");
			// Every row gets the same text: the nick names of all selected employees, each
			// followed by ";". Example: A and B give "A;B;". The raw selection string is stored
			// next to it.
			String nextOwnerNames = "";
			List<OrgEmployee> nextEmps = UserDialogTagUtils.parseUserSelects(nextOwners);
			for(OrgEmployee nxemp : nextEmps) {
				nextOwnerNames += (nxemp.getNickName() + ";");
			}
			nextOwner.setNextOwnerList(nextOwnerNames);
			nextOwner.setNextPeopleList(nextOwners);
			nextOwner.setCreator(curUserNum);
			nextOwner.setCreateTime(tsnow);
			nextOwner.setSortNum(count);
			nextOwner.setUpdateTime(tsnow);
			nextOwner.setUpdateBy(curUserNum);
			nextOwner.setExchangeRecordId(exchRecId);
			gdao.save(nextOwner);
			count++;
			nextTaskOwnerIds.add(id);
		}
		return nextTaskOwnerIds;
	}
	
	/**
	 * Assigns ids and audit fields to entities the caller has filled in, changing the passed
	 * objects, then saves the whole list in one gdao.save call. All other fields, including
	 * sortNum, exchange record and status, must already be set. Returns the ids in list order.
	 */
	public List<String> create(List<BpmNextTaskOwner> newOwners) {
		List<String> ownerIds = new ArrayList<String>();
		Timestamp tsnow = new Timestamp(new Date().getTime());
		Session session = SecurityUtils.getSubject().getSession();
		String curUserNum = (String)session.getAttribute("_currUserNum");
		
		for(BpmNextTaskOwner owner : newOwners) {
			String id = "ntoid:" + UUID.randomUUID().toString();
			owner.setNtoId(id);
			owner.setCreator(curUserNum);
			owner.setCreateTime(tsnow);
			owner.setUpdateTime(tsnow);
			owner.setUpdateBy(curUserNum);
			ownerIds.add(id);
		}
		
		gdao.save(newOwners);
		
		return ownerIds;
	}
	
	/**
	 * Copies every property of updOwner onto the stored row except createTime and creator, so null
	 * fields in updOwner overwrite stored values. Returns false, with a warning, when ntoId has no
	 * row.
	 */
	public boolean update(BpmNextTaskOwner updOwner) {
		boolean result = false;
		BpmNextTaskOwner dbOwner = gdao.findById(BpmNextTaskOwner.class, updOwner.getNtoId());
		Session session = SecurityUtils.getSubject().getSession();
		String curUserNum = (String)session.getAttribute("_currUserNum");
		
		if (dbOwner == null) {
			LOG.warn("找不到下一任务处理人记录！\n ntoId=" + updOwner.getNtoId());
		} else {
			BeanUtils.copyProperties(updOwner, dbOwner, new String[]{"createTime", "creator"});
			dbOwner.setUpdateTime(new Timestamp(new Date().getTime()));
			dbOwner.setUpdateBy(curUserNum);
			gdao.update(dbOwner);
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Applies the same copy rule to each row, skipping unknown ids with a warning. It returns how
	 * many rows were updated. All updated rows share one timestamp.
	 */
	public int update(List<BpmNextTaskOwner> updOwners) {
		int count = 0;
		Session session = SecurityUtils.getSubject().getSession();
		String curUserNum = (String)session.getAttribute("_currUserNum");
		Timestamp tsnow = new Timestamp(new Date().getTime());
		for(BpmNextTaskOwner owner : updOwners) {
			BpmNextTaskOwner dbOwner = gdao.findById(BpmNextTaskOwner.class, owner.getNtoId());
			if (dbOwner == null) {
				LOG.warn("找不到下一任务处理人记录！\n ntoId=" + owner.getNtoId());
			} else {
				BeanUtils.copyProperties(owner, dbOwner, new String[]{"createTime", "creator"});
				dbOwner.setUpdateTime(tsnow);
				dbOwner.setUpdateBy(curUserNum);
				gdao.update(dbOwner);
				count++;
			}
		}
		
		// Flushing writes the pending updates, and clearing detaches the loaded rows, so later
		// reads in this session go back to the database.
		if (count > 0) {
			gdao.getSession().flush();
			gdao.getSession().clear();
		}
		
		return count;
	}
	
	/**
	 * Flushes right away so the delete runs now, then clears the session. An unknown id only logs
	 * a warning.
	 */
	public void delete(String ntoId) {
		BpmNextTaskOwner tkowner = gdao.findById(BpmNextTaskOwner.class, ntoId);
		if (tkowner != null){
			gdao.delete(tkowner);
			gdao.getSession().flush();
			gdao.getSession().clear();
		} else {
			LOG.warn("找不到下一处理人信息！ntoId="+ntoId);
		}
	}
	
}
