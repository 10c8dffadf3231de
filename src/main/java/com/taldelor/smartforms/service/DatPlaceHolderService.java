/*
 * Creates, updates, searches, deletes and lists placeholder records through the inherited gdao.
 * create rejects a non-empty name already in use, stamps user and time fields and assigns a
 * "phder:"-prefixed random id before saving. update copies the caller's fields onto the stored row
 * but keeps its creator and creation time. findByPage builds one HQL filter for both the page
 * query and the total count, then replaces stored user ids with nick names. findAllByMap reports
 * through a state flag whether any placeholders exist.
 */
package com.taldelor.smartforms.service;

import com.taldelor.smartforms.entity.DatCtplPlaceHolder;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.exceptions.SmartformsException;

import java.sql.Timestamp;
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

/**
 * 占位符业务层
 */

@Service
public class DatPlaceHolderService extends BaseDataService
{
	private static final long serialVersionUID = -8360610715242474141L;

	/** 日志类 */
	private static final Logger LOG = LoggerFactory.getLogger(DatPlaceHolderService.class);
	@Autowired
	private OrgEmployeeService orgEmployeeService;

	/**
	 * 创建占位符
	 * 
	 * @param placeholder
	 * @param curUser
	 * @return
	 */
	public DatCtplPlaceHolder create(DatCtplPlaceHolder placeholder, String curUser)
			throws Exception
	{
		// 判断是否存在同名占位符
		if (StringUtils.isNotEmpty(placeholder.getPlaceHolderName()))
		{
			// The name check is skipped for a null or empty name, so unnamed placeholders can
			// repeat.
			String hql = "from DatCtplPlaceHolder where placeHolderName=?";
			List<DatCtplPlaceHolder> placeholders = gdao.queryHQL(hql, placeholder.getPlaceHolderName());
			if (placeholders != null && placeholders.size() > 0)
			{
				throw new SmartformsException("存在同名占位符");
			}
		}
		// One timestamp for both fields makes createTime equal updateTime on a new row.
		Timestamp ts = new Timestamp((new Date()).getTime());
		placeholder.setCreateTime(ts);
		placeholder.setUpdateTime(ts);
		placeholder.setCreator(curUser);
		placeholder.setUpdateBy(curUser);
		placeholder.setPlaceHolderId(
				new StringBuilder("phder:").append(UUID.randomUUID().toString()).toString());
		gdao.save(placeholder);
		return placeholder;
	}

	/**
	 * 更新占位符信息
	 * 
	 * @param placeholder
	 * @param curUser
	 */
	public DatCtplPlaceHolder update(DatCtplPlaceHolder placeholder, String curUser)
	{
		DatCtplPlaceHolder ph = gdao.findById(DatCtplPlaceHolder.class,
				placeholder.getPlaceHolderId());
		// Every other property, null ones included, overwrites the stored value, so a caller must
		// send the full object to avoid blanking fields.
		BeanUtils.copyProperties(placeholder, ph, new String[]{"createTime", "creator"});
		ph.setUpdateBy(curUser);
		ph.setUpdateTime(new Timestamp(new Date().getTime()));
		gdao.update(ph);
		return ph;
	}

	/**
	 * 根据条件获取占位符分页结果
	 * 
	 * @param page
	 * @param rows
	 * @param placeHolderName
	 * @param formula
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> findByPage(Integer page, Integer rows, String placeHolderName,
			String formula)
	{
		// 放置查询字符串
		String queryHql = "from DatCtplPlaceHolder where 1=1 ";
		// 总记录数
		Long totalNum = 0l;
		if (StringUtils.isNotBlank(placeHolderName))
		{
			// Doubling single quotes keeps a value such as a'b inside the HQL string literal;
			// matching is by substring.
			queryHql += "  and placeHolderName like '%" + placeHolderName.replace("'", "''") + "%'";
		}
		if (StringUtils.isNotBlank(formula))
		{
			queryHql += " and formula like '%" + formula.replace("'", "''") + "%'";
		}
		List<DatCtplPlaceHolder> datas = gdao
				.findByPage(queryHql + " order by updateTime desc", page, rows);
		// The count uses the same filter without ordering, so with 25 matches and rows 10 the page
		// holds at most 10 entities while total stays 25.
		totalNum = gdao.count(queryHql);
		for (DatCtplPlaceHolder ph : datas)
		{
			// An id with no matching employee is left as the raw id.
			OrgEmployee creator = orgEmployeeService.getUser(ph.getCreator()),
					updateBy = orgEmployeeService.getUser(ph.getUpdateBy());
			if (creator != null)
			{
				ph.setCreator(creator.getNickName());
			}
			if (updateBy != null)
			{
				ph.setUpdateBy(updateBy.getNickName());
			}
		}
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("total", totalNum);
		map.put("rows", datas);
		return map;
	}

	/**
	 * 批量删除占位符
	 * @param placeHolderIds
	 */
	
	public void delete(List<String> placeHolderIds){
		// Ids with no stored row are skipped without error.
		for(String placeHolderId : placeHolderIds) {
			DatCtplPlaceHolder ph = gdao.findById(DatCtplPlaceHolder.class, placeHolderId);
			if(ph!=null) {
				gdao.delete(ph);
			}
		}
	}

	/**
	 * 查询所有占位符
	 */
	
	public Map<String,Object> findAllByMap() {
		HashMap<String,Object> result=new HashMap<String,Object>();
		String hql=" from DatCtplPlaceHolder ";
		List<Object> placeholders=this.gdao.find(hql);
		// An empty result carries only state false and no placeholders key, so callers must check
		// state first.
		if(placeholders==null || placeholders.size()==0){
			result.put("state", false);
		}else{
			result.put("placeholders", placeholders);
			result.put("state", true);
		}
		return result;
	}
	
}
