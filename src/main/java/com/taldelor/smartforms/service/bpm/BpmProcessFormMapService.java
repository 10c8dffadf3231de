/*
 * Manages mappings that bind a workflow code to one form of an application. It lists them a page
 * at a time, filling in creator and updater nicknames and the form and application titles. Saving
 * resolves the application and form from IDs passed in the name fields, and refuses a workflow
 * code already bound elsewhere. The lookup methods rely on that one-mapping-per-code rule and read
 * only the first match. All data access goes through gdao with HQL, and positional parameters are
 * collected in the same order as the clauses that use them.
 */
package com.taldelor.smartforms.service.bpm;

import com.taldelor.smartforms.entity.DatApplication;
import com.taldelor.smartforms.entity.DetFormDefine;
import com.taldelor.smartforms.entity.DetFormField;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.entity.bpm.BpmProcessFormMap;
import com.taldelor.smartforms.entity.bpm.BpmProcessMeta;
import com.taldelor.smartforms.exceptions.SmartformsException;
import com.taldelor.smartforms.service.BaseDataService;
import com.taldelor.smartforms.service.DatApplicationService;
import com.taldelor.smartforms.service.DetFormDefineService;
import com.taldelor.smartforms.service.DetFormFieldService;
import com.taldelor.smartforms.service.OrgEmployeeService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 流程表单映射Service
 * 
 */
@Service
public class BpmProcessFormMapService extends BaseDataService {
	
	@Autowired
	private OrgEmployeeService orgEmployeeService;
	
	@Autowired
	private BpmProcessMetaService bpmProcessMetaService;
	
	@Autowired
	private DatApplicationService datApplicationService;
	
	@Autowired
	private DetFormDefineService detFormDefineService;
	
	@Autowired
	private DetFormFieldService detFormFieldService;
	
	/**
	 * 分页加载
	 * 
	 * @param nowPage	当前页数
	 * @param pageSize	行数
	 * @param workflowName	工作流名称
	 * @param workflowCataId	工作流分类ID
	 * @return 分页数据Map	{total:总数, rows:分页数据}
	 * @throws Exception 
	 */
	public Map<String, Object> findByPage(int nowPage, int pageSize, String workflowName, String workflowCataId) throws Exception{
		
		// The constant "1=1" condition lets each optional filter below be appended with " and"
		// whether or not an earlier filter applied.
		String queryHql = "from BpmProcessFormMap where 1=1 ";
		Long totalNum = 0L;
		// Values are added in the same order as their "?" placeholders: the name filter first,
		// then the category filter.
		List<Object> params = new ArrayList<Object>();
		
		if(StringUtils.isNotBlank(workflowName)) {
			queryHql += " and workflowCode in (select workflowCode from BpmProcessMeta where lower(workflowName) like ?) ";
			// Both sides are lowercased so the match ignores case, e.g. "Leave" becomes the
			// pattern "%leave%".
			params.add("%" + workflowName.toLowerCase() + "%");
		}
		
		if(StringUtils.isNotBlank(workflowCataId)) {
			queryHql += " and workflowCode in (select workflowCode from BpmProcessMeta where workflowCataId=?) ";
			params.add(workflowCataId);
		}
		
		List<BpmProcessFormMap> datas = this.gdao.findByPage(queryHql + " order by updateTime desc", nowPage, pageSize, params.toArray());
		// The count reuses the query without the order by clause and with the same parameters, so
		// total covers every match, not just this page.
		totalNum = this.gdao.count(queryHql, params.toArray());
		
		for(BpmProcessFormMap bpmProcessFormMap : datas) {
			// Each row on the page triggers separate user and form lookups, and a display name
			// stays unset when its user is not found.
			OrgEmployee creator =  this.orgEmployeeService.getUser(bpmProcessFormMap.getCreator());
			OrgEmployee updateBy = this.orgEmployeeService.getUser(bpmProcessFormMap.getUpdateBy());
			
			if(creator != null)
				bpmProcessFormMap.setCreatorName(creator.getNickName());
			
			if(updateBy != null)
				bpmProcessFormMap.setUpdateByName(updateBy.getNickName());
			
			
			DetFormDefine detFormDefine = this.gdao.findById(DetFormDefine.class, bpmProcessFormMap.getFormId());
			
			if(detFormDefine != null) {
				bpmProcessFormMap.setFormTitle(detFormDefine.getFormTitle());
				// The application title is filled only when the form has a linked application.
				if(detFormDefine.getDatApplication() != null)
					bpmProcessFormMap.setAppTitle(detFormDefine.getDatApplication().getAppTitle());
			}
		}
		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("total", totalNum);
		map.put("rows", datas);
		
		return map;
	}
	
	/**
	 * 根据映射ID判断新增还是更新流程表单映射
	 * @param processForm 流程表单映射实体
	 * @throws Exception
	 */
	public void saveOrUpdate(BpmProcessFormMap processForm) throws Exception{
		// The same timestamp goes to both fields, but the update branch leaves createTime out of
		// the copy, so an edited record keeps its original creation time.
		Timestamp tsnow = new Timestamp(new Date().getTime());
		processForm.setUpdateTime(tsnow);
		processForm.setCreateTime(tsnow);
		
		//判断数据是否正常,  判断应用库名称和表单名称
		DatApplication datApplication = this.gdao.findById(DatApplication.class, processForm.getAppName());
		if(datApplication == null)
			throw new SmartformsException("该应用库不存在");
		processForm.setAppName(datApplication.getAppName());
		processForm.setAppId(datApplication.getAppId());
		
    	// As with the application, formName carries the form ID until it is swapped for the real
    	// name and formId.
    	DetFormDefine detFormDefine = this.gdao.findById(DetFormDefine.class, processForm.getFormName());
		if(detFormDefine == null)
			throw new SmartformsException("该表单不存在");
		processForm.setFormName(detFormDefine.getFormName());
		processForm.setFormId(detFormDefine.getFormId());
		
		// A blank PFMId marks a new mapping; otherwise it is treated as an edit of the stored one.
		if(StringUtils.isBlank(processForm.getPFMId())){
			//根据流程编号判断工作流程数据是否已经添加,一个流程编码只能与一张表单关联
			List<BpmProcessFormMap> exist = this.gdao.queryHQL("from BpmProcessFormMap where workflowCode=?", processForm.getWorkflowCode());
			if(!exist.isEmpty())
				throw new SmartformsException("一个流程编码只能绑定一个表单");
			
			// New IDs have the form "pfm:" followed by a random UUID.
			processForm.setPFMId("pfm:"+UUID.randomUUID().toString());
			this.gdao.save(processForm);
		}else{
			//根据流程编号判断工作流程数据是否已经添加,一个流程编码只能与一张表单关联
			List<BpmProcessFormMap> exist = this.gdao.queryHQL("from BpmProcessFormMap where workflowCode=? and PFMId!=?", processForm.getWorkflowCode(), processForm.getPFMId());
			if(!exist.isEmpty())
				throw new SmartformsException("一个流程编码只能绑定一个表单");
			
			BpmProcessFormMap processFormExist = this.gdao.findById(BpmProcessFormMap.class, processForm.getPFMId());
			
			if(processFormExist != null){
				// Every property except createTime and creator is copied onto the stored entity,
				// including any null values in the incoming object.
				BeanUtils.copyProperties(processForm, processFormExist, new String[]{"createTime", "creator"});
				this.gdao.update(processFormExist);
			}
		}
	}
	
	/**
	 * 删除流程表单映射
	 * 
	 * @param PFMIds 流程表单映射ID 集合
	 */
	public void delete(List<String> PFMIds) {
		String hql = "delete from BpmProcessFormMap where PFMId in(:PFMIds)";
		Query query = this.gdao.getSession().createQuery(hql);
		// The IDs are bound as a collection to the named parameter, so all of them are removed in
		// one bulk statement.
		query.setParameterList("PFMIds", PFMIds);
		query.executeUpdate();
	}
	
	/**
	 * 根据流程元数据ID获得与其绑定的表单的字段对象
	 * @param workflowId 流程元数据ID
	 * @return 字段实体集合
	 */
	public List<DetFormField> getDetFormFields(String workflowId){
		List<DetFormField> detFormFields = new ArrayList<DetFormField>();
		if(StringUtils.isNotBlank(workflowId)){
			// Accepts several metadata IDs separated by commas, e.g. "a,b". Fields from each bound
			// form are appended in ID order, so a repeated ID adds its fields twice.
			String[] workflowIds=workflowId.split(",");
			for(String id: workflowIds){
				BpmProcessMeta bpmProcessMeta = this.bpmProcessMetaService.getById(id);
				if(bpmProcessMeta != null){
					String workflowCode = bpmProcessMeta.getWorkflowCode();
					List<BpmProcessFormMap> exist = this.gdao.queryHQL("from BpmProcessFormMap where workflowCode=?", workflowCode);
					if(!exist.isEmpty()){
						// The form is found again by stored application name and form name rather
						// than by the stored formId.
						DatApplication datApplication = this.datApplicationService.getDatApplicationByName(exist.get(0).getAppName());
						if(datApplication != null){
							DetFormDefine detFormDefine = this.detFormDefineService.loadByName(datApplication.getAppId(), exist.get(0).getFormName());
							if(detFormDefine != null){
								detFormFields.addAll(this.detFormFieldService.listAll(detFormDefine.getFormId()));
							}
						}
					}
				}
			}
			
			return detFormFields;
		}else{
			return detFormFields;
		}
	}
	
	/**
	 * 根据工作流程自定义编号查询绑定的表单的定义
	 * @param workflowCode 流程自定义编号
	 * @return 绑定的表单
	 */
	public DetFormDefine getDetFormDefine(String workflowCode){
		// An empty DetFormDefine is the default, returned when no mapping or application matches.
		DetFormDefine detFormDefine = new DetFormDefine();
		List<BpmProcessFormMap> exist = this.gdao.queryHQL("from BpmProcessFormMap where workflowCode=?", workflowCode);
		if(!exist.isEmpty()){
			DatApplication datApplication = this.datApplicationService.getDatApplicationByName(exist.get(0).getAppName());
			if(datApplication != null){
			    detFormDefine = this.detFormDefineService.loadByName(datApplication.getAppId(), exist.get(0).getFormName());
			}
		}
		return detFormDefine;
	}
	
	/**
	 * 根据表单ID获得与其绑定的流程自定义编号
	 * @param formId 表单ID
	 * @return 流程自定义编号
	 */
	public String getWorkflowCode(String formId){
		// Returns the workflow code of the first mapping for this form, or null when the form is
		// unbound.
		List<BpmProcessFormMap> exist = this.gdao.queryHQL("from BpmProcessFormMap where formId=?", formId);
		if(exist.isEmpty()){
			return null;
		}else{
		    return exist.get(0).getWorkflowCode();
		}
	}
}
