/*
 * Manages Webhook registrations through gdao and pushes notification payloads to WebHookAgent. The
 * listing and lookup methods query Webhook rows, and findValidWebhook returns only active rows
 * whose trigger time has passed. The send methods resolve task, process and document details
 * through the injected BPM, document and form services, build a JSON payload, and call
 * WebHookAgent inside CompletableFuture.supplyAsync. The caller then blocks on get, so each send
 * finishes before the method returns. Send failures are logged and never thrown to the caller.
 */
package com.taldelor.smartforms.service;

import com.taldelor.smartforms.entity.DatDocument;
import com.taldelor.smartforms.entity.DetFormDefine;
import com.taldelor.smartforms.entity.Webhook;
import com.taldelor.smartforms.entity.bpm.BpmProcessMeta;
import com.taldelor.smartforms.entity.bpm.BpmTaskInfo;
import com.taldelor.smartforms.extproperty.WebHookAgent;
import com.taldelor.smartforms.service.bpm.BpmProcessMetaService;
import com.taldelor.smartforms.service.bpm.BpmTaskInfoService;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * WebHooks服务类
 */
@Service("webHookService")
public class WebHookService extends BaseDataService {

	@Autowired
	private BpmTaskInfoService bpmTaskInfoService;
	@Autowired
	private DetFormDefineService detFormDefineService;
	@Autowired
	private DatDocumentService datDocumentService;
	@Autowired
	private BpmProcessMetaService bpmProcessMetaService;

	private static final Logger LOG = LoggerFactory.getLogger(WebHookService.class);

	/**
	 * 分页获取主表的信息内容
	 * @param page
	 * @param pageSize
	 * @return
	 */
	public Map<String, Object> getService(int page, int pageSize, String pusher,String reqType, Object empNum, Object empName) {
		Map<String, Object> map = new HashMap<>();
		try {
			List<Webhook> datas = new ArrayList<>();
			List<Object> params = new ArrayList<>();
			String hql="  from Webhook  where 1=1 ";
			// reqType 1 lists all hooks, optionally narrowed by pusher; any other value limits the
			// list to hooks with this employee number and creator name. A null reqType throws here
			// and ends in the catch branch.
			if(reqType.equals("1")){
				if (StringUtils.isNotBlank(pusher)) {
					hql += "and  pusher  like '%" + pusher.replace("'", "''") + "%' ";
				}
			}else{
				hql += "and  empNum ='"+String.valueOf(empNum).replace("'", "''")+"' and creator='"+String.valueOf(empName).replace("'", "''")+"' ";
			}
			hql += " order by updateTime ";
			datas = gdao.findByPage(hql, page, pageSize);
			// params stays empty because every value is already inlined into the HQL string above.
			Long count = gdao.countByList(hql, params);
			map.put("total", count);
			map.put("rows", datas);

		} catch (Exception e) {
			LOG.error("分页获取信息列表失败", e);
			map.put("total", 0);
			// On failure total is 0 and rows is an empty string rather than a list.
			map.put("rows", "");
		}
		return map;
	}

	/**
	 * 保存实体类信息
	 * @param webhook
	 */
	public void save(Webhook webhook) {
		gdao.save(webhook);
	}

	/**
	 * 删除实体类信息
	 * @param webhook
	 */
	public void delete(List<Webhook> webhook) {
		gdao.delete(webhook);
	}

	/**
	 * 根据id获取信息数据
	 * @param id
	 * @return
	 */
	public Webhook findById(String id) {
		return gdao.findById(Webhook.class, id);
	}
	
	/**
	 * 修改实体类信息
	 * 
	 * @param webhook
	 */
	public void update(Webhook webhook) {
		gdao.update(webhook);
	}
	
	/**
	 * 根据条件获取webhook实现
	 * @param formId
	 * @param appId
	 * @param pusher
	 * @return
	 */
	public List<Webhook> findValidWebhook(String formId,String appId,String pusher){
		SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Only hooks with state 'true' and a TriggerTime at or before the current time match; the
		// current time is formatted in Java and parsed back by the database's to_date. The pusher
		// argument is compared with empName.
		String hql = " from Webhook  where 1=1 and state='true' and TriggerTime<=to_date('"+time.format(new Date()) +"','YYYY-MM-DD HH24:MI:SS') "
				+ " and formId=? and  appId=? and empName=? ";
		List<Webhook> webhook = gdao.queryHQL(hql, formId,appId,pusher);
		return webhook;
	}
	/**
	 * 根据条件获取webhook实现
	 * @param hookTypeName
	 * @param pusher
	 * @return
	 */
	public List<Webhook> findValidWebhook(String hookTypeName,String pusher){
		SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Same validity rules as the overload above, keyed by hook type name instead of form and
		// app.
		String hql = " from Webhook  where 1=1 and state='true' and TriggerTime<=to_date('"+time.format(new Date()) +"','YYYY-MM-DD HH24:MI:SS') "
				+ " and hookTypeName=?   and empName=? ";
		List<Webhook> webhook = gdao.queryHQL(hql, hookTypeName,pusher);
		return webhook;
	}
	
	/**
	 * 发送WebHook
	 * @param hookSource
	 * @param creatorName
	 * @param taskId
	 * @param documentId
	 * @param formWebContext
	 */
	public void sendWebHook(String hookSource,String creatorName,String taskId, String documentId,String formWebContext,String approveNote,String docTitle,List<String> sendTo) {
		//webHook推送内容实体，待办信息格式如：{"source":"业务系统名称","formId":"{formId}","appId":"{appId}","title":"标题","draft":"拟稿人","taskphase":"任务阶段名称","updateTime":"更新时间","link":"单据连接","pushers":"推送人列表，逗号分隔"}
		try {
			String taskName = "";
			String bpdName="";
			// The task name and workflow name stay empty unless the task id resolves; only the
			// first matching task record is used.
			if(StringUtils.isNotBlank(taskId)) {
				List<BpmTaskInfo> tasks = bpmTaskInfoService.getTaskInfoByTaskId(taskId);
				if (!CollectionUtils.isEmpty(tasks)) {
					taskName = tasks.get(0).getTaskName();
					BpmProcessMeta bpmMeta=bpmProcessMetaService.getBpmProcessMeta(tasks.get(0).getProcessAppId(), tasks.get(0).getBpdId());
					if(bpmMeta!=null) {
						bpdName=bpmMeta.getWorkflowName();
					}
				}
			}			
			// These are copied into final locals so the async lambda can capture them.
			final String ftaskName=taskName;
			final String fbpdName=bpdName;
			String pushers="";
			for (String pp : sendTo) {
				pushers += pp + ",";
			}
			// Recipients are joined with commas and the trailing one is dropped, e.g. [a, b] gives
			// a,b. An empty list gives an empty string, and a null list throws into the catch.
			if(pushers.endsWith(",")) pushers=pushers.substring(0,pushers.length()-1);
			final String fpushers=pushers;
			String appId="";
			String formId="";
			String updTime="";
			// appId, formId and updTime stay empty if documentId is blank or the document is not
			// found; formId also needs a form defined under that app with the document's form
			// name.
			if(StringUtils.isNotBlank(documentId)) {
				DatDocument datdoc=datDocumentService.loadWithDatApp(documentId);
				if(datdoc!=null) {
					appId=datdoc.getDatApplication().getAppId();
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					updTime= sdf.format(datdoc.getUpdateTime());
				    DetFormDefine detform=detFormDefineService.loadByName(appId, datdoc.getFormName());
				    if(detform!=null) {
				    	formId=detform.getFormId();
				    }
				}
			}
			final String fappId=appId;
			final String fformId=formId;
			String urlfmt="{0}console/template/engine/opendocument/{1}/{2}.xsp?mode=edit&taskId={3}";
			// formWebContext gets a trailing slash if it lacks one, e.g. /forms with app A1,
			// document D1 and task T1 yields
			// /forms/console/template/engine/opendocument/A1/D1.xsp?mode=edit&taskId=T1. A null
			// argument is written as null.
			final String fdocUrl=MessageFormat.format(urlfmt,formWebContext.endsWith("/")?formWebContext:formWebContext+"/",fappId,documentId,taskId);   
			final String fupdTime=updTime;
			CompletableFuture<String> completableFuture = CompletableFuture.supplyAsync(() -> {
				JSONObject jso = new JSONObject();
				jso.put("source", hookSource);
				jso.put("title", docTitle);
				jso.put("draft", creatorName);
				jso.put("taskphase", ftaskName);
				jso.put("updateTime", fupdTime);
				jso.put("approval", approveNote);
				jso.put("link", fdocUrl);
				jso.put("formId", fformId);
				jso.put("appId", fappId);
				jso.put("bpdName", fbpdName);
				jso.put("pushers", fpushers);
				jso.put("taskId", taskId);
				String result = WebHookAgent.execute(jso.toString());
				return result;
			});
			// get blocks until the agent call completes, and any exception thrown inside it
			// surfaces here wrapped and reaches the catch.
			String webhookRresult=completableFuture.get();	
			LOG.debug("待阅消息推送WebHook结果："+webhookRresult);
		}catch(Exception ex) {
			LOG.error("待阅消息推送WebHook时发生异常！", ex);
		}
	}


	/**
	 * 发送WebHook 流程通知类型WebHook
	 * @param source
	 * @param noticeContext
	 * @param noticeTitle
	 * @param sendTo
	 */
	public void sendWebHookFlowNotice(String source,String noticeContext,String noticeTitle,List<String> sendTo) {
		try {
			String pushers="";
			for (String pp : sendTo) {
				pushers += pp + ",";
			}
			if(pushers.endsWith(",")) pushers=pushers.substring(0,pushers.length()-1);
			final String fpushers=pushers;			
			CompletableFuture<String> completableFuture = CompletableFuture.supplyAsync(() -> {
				JSONObject jso = new JSONObject();
				jso.put("source", source);
				jso.put("title", noticeTitle);
				jso.put("noticeContext", noticeContext);
				jso.put("pushers", fpushers);				
				// Title, content, recipients and source all travel inside the one JSON body sent
				// to sysNotice.
				String result = WebHookAgent.sysNotice(jso.toString());
				return result;
			});
			String webhookRresult=completableFuture.get();	
			LOG.debug("待阅消息推送WebHook结果："+webhookRresult);
		}catch(Exception ex) {
			LOG.error("待阅消息推送WebHook时发生异常！", ex);
		}
	}
	

	/**
	 * 发送WebHook-系统通知【通知类型】
	 * @param source
	 * @param noticeContext
	 * @param sendTo
	 */
	public void sendWebHookFlowNotice(String source,String noticeContext,List<String> sendTo) {
		try {
			String pushers="";
			for (String pp : sendTo) {
				pushers += pp + ",";
			}
			if(pushers.endsWith(",")) pushers=pushers.substring(0,pushers.length()-1);
			final String fpushers=pushers;			
			CompletableFuture<String> completableFuture = CompletableFuture.supplyAsync(() -> {
				JSONObject jso = new JSONObject();
				jso.put("noticeContext", noticeContext);
				// Here the JSON body holds only noticeContext; recipients and source go to
				// sysNoticeInfo as separate arguments.
				String result = WebHookAgent.sysNoticeInfo(jso.toString(),fpushers,source);
				return result;
			});
			String webhookRresult=completableFuture.get();	
			LOG.debug("待阅消息推送WebHook结果："+webhookRresult);
		}catch(Exception ex) {
			LOG.error("待阅消息推送WebHook时发生异常！", ex);
		}
	}

}
