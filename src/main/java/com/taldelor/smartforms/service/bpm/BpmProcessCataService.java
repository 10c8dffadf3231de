/*
 * Maintains the process category tree, where each category points to its parent through
 * parentCataId. getBpmProcessCatas flattens every category into an id/name/pid map and appends a
 * virtual root for display. create and update both reject a name that already exists among the
 * same parent's children. delete refuses when the category still has child categories or process
 * metadata.
 */
package com.taldelor.smartforms.service.bpm;

import com.taldelor.smartforms.entity.bpm.BpmProcessCata;
import com.taldelor.smartforms.entity.bpm.BpmProcessMeta;
import com.taldelor.smartforms.service.BaseDataService;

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
import org.springframework.stereotype.Service;

/**
 * 流程分类服务
 */
@Service()
public class BpmProcessCataService extends BaseDataService {
    private static final long serialVersionUID = 1L;

    private static final Logger LOG = LoggerFactory.getLogger(BpmProcessCataService.class);

    /**
     * 获取流程分类集合
     * 
     * 特殊说明：添加ID为"0"、父ID为"-1"的虚拟根节点，用于显示流程分类目录层次
     * 
     * @return List<Map<String, Object>> 层级目录列表
     */
    public List<Map<String, Object>> getBpmProcessCatas() {
        // 结果目录
        List<Map<String, Object>> root = new ArrayList<Map<String, Object>>();
        //根据创建时间降序来排序
        List<BpmProcessCata> bpmProcessCatas = gdao.queryHQL("from BpmProcessCata order by createTime desc");
        // Categories come newest first, and each becomes a map with id, name and pid keys.
        for (BpmProcessCata bpmProcessCata : bpmProcessCatas) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("id", bpmProcessCata.getCataId());
            map.put("name", bpmProcessCata.getCataName());
            map.put("pid", bpmProcessCata.getParentCataId());
            root.add(map);
        }
        // 添加虚拟根节点显示目录层次
        Map<String, Object> rootMap = new HashMap<String, Object>();
        // The root is added last. Top-level categories carry parentCataId "0", as
        // getBpmProcessCataByName assumes, so they appear under this node.
        rootMap.put("id", "0");
        rootMap.put("name", "流程分类导航");
        rootMap.put("pid", "-1");
        root.add(rootMap);
        return root;
    }

    /**
     * 创建流程分类，同级流程分类名称重复时抛出异常
     * 
     * @param bpmProcessCata
     *            实体
     */
    public void create(BpmProcessCata bpmProcessCata) throws Exception {
        // The id and both timestamps are set before the uniqueness check, so on a duplicate the
        // passed entity is already modified but nothing is saved.
        bpmProcessCata.setCataId("bpm_procata:" + UUID.randomUUID().toString());
        bpmProcessCata.setCreateTime(new Timestamp(System.currentTimeMillis()));
        bpmProcessCata.setUpdateTime(new Timestamp(System.currentTimeMillis()));
        // Uniqueness is checked per parent only, so the same name under two different parents is
        // allowed.
        List<BpmProcessCata> bpmProcessCatas = gdao.queryHQL("from BpmProcessCata where cataName=? and parentCataId=?", bpmProcessCata.getCataName(),
                                                             bpmProcessCata.getParentCataId());
        if (!bpmProcessCatas.isEmpty()) {
            throw new Exception("同级目录不允许流程分类名称重复");
        }
        gdao.save(bpmProcessCata);
    }

    /**
     * 更新流程分类
     *
     * @param bpmProcessCata
     *            实体
     */
    public void update(BpmProcessCata bpmProcessCata) throws Exception {
        BpmProcessCata cata = gdao.findById(BpmProcessCata.class, bpmProcessCata.getCataId());
        if (cata != null) {
            // creator, createTime and both parent fields keep their stored values, so an update
            // cannot move a category. Every other property is copied from the argument, nulls
            // included.
            String[] ignoreProperties = new String[] { "creator", "createTime", "parentCataName", "parentCataId" }; // 不需要复制的属性
            BeanUtils.copyProperties(bpmProcessCata, cata, ignoreProperties);
            cata.setUpdateTime(new Timestamp(System.currentTimeMillis()));
            // Excluding the category's own id lets an update that keeps its current name pass the
            // check.
            List<BpmProcessCata> bpmProcessCatas = gdao.queryHQL("from BpmProcessCata where cataName=? and parentCataId=? and cataId!=?",
                                                                 cata.getCataName(), cata.getParentCataId(), cata.getCataId());
            if (!bpmProcessCatas.isEmpty()) {
                throw new Exception("同级目录不允许流程分类名称重复");
            }
            gdao.update(cata);
        }
        else {
            // An unknown id raises an error here, whereas delete ignores an unknown id.
            throw new Exception("更新失败,查询不到该流程分类");
        }
    }

    /**
     * 删除流程分类
     * 
     * 特殊说明：
     * 1. 其操作会判断指定流程分类下是否有子流程分类，有则不允许删除，否则允许删除
     * 2. 其操作会判断指定的流程分类下是否有流程元数据，有则不允许删除，否则允许删除
     * 
     * @param cataId
     *            流程分类ID
     */
    public void delete(String cataId) throws Exception {
        // An unknown id makes delete a silent no-op.
        BpmProcessCata bpmProcessCata = gdao.findById(BpmProcessCata.class, cataId);
        if (bpmProcessCata != null) {
            // Children are checked before process metadata, so a category with both reports the
            // child-category message.
            List<BpmProcessCata> bpmProcessCatas = gdao.queryHQL("from BpmProcessCata where parentCataId=?", cataId);
            if (!bpmProcessCatas.isEmpty()) {
                throw new Exception("请先删除该流程分类下的子流程分类");
            }
            List<BpmProcessMeta> bpmProcessMetas = gdao.queryHQL("from BpmProcessMeta where workflowCataId=?", cataId);
            if (!bpmProcessMetas.isEmpty()) {
                throw new Exception("请先删除该流程分类下的流程元数据");
            }
            gdao.delete(bpmProcessCata);
        }
    }

    /**
     * 根据流程分类ID查询
     * 
     * @param cataId
     *            流程分类ID
     * @return BpmProcessCata 流程分类信息
     */
    public BpmProcessCata getProcessCataById(String cataId) throws Exception {
        BpmProcessCata bpmProcessCata = gdao.findById(BpmProcessCata.class, cataId);
        return bpmProcessCata;
    }

    /**
     * 查询所有流程分类
     * 
     * @return List<BpmProcessCata> 流程分类列表
     */
    public List<BpmProcessCata> listAll() {
        List<BpmProcessCata> catalist = gdao.findAll(BpmProcessCata.class);
        return catalist;
    }

    /**
     * 查询指定父目录下的子类流程分类
     * 
     * @param parentCataId
     *            父目录ID
     * @return List<BpmProcessCata> 流程分类列表
     */
    public List<BpmProcessCata> listByParentId(String parentCataId) {
        // Children come oldest first; passing "0" lists the top-level categories.
        String hql = "from BpmProcessCata where parentCataId=? order by createTime";
        List<BpmProcessCata> catalist = gdao.queryHQL(hql, parentCataId);
        return catalist;
    }

    /**
     * 查询某分类下是否存在该名称的流程分类
     * @param cataName
     *            流程分类名称
     * @param parentCataName
     *            流程父分类名称
     * @return 流程分类
     */
    @Deprecated
    public BpmProcessCata isExit(String cataName, String parentCataName) {
        List<BpmProcessCata> catalist = new ArrayList<BpmProcessCata>();
        String hql = "";
        if (StringUtils.isNotBlank(parentCataName)) {

            // The parent is matched by name, so a child of any category bearing that name counts.
            // Only the first match is returned.
            hql = "from BpmProcessCata where cataName=? and parentCataId in (select cataId from BpmProcessCata where cataName=? ) ";
            catalist = gdao.queryHQL(hql, cataName, parentCataName);
        }
        else {
            hql = "from BpmProcessCata where cataName=?  ";
            catalist = gdao.queryHQL(hql, cataName);
        }

        return !catalist.isEmpty() ? catalist.get(0) : null;
    }

    /**
     * 根据名称获取顶级流程分类
     * @param cataName
     *            流程分类名称
     * @return 流程分类
     */
    @Deprecated
    public BpmProcessCata getBpmProcessCataByName(String cataName) {
        // Only categories directly under the virtual root, with parentCataId '0', are searched.
        String hql = "from BpmProcessCata where cataName=? and parentCataId='0' ";

        List<BpmProcessCata> catalist = gdao.queryHQL(hql, cataName);
        return !catalist.isEmpty() ? catalist.get(0) : null;
    }
}
