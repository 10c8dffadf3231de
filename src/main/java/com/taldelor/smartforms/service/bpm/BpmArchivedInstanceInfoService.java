/*
 * Archives completed BPM process instances by saving a BpmArchivedInstanceInfo row keyed by
 * document id. The row holds the instance details fetched from the BPM server and the application
 * id of the data document. Both create methods combine the local instance record from
 * bpmInstanceInfoService or gdao, the data document from datDocumentService, and a
 * BpmInstanceUtils client built from the global BPM config. The creator is the employee number of
 * the configured BPM admin. The batch variant skips documents it cannot archive and saves the rest
 * together, while the single variant validates step by step and reports through a success/msg map.
 */
package com.taldelor.smartforms.service.bpm;

import com.taldelor.smartforms.dao.bpm.BpmRoutingTimeRecordDao;
import com.taldelor.smartforms.entity.DatDocument;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.entity.bpm.BpmArchivedInstanceInfo;
import com.taldelor.smartforms.entity.bpm.BpmGlobalConfig;
import com.taldelor.smartforms.entity.bpm.BpmInstanceInfo;
import com.taldelor.smartforms.exentity.HttpReturnStatus;
import com.taldelor.smartforms.service.BaseDataService;
import com.taldelor.smartforms.service.DatDocumentService;
import com.taldelor.smartforms.service.OrgEmployeeService;
import com.taldelor.smartforms.utils.bpm.BpmClientUtils;
import com.taldelor.smartforms.utils.bpm.BpmInstanceUtils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.cookie.Cookie;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class BpmArchivedInstanceInfoService extends BaseDataService {

	private static final Logger LOG = LoggerFactory.getLogger(BpmArchivedInstanceInfoService.class);
	
	@Autowired
	private DatDocumentService datDocumentService;
	@Autowired
	private BpmInstanceInfoService bpmInstanceInfoService;
	@Autowired
	private BpmGlobalConfigService bpmGlobalConfigService;
	@Autowired
	private BpmRoutingTimeRecordDao bpmRoutingTimeRecordDao;
	@Autowired
	private OrgEmployeeService orgEmployeeService;
	
	/**
	 * 获取所有已经归档的流程实例信息
	 * @return 返回BpmArchivedInstanceInfo集合
	 */
	public List<BpmArchivedInstanceInfo> listAll(){
		
		List<BpmArchivedInstanceInfo> infos = gdao.findAll(BpmArchivedInstanceInfo.class);

		return infos;
	}
	
	/**
	 * 分页获取所有已经归档的流程实例信息
	 * @param page 第几页
	 * @param rows 每页的条数
	 * @return	返回BpmArchivedInstanceInfo集合
	 */
	public List<BpmArchivedInstanceInfo> listAll(int page,int rows){
		
		// Rows are ordered by createTime so pages stay consistent. null is passed because the
		// query has no parameters.
		String hql = "from BpmArchivedInstanceInfo order by createTime";
		List<BpmArchivedInstanceInfo> infos = gdao.findByPageSQl(hql, page, rows, null);

		return infos;
	}
	
	/**
	 * 根据文档Id获取指定的流程归档实例信息
	 * @param documentId 文档Id
	 * @return 返回流程实例归档信息
	 */
	public BpmArchivedInstanceInfo load(String documentId) {
		
		BpmArchivedInstanceInfo instInfo = (BpmArchivedInstanceInfo) gdao.findById(BpmArchivedInstanceInfo.class, documentId);
		
		return instInfo;
		
	}
	
	/**
	 * 根据流程实例Id获取指定的流程归档实例信息
	 * @param instanceId 流程实例Id
	 * @return 返回流程实例归档信息
	 */
	public BpmArchivedInstanceInfo loadByInstId(String instanceId) {
		
		BpmArchivedInstanceInfo retinfo = null;
		
		String hql = "from BpmArchivedInstanceInfo where instanceId=?";
	
		// If several rows share an instance id, only the first is returned. The result is null
		// when none match.
		List<BpmArchivedInstanceInfo> infoList = gdao.queryHQL(hql, instanceId);
		
		if(!CollectionUtils.isEmpty(infoList)) {
			
			retinfo = infoList.get(0);
		}
		
		
		return retinfo;
		
	}
	
	
	/**
	 * 归档流程实例
	 * @param cookie 用户登录认证Cookie
	 * @param documentIds documentId集合
	 * @return 成功归档的集合
	 */
	public List<String> create(Cookie cookie, List<String> documentIds) {
		
		List<String> retDocIdList = new ArrayList<>();
		List<BpmArchivedInstanceInfo> saveInfoList = new ArrayList<>();
		
		//获取BPM全局配置
		BpmGlobalConfig bpmcfg = bpmGlobalConfigService.getFirstActConfig();
		// The admin employee is looked up once and its employee number becomes the creator of
		// every record in this batch.
		OrgEmployee orgemp = orgEmployeeService.getEmpByName(bpmcfg.getBpmAdminName());
		
		
		// One client serves every document in the loop and is closed only after the loop ends.
		BpmInstanceUtils instUtils = new BpmInstanceUtils(bpmcfg, true);
		
		
		for(String docId : documentIds) {
			
			// Blank ids are skipped without a log entry, unlike ids that fail the checks below.
			if(StringUtils.isNotBlank(docId)) {
				
				BpmInstanceInfo biifo = bpmInstanceInfoService.load(docId);
				DatDocument datdoc = datDocumentService.loadWithDatApp(docId);
				
				// Both the instance record and a data document with a non-blank id are required.
				// The app id is taken from the document's loaded application.
				if(biifo != null && datdoc != null && StringUtils.isNotBlank(datdoc.getDocumentId())) {
					
					BpmArchivedInstanceInfo instInfo = new BpmArchivedInstanceInfo();
					instInfo.setDocumentId(docId);
					instInfo.setAppId(datdoc.getDatApplication().getAppId());
					
					String instanceId = biifo.getInstanceId();
					
					// A failed remote fetch is logged and the document is left out of both the
					// save list and the result.
					HttpReturnStatus instStatus = instUtils.getInstance(cookie, instanceId);
					
					if(!BpmClientUtils.isErrorResult(instStatus)) {
						
						instInfo.setInstanceDetails(instStatus.getMsg());
						instInfo.setInstanceId(instanceId);
						instInfo.setCreateTime(new Timestamp(System.currentTimeMillis()));
						instInfo.setCreator(orgemp.getEmpNum());
						saveInfoList.add(instInfo);
						
						retDocIdList.add(docId);
						
					}else {
						LOG.error("获取流程实例详细信息失败！instanceId=" + instanceId);
					}
					
					
					
				}else {
					LOG.error("找不到数据文档对象或者流程实例信息，无法进行归档！documentId=" + docId);
				}
			}
			
			
		}
		
		// The client is closed before anything is saved, so the database write happens only after
		// all remote calls are done.
		instUtils.closeClient();
		
		if(!saveInfoList.isEmpty()) {
			// All collected records are saved in one call. The returned ids match the saved
			// records, in input order.
			gdao.save(saveInfoList);
		}
		
		return retDocIdList;
		
	}
	
	
	
	/**
	 * 归档流程实例
	 * @param cookie 用户登录认证Cookie
	 * @param documentId 文档Id
	 * @param instanceId 流程实例Id
	 * @return 需要返回的结果
	 */
	public Map<String, Object> create(Cookie cookie, String documentId, String instanceId) {
		
		Map<String, Object> retResult = new HashMap<>();
		
		//1.获取流程实例文档信息
		BpmInstanceInfo instInfo = gdao.findById(BpmInstanceInfo.class, documentId);
				
				
		if(instInfo == null) {
			String msg = "找不到流程实例文档信息，无法归档实例！documentId=" + documentId + ", instanceId=" + instanceId;
			LOG.error(msg);
			retResult.put("success", false);
			retResult.put("msg", msg);
			return retResult;
		}
		
		//2.检查实例Id和documentId是否属于一对一关系
		if(!instInfo.getInstanceId().equals(instanceId)) {
			String msg = "文档ID和实例ID无法进行绑定，导致实例归档失败！documentId=" + documentId + ", instanceId=" + instanceId;
			LOG.error(msg);
			retResult.put("success", false);
			retResult.put("msg", msg);
			return retResult;
		}
		
		//3.检查流程实例是否执行完毕
		if(!"Completed".equals(instInfo.getInstanceExecState())) {
			String msg = "流程实例还没有结束，无法归档实例！documentId=" + documentId + ", instanceId=" + instanceId;
			LOG.error(msg);
			retResult.put("success", false);
			retResult.put("msg", msg);
			return retResult;
		}
		
		//4.检查流程实例是否已经归档
		if("yes".equals(instInfo.getIsArchived())) {
			String msg = "流程实例已归档，无法再次归档实例！documentId=" + documentId + ", instanceId=" + instanceId;
			LOG.error(msg);
			retResult.put("success", false);
			retResult.put("msg", msg);
			return retResult;
		}
		
		
		//5.检查数据文档是否存在，如果数据文档不存在则不能进行归档处理
		DatDocument datdoc = datDocumentService.loadWithDatApp(documentId);
		
		// The local checks all run before the BPM config is read or any remote call is made.
		if(datdoc == null || StringUtils.isBlank(datdoc.getDocumentId())) {
			String msg = "找不到数据文档，无法进行归档！documentId=" + documentId + ", instanceId=" + instanceId;
			LOG.error(msg);
			retResult.put("success", false);
			retResult.put("msg", msg);
			return retResult;
		}
		
		
		//6.开始进行实例归档工作
		
		//6.1获取BPM全局配置和用户信息
		BpmGlobalConfig bpmcfg = bpmGlobalConfigService.getFirstActConfig();
		OrgEmployee orgemp = orgEmployeeService.getEmpByName(bpmcfg.getBpmAdminName());
				
				
		BpmInstanceUtils instUtils = new BpmInstanceUtils(bpmcfg, true);
		
		
		
		//6.2获取流程信息
		HttpReturnStatus instStatus = instUtils.getInstance(cookie, instanceId);
		// The client is closed right after the single fetch, before its result is checked.
		instUtils.closeClient();
		
		if(!BpmClientUtils.isErrorResult(instStatus)) {
			
			//6.3开始组装数据
			
			//6.3.1组装归档信息
			BpmArchivedInstanceInfo archiveInstInfo = new BpmArchivedInstanceInfo();
			archiveInstInfo.setDocumentId(documentId);
			archiveInstInfo.setAppId(datdoc.getDatApplication().getAppId());
			archiveInstInfo.setInstanceDetails(instStatus.getMsg());
			archiveInstInfo.setInstanceId(instanceId);
			
			archiveInstInfo.setCreateTime(new Timestamp(System.currentTimeMillis()));
			archiveInstInfo.setCreator(orgemp.getEmpNum());
			
			//6.3.2保存归档信息
			gdao.save(archiveInstInfo);
			
							
		}else {
			String msg = "无法获取流程实例信息！documentId=" + documentId + ", instanceId=" + instanceId;
			LOG.error(msg);
			retResult.put("success", false);
			retResult.put("msg", msg);
			return retResult;
		}
		
		
		
		// Success is reported only after the archive row has been saved. Every earlier exit
		// returns success false along with the logged message.
		retResult.put("success", true);
		retResult.put("msg", "流程实例归档成功！");
		
		return retResult;
		
	}
	
	
}
