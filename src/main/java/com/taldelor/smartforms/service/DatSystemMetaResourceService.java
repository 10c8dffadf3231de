/*
 * Manages resource records, each of which links a resource name to a meta catalog ID, and resolves
 * a name to that catalog's system meta entries through DatSystemMetaService. Creation and update
 * both reject a second record with the same name under the same catalog ID. Paging swaps the
 * stored creator and updater IDs for nicknames from OrgEmployeeService before returning rows and a
 * total count.
 */
package com.taldelor.smartforms.service;

import com.taldelor.smartforms.entity.DatSystemMeta;
import com.taldelor.smartforms.entity.DatSystemMetaResource;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.exceptions.SmartformsException;

import java.sql.Timestamp;
import java.util.ArrayList;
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

@Service
public class DatSystemMetaResourceService extends BaseDataService {

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = LoggerFactory.getLogger(DatSystemMetaResourceService.class);

	@Autowired
	private DatSystemMetaService datSystemMetaService;
	@Autowired
	private OrgEmployeeService orgEmployeeService;

	/**
	 * Name alone is not unique, since duplicates are only blocked per catalog, so this returns
	 * whichever match the query yields first, or null when there is none.
	 */
	public DatSystemMetaResource getByName(String resourceName) {
		String hql = "from DatSystemMetaResource where resourceName=?";
		List<DatSystemMetaResource> resources = gdao.queryHQL(hql, resourceName);
		if (resources.isEmpty()) {
			return null;
		}
		return resources.get(0);
	}

	/**
	 * Returns an empty list, not null, when no resource matches or its catalog ID is blank.
	 */
	public List<DatSystemMeta> getSystemMeta(String resourceName) {
		List<DatSystemMeta> datSystemMetas = new ArrayList<>();
		DatSystemMetaResource resource = getByName(resourceName);
		if (resource != null) {
			String metaCataId = resource.getMetaCataId();
			if (StringUtils.isNotBlank(metaCataId)) {
				datSystemMetas = datSystemMetaService.getByCataId(metaCataId);
			}
		}
		return datSystemMetas;
	}

	public void create(DatSystemMetaResource resource) throws SmartformsException {
		// The new ID is assigned before the duplicate check, so a rejected call still leaves the
		// passed object mutated.
		resource.setMetaResId("metaresid:" + UUID.randomUUID().toString());
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		resource.setCreateTime(timestamp);
		resource.setUpdateTime(timestamp);
		List<DatSystemMetaResource> systemMetaCatas = gdao.queryHQL("from DatSystemMetaResource where resourceName=? and metaCataId=?",
				resource.getResourceName(), resource.getMetaCataId());
		if (!systemMetaCatas.isEmpty()) {
			throw new SmartformsException("同级分类下存在同名资源实体");
		} else {
			gdao.save(resource);
		}
	}

	public void update(DatSystemMetaResource resource) throws SmartformsException {
		DatSystemMetaResource r = gdao.findById(DatSystemMetaResource.class, resource.getMetaResId());
		if (r != null) {
			// Excluding the record's own ID lets it keep its current name and catalog without
			// matching itself as a duplicate.
			List<DatSystemMetaResource> rs = gdao.queryHQL("from DatSystemMetaResource where resourceName=? and metaCataId=? and metaResId!=?", resource.getResourceName(), resource.getMetaCataId(), resource.getMetaResId());
			if (!rs.isEmpty()) {
				throw new SmartformsException("同级分类下存在同名资源实体");
			}
			// Spring copies every other readable property, nulls included, so omitted fields
			// overwrite stored values; the timestamp is reset on the next line.
			BeanUtils.copyProperties(resource, r, new String[]{"creator", "createTime"});
			r.setUpdateTime(new Timestamp(System.currentTimeMillis()));
			gdao.update(r);
		} else {
			throw new SmartformsException("更新失败");
		}
	}

	public Map<String, Object> findByPage(Integer page, Integer rows, String resourceName) throws SmartformsException {
		try {
			String queryHql = "from DatSystemMetaResource where 1=1 ";
			Long totalNum = 0L;
			List<Object> params = new ArrayList<>();
			if (StringUtils.isNotBlank(resourceName)) {
				queryHql += "  and resourceName like ?";
				// Wrapping the term in % on both sides makes it a substring match, e.g. "form"
				// matches "userform1".
				params.add("%" + resourceName + "%");
			}
			List<DatSystemMetaResource> rs = gdao.findByPage(queryHql + " order by updateTime desc", page, rows, params.toArray());
			// The count reuses the filter without the ordering clause, so total reflects all
			// matches, not just this page.
			totalNum = gdao.count(queryHql, params.toArray());
			if (rs != null && rs.size() > 0) {
				for (DatSystemMetaResource r : rs) {
					OrgEmployee creator = orgEmployeeService.getUser(r.getCreator());
					// The ID field is overwritten in place with the nickname on the returned
					// entity.
					r.setCreator(creator.getNickName());
					OrgEmployee updateBy = orgEmployeeService.getUser(r.getUpdateBy());
					r.setUpdateBy(updateBy.getNickName());
				}
			}
			Map<String, Object> map = new HashMap<>();
			map.put("total", totalNum);
			map.put("rows", rs);
			return map;
		}catch (Exception e){
			LOGGER.error("获取资源实体分页信息时出现错误:", e);
			throw new SmartformsException(e);
		}
	}

	public void delete(List<String> metaResIds) throws SmartformsException {
		try {
			// IDs with no record are skipped; the first failure stops the loop and is rethrown
			// wrapped in SmartformsException.
			for (String id:metaResIds){
				DatSystemMetaResource r = gdao.findById(DatSystemMetaResource.class, id);
				if (r != null) {
					gdao.delete(r);
				}
			}
		}catch (Exception e){
			throw new SmartformsException(e);
		}
	}
}
