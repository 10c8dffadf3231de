/*
 * Manages timed archive strategies and keeps each one tied to a job on a remote scheduler. Reads
 * go through gdao and fill the creator and updater display names from OrgEmployee, using an empty
 * string when no employee is found. create and update first register the job through
 * SchedulerUtils, using the scheduler settings from bpmGlobalConfigService.getFirstActConfig().
 * They save or update the row only when the JSON reply has state true, and they store the reply's
 * msg as the schedule job id. delete removes all selected jobs remotely in one call and deletes
 * the rows only if that reply reports success.
 */
package com.taldelor.smartforms.service.bpm;

import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.entity.bpm.BpmArchiveStrategy;
import com.taldelor.smartforms.entity.bpm.BpmArchiveStrategyAssign;
import com.taldelor.smartforms.entity.bpm.BpmGlobalConfig;
import com.taldelor.smartforms.service.BaseDataService;
import com.taldelor.smartforms.utils.SchedulerUtils;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 *BPM流程定时归档Service类
 */
@Service
public class BpmArchiveStrategyService extends BaseDataService {

	private static final Logger LOG = LoggerFactory.getLogger(BpmArchiveStrategyService.class);
	
	@Autowired
	private BpmGlobalConfigService bpmGlobalConfigService;
	/**
	 * 获取所有流程归档策略
	 * @return 返回所有流程归档策略
	 */
	public List<BpmArchiveStrategy> listAll(){
		
		// There is no ordering here. Each strategy costs two extra findById lookups, one for the
		// creator and one for the last updater.
		List<BpmArchiveStrategy> stratlist = gdao.findAll(BpmArchiveStrategy.class);
		
		for(BpmArchiveStrategy strategy : stratlist) {
			
			OrgEmployee orgemp = (OrgEmployee) gdao.findById(OrgEmployee.class, strategy.getCreator());
			strategy.setCreatorName((orgemp==null)?"":orgemp.getNickName());//设置创建人
			
			
			orgemp = (OrgEmployee) gdao.findById(OrgEmployee.class, strategy.getUpdateBy());
			strategy.setUpdateByName((orgemp==null)?"":orgemp.getNickName());//设置最后修更新人
		}
		
		return stratlist;
	};
	
	
	/**
	 * 获取所有流程归档策略
	 * @param page 第几页
	 * @param rows 每页条数
	 * @return 返回所有流程归档策略
	 */
	public List<BpmArchiveStrategy> listAll(Integer page,Integer rows){
		
		// Ordering by createTime keeps the page boundaries stable between calls. page and rows go
		// straight to queryHQLByPage with no query parameters.
		String hql = "from BpmArchiveStrategy order by createTime";
		
		List<BpmArchiveStrategy> stratlist = gdao.queryHQLByPage(hql, page, rows, new ArrayList<Object>());
		
		for(BpmArchiveStrategy strategy : stratlist) {
			
			OrgEmployee orgemp = (OrgEmployee) gdao.findById(OrgEmployee.class, strategy.getCreator());
			strategy.setCreatorName((orgemp==null)?"":orgemp.getNickName());//设置创建人
			
			
			orgemp = (OrgEmployee) gdao.findById(OrgEmployee.class, strategy.getUpdateBy());
			strategy.setUpdateByName((orgemp==null)?"":orgemp.getNickName());//设置最后修更新人
		}
		
		return stratlist;
	}
		
	
	/**
	 * 获取BPM流程归档策略
	 * @param strategyId 策略Id
	 * @return 返回流程归档策略
	 */
	public BpmArchiveStrategy load(String strategyId) {
		
		// A missing strategy is logged and returned as null, and delete relies on that null to
		// skip unknown ids.
		BpmArchiveStrategy strategy = (BpmArchiveStrategy) gdao.findById(BpmArchiveStrategy.class, strategyId);
		
		if(strategy == null) {
			LOG.warn("找不到BPM归档策略！strategyId=" + strategyId);
		}else {
			
			OrgEmployee orgemp = (OrgEmployee) gdao.findById(OrgEmployee.class, strategy.getCreator());
			strategy.setCreatorName((orgemp==null)?"":orgemp.getNickName());//设置创建人
			
			
			orgemp = (OrgEmployee) gdao.findById(OrgEmployee.class, strategy.getUpdateBy());
			strategy.setUpdateByName((orgemp==null)?"":orgemp.getNickName());//设置最后修更新人
		}
		
		
		return strategy;
	}
	
	
	
	/**
	 *按照定时任务Id（job_id）获取BPM流程归档策略
	 * @param jobId 定时任务Id（job_id）
	 * @return 返回流程归档策略
	 */
	public BpmArchiveStrategy loadByJobId(String jobId) {
		
		// With loadAssignSet false, the returned strategy stays attached to the session with its
		// original assign set.
		return loadByJobId(jobId,false);
	}
	
	
	
	/**
	 *按照定时任务Id（job_id）获取BPM流程归档策略
	 * @param jobId 定时任务Id（job_id）
	 * @param loadAssignSet 是否加载归档策略分配集合
	 * @return 返回流程归档策略
	 */
	public BpmArchiveStrategy loadByJobId(String jobId,boolean loadAssignSet) {
		
		BpmArchiveStrategy retstrategy = null;
		String hql = "from BpmArchiveStrategy where scheduleJobId=?";
		
		// If several strategies share one job id, only the first row returned is used.
		List<BpmArchiveStrategy> strategyList = gdao.queryHQL(hql, jobId);
		
		
		if(!CollectionUtils.isEmpty(strategyList)) {
			
			retstrategy = strategyList.get(0);
			
			OrgEmployee orgemp = (OrgEmployee) gdao.findById(OrgEmployee.class, retstrategy.getCreator());
			retstrategy.setCreatorName((orgemp==null)?"":orgemp.getNickName());//设置创建人
			
			
			orgemp = (OrgEmployee) gdao.findById(OrgEmployee.class, retstrategy.getUpdateBy());
			retstrategy.setUpdateByName((orgemp==null)?"":orgemp.getNickName());//设置最后修更新人
			
			if(loadAssignSet == true) {
				
				Set<BpmArchiveStrategyAssign> assignSet = retstrategy.getBpmArchiveStrategyAssignSet();
				Set<BpmArchiveStrategyAssign> tmpset = new HashSet<BpmArchiveStrategyAssign>();
				
				// Each assign is copied into a fresh object, so the returned set holds only copies
				// and none of the session-managed instances. BeanUtils.copyProperties does a
				// shallow property copy.
				for(BpmArchiveStrategyAssign assign : assignSet) {
					
					BpmArchiveStrategyAssign tmpassign = new BpmArchiveStrategyAssign();
					BeanUtils.copyProperties(assign, tmpassign);
					tmpset.add(tmpassign);
				}
				
				retstrategy.setBpmArchiveStrategyAssignSet(tmpset);
				// Evicting after the set is swapped means the replacement set is not written back
				// on the next flush. The caller gets a detached strategy.
				gdao.getSession().evict(retstrategy);//从session中移除策略，防止持久化更新
			}
			
		}else {
			LOG.warn("找不到BPM归档策略！scheduleJobId=" + jobId);
		}
		
		
		return retstrategy;
	}
	
	
	
	
	/**
	 * 创建BPM流程定时归档策略
	 * @param request HttpServletRequest对象
	 * @param strategy 需要创建的策略
	 * @return 返回创建的策略Id
	 */
	public String create(HttpServletRequest request, BpmArchiveStrategy strategy) {
		
		//1.初始化策略对象
		String uid = "bpmstrategy:" + UUID.randomUUID().toString();
		// The generated id is also the return value, and it is reset to "" on any failure so the
		// caller can detect it.
		strategy.setStrategyId(uid);
		Timestamp tsnow = new Timestamp(System.currentTimeMillis());
		strategy.setCreateTime(tsnow);
		strategy.setUpdateTime(tsnow);
		
		
		//2.初始化策略适配对象
		Set<BpmArchiveStrategyAssign> stategyAssignSet = strategy.getBpmArchiveStrategyAssignSet();
		
		// Every incoming assign gets its own "stratassign:" id, a back reference to the strategy,
		// the same timestamp as the strategy, and the strategy's creator.
		if(!CollectionUtils.isEmpty(stategyAssignSet)) {
			for(BpmArchiveStrategyAssign tmpassign : stategyAssignSet) {
				
				String assignId = "stratassign:" + UUID.randomUUID().toString();
				tmpassign.setStrategyAssignId(assignId);
				tmpassign.setBpmArchiveStrategy(strategy);
				tmpassign.setCreateTime(tsnow);
				tmpassign.setCreator(strategy.getCreator());
			}
		}
		
		//3.获取定时任务服务类地址
		BpmGlobalConfig bpmcfg = bpmGlobalConfigService.getFirstActConfig();
		
		//4.保存定时任务
		String retmsg = "";
		
		try {
			
			// The job id argument is empty here, while update passes the stored scheduleJobId in
			// the same position. The job runs the "bpmArchiveInstanceTask" task on the strategy's
			// cron expression.
			retmsg = SchedulerUtils.saveScheduleJob(request, bpmcfg, "", strategy.getCronExpression()
								, strategy.getStrategyName(), "bpmArchiveInstanceTask", strategy.getUpdateBy());
			// A reply that is not valid JSON makes org.json throw a runtime JSONException, which
			// the IOException handler below does not catch.
			JSONObject jsoMsg = new JSONObject(retmsg);
			
			
			// A reply without a "state" key counts as a failure.
			if(jsoMsg.optBoolean("state", false)) {
				// On success the reply's msg carries the scheduler's job id, and it is stored
				// before the strategy is saved.
				strategy.setScheduleJobId(jsoMsg.optString("msg", ""));//保存定时任务Id
				gdao.save(strategy);//保存策略
			}else {
				LOG.error("保存调度任务失败！原因：" + retmsg);
				gdao.rollback();
				uid = "";
			}
			
			
		} catch (IOException ioex) {
			LOG.error("创建调度任务发生异常！",ioex);
			gdao.rollback();
			uid = "";
		}
		
		
		return uid;
	}
	
	
	/**
	 * 更新BPM流程定时归档策略
	 * @param request HttpServletRequest对象
	 * @param strategy 需要更新的策略
	 * @return 更新成功返回true，否则返回false
	 */
	public boolean update(HttpServletRequest request, BpmArchiveStrategy strategy) {
		
		
		boolean result = false;
		
		// The stored row is the target. The incoming strategy only supplies the new values.
		BpmArchiveStrategy dbstrategy = (BpmArchiveStrategy) gdao.load(BpmArchiveStrategy.class, strategy.getStrategyId());
		
		if(dbstrategy != null) {
			
			//1.从数据库中移除原有的BpmArchiveStrategyAssign
			String hql = "delete from BpmArchiveStrategyAssign where bpmArchiveStrategy=?";
			gdao.deleteByHql(hql, dbstrategy);
			gdao.getSession().flush();//先移除，再更新
			
			
			//2.更新数据库记录
			BeanUtils.copyProperties(strategy, dbstrategy, new String[] {"createTime","creator","scheduleJobId"});
			Timestamp tsnow = new Timestamp(System.currentTimeMillis());
			dbstrategy.setUpdateTime(tsnow);
			
			
			//3.初始化策略适配对象
			Set<BpmArchiveStrategyAssign> stategyAssignSet = dbstrategy.getBpmArchiveStrategyAssignSet();
			
			
			if(!CollectionUtils.isEmpty(stategyAssignSet)) {
				for(BpmArchiveStrategyAssign tmpassign : stategyAssignSet) {
					
					String assignId = "stratassign:" + UUID.randomUUID().toString();
					tmpassign.setStrategyAssignId(assignId);
					tmpassign.setBpmArchiveStrategy(strategy);
					tmpassign.setCreateTime(tsnow);
					tmpassign.setCreator(strategy.getCreator());
				}
			}
			
			
			//4.获取定时任务服务类地址
			BpmGlobalConfig bpmcfg = bpmGlobalConfigService.getFirstActConfig();
			
			//5.保存定时任务
			String retmsg = "";
			
			try {
				
				// The merged values from dbstrategy are sent together with the existing job id, so
				// the scheduler gets the job id it issued earlier.
				retmsg = SchedulerUtils.saveScheduleJob(request, bpmcfg, dbstrategy.getScheduleJobId(), dbstrategy.getCronExpression()
									, dbstrategy.getStrategyName(), "bpmArchiveInstanceTask", dbstrategy.getUpdateBy());
				JSONObject jsoMsg = new JSONObject(retmsg);
				
				
				if(jsoMsg.optBoolean("state", false)) {
					
					// The job id is replaced by whatever the scheduler returns in msg.
					dbstrategy.setScheduleJobId(jsoMsg.optString("msg", ""));//保存定时任务Id
					
					gdao.update(dbstrategy);//保存更新策略
					// The result is true only after the scheduler accepted the job and the row was
					// updated.
					result = true;
					
				}else {
					LOG.error("保存调度任务失败！原因：" + retmsg);
					gdao.rollback();
				}
				
				
			} catch (IOException ioex) {
				LOG.error("更新调度任务发生异常！",ioex);
				gdao.rollback();
			}
			
			
			
		}else {
			LOG.warn("找不到BPM归档策略，无法进行更新！strategyId=" + strategy.getStrategyId());
		}
		
		return result;
	}
	
	/**
	 * 删除策略
	 * @param request HttpServletRequest对象
	 * @param ids 需要删除的策略Id集合
	 * @return 返回成功删除的策略Id集合
	 */
	public List<String> delete(HttpServletRequest request,List<String> ids){
		
		List<String> retlist = new ArrayList<>();
		List<String> jobIdList = new ArrayList<>();
		List<BpmArchiveStrategy> strategylist = new ArrayList<>();
		
		
		
		for(String id:ids) {
			
			// load returns null for unknown ids, so those ids are dropped from both the job list
			// and the result.
			BpmArchiveStrategy tmpstrategy = load(id);
			
			if(tmpstrategy != null) {
				strategylist.add(tmpstrategy);
				retlist.add(id);
				// Job ids are collected in the same order as the found strategies.
				jobIdList.add(tmpstrategy.getScheduleJobId());
			}
			
		}
		
		if(!strategylist.isEmpty()) {
			//从服务器中删除定时任务
			BpmGlobalConfig bpmcfg = bpmGlobalConfigService.getFirstActConfig();
			
			try {
				// One remote call covers every job. Its reply is checked under "success", not
				// under "state" as in create and update.
				String retmsg =	SchedulerUtils.deleteScheduleJob(request, bpmcfg, jobIdList);
				JSONObject jsoMsg = new JSONObject(retmsg);
				
				if(jsoMsg.optBoolean("success",false)) {
					gdao.delete(strategylist);
				}else {
					LOG.error("删除归档策略失败！原因：" + retmsg);
					// On any failure nothing is deleted locally and the result is empty. For
					// example, ids [a, b] both found but a rejected reply return [].
					retlist.clear();
				}
			} catch (IOException e) {
				LOG.error("删除归档策略发生异常！",e);
				retlist.clear();
			}
		}
		
		
		
		return retlist;
	}
	
}
