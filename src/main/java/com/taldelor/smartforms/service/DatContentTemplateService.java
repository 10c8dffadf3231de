/*
 * Manages content templates: creation with a name-or-code uniqueness check, paged search that
 * replaces employee IDs with nicknames, update, and load by ID or by code. Deletion refuses any
 * template still listed by DatCtplReferenceService. New templates get IDs of the form ctpl:
 * followed by a random UUID, and create and update stamp the acting user and the current time.
 */
package com.taldelor.smartforms.service;

import com.taldelor.smartforms.entity.DatContentTemplate;
import com.taldelor.smartforms.entity.DatCtplReference;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.exceptions.SmartformsException;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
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
import org.springframework.util.CollectionUtils;

/**
 * 内容模板管理
 * 
 */
@Service
public class DatContentTemplateService extends BaseDataService{

	private static final long serialVersionUID = -3975582256783696766L;
	private static final Logger LOG = LoggerFactory.getLogger(DatContentTemplateService.class);
	
	@Autowired
	private OrgEmployeeService orgEmployeeService;
	@Autowired
	private DatCtplReferenceService datCtplReferenceService;
	/**
	 * 创建一个新的内容模板
	 * 
	 * @param contentTemplate 内容模板
	 * @return DatContentTemplate
	 * @throws Exception void
	 */
	
	public DatContentTemplate create(DatContentTemplate contentTemplate,String curUser) throws Exception {
		/*
		 * 信息校验
		 */
		if(StringUtils.isNotEmpty(contentTemplate.getCtplName())) {
			
			// The check runs only when a name is given; a match on either the name or the code of
			// any existing template rejects the new one.
			String hql = "from DatContentTemplate where ctplName=? or ctplCode=?";
			ArrayList<String> params = new ArrayList<String>();
			params.add(contentTemplate.getCtplName());
			params.add(contentTemplate.getCtplCode());
			
			List<DatContentTemplate> contentTemplates = gdao.queryHQL(hql, params.toArray());
			
			if(contentTemplates != null && contentTemplates.size()>0) {
				throw new SmartformsException("该模板名称或模版编号已存在");
			}
		}
		
		/*
		 * 填补一些必须信息
		 */
		Timestamp ts = new Timestamp(new Date().getTime());
		// Creation and update stamps share one timestamp.
		contentTemplate.setCreateTime(ts);
		contentTemplate.setUpdateTime(ts);
		contentTemplate.setCreator(curUser);
		contentTemplate.setUpdateBy(curUser);
		contentTemplate.setCtplId("ctpl:"+UUID.randomUUID().toString());
		/*
		 * 创建模板
		 */
		
		gdao.save(contentTemplate);
		return contentTemplate;
	}
	
	/**
	 * 分页查询
	 * 
	 * @param page 基准页码
	 * @param rows 每页显示多少条
	 * @param ctplName 模板名称
	 * @param ctplCode 模板编号
	 * @return Map<String, Object>
	 */
	
	public Map<String, Object> findByPage(Integer page, Integer rows, String ctplName,
			String ctplCode) {
		
		// The 1=1 base lets each filter be appended with and; the same where clause feeds both the
		// page query and the count, so total reflects the filter, not the page size.
		String queryHql = "from DatContentTemplate where 1=1 ";

		Long totalNum = 0L;
		// 单引号转义，防止HQL注入
		if (StringUtils.isNotBlank(ctplName)) {
			queryHql += "  and ctplName like '%" + ctplName.replace("'", "''") + "%'";
		}
		if (StringUtils.isNotBlank(ctplCode)) {
			queryHql += " and ctplCode like '%" + ctplCode.replace("'", "''") + "%'";
		}

		// Pages are ordered newest update first, while the count query omits ordering.
		List<DatContentTemplate> datas = gdao.findByPage(queryHql + " order by updateTime desc", page,
				rows);
		totalNum = gdao.count(queryHql);
		for (DatContentTemplate contentTemplate : datas) {
			// creator and updateBy on the returned objects are replaced by the employee's nickname
			// when the employee is found; otherwise the stored ID stays.
			OrgEmployee creator = orgEmployeeService.getUser(contentTemplate.getCreator());
			OrgEmployee updateBy = orgEmployeeService.getUser(contentTemplate.getUpdateBy());
			if(creator!=null){
				contentTemplate.setCreator(creator.getNickName());
			}
			if(updateBy!=null){
				contentTemplate.setUpdateBy(updateBy.getNickName());
			}
		}
		// The result map holds total, the filtered count, and rows, the current page.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("total", totalNum);
		map.put("rows", datas);
		return map;
	}
	
	
	/**
	 * 删除模板
	 * @param ctplIds 模板组
	 * @throws Exception void
	 */
	public void delete(List<String> ctplIds) throws Exception {
		// Every reference is checked before anything is deleted, so one referenced ID rejects the
		// whole batch with an exception naming that ID.
		List<DatCtplReference> references=datCtplReferenceService.findAll();
		if(references!=null&&references.size()!=0){
			for (DatCtplReference datCtplReference : references) {
				String ctplId=datCtplReference.getCtplId();
				if(ctplIds.contains(ctplId)){
					throw new Exception("模板ID：" + ctplId +"被引用");
				}
			}
		}
		// IDs with no stored template are skipped.
		for (String ctplId : ctplIds) {
			DatContentTemplate contentTemplate = gdao.findById(DatContentTemplate.class,
					ctplId);
			if (contentTemplate != null) {
				gdao.delete(contentTemplate);
			}
		}
	}

	/**
	 * 更新内容模板
	 * 
	 * @param contentTemplate
	 * @return DatContentTemplate
	 */
	
	public DatContentTemplate update(DatContentTemplate contentTemplate,String curUser) {
		// Every property of the input except createTime and creator is copied onto the stored
		// template, so fields left null in the input overwrite stored values.
		DatContentTemplate template = gdao.findById(DatContentTemplate.class, contentTemplate.getCtplId());
		BeanUtils.copyProperties(contentTemplate,template,new String[] {"createTime","creator"});
		template.setUpdateBy(curUser);
		template.setUpdateTime(new Timestamp(new Date().getTime()));
		gdao.update(template);
		return template;
	}
	
	
	/**
	 * 按模板号加载内容模板
	 * @param ctplId 模板ID
	 * @return DatContentTemplate
	 */
	public DatContentTemplate load(String ctplId) {
		DatContentTemplate ctpl = gdao.findById(DatContentTemplate.class, ctplId);
		if (ctpl == null) {
			LOG.warn(new StringBuilder("找不到内容模板！ctplId=").append(ctplId).toString());
		}
		return ctpl;
	}

	/**
	 * 按模板编号加载内容模板
	 * @param ctplCode 模板编码
	 * @return DatContentTemplate
	 */
	public DatContentTemplate loadByCode(String ctplCode) {
		DatContentTemplate resultTpl = null;
		// A blank code returns null without querying.
		if (StringUtils.isBlank(ctplCode)) {
			return resultTpl;
		}

		String hql = "from DatContentTemplate where ctplCode=?";
		List<DatContentTemplate> ctpls = gdao.queryHQL(hql, ctplCode);
		if (CollectionUtils.isEmpty(ctpls)) {
			LOG.warn(new StringBuilder("找不到内容模板！ctplCode=").append(ctplCode).toString());
		} else {
			// When several templates share a code, the first one returned is used.
			resultTpl = ctpls.get(0);
		}
		return resultTpl;
	}


	/**
	 * 获取全部模板
	 * @return List<DatContentTemplate>
	 */
	public List<DatContentTemplate> getAll() {
		List<DatContentTemplate> templates= gdao.findAll(DatContentTemplate.class);
		return templates;
	}
}
