/*
 * Reads the execution tree in a process instance's JSON detail (data.executionTree.root) and turns
 * its nodes into BpmInstanceToken objects. Each public entry point parses the text again through
 * getInstanceData and getExecutionRoot. It then walks the root's direct children, which serve as
 * root tokens, using the recursive helpers findTaskPath, collectTaskIds and collectOnlineTokens.
 * Blank or unparseable text, or text without an execution tree, gives an empty list, an empty map
 * or an empty string. The class holds no state, so its calls can be made in any order.
 */
package com.taldelor.smartforms.utils.bpm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taldelor.smartforms.constant.bpm.InstanceTokenType;
import com.taldelor.smartforms.entity.bpm.BpmActivityMeta;
import com.taldelor.smartforms.exentity.BpmInstanceToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 流程实例标记（Token）解析工具类
 * <p>解析 getInstance 返回的实例详细信息中的执行树：data.executionTree.root，
 * 每个节点含 tokenId、flowObjectId、name、createdTaskIDs（该标记产生的任务ID）、children（子标记）。
 * root 为流程实例本身，root 的直接子节点为流程的根标记。</p>
 */
public class BpmInstanceTokenUtils {

    /**
     * SLF4j日志
     */
    private static final Logger LOG = LoggerFactory.getLogger(BpmInstanceTokenUtils.class);

    private BpmInstanceTokenUtils() {
    }

    /**
     * 获取流程实例的所有根标记（执行树root的直接子标记）
     * @param instanceMsg getInstance返回的实例详细信息
     * @return 根标记列表，taskIds包含该标记及其子标记产生的任务ID
     */
    public static List<BpmInstanceToken> getAllRootTokens(String instanceMsg) {
        List<BpmInstanceToken> tokens = new ArrayList<>();
        JSONObject jsoData = getInstanceData(instanceMsg);
        JSONObject jsoRoot = getExecutionRoot(jsoData);
        if (jsoRoot == null) {
            return tokens;
        }
        // jsoData is non-null here, because a root was found inside it.
        String instanceId = jsoData.getString("piid");
        // The instance node's own ID becomes the parent ID of every root token; a missing ID
        // becomes an empty string.
        String rootNodeTokenId = StringUtils.defaultString(jsoRoot.getString("tokenId"));
        for (JSONObject jsoToken : getChildren(jsoRoot)) {
            // Each root token is its own root, and its taskIds include the tasks created anywhere
            // beneath it.
            BpmInstanceToken token = toToken(jsoToken, instanceId, rootNodeTokenId, jsoToken.getString("tokenId"), true);
            tokens.add(token);
        }
        return tokens;
    }

    /**
     * 获取任务所在的标记和它所属的根标记
     * @param instanceMsg getInstance返回的实例详细信息
     * @param taskId 任务ID
     * @return root：根标记（rootTokenId为其自身）；task：任务所在的标记（rootTokenId为其根标记）；找不到任务时返回空Map
     */
    public static Map<String, BpmInstanceToken> getTokenIdWithInstance(String instanceMsg, String taskId) {
        Map<String, BpmInstanceToken> tokenMap = new HashMap<>();
        JSONObject jsoData = getInstanceData(instanceMsg);
        JSONObject jsoRoot = getExecutionRoot(jsoData);
        // A blank task ID returns the empty map without walking the tree.
        if (jsoRoot == null || StringUtils.isBlank(taskId)) {
            return tokenMap;
        }
        String instanceId = jsoData.getString("piid");
        String rootNodeTokenId = StringUtils.defaultString(jsoRoot.getString("tokenId"));
        for (JSONObject jsoRootToken : getChildren(jsoRoot)) {
            List<JSONObject> path = new ArrayList<>();
            // A fresh path is used for each root token, because findTaskPath removes nodes only on
            // a miss and leaves the full path on a hit.
            if (findTaskPath(jsoRootToken, taskId, path)) {
                String rootTokenId = jsoRootToken.getString("tokenId");
                tokenMap.put(InstanceTokenType.ROOT, toToken(jsoRootToken, instanceId, rootNodeTokenId, rootTokenId, true));
                JSONObject jsoTaskToken = path.get(path.size() - 1);
                // Example: root token A has a child B, and B created the task. The path is [A, B],
                // so the task token is B with parent A. If A created the task itself, the path is
                // [A] and the parent is the instance node's ID.
                String parentTokenId = (path.size() > 1) ? path.get(path.size() - 2).getString("tokenId") : rootNodeTokenId;
                // Only the task token's own createdTaskIDs go into its taskIds, unlike the root
                // token entry.
                tokenMap.put(InstanceTokenType.TASK, toToken(jsoTaskToken, instanceId, parentTokenId, rootTokenId, false));
                // The first root token that contains the task wins; later root tokens are not
                // searched.
                break;
            }
        }
        return tokenMap;
    }

    /**
     * 获取任务所在标记的父标记ID（会签环节移动的是该父标记）
     * @param instanceMsg getInstance返回的实例详细信息
     * @param taskId 任务ID
     * @return 父标记ID；任务标记没有父标记时返回任务标记自身的ID；找不到任务时返回空字符串
     */
    public static String getTaskParentTokenId(String instanceMsg, String taskId) {
        Map<String, BpmInstanceToken> tokenMap = getTokenIdWithInstance(instanceMsg, taskId);
        BpmInstanceToken taskToken = tokenMap.get(InstanceTokenType.TASK);
        if (taskToken == null) {
            return "";
        }
        // The parent is blank only when the task token sits directly under an instance node that
        // has no tokenId; in that case the task token's own ID is used instead.
        if (StringUtils.isNotBlank(taskToken.getParentTokenId())) {
            return taskToken.getParentTokenId();
        }
        return StringUtils.defaultString(taskToken.getTokenId());
    }

    /**
     * 获取任务所在的标记
     * @param instanceId 实例ID
     * @param instanceMsg getInstance返回的实例详细信息
     * @param taskId 任务ID
     * @param actyMeta 任务所在环节的元数据，标记中没有环节信息时使用
     * @return 任务标记（tokenId、parentTokenId、rootTokenId）；找不到时返回各属性为空的标记对象
     */
    public static BpmInstanceToken getTokenByTaskId(String instanceId, String instanceMsg, String taskId, BpmActivityMeta actyMeta) {
        Map<String, BpmInstanceToken> tokenMap = getTokenIdWithInstance(instanceMsg, taskId);
        BpmInstanceToken taskToken = tokenMap.get(InstanceTokenType.TASK);
        // The fallback token gets no IDs from the tree, only an empty task map, so
        // getTokenFirstTask returns an empty string for it.
        if (taskToken == null) {
            LOG.warn("在流程实例的执行树中找不到任务对应的标记！instanceId=" + instanceId + ", taskId=" + taskId);
            taskToken = new BpmInstanceToken();
            taskToken.setTaskIds(new LinkedHashMap<>());
        }
        // The caller's instanceId replaces the piid read from the tree.
        taskToken.setInstanceId(instanceId);
        if (actyMeta != null) {
            // Activity data from the metadata only fills gaps, so values found in the tree are
            // kept.
            if (StringUtils.isBlank(taskToken.getActivityBpdId())) {
                taskToken.setActivityBpdId(actyMeta.getActivityBpdId());
            }
            if (StringUtils.isBlank(taskToken.getActivityName())) {
                taskToken.setActivityName(actyMeta.getActivityName());
            }
        }
        return taskToken;
    }

    /**
     * 获取流程实例中所有在线的标记：没有产生任务、也没有子标记的标记（例如在网关处等待汇合的标记）
     * @param instanceMsg getInstance返回的实例详细信息
     * @param instanceId 实例ID
     * @return 每项包含 tokenId、parentTokenId、rootTokenId、activityBpdId、activityName、instanceId
     */
    public static List<Map<String, String>> getAllOnlineTokens(String instanceMsg, String instanceId) {
        List<Map<String, String>> onlineTokens = new ArrayList<>();
        JSONObject jsoData = getInstanceData(instanceMsg);
        JSONObject jsoRoot = getExecutionRoot(jsoData);
        if (jsoRoot == null) {
            return onlineTokens;
        }
        String rootNodeTokenId = StringUtils.defaultString(jsoRoot.getString("tokenId"));
        for (JSONObject jsoRootToken : getChildren(jsoRoot)) {
            // Each root token starts the walk with the instance node's ID as parent and its own ID
            // as the root ID, which is carried down to every leaf.
            collectOnlineTokens(jsoRootToken, rootNodeTokenId, jsoRootToken.getString("tokenId"), instanceId, onlineTokens);
        }
        return onlineTokens;
    }

    /**
     * 在标记（含其子标记）中查找指定ID的标记
     * @param jsoToken 标记节点
     * @param tokenId 标记ID
     * @return 找到的标记节点，找不到时返回null
     */
    public static JSONObject getTokenBody(JSONObject jsoToken, String tokenId) {
        if (jsoToken == null || StringUtils.isBlank(tokenId)) {
            return null;
        }
        // Depth-first, pre-order search: a node is matched before its children, and the first
        // match in child order is returned.
        if (tokenId.equals(jsoToken.getString("tokenId"))) {
            return jsoToken;
        }
        for (JSONObject jsoChild : getChildren(jsoToken)) {
            JSONObject found = getTokenBody(jsoChild, tokenId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * 判断标记（含其子标记）中是否存在指定ID的标记
     * @param jsoToken 标记节点
     * @param tokenId 标记ID
     * @return 存在时返回true
     */
    public static boolean isTokenIdInToken(JSONObject jsoToken, String tokenId) {
        return getTokenBody(jsoToken, tokenId) != null;
    }

    /**
     * 获取标记产生的第一个任务ID
     * @param token 标记
     * @return 任务ID，没有任务时返回空字符串
     */
    public static String getTokenFirstTask(BpmInstanceToken token) {
        if (token != null && token.getTaskIds() != null) {
            // toToken fills taskIds in pre-order, so for a root token the first non-blank ID comes
            // from the node's own tasks before its children's.
            for (String taskId : token.getTaskIds().values()) {
                if (StringUtils.isNotBlank(taskId)) {
                    return taskId;
                }
            }
        }
        return "";
    }

    /**
     * 取实例详细信息中的data对象
     */
    private static JSONObject getInstanceData(String instanceMsg) {
        if (StringUtils.isBlank(instanceMsg)) {
            return null;
        }
        try {
            JSONObject jsoMsg = JSON.parseObject(instanceMsg);
            // Only the data object is kept; a parse error is logged and treated like missing
            // input.
            return (jsoMsg == null) ? null : jsoMsg.getJSONObject("data");
        } catch (Exception ex) {
            LOG.error("解析流程实例详细信息失败！", ex);
            return null;
        }
    }

    /**
     * 取执行树的root节点
     */
    private static JSONObject getExecutionRoot(JSONObject jsoData) {
        if (jsoData == null) {
            return null;
        }
        JSONObject jsoTree = jsoData.getJSONObject("executionTree");
        return (jsoTree == null) ? null : jsoTree.getJSONObject("root");
    }

    /**
     * 取节点的子标记列表
     */
    private static List<JSONObject> getChildren(JSONObject jsoNode) {
        List<JSONObject> children = new ArrayList<>();
        // Missing children and null entries are skipped, so callers can iterate the returned list
        // without checks.
        JSONArray jayChildren = jsoNode.getJSONArray("children");
        if (jayChildren != null) {
            for (int i = 0; i < jayChildren.size(); i++) {
                JSONObject jsoChild = jayChildren.getJSONObject(i);
                if (jsoChild != null) {
                    children.add(jsoChild);
                }
            }
        }
        return children;
    }

    /**
     * 取节点自身产生的任务ID
     */
    private static List<String> getCreatedTaskIds(JSONObject jsoNode) {
        List<String> taskIds = new ArrayList<>();
        // Blank IDs are dropped, so a node that lists only blank task IDs counts as having no
        // tasks.
        JSONArray jayTaskIds = jsoNode.getJSONArray("createdTaskIDs");
        if (jayTaskIds != null) {
            for (int i = 0; i < jayTaskIds.size(); i++) {
                String taskId = jayTaskIds.getString(i);
                if (StringUtils.isNotBlank(taskId)) {
                    taskIds.add(taskId);
                }
            }
        }
        return taskIds;
    }

    /**
     * 查找产生指定任务的标记，path中记录从当前节点到该标记的路径
     */
    private static boolean findTaskPath(JSONObject jsoNode, String taskId, List<JSONObject> path) {
        // Backtracking: the node is pushed before the test and popped only when neither it nor any
        // descendant created the task. On success, path therefore runs from the starting node to
        // the node that created the task.
        path.add(jsoNode);
        if (getCreatedTaskIds(jsoNode).contains(taskId)) {
            return true;
        }
        for (JSONObject jsoChild : getChildren(jsoNode)) {
            if (findTaskPath(jsoChild, taskId, path)) {
                return true;
            }
        }
        path.remove(path.size() - 1);
        return false;
    }

    /**
     * 收集节点及其子节点产生的任务ID
     */
    private static void collectTaskIds(JSONObject jsoNode, Map<String, String> taskIds) {
        for (String taskId : getCreatedTaskIds(jsoNode)) {
            // Each ID is stored as both key and value; a repeated ID keeps its first position in
            // the LinkedHashMap.
            taskIds.put(taskId, taskId);
        }
        for (JSONObject jsoChild : getChildren(jsoNode)) {
            collectTaskIds(jsoChild, taskIds);
        }
    }

    /**
     * 收集在线标记
     */
    private static void collectOnlineTokens(JSONObject jsoNode, String parentTokenId, String rootTokenId,
                                            String instanceId, List<Map<String, String>> onlineTokens) {
        List<JSONObject> children = getChildren(jsoNode);
        String tokenId = jsoNode.getString("tokenId");
        // Only leaves are candidates. A leaf with a tokenId and no created tasks is reported; a
        // leaf that created a task is skipped.
        if (children.isEmpty()) {
            if (StringUtils.isNotBlank(tokenId) && getCreatedTaskIds(jsoNode).isEmpty()) {
                Map<String, String> tokenInfo = new HashMap<>();
                tokenInfo.put("tokenId", tokenId);
                tokenInfo.put("parentTokenId", StringUtils.defaultString(parentTokenId));
                tokenInfo.put("rootTokenId", StringUtils.defaultString(rootTokenId));
                tokenInfo.put("activityBpdId", StringUtils.defaultString(jsoNode.getString("flowObjectId")));
                tokenInfo.put("activityName", StringUtils.defaultString(jsoNode.getString("name")));
                tokenInfo.put("instanceId", StringUtils.defaultString(instanceId));
                onlineTokens.add(tokenInfo);
            }
        } else {
            for (JSONObject jsoChild : children) {
                // The children receive this node's ID as their parent, or an empty string when it
                // has none; the root ID stays the same through the whole subtree.
                collectOnlineTokens(jsoChild, StringUtils.defaultString(tokenId), rootTokenId, instanceId, onlineTokens);
            }
        }
    }

    /**
     * 把执行树节点转换为标记对象
     * @param withChildTasks taskIds是否包含子标记产生的任务
     */
    private static BpmInstanceToken toToken(JSONObject jsoNode, String instanceId, String parentTokenId,
                                            String rootTokenId, boolean withChildTasks) {
        BpmInstanceToken token = new BpmInstanceToken();
        token.setInstanceId(instanceId);
        token.setTokenId(jsoNode.getString("tokenId"));
        token.setActivityBpdId(jsoNode.getString("flowObjectId"));
        token.setActivityName(jsoNode.getString("name"));
        token.setParentTokenId(parentTokenId);
        token.setRootTokenId(rootTokenId);
        Map<String, String> taskIds = new LinkedHashMap<>();
        // Root tokens gather the tasks of every descendant, while task tokens gather only their
        // own; the LinkedHashMap keeps pre-order insertion.
        if (withChildTasks) {
            collectTaskIds(jsoNode, taskIds);
        } else {
            for (String taskId : getCreatedTaskIds(jsoNode)) {
                taskIds.put(taskId, taskId);
            }
        }
        token.setTaskIds(taskIds);
        return token;
    }
}
