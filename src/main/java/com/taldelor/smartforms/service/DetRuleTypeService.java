/*
 * Manages the tree of rule categories that DetRuleDefinition rows refer to by typeId. Names must
 * be unique among siblings sharing a typeParentId, getDetRuleType exports the tree as id/name/pid
 * nodes under a synthetic root "0", and a category can be deleted only when it holds no rules and
 * no subcategories.
 */
package com.taldelor.smartforms.service;

import com.taldelor.smartforms.entity.DetRuleDefinition;
import com.taldelor.smartforms.entity.DetRuleType;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

/**
 * 决策规则分类
 */
@Service
public class DetRuleTypeService extends BaseDataService {

	private static final long serialVersionUID = 1L;

	/**
	 * 创建目录，如果同级决策分类名称重复意为重复，不可添加
	 * 
	 * @param detRuleType
	 * @throws Exception
	 */
	public void create(DetRuleType detRuleType) throws Exception {
		detRuleType.setCreateTime(new Timestamp(System.currentTimeMillis()));
		detRuleType.setUpdateTime(new Timestamp(System.currentTimeMillis()));

		// Uniqueness is per parent, so the same name may appear under different parents.
		List<DetRuleType> detRuleTypes = gdao.queryHQL("from DetRuleType where typeName=? and typeParentId=?",
				new Object[] { detRuleType.getTypeName(), detRuleType.getTypeParentId() });
		if (!detRuleTypes.isEmpty())
			throw new Exception("同级目录不允许类型名称重复");
		else
			gdao.save(detRuleType);

	}

	/**
	 * 更新决策类型目录
	 * 
	 * @param detRuleType
	 * @throws Exception
	 */
	public void update(DetRuleType detRuleType) throws Exception {
		DetRuleType ruleType = gdao.findById(DetRuleType.class, detRuleType.getTypeId());
		if (ruleType != null) {
			// The copy skips creator and createTime, and updateTime is reset afterwards so the
			// value copied from the input is replaced by the current time.
			BeanUtils.copyProperties(detRuleType, ruleType, new String[] { "creator", "createTime" });
			ruleType.setUpdateTime(new Timestamp(System.currentTimeMillis()));
			// Excluding the category's own typeId lets an update keep its unchanged name.
			List<DetRuleType> detRuleTypes = gdao.queryHQL(
					"from DetRuleType where typeName=? and typeParentId=? and typeId!=?", new Object[] {
							detRuleType.getTypeName(), detRuleType.getTypeParentId(), detRuleType.getTypeId() });
			if (!detRuleTypes.isEmpty())
				throw new Exception("同级目录不允许类型名称重复");
			else
				gdao.update(ruleType);
		} else
			throw new Exception("更新失败,查询不到该类型");

	}

	/**
	 * 获取所有决策类型，返回树节点列表（id、name、pid），含根节点
	 * 
	 * @return
	 */
	public List<Map<String, Object>> getDetRuleType() {
		List<Map<String, Object>> root = new ArrayList<Map<String, Object>>();
		List<DetRuleType> detRuleTypes = gdao.queryHQL("from DetRuleType");
		for (DetRuleType detRuleType : detRuleTypes) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("id", detRuleType.getTypeId());
			map.put("name", detRuleType.getTypeName());
			map.put("pid", detRuleType.getTypeParentId());
			root.add(map);
		}
		Map<String, Object> rootMap = new HashMap<String, Object>();
		// Top-level categories are expected to carry typeParentId "0" so that they attach to this
		// root.
		rootMap.put("id", "0");
		rootMap.put("name", "规则分类导航");
		rootMap.put("pid", "-1");
		root.add(rootMap);
		return root;

	}

	/**
	 * 删除决策类型目录，如有规则或子目录不可删除
	 * 
	 * @param typeId
	 * @throws Exception
	 */
	public void delete(String typeId) throws Exception {
		// A typeId that matches no category returns silently, unlike update, which raises an
		// exception.
		DetRuleType ruleType = gdao.findById(DetRuleType.class, typeId);
		if (ruleType != null) {
			// Linked rules are checked before subcategories, so a category that has both reports
			// the rules first.
			List<DetRuleDefinition> detRuleDefinitions = gdao.queryHQL("from DetRuleDefinition where typeId=?", typeId);
			if (!detRuleDefinitions.isEmpty())
				throw new Exception("请先删除该类型下的规则定义");
			else {
				List<DetRuleType> detRuleTypes = gdao.queryHQL("from DetRuleType where typeParentId=?", typeId);
				if (!detRuleTypes.isEmpty())
					throw new Exception("请先删除该类型的子类型");
				else
					gdao.delete(ruleType);
			}
		}

	}

}
