/*
 * Names the ways of limiting which nodes a rollback may target by node group: no limit, the source
 * node's group, the target node's group, a custom group, or all groups.
 */
package com.taldelor.smartforms.constant.bpm;

/**
 * @description 根据选择节点的组类型限制回滚节点
 */
public class RollbackGroupStrategy {

    public final static String NONE = "none";                   //不限制（所有节点都可回滚）
    public final static String ALL = "all";                     //限制所有活动组的节点
    public final static String SAME_WITH_SRC_NODE = "srcNode";  //同当前节点同组的节点都不允许回滚（限制当前节点组）
    public final static String SAME_WITH_TARGET_NODE = "targetNode"; //同目标节点同组的节点都不允许回滚（限制目标节点组）
    public final static String CUSTOM_NODE = "customNode";      //限制指定的自定义组中的节点

}
