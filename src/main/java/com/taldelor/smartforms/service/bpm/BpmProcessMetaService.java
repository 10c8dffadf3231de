/*
 * Manages process metadata records: filtered paging with creator and updater nicknames added to
 * each row, checked creation and update, deletion, and lookups by ID, diagram ID, code, category,
 * or application plus diagram. Create and update both check that the name is unique within its
 * category and that the category exists. Both then copy the stored category's name into
 * workflowCataName, so that field never comes from the caller. Paging and counting share one
 * filter string, so the total covers exactly the rows the filters select.
 */
package com.taldelor.smartforms.service.bpm;

import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.entity.bpm.BpmProcessCata;
import com.taldelor.smartforms.entity.bpm.BpmProcessMeta;
import com.taldelor.smartforms.service.BaseDataService;
import com.taldelor.smartforms.service.OrgEmployeeService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 流程元数据Service
 * 
 */
@Service
public class BpmProcessMetaService extends BaseDataService {
	
	private static final	long	serialVersionUID	= 1L;
	private static final	Logger	LOG	= LoggerFactory.getLogger(BpmProcessMetaService.class);
	
	@Autowired
	private OrgEmployeeService orgEmployeeService;
	
	/**
	 * 分页加载
	 * 
	 * @param nowPage	当前页数
	 * @param pageSize	行数
	 * @param workflowName	流程名称
	 * @param workflowCataId	流程分类ID
	 * @param workflowCode	自定义编号
	 * @return 分页数据    json{total:总数, rows:分页数据}
	 * @throws Exception 
	 */
	public Map<String, Object> findByPage(int nowPage, int pageSize, String workflowName, 
			String workflowCataId, String workflowCode) throws Exception{
		
		// "where 1=1" lets each optional filter be appended with a leading "and", whichever of the
		// others are present.
		String queryHql = "from BpmProcessMeta where 1=1 ";
		Long totalNum = 0L;
		
		// 单引号转义，避免拼接到HQL字符串常量中产生注入
		if(StringUtils.isNotBlank(workflowName))
			queryHql += "  and lower(workflowName) like '%" + workflowName.toLowerCase().replace("'", "''") + "%' ";
		
		if(StringUtils.isNotBlank(workflowCataId))
			queryHql += "  and workflowCataId='" + workflowCataId.replace("'", "''") + "' ";
		
		// The code must match in full but ignoring case, while the category ID above must match
		// exactly.
		if(StringUtils.isNotBlank(workflowCode))
			queryHql += " and lower(workflowCode)='" + workflowCode.toLowerCase().replace("'", "''") + "' ";
		
		// The order by is added only to the page query; count reuses the bare filter, so total is
		// the number of matches across all pages.
		List<BpmProcessMeta> datas = this.gdao.findByPage(queryHql + " order by updateTime desc", nowPage, pageSize);
		totalNum = this.gdao.count(queryHql);
		
		// Each row costs two user lookups; when a user is not found, the matching name field stays
		// unset.
		for(BpmProcessMeta bpmProcessMeta : datas) {
			OrgEmployee creator =  this.orgEmployeeService.getUser(bpmProcessMeta.getCreator());
			OrgEmployee updateBy = this.orgEmployeeService.getUser(bpmProcessMeta.getUpdateBy());
			
			if(creator != null)
				bpmProcessMeta.setCreatorName(creator.getNickName());
			
			if(updateBy != null)
				bpmProcessMeta.setUpdateByName(updateBy.getNickName());
		}
		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("total", totalNum);
		map.put("rows", datas);
		
		return map;
	}
	
	/**
	 * 新建流程元数据
	 * @param bpmProcessMeta 流程元数据实体
	 * @throws Exception
	 */
	public BpmProcessMeta create(BpmProcessMeta bpmProcessMeta) throws Exception
	{
		// The ID is assigned before validation, so the passed entity carries a new workflowId even
		// when an exception follows and nothing is saved.
		bpmProcessMeta.setWorkflowId("bpm_procmeta:" + UUID.randomUUID().toString());
		
		// Uniqueness is per category: the same name may exist in two different categories.
		List<BpmProcessMeta> bpmProcessMetas =
				this.gdao.queryHQL("from BpmProcessMeta where workflowName=? and workflowCataId=?", bpmProcessMeta.getWorkflowName(),
						bpmProcessMeta.getWorkflowCataId());
		if(!bpmProcessMetas.isEmpty())
			throw new Exception("流程名称已经存在无法重复添加");
		
		//判断该流程元数据ID分类是否存在,保存流程分类名称
		BpmProcessCata bpmProcessCata = this.gdao.findById(BpmProcessCata.class, bpmProcessMeta.getWorkflowCataId());
		if(bpmProcessCata == null)
			throw new Exception("流程分类不存在保存失败");
		bpmProcessMeta.setWorkflowCataName(bpmProcessCata.getCataName());
		
		gdao.save(bpmProcessMeta);
		return bpmProcessMeta;
	}
	
	/**
	 * 更新流程元数据
	 * @param bpmProcessMeta 流程元数据实体
	 * @return
	 * @throws Exception
	 */
	public BpmProcessMeta update(BpmProcessMeta bpmProcessMeta) throws Exception
	{
		BpmProcessMeta pocessMeta = this.gdao.findById(BpmProcessMeta.class,bpmProcessMeta.getWorkflowId());
		
		if(pocessMeta == null)
			throw new Exception("更新失败,查询不到该流程元数据");
		
		// This is the same rule as in create, but the record's own ID is excluded, so an update
		// that keeps its own name passes.
		List<BpmProcessMeta> bpmProcessMetas =
				this.gdao.queryHQL("from BpmProcessMeta where workflowName=? and workflowCataId=? and workflowId!=?", bpmProcessMeta.getWorkflowName(),
						bpmProcessMeta.getWorkflowCataId(), bpmProcessMeta.getWorkflowId());
		if(!bpmProcessMetas.isEmpty())
			throw new Exception("流程名称已经存在,无法重复添加");
		
		// All other properties are copied from the input, nulls included; the category name copied
		// here is replaced below from the stored category.
		BeanUtils.copyProperties(bpmProcessMeta,pocessMeta, new String[]{"createTime", "creator"});
		
		//判断该流程元数据ID分类是否存在,保存流程分类名称
		BpmProcessCata bpmProcessCata = this.gdao.findById(BpmProcessCata.class, bpmProcessMeta.getWorkflowCataId());
		if(bpmProcessCata == null)
			throw new Exception("流程分类不存在,保存失败");
		pocessMeta.setWorkflowCataName(bpmProcessCata.getCataName());
		
		gdao.update(pocessMeta);
		return pocessMeta;
	}
	
	/**
	 * 删除流程元数据
	 * 
	 * @param workflowIds 流程元数据ID集合
	 */
	public void delete(List<String> workflowIds){
		// IDs with no stored record are skipped without error.
		for(String workflowId : workflowIds){
			BpmProcessMeta bpmProcessMeta = this.gdao.findById(BpmProcessMeta.class, workflowId);
			
			if(bpmProcessMeta != null)
				this.gdao.delete(bpmProcessMeta);
		}
	}
	
	/**
	 * 根据流程图ID获取流程元数据实体
	 * 
	 * @param bpdId	流程图ID
	 * @return
	 */
	public BpmProcessMeta getBpmProcessMetaBybpdId(String bpdId)
	{
		List<BpmProcessMeta> bpmProcessMetas =
				this.gdao.queryHQL("from BpmProcessMeta where bpdId=?", bpdId);
		
		// If several records match, the first one the query returns is used.
		if(!bpmProcessMetas.isEmpty())
			return bpmProcessMetas.get(0);
		else{
			LOG.warn("找不到流程元数据，流程图ID：" + bpdId);
			return null;
		}
	}
	
	/**
	 * 根据流程自定义编号获取流程元数据实体
	 * 
	 * @param workflowCode 流程自定义编号
	 * @return
	 */
	public BpmProcessMeta getBpmProcessMetaByCode(String workflowCode)
	{
		List<BpmProcessMeta> bpmProcessMetas =
				this.gdao.queryHQL("from BpmProcessMeta where workflowCode=?", workflowCode);
		
		if(!bpmProcessMetas.isEmpty())
			return bpmProcessMetas.get(0);
		else{
			LOG.warn("找不到流程元数据，流程自定义编号：" + workflowCode);
			return null;
		}
	}
	
	/**
	 * 根据流程应用Id和流程图Id返回流程元数据
	 * 
	 * @param processAppId
	 * @param bpdId
	 * @return
	 */
	public BpmProcessMeta getBpmProcessMeta(String processAppId, String bpdId)
	{
		List<BpmProcessMeta> bpmProcessMetas =
				this.gdao.queryHQL("from BpmProcessMeta where processAppId=? and bpdId=?", processAppId, bpdId);
		// Exactly one match is required; zero matches and several matches both give null.
		if(bpmProcessMetas.size() == 1)
			return bpmProcessMetas.get(0);
		else
			return null;
	}
	
	/**
	 * 根据ID获得流程元数据
	 * @param workflowId 流程元数据id
	 * @return 流程元数据实体Bean
	 */
	public BpmProcessMeta getById(String workflowId){
		BpmProcessMeta bpmProcessMeta = null;
		// A null or blank ID returns null without querying.
		if(StringUtils.isNotBlank(workflowId)){
			bpmProcessMeta = this.gdao.findById(BpmProcessMeta.class, workflowId);
		}
		return bpmProcessMeta;
	}

	/**
	 * 加载全部的流程元数据
	 * 
	 * @return
	 */
	public List<BpmProcessMeta> listAll() {
		List<BpmProcessMeta>	proclist	= this.gdao.findAll(BpmProcessMeta.class);
		return proclist;
	}
	
	/**
	 * 根据流程分类加载流程元数据
	 * @param procCataId 流程分类id
	 * @return 流程元数据集合
	 */
	public List<BpmProcessMeta> listByCataId(String procCataId) {
		// Records come back oldest first.
		String hql	= "from BpmProcessMeta where workflowCataId=? order by createTime";
		List<BpmProcessMeta>	proclist	= this.gdao.queryHQL(hql, procCataId);
		return proclist;
	}
}
