/*
 * Reads, creates and updates activity metadata records through the inherited gdao and answers flow
 * questions over them. Lookups fall back in the same order: the given BPM snapshot, then the
 * default snapshot (null or empty id), then any snapshot. getNextToActivity walks activityTo links
 * depth-first through findNextActivities and collectNextActivity. The walk passes through
 * gateways, events, non-human tasks and subprocesses and sorts the user tasks it reaches into
 * normal and after-parallel-gateway lists, while a set of visited activityIds stops cycles.
 * Default-owner XML converts to and from a "name(id);" string, and resolveOwners expands it into
 * employees using document data.
 */
package com.taldelor.smartforms.service.bpm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taldelor.smartforms.constant.EntityIdPrefix;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.entity.bpm.BpmActivityMeta;
import com.taldelor.smartforms.entity.bpm.BpmAuditRecord;
import com.taldelor.smartforms.entity.bpm.BpmGlobalConfig;
import com.taldelor.smartforms.entity.bpm.BpmInstanceInfo;
import com.taldelor.smartforms.entity.bpm.BpmProcessMeta;
import com.taldelor.smartforms.entity.bpm.BpmProcessSnapshot;
import com.taldelor.smartforms.entity.bpm.BpmTaskInfo;
import com.taldelor.smartforms.exentity.BpmCommonBusObject;
import com.taldelor.smartforms.exentity.HttpReturnStatus;
import com.taldelor.smartforms.service.BaseDataService;
import com.taldelor.smartforms.service.DatDocumentService;
import com.taldelor.smartforms.utils.bpm.BpmClientUtils;
import com.taldelor.smartforms.utils.bpm.BpmTaskUtils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 流程环节元数据Service
 * <p>环节元数据由流程快照同步（BpmProcessSnapshotService.parseDiagram）生成：
 * type为activity/gateway/event；activityType为activity（环节）、start/end（事件）或网关类型；
 * bpmTaskType为UserTask/SubProcess/ServiceTask/None等；activityTo为后续环节ID（逗号分隔）；
 * parentActivityBpdId为所属子流程环节ID（主流程为"0"）；snapshotUid为流程快照记录ID，snapshotId为BPM快照ID（为空表示缺省快照）。</p>
 * <p>缺省处理人XML（defaultOwners）格式：&lt;defaultowners type="A"&gt;&lt;user name="昵称"&gt;工号&lt;/user&gt;&lt;/defaultowners&gt;，
 * 角色为&lt;role name="角色名"&gt;角色ID&lt;/role&gt;，类型B另有&lt;deptfield&gt;部门字段&lt;/deptfield&gt;，其他类型为&lt;value&gt;内容&lt;/value&gt;。</p>
 */
@Service
public class BpmActivityMetaService extends BaseDataService {

    private static final long serialVersionUID = 1L;

    /**
     * SLF4j日志
     */
    private static final Logger LOG = LoggerFactory.getLogger(BpmActivityMetaService.class);

    /**
     * Used only by getActivityByBpmTask, to get the BPM connection settings for a remote task
     * lookup.
     */
    @Autowired
    private BpmGlobalConfigService bpmGlobalConfigService;

    /**
     * Used only by getDocumentData, when a caller gives a document id but no data map.
     */
    @Autowired
    private DatDocumentService datDocumentService;

    /**
     * 按ID加载环节元数据
     * @param activityId 环节元数据ID
     * @return 环节元数据，找不到时返回null
     */
    public BpmActivityMeta load(String activityId) {
        // A blank id returns null without running a query.
        if (StringUtils.isBlank(activityId)) {
            return null;
        }
        return gdao.findById(BpmActivityMeta.class, activityId);
    }

    /**
     * 更新环节元数据的配置信息（流程模型同步产生的信息不更新），提交的属性为null时保持原值
     * @param bpmActivityMetas 环节元数据列表（activityId必须有值）
     * @param empNum 操作人工号
     */
    public void update(List<BpmActivityMeta> bpmActivityMetas, String empNum) {
        // A null list does nothing. Inside the loop, null entries and blank ids are skipped, and
        // ids with no stored record are logged and skipped, so one bad entry does not stop the
        // rest.
        if (bpmActivityMetas == null) {
            return;
        }
        // One timestamp is shared by every record updated in this call.
        Timestamp now = new Timestamp(System.currentTimeMillis());
        for (BpmActivityMeta meta : bpmActivityMetas) {
            if (meta == null || StringUtils.isBlank(meta.getActivityId())) {
                continue;
            }
            BpmActivityMeta dbMeta = gdao.findById(BpmActivityMeta.class, meta.getActivityId());
            if (dbMeta == null) {
                LOG.warn("找不到要更新的环节元数据！activityId=" + meta.getActivityId());
                continue;
            }
            // When the caller passes the very instance that findById returned, copying it onto
            // itself is skipped and only the audit fields below change.
            if (dbMeta != meta) {
                copyConfig(meta, dbMeta);
            }
            // updateBy and updateTime are set on every record that was found, even when no
            // configuration value differed.
            dbMeta.setUpdateBy(empNum);
            dbMeta.setUpdateTime(now);
            gdao.update(dbMeta);
        }
    }

    /**
     * 按环节ID和BPM快照ID查询环节元数据；指定快照找不到时使用缺省快照（snapshotId为空）的，再找不到时取任一快照的
     * @param activityBpdId 环节ID（flowObjectID）
     * @param snapshotId BPM快照ID
     * @return 环节元数据，找不到时返回null
     */
    public BpmActivityMeta getBpmActivityMeta(String activityBpdId, String snapshotId) {
        // A null bpdId leaves the process id out of the filter, so a row from any process with
        // this activity id can be returned.
        return findActivityMeta(activityBpdId, snapshotId, null);
    }

    /**
     * 按环节ID（可以是逗号分隔的多个ID）、BPM快照ID和流程ID查询环节元数据
     * @param activityBpdIds 环节ID，多个以逗号分隔
     * @param snapshotId BPM快照ID
     * @param bpdId 流程ID
     * @return 环节元数据列表
     */
    public List<BpmActivityMeta> getBpmActivityMeta(String activityBpdIds, String snapshotId, String bpdId) {
        List<BpmActivityMeta> metas = new ArrayList<>();
        if (StringUtils.isBlank(activityBpdIds)) {
            return metas;
        }
        // For example "A, B,,C" splits into "A", " B", "" and "C". The empty item is skipped and "
        // B" is trimmed; ids with no record are dropped, and a repeated id yields a repeated
        // entry.
        for (String actyBpdId : activityBpdIds.split(",")) {
            if (StringUtils.isNotBlank(actyBpdId)) {
                BpmActivityMeta meta = findActivityMeta(actyBpdId.trim(), snapshotId, bpdId);
                if (meta != null) {
                    metas.add(meta);
                }
            }
        }
        return metas;
    }

    /**
     * 根据流程模型的环节信息创建环节元数据对象（不保存）
     * @return 新的环节元数据对象
     */
    public BpmActivityMeta getBpmActivityMeta(String activityBpdId, String activityName, String snapshotId, String bpdId,
                                              String type, String activityType, String parentActivityBpdId, String activityTo,
                                              String externalID, String loopType, String bpmTaskType, String snapshotUid,
                                              String miOrder, Integer deepLevel) {
        BpmActivityMeta meta = new BpmActivityMeta();
        // The id is the entity prefix plus a random UUID. The object is only built here and is not
        // saved.
        meta.setActivityId(EntityIdPrefix.BPM_ACTIVITY_META + UUID.randomUUID().toString());
        meta.setActivityBpdId(activityBpdId);
        meta.setActivityName(activityName);
        meta.setSnapshotId(snapshotId);
        meta.setBpdId(bpdId);
        meta.setType(type);
        meta.setActivityType(activityType);
        // "0" marks the main process and is the value findStartEvent and collectNextActivity test
        // for, so a blank parent is normalised to it.
        meta.setParentActivityBpdId(StringUtils.isBlank(parentActivityBpdId) ? "0" : parentActivityBpdId);
        meta.setActivityTo(activityTo);
        meta.setExternalID(externalID);
        meta.setLoopType(loopType);
        meta.setBpmTaskType(bpmTaskType);
        meta.setSnapshotUid(snapshotUid);
        meta.setMiOrder(miOrder);
        meta.setDeepLevel(deepLevel == null ? 0 : deepLevel);
        // 循环（会签）环节为count，其他为alone
        if ("simpleLoop".equalsIgnoreCase(loopType) || "MultiInstanceLoop".equalsIgnoreCase(loopType)) {
            // The test is case-insensitive: "simpleloop" or "MULTIINSTANCELOOP" gives count, while
            // null, "None" or any other value gives alone. isSignCountActivity later reads this
            // field.
            meta.setHandleSignType("count");
        } else {
            meta.setHandleSignType("alone");
        }
        // Only user tasks get the first entries of the next-owner and sign-count variable-name
        // arrays; other activity kinds leave these fields unset.
        if (isHumanActivity(meta)) {
            meta.setAssignVarName(BpmCommonBusObject.NEXT_OWNER_VARNAME[0]);
            meta.setSignCountVarName(BpmCommonBusObject.OWNER_SIGN_COUNT[0]);
        }
        // The creator is null when getCurrentUserNum finds no session.
        meta.setCreator(getCurrentUserNum());
        meta.setCreateTime(new Timestamp(System.currentTimeMillis()));
        return meta;
    }

    /**
     * 查询流程快照的所有环节元数据
     * @param snapshotUid 流程快照记录ID
     * @return 环节元数据列表
     */
    public List<BpmActivityMeta> getBpmActivityMetaBySnapshot(String snapshotUid) {
        // Rows are returned in sortNum order, and callers such as findStartEvent rely on that
        // order to pick the first match.
        return gdao.queryHQL("from BpmActivityMeta where snapshotUid=? order by sortNum", snapshotUid);
    }

    /**
     * 查询流程快照中指定环节ID的环节元数据
     * @param activityBpdId 环节ID
     * @param snapshotUid 流程快照记录ID
     * @return 环节元数据列表
     */
    public List<BpmActivityMeta> getBpmActivityMetaBySnapshot(String activityBpdId, String snapshotUid) {
        // A list is returned because nothing here enforces one row per activityBpdId within a
        // snapshot; findNextActivities and collectNextActivity use only the first row.
        return gdao.queryHQL("from BpmActivityMeta where activityBpdId=? and snapshotUid=?", activityBpdId, snapshotUid);
    }

    /**
     * 查询流程快照中指定子流程环节下的环节元数据
     * @param parentActivityBpdId 子流程环节ID
     * @param snapshotUid 流程快照记录ID
     * @return 环节元数据列表
     */
    public List<BpmActivityMeta> getBpmActivityMetaByParent(String parentActivityBpdId, String snapshotUid) {
        // Only direct children whose parentActivityBpdId equals the given id are returned; deeper
        // levels need further calls.
        return gdao.queryHQL("from BpmActivityMeta where parentActivityBpdId=? and snapshotUid=?", parentActivityBpdId, snapshotUid);
    }

    /**
     * 查询流程实例所用快照的环节元数据：指定BPM快照的，没有时用缺省快照的，再没有时用该流程任一快照的
     * @param snapshotId BPM快照ID（可为空）
     * @param bpdId 流程ID
     * @return 环节元数据列表
     */
    public List<BpmActivityMeta> getBpmActivityMetaList(String snapshotId, String bpdId) {
        List<BpmActivityMeta> metas = new ArrayList<>();
        // With a snapshot id, an exact match is tried first and returned if any rows exist.
        if (StringUtils.isNotBlank(snapshotId)) {
            metas = gdao.queryHQL("from BpmActivityMeta where bpdId=? and snapshotId=? order by sortNum", bpdId, snapshotId);
            if (!metas.isEmpty()) {
                return metas;
            }
        }
        // The default snapshot is stored either as null or as an empty string, so both are
        // matched.
        metas = gdao.queryHQL("from BpmActivityMeta where bpdId=? and (snapshotId is null or snapshotId='') order by sortNum", bpdId);
        if (!metas.isEmpty()) {
            return metas;
        }
        // As a last resort every row for the process is returned across all snapshots, so the list
        // can mix activities of several snapshots.
        return gdao.queryHQL("from BpmActivityMeta where bpdId=? order by sortNum", bpdId);
    }

    /**
     * 查询指定BPM快照（为空时为缺省快照）和流程ID的环节元数据
     * @param snapshotBpdId BPM快照ID
     * @param bpdId 流程ID
     * @return 环节元数据列表
     */
    public List<BpmActivityMeta> getBpmActivityMetasLimitSnapshot(String snapshotBpdId, String bpdId) {
        // Unlike getBpmActivityMetaList there is no fallback here. A blank id means only the
        // default snapshot, a set id means only that snapshot, and an empty list is returned when
        // nothing matches.
        if (StringUtils.isBlank(snapshotBpdId)) {
            return gdao.queryHQL("from BpmActivityMeta where bpdId=? and (snapshotId is null or snapshotId='') order by sortNum", bpdId);
        }
        return gdao.queryHQL("from BpmActivityMeta where bpdId=? and snapshotId=? order by sortNum", bpdId, snapshotBpdId);
    }

    /**
     * 查询流程快照下的所有环节元数据
     * @param snapshotUid 流程快照记录ID
     * @param bpdId 流程ID
     * @param snapshotBpdId BPM快照ID
     * @return 环节元数据列表
     */
    public List<BpmActivityMeta> getAllActivityMeta(String snapshotUid, String bpdId, String snapshotBpdId) {
        // The snapshot record id takes precedence; bpdId and snapshotBpdId are used only when it
        // is blank.
        if (StringUtils.isBlank(snapshotUid)) {
            return getBpmActivityMetasLimitSnapshot(snapshotBpdId, bpdId);
        }
        return getBpmActivityMetaBySnapshot(snapshotUid);
    }

    /**
     * 查询流程快照中可配置的人工环节（UserTask），并填充缺省处理人名称
     * @param snapshotUid 流程快照记录ID
     * @param bpdId 流程ID
     * @param processAppId 流程应用ID
     * @param snapshotBpdId BPM快照ID
     * @return 人工环节元数据列表
     */
    public List<BpmActivityMeta> queryBySnapshotId(String snapshotUid, String bpdId, String processAppId, String snapshotBpdId) {
        List<BpmActivityMeta> metas = new ArrayList<>();
        for (BpmActivityMeta meta : getAllActivityMeta(snapshotUid, bpdId, snapshotBpdId)) {
            // Only user tasks are kept. Each returned object gets defaultOwnersName filled from
            // its owner XML, or "" when the XML is null.
            if (isHumanActivity(meta)) {
                meta.setDefaultOwnersName(meta.getDefaultOwners() == null ? "" : getDefaultOwners(meta.getDefaultOwners()));
                metas.add(meta);
            }
        }
        return metas;
    }

    /**
     * 查询流程快照中的子流程环节
     * @param snapshotUid 流程快照记录ID
     * @param bpdId 流程ID
     * @param processAppId 流程应用ID
     * @param snapshotBpdId BPM快照ID
     * @return 子流程环节元数据列表
     */
    public List<BpmActivityMeta> getSubProcessBySnapshotId(String snapshotUid, String bpdId, String processAppId, String snapshotBpdId) {
        List<BpmActivityMeta> metas = new ArrayList<>();
        for (BpmActivityMeta meta : getAllActivityMeta(snapshotUid, bpdId, snapshotBpdId)) {
            // Subprocesses are recognised by activityType "activity" together with bpmTaskType
            // "SubProcess", at any nesting level of the snapshot.
            if (isSubProcess(meta)) {
                metas.add(meta);
            }
        }
        return metas;
    }

    /**
     * 按流程ID和环节名称查询人工环节
     * @param bpdId 流程ID
     * @param activityName 环节名称
     * @return 人工环节元数据列表
     */
    public List<BpmActivityMeta> getUserTaskMeta(String bpdId, String activityName) {
        List<BpmActivityMeta> metas = new ArrayList<>();
        // The name must match exactly, and the query spans every snapshot of the process, so the
        // same task can appear once per snapshot.
        List<BpmActivityMeta> tmpList = gdao.queryHQL("from BpmActivityMeta where bpdId=? and activityName=?", bpdId, activityName);
        for (BpmActivityMeta meta : tmpList) {
            if (isHumanActivity(meta)) {
                metas.add(meta);
            }
        }
        return metas;
    }

    /**
     * 根据任务ID获取任务所在环节的元数据：先查本地任务信息，找不到时（有当前HTTP请求的情况下）向BPM查询任务详细信息
     * @param taskId 任务ID
     * @param documentId 文档ID
     * @return 环节元数据，找不到时返回null
     */
    public BpmActivityMeta getActivityByTaskId(String taskId, String documentId) {
        // The local task table is tried first. The remote BPM lookup runs only when that fails and
        // the current thread is bound to a servlet request through RequestContextHolder; otherwise
        // the result stays null.
        BpmActivityMeta meta = getActivityByLocalTask(taskId, documentId);
        if (meta == null) {
            RequestAttributes attrs = RequestContextHolder.getRequestAttributes();
            if (attrs instanceof ServletRequestAttributes) {
                meta = getActivityByBpmTask(((ServletRequestAttributes) attrs).getRequest(), taskId, documentId);
            }
        }
        return meta;
    }

    /**
     * 根据任务ID获取任务所在环节的元数据：先查本地任务信息，找不到时向BPM查询任务详细信息
     * @param request HTTP请求
     * @param taskId 任务ID
     * @param documentId 文档ID
     * @return 环节元数据，找不到时返回null
     */
    public BpmActivityMeta getActivityByTaskId(HttpServletRequest request, String taskId, String documentId) {
        BpmActivityMeta meta = getActivityByLocalTask(taskId, documentId);
        // This follows the same order as the overload above, but the caller supplies the request,
        // and a null request skips the remote lookup.
        if (meta == null && request != null) {
            meta = getActivityByBpmTask(request, taskId, documentId);
        }
        return meta;
    }

    /**
     * 获取流程的第一个人工环节（从主流程开始事件沿流向查找）
     * @param workflowCode 流程编号
     * @param snapshotId BPM快照ID，为空时使用缺省快照
     * @return 第一个人工环节列表（存在并行分支时可能有多个）
     */
    public List<BpmActivityMeta> getFirstHumanActivity(String workflowCode, String snapshotId) {
        List<BpmActivityMeta> metas = new ArrayList<>();
        // A blank snapshotId skips the exact-match step, so the search starts at the default
        // snapshot.
        BpmProcessSnapshot snapshot = findProcessSnapshot(workflowCode, snapshotId);
        if (snapshot == null) {
            LOG.warn("找不到流程快照，无法获取第一个人工环节！workflowCode=" + workflowCode + ", snapshotId=" + snapshotId);
            return metas;
        }
        // The snapshot record's id is passed as the snapshotUid that activity rows carry.
        BpmActivityMeta startEvent = findStartEvent(snapshot.getSnapshotId());
        if (startEvent != null) {
            // Both ordinary and after-parallel-gateway user tasks are returned, and end events
            // found on the way are dropped.
            metas.addAll(getNextToActivity(startEvent));
        }
        return metas;
    }

    /**
     * 获取流程缺省快照中主流程的开始事件
     * @param workflowCode 流程编号
     * @return 开始事件的元数据，找不到时返回null
     */
    public BpmActivityMeta getStartEvent(String workflowCode) {
        // An empty snapshot id makes findProcessSnapshot start from the default snapshot.
        BpmProcessSnapshot snapshot = findProcessSnapshot(workflowCode, "");
        if (snapshot == null) {
            return null;
        }
        return findStartEvent(snapshot.getSnapshotId());
    }

    /**
     * 获取环节之后的人工环节（经过网关、事件、系统任务、子流程继续查找）
     * @param bpmActivityMeta 当前环节
     * @return 后续人工环节列表
     */
    public List<BpmActivityMeta> getNextToActivity(BpmActivityMeta bpmActivityMeta) {
        List<BpmActivityMeta> normal = new ArrayList<>();
        List<BpmActivityMeta> gateAnd = new ArrayList<>();
        List<BpmActivityMeta> end = new ArrayList<>();
        // A null activity yields an empty list.
        if (bpmActivityMeta != null) {
            findNextActivities(bpmActivityMeta, normal, gateAnd, end, false, new HashSet<>());
        }
        // Ordinary tasks come first, in discovery order, followed by the tasks reached after a
        // parallel gateway.
        List<BpmActivityMeta> metas = new ArrayList<>(normal);
        for (BpmActivityMeta meta : gateAnd) {
            if (!metas.contains(meta)) {
                metas.add(meta);
            }
        }
        return metas;
    }

    /**
     * 获取环节之后的环节，并按文档数据计算各人工环节的缺省处理人（defaultOwnersName，格式：昵称(工号);）
     * @param bpmActivityMeta 当前环节
     * @param documentData 文档数据
     * @param documentId 文档ID
     * @return normal：后续人工环节；gateAnd：并行网关之后的人工环节；end：主流程的结束事件
     */
    public Map<String, Object> getNextToActivity(BpmActivityMeta bpmActivityMeta, Map<String, Object> documentData, String documentId) {
        List<BpmActivityMeta> normal = new ArrayList<>();
        List<BpmActivityMeta> gateAnd = new ArrayList<>();
        List<BpmActivityMeta> end = new ArrayList<>();
        if (bpmActivityMeta != null) {
            findNextActivities(bpmActivityMeta, normal, gateAnd, end, false, new HashSet<>());
        }
        // The document is read at most once here, and when a map comes back both getNextToPerson
        // calls use it directly instead of loading the document again.
        Map<String, Object> docData = getDocumentData(documentData, documentId);
        getNextToPerson(normal, docData, documentId);
        getNextToPerson(gateAnd, docData, documentId);
        // All three keys are always present, though the lists may be empty.
        Map<String, Object> result = new HashMap<>();
        result.put("normal", normal);
        result.put("gateAnd", gateAnd);
        result.put("end", end);
        return result;
    }

    /**
     * 获取环节之后的人工环节
     * @param activityBpdId 当前环节ID
     * @param snapshotId BPM快照ID
     * @param documentId 文档ID
     * @return 后续人工环节列表
     */
    public List<BpmActivityMeta> getNextHumanActivity(String activityBpdId, String snapshotId, String documentId) {
        // An unknown activity gives an empty list rather than null.
        BpmActivityMeta meta = getBpmActivityMeta(activityBpdId, snapshotId);
        if (meta == null) {
            return new ArrayList<>();
        }
        return getNextToActivity(meta);
    }

    /**
     * 按文档数据计算环节的缺省处理人，设置到defaultOwnersName（格式：昵称(工号);）
     * @param bpmActivityMetas 环节列表
     * @param documentData 文档数据，为空时按documentId读取
     * @param documentId 文档ID
     * @return 传入的环节列表
     */
    public List<BpmActivityMeta> getNextToPerson(List<BpmActivityMeta> bpmActivityMetas, Map<String, Object> documentData, String documentId) {
        // A null list returns a new empty list. Otherwise the same list is returned, with each
        // element's defaultOwnersName overwritten in place.
        if (bpmActivityMetas == null) {
            return new ArrayList<>();
        }
        Map<String, Object> docData = getDocumentData(documentData, documentId);
        for (BpmActivityMeta meta : bpmActivityMetas) {
            meta.setDefaultOwnersName(resolveOwners(meta, docData, documentId));
        }
        return bpmActivityMetas;
    }

    /**
     * 获取指定环节及按文档数据计算出的缺省处理人（defaultOwnersName，格式：昵称(工号);）
     * @param nodeId 环节ID
     * @param snapshotId BPM快照ID
     * @param documentId 文档ID
     * @return 环节元数据，找不到时返回null
     */
    public BpmActivityMeta getNextToPerson(String nodeId, String snapshotId, String documentId) {
        BpmActivityMeta meta = getBpmActivityMeta(nodeId, snapshotId);
        if (meta != null) {
            // Passing null data makes getDocumentData load the document by id, or use an empty map
            // when the id is blank or loading fails.
            meta.setDefaultOwnersName(resolveOwners(meta, getDocumentData(null, documentId), documentId));
        }
        return meta;
    }

    /**
     * 是否会签环节
     * @param bpmActivityMeta 环节
     * @return handleSignType为count时返回true
     */
    public boolean isSignCountActivity(BpmActivityMeta bpmActivityMeta) {
        // The check is null-safe and case-insensitive, so "COUNT" also counts.
        return bpmActivityMeta != null && "count".equalsIgnoreCase(bpmActivityMeta.getHandleSignType());
    }

    /**
     * 找出列表中的会签环节
     * @param bpmActivityMetas 环节列表
     * @return 会签环节列表
     */
    public List<BpmActivityMeta> findSignCountActivity(List<BpmActivityMeta> bpmActivityMetas) {
        List<BpmActivityMeta> metas = new ArrayList<>();
        if (bpmActivityMetas != null) {
            for (BpmActivityMeta meta : bpmActivityMetas) {
                if (isSignCountActivity(meta)) {
                    metas.add(meta);
                }
            }
        }
        return metas;
    }

    /**
     * 找出列表中的会签环节，并按循环类型分组
     * @param bpmActivityMetas 环节列表
     * @return sequential：串行会签（simpleLoop或串行多实例）；parallel：并行多实例会签
     */
    public Map<String, List<BpmActivityMeta>> findSignCountActivityGroupByLoop(List<BpmActivityMeta> bpmActivityMetas) {
        Map<String, List<BpmActivityMeta>> resultMap = new HashMap<>();
        List<BpmActivityMeta> sequential = new ArrayList<>();
        List<BpmActivityMeta> parallel = new ArrayList<>();
        for (BpmActivityMeta meta : findSignCountActivity(bpmActivityMetas)) {
            // Examples: simpleLoop goes to sequential, and MultiInstanceLoop with miOrder
            // "sequential" goes to sequential. MultiInstanceLoop with any other or a null miOrder
            // goes to parallel, as does a count activity with any other loopType.
            if ("simpleLoop".equalsIgnoreCase(meta.getLoopType())
                    || ("MultiInstanceLoop".equalsIgnoreCase(meta.getLoopType()) && "sequential".equalsIgnoreCase(meta.getMiOrder()))) {
                sequential.add(meta);
            } else {
                parallel.add(meta);
            }
        }
        // Both keys are always present, even when their lists are empty.
        resultMap.put("sequential", sequential);
        resultMap.put("parallel", parallel);
        return resultMap;
    }

    /**
     * 生成子流程环节树（子流程节点展开其下的人工环节和子流程）
     * @param parentActivityBpdId 子流程环节ID
     * @param bpmActivityMetas 环节列表
     * @return 树节点列表
     */
    public List<Map<String, Object>> renderSubActivityMetaTree(String parentActivityBpdId, List<BpmActivityMeta> bpmActivityMetas) {
        List<Map<String, Object>> nodes = new ArrayList<>();
        // A null list or a blank parent id yields an empty tree.
        if (bpmActivityMetas == null || StringUtils.isBlank(parentActivityBpdId)) {
            return nodes;
        }
        for (BpmActivityMeta tmeta : bpmActivityMetas) {
            // Only direct children of parentActivityBpdId are taken at this level, and the
            // recursion below handles deeper ones, so the full list is scanned once for each
            // subprocess node.
            if (!parentActivityBpdId.equals(tmeta.getParentActivityBpdId())) {
                continue;
            }
            Map<String, Object> mapdata = new HashMap<>();
            mapdata.put("activityId", tmeta.getActivityId());
            mapdata.put("activityName", tmeta.getActivityName());
            mapdata.put("bpdId", tmeta.getBpdId());
            mapdata.put("snapshotBpdId", tmeta.getSnapshotId());
            mapdata.put("id", tmeta.getActivityBpdId());
            mapdata.put("text", tmeta.getActivityName());
            // Any node whose bpmTaskType is "SubProcess" is kept, with state "closed" and its own
            // children, even when it has none. Nodes that are neither subprocesses nor user tasks,
            // such as gateways and events, are left out.
            if ("SubProcess".equals(tmeta.getBpmTaskType())) {
                mapdata.put("state", "closed");
                mapdata.put("children", renderSubActivityMetaTree(tmeta.getActivityBpdId(), bpmActivityMetas));
                nodes.add(mapdata);
            } else if (isHumanActivity(tmeta)) {
                nodes.add(mapdata);
            }
        }
        return nodes;
    }

    /**
     * 把缺省处理人XML转换为缺省处理人名称字符串
     * <p>A：昵称(工号);…　D：角色名(角色ID);…　B：部门字段####角色名(角色ID);…　其他类型：原内容</p>
     * @param defaultOwners 缺省处理人XML
     * @return 缺省处理人名称字符串
     */
    public String getDefaultOwners(Document defaultOwners) {
        // A null document, or one without a root element, gives "".
        if (defaultOwners == null || defaultOwners.getDocumentElement() == null) {
            return "";
        }
        Element root = defaultOwners.getDocumentElement();
        StringBuilder deptField = new StringBuilder();
        StringBuilder owners = new StringBuilder();
        boolean found = false;
        NodeList nodes = root.getChildNodes();
        // Only element children of the root are read; text and whitespace nodes between them are
        // skipped.
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element elm = (Element) node;
            String text = elm.getTextContent() == null ? "" : elm.getTextContent().trim();
            String tagName = elm.getTagName();
            // Example: <user name="n1">E01</user><user name="n2">E02</user> gives
            // "n1(E01);n2(E02);", and role elements use the same form.
            if ("user".equals(tagName) || "role".equals(tagName)) {
                owners.append(elm.getAttribute("name")).append("(").append(text).append(");");
                found = true;
            } else if ("deptfield".equals(tagName)) {
                // Several deptfield elements would be concatenated without a separator, and value
                // elements below are likewise appended as raw text.
                deptField.append(text);
                found = true;
            } else if ("value".equals(tagName)) {
                owners.append(text);
                found = true;
            }
        }
        // When no child is recognised, the trimmed text of the whole root is returned.
        if (!found) {
            return root.getTextContent() == null ? "" : root.getTextContent().trim();
        }
        // Type B joins the department field and the roles with "####", for example
        // "deptNo####mgr(R1);". A missing type attribute reads as "" and is not B.
        if ("B".equals(root.getAttribute("type"))) {
            return deptField + "####" + owners;
        }
        return owners.toString();
    }

    /**
     * 把环节的缺省处理人名称（defaultOwnersName）和类型（defaultOwnerType）转换为缺省处理人XML，并设置到环节上
     * @param bpmActivityMeta 环节
     * @return 缺省处理人XML，名称为空时返回null
     */
    public Document setDefaultOwers(BpmActivityMeta bpmActivityMeta) {
        if (bpmActivityMeta == null) {
            return null;
        }
        String ownersName = bpmActivityMeta.getDefaultOwnersName();
        // A null type becomes "", which falls through to the value branch below.
        String type = StringUtils.defaultString(bpmActivityMeta.getDefaultOwnerType());
        Document doc = null;
        // A blank name leaves doc null, and that null is still stored at the end, so a blank name
        // clears any existing owner XML.
        if (StringUtils.isNotBlank(ownersName)) {
            try {
                doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
                Element root = doc.createElement("defaultowners");
                root.setAttribute("type", type);
                doc.appendChild(root);
                if ("A".equals(type) || "D".equals(type)) {
                    // Type A writes user elements and type D writes role elements, one for each
                    // "name(id);" item.
                    appendNameIdElements(doc, root, "A".equals(type) ? "user" : "role", ownersName);
                } else if ("B".equals(type)) {
                    String deptField = "";
                    String roles = ownersName;
                    // Example: "deptNo####mgr(R1);" gives deptfield "deptNo" and roles "mgr(R1);".
                    // Without "####" the whole string is treated as roles and the deptfield is
                    // empty.
                    int pos = ownersName.indexOf("####");
                    if (pos >= 0) {
                        deptField = ownersName.substring(0, pos);
                        roles = ownersName.substring(pos + 4);
                    }
                    Element deptElm = doc.createElement("deptfield");
                    deptElm.setTextContent(deptField);
                    root.appendChild(deptElm);
                    appendNameIdElements(doc, root, "role", roles);
                } else {
                    Element valueElm = doc.createElement("value");
                    valueElm.setTextContent(ownersName);
                    root.appendChild(valueElm);
                }
            } catch (Exception ex) {
                LOG.error("生成环节缺省处理人XML失败！activityId=" + bpmActivityMeta.getActivityId(), ex);
                // On failure doc is reset to null, so the activity ends up with no owner XML
                // rather than a partly built one.
                doc = null;
            }
        }
        // The activity itself is changed as well as the document being returned, and
        // getDefaultOwners turns this XML back into the name string.
        bpmActivityMeta.setDefaultOwners(doc);
        return doc;
    }

    /**
     * 按环节ID、BPM快照ID（及流程ID）查找环节元数据
     */
    private BpmActivityMeta findActivityMeta(String activityBpdId, String snapshotId, String bpdId) {
        if (StringUtils.isBlank(activityBpdId)) {
            return null;
        }
        // The query uses positional parameters so that the optional bpdId filter and each fallback
        // step can append clauses.
        String hql = "from BpmActivityMeta where activityBpdId=?";
        List<Object> params = new ArrayList<>();
        params.add(activityBpdId);
        if (StringUtils.isNotBlank(bpdId)) {
            hql += " and bpdId=?";
            params.add(bpdId);
        }
        List<BpmActivityMeta> metas;
        if (StringUtils.isNotBlank(snapshotId)) {
            // A copy is used so the base parameter list stays unchanged for the two fallback
            // queries.
            List<Object> tmpParams = new ArrayList<>(params);
            tmpParams.add(snapshotId);
            metas = gdao.queryHQLByList(hql + " and snapshotId=?", tmpParams);
            if (!metas.isEmpty()) {
                return metas.get(0);
            }
        }
        // Neither of the first two queries has an order by, so among several matches the row
        // returned is whichever comes first.
        metas = gdao.queryHQLByList(hql + " and (snapshotId is null or snapshotId='')", params);
        if (!metas.isEmpty()) {
            return metas.get(0);
        }
        // The last fallback ignores the snapshot and takes the newest row by createTime.
        metas = gdao.queryHQLByList(hql + " order by createTime desc", params);
        return metas.isEmpty() ? null : metas.get(0);
    }

    /**
     * 按本地任务信息查找任务所在环节
     */
    private BpmActivityMeta getActivityByLocalTask(String taskId, String documentId) {
        if (StringUtils.isBlank(taskId)) {
            return null;
        }
        // Only the first task row with this taskId is used.
        List<BpmTaskInfo> taskInfos = gdao.queryHQL("from BpmTaskInfo where taskId=?", taskId);
        // A missing task or a blank nodeId returns null, which lets the public callers try the BPM
        // query next.
        if (taskInfos.isEmpty() || StringUtils.isBlank(taskInfos.get(0).getNodeId())) {
            return null;
        }
        BpmTaskInfo taskInfo = taskInfos.get(0);
        // The task's own snapshot id is preferred. Otherwise the instance record keyed by
        // documentId supplies it, and "" sends the lookup to the default snapshot.
        String snapshotId = taskInfo.getSnapshotBpdId();
        if (StringUtils.isBlank(snapshotId)) {
            snapshotId = getInstanceSnapshotId(documentId);
        }
        return getBpmActivityMeta(taskInfo.getNodeId(), snapshotId);
    }

    /**
     * 向BPM查询任务详细信息（管理员身份），按flowObjectID查找任务所在环节
     */
    private BpmActivityMeta getActivityByBpmTask(HttpServletRequest request, String taskId, String documentId) {
        if (StringUtils.isBlank(taskId)) {
            return null;
        }
        // Without a BPM configuration no remote call is made.
        BpmGlobalConfig bpmcfg = bpmGlobalConfigService.getFirstActConfig();
        if (bpmcfg == null) {
            return null;
        }
        BpmTaskUtils taskUtils = new BpmTaskUtils(bpmcfg, true, request.getServletContext());
        HttpReturnStatus taskStatus;
        try {
            taskStatus = taskUtils.getTaskDetails(request, taskId, true);
        } finally {
            // The client is closed in finally, so it is released even when the request throws.
            taskUtils.closeClient();
        }
        // A failed call is logged together with the returned message and yields null.
        if (BpmClientUtils.isErrorResult(taskStatus)) {
            LOG.error("获取任务详细信息失败！taskId=" + taskId + "\r\n" + taskStatus.getMsg());
            return null;
        }
        try {
            // The response is parsed as JSON with a data object holding flowObjectID. A missing
            // data object or id gives null, and parse errors are caught and logged.
            JSONObject jsoData = JSON.parseObject(taskStatus.getMsg()).getJSONObject("data");
            String nodeId = (jsoData == null) ? "" : jsoData.getString("flowObjectID");
            if (StringUtils.isBlank(nodeId)) {
                return null;
            }
            // The snapshot comes from the document's instance record, not from the BPM response.
            return getBpmActivityMeta(nodeId, getInstanceSnapshotId(documentId));
        } catch (Exception ex) {
            LOG.error("解析任务详细信息失败！taskId=" + taskId, ex);
            return null;
        }
    }

    /**
     * 取文档对应流程实例的BPM快照ID
     */
    private String getInstanceSnapshotId(String documentId) {
        if (StringUtils.isBlank(documentId)) {
            return "";
        }
        // The instance record is looked up with documentId as its key, and a missing record or a
        // null snapshot id gives "".
        BpmInstanceInfo instInfo = gdao.findById(BpmInstanceInfo.class, documentId);
        return (instInfo == null) ? "" : StringUtils.defaultString(instInfo.getSnapshotBpdId());
    }

    /**
     * 按流程编号查找流程快照：指定BPM快照的，没有时用缺省快照的，再没有时用任一快照
     */
    private BpmProcessSnapshot findProcessSnapshot(String workflowCode, String snapshotId) {
        if (StringUtils.isBlank(workflowCode)) {
            return null;
        }
        // Only the first process meta row for the workflow code is used.
        List<BpmProcessMeta> procMetas = gdao.queryHQL("from BpmProcessMeta where workflowCode=?", workflowCode);
        if (procMetas.isEmpty()) {
            return null;
        }
        BpmProcessMeta procMeta = procMetas.get(0);
        String hql = "from BpmProcessSnapshot where processAppId=? and bpdId=?";
        List<BpmProcessSnapshot> snapshots;
        if (StringUtils.isNotBlank(snapshotId)) {
            // This follows the same three steps as findActivityMeta: exact snapshotBpdId first,
            // then the default snapshot (null or empty), then any snapshot of the process.
            snapshots = gdao.queryHQL(hql + " and snapshotBpdId=?", procMeta.getProcessAppId(), procMeta.getBpdId(), snapshotId);
            if (!snapshots.isEmpty()) {
                return snapshots.get(0);
            }
        }
        snapshots = gdao.queryHQL(hql + " and (snapshotBpdId is null or snapshotBpdId='')", procMeta.getProcessAppId(), procMeta.getBpdId());
        if (!snapshots.isEmpty()) {
            return snapshots.get(0);
        }
        snapshots = gdao.queryHQL(hql, procMeta.getProcessAppId(), procMeta.getBpdId());
        return snapshots.isEmpty() ? null : snapshots.get(0);
    }

    /**
     * 查找流程快照中主流程的开始事件
     */
    private BpmActivityMeta findStartEvent(String snapshotUid) {
        for (BpmActivityMeta meta : getBpmActivityMetaBySnapshot(snapshotUid)) {
            String parentId = meta.getParentActivityBpdId();
            // Only a start event of the main process qualifies, meaning its parent id is blank or
            // "0". The first such event in sortNum order is returned.
            if (isStartEvent(meta) && (StringUtils.isBlank(parentId) || "0".equals(parentId))) {
                return meta;
            }
        }
        return null;
    }

    /**
     * 沿流向查找后续环节
     * @param afterAndGateway 是否已经过并行网关
     * @param visited 已访问的环节元数据ID，防止循环
     */
    private void findNextActivities(BpmActivityMeta meta, List<BpmActivityMeta> normal, List<BpmActivityMeta> gateAnd,
                                    List<BpmActivityMeta> end, boolean afterAndGateway, Set<String> visited) {
        // activityTo holds comma-separated ids of the next activities, and a blank value ends this
        // branch.
        String actyTo = meta.getActivityTo();
        if (StringUtils.isBlank(actyTo)) {
            return;
        }
        for (String nextId : actyTo.split(",")) {
            if (StringUtils.isBlank(nextId)) {
                continue;
            }
            // Next activities are looked up inside the same snapshot record as the current one,
            // and only the first row per id is followed.
            List<BpmActivityMeta> nextMetas = getBpmActivityMetaBySnapshot(nextId.trim(), meta.getSnapshotUid());
            if (!nextMetas.isEmpty()) {
                collectNextActivity(nextMetas.get(0), normal, gateAnd, end, afterAndGateway, visited);
            }
        }
    }

    /**
     * 处理一个后续环节：人工环节加入结果；网关、事件、系统任务继续沿流向查找；子流程从其开始事件查找；
     * 子流程的结束事件从子流程环节的流向继续查找；主流程的结束事件加入end
     */
    private void collectNextActivity(BpmActivityMeta next, List<BpmActivityMeta> normal, List<BpmActivityMeta> gateAnd,
                                     List<BpmActivityMeta> end, boolean afterAndGateway, Set<String> visited) {
        // Set.add returns false for an id already seen, so each activity is handled once per walk.
        // Cycles stop here, and a task reachable by two branches is reported under whichever
        // branch reached it first.
        if (!visited.add(next.getActivityId())) {
            return;
        }
        if (isHumanActivity(next)) {
            if (afterAndGateway) {
                gateAnd.add(next);
            } else {
                normal.add(next);
            }
        } else if ("gateway".equalsIgnoreCase(next.getType())) {
            // A gateway counts as parallel when its activityType contains "and" or "parallel" in
            // any case. Once set, the flag stays true for everything found further downstream.
            boolean parallel = StringUtils.containsIgnoreCase(next.getActivityType(), "and")
                    || StringUtils.containsIgnoreCase(next.getActivityType(), "parallel");
            findNextActivities(next, normal, gateAnd, end, afterAndGateway || parallel, visited);
        } else if (isEndEvent(next)) {
            String parentId = next.getParentActivityBpdId();
            // A main-process end event is collected. A subprocess end event resumes the walk from
            // the parent subprocess activity's own activityTo, so flow continues after the
            // subprocess.
            if (StringUtils.isBlank(parentId) || "0".equals(parentId)) {
                end.add(next);
            } else {
                List<BpmActivityMeta> parents = getBpmActivityMetaBySnapshot(parentId, next.getSnapshotUid());
                if (!parents.isEmpty()) {
                    findNextActivities(parents.get(0), normal, gateAnd, end, afterAndGateway, visited);
                }
            }
        } else if (isSubProcess(next)) {
            // The walk enters a subprocess at its start events, which then reach the final else
            // branch and follow their own activityTo.
            for (BpmActivityMeta subMeta : getBpmActivityMetaByParent(next.getActivityBpdId(), next.getSnapshotUid())) {
                if (isStartEvent(subMeta)) {
                    collectNextActivity(subMeta, normal, gateAnd, end, afterAndGateway, visited);
                }
            }
        } else {
            // Start and intermediate events, service tasks and any other kind of activity are
            // passed through to their successors.
            findNextActivities(next, normal, gateAnd, end, afterAndGateway, visited);
        }
    }

    /**
     * 按缺省处理人类型计算处理人：A选人；D角色成员；B文档中部门字段所指部门的角色成员；C文档字段中的人员；G指定环节的审批人
     * @return 处理人字符串，格式：昵称(工号);
     */
    private String resolveOwners(BpmActivityMeta meta, Map<String, Object> documentData, String documentId) {
        // Stored XML takes precedence over the stored name string, and blank owners give "".
        String owners = (meta.getDefaultOwners() != null) ? getDefaultOwners(meta.getDefaultOwners()) : meta.getDefaultOwnersName();
        if (StringUtils.isBlank(owners)) {
            return "";
        }
        // A null type becomes "", which, like A or any type not listed, returns the owner string
        // unchanged through the default branch.
        String type = StringUtils.defaultString(meta.getDefaultOwnerType());
        // Employees are keyed by empNum in insertion order, so anyone reached through several
        // roles or fields appears once, in first-seen order.
        Map<String, OrgEmployee> emps = new LinkedHashMap<>();
        switch (type) {
            case "D":
                // role[1] is the role id taken from "name(id)", and the members of every listed
                // role are merged.
                for (String[] role : parseNameIds(owners)) {
                    addEmployees(emps, gdao.queryHQL("from OrgEmployee where empNum in (select empNum from OrgRoleMember where roleNum=?)", role[1]));
                }
                return formatEmployees(emps);
            case "B": {
                int pos = owners.indexOf("####");
                String deptField = (pos >= 0) ? owners.substring(0, pos) : "";
                String roles = (pos >= 0) ? owners.substring(pos + 4) : owners;
                String deptNum = "";
                if (documentData != null && StringUtils.isNotBlank(deptField)) {
                    // Example: owners "deptNo####mgr(R1);" with the document value deptNo =
                    // "Sales(D01)" give deptNum "D01", so only members of role R1 in D01 are
                    // taken. A missing or blank field drops the department filter.
                    deptNum = extractId(String.valueOf(documentData.getOrDefault(deptField.trim(), "")));
                }
                for (String[] role : parseNameIds(roles)) {
                    if (StringUtils.isNotBlank(deptNum)) {
                        addEmployees(emps, gdao.queryHQL("from OrgEmployee where empNum in (select empNum from OrgRoleMember where roleNum=? and deptNum=?)", role[1], deptNum));
                    } else {
                        addEmployees(emps, gdao.queryHQL("from OrgEmployee where empNum in (select empNum from OrgRoleMember where roleNum=?)", role[1]));
                    }
                }
                return formatEmployees(emps);
            }
            case "C": {
                StringBuilder values = new StringBuilder();
                if (documentData != null) {
                    // Here owners lists document field names separated by ";" or ",". Each
                    // non-blank value is appended with ";" so that all fields parse as one
                    // "name(id);" list.
                    for (String field : owners.split("[;,]")) {
                        if (StringUtils.isNotBlank(field)) {
                            Object val = documentData.get(field.trim());
                            if (val != null && StringUtils.isNotBlank(val.toString())) {
                                values.append(val.toString().trim()).append(";");
                            }
                        }
                    }
                }
                // Each id is looked up as an employee key, and ids with no employee are dropped.
                for (String[] emp : parseNameIds(values.toString())) {
                    OrgEmployee employee = gdao.findById(OrgEmployee.class, emp[1]);
                    if (employee != null) {
                        emps.put(employee.getEmpNum(), employee);
                    }
                }
                return formatEmployees(emps);
            }
            case "G":
                // Here owners lists node ids. For each one, the newest audit record by submitTime
                // for this document and node gives the employee who acted. Without a documentId
                // the result is "".
                if (StringUtils.isNotBlank(documentId)) {
                    for (String nodeId : owners.split("[;,]")) {
                        if (StringUtils.isBlank(nodeId)) {
                            continue;
                        }
                        List<BpmAuditRecord> records = gdao.queryHQL("from BpmAuditRecord where documentId=? and taskNodeId=? order by submitTime desc",
                                documentId, nodeId.trim());
                        if (!records.isEmpty() && StringUtils.isNotBlank(records.get(0).getActionUserId())) {
                            OrgEmployee employee = gdao.findById(OrgEmployee.class, records.get(0).getActionUserId());
                            if (employee != null) {
                                emps.put(employee.getEmpNum(), employee);
                            }
                        }
                    }
                }
                return formatEmployees(emps);
            default:
                return owners;
        }
    }

    /**
     * 取文档数据：已传入时直接使用，否则按文档ID读取
     */
    private Map<String, Object> getDocumentData(Map<String, Object> documentData, String documentId) {
        // A supplied map is used as it is, even when empty.
        if (documentData != null) {
            return documentData;
        }
        if (StringUtils.isBlank(documentId)) {
            return new HashMap<>();
        }
        // Read failures are logged and replaced by an empty map, so owner resolution continues
        // without document values.
        try {
            return datDocumentService.getDocumentById(documentId);
        } catch (Exception ex) {
            LOG.error("读取文档数据失败！documentId=" + documentId, ex);
            return new HashMap<>();
        }
    }

    /**
     * 解析"名称(ID);名称(ID);"格式的字符串，没有括号时名称和ID相同
     * @return 每项为 [名称, ID]
     */
    private List<String[]> parseNameIds(String str) {
        List<String[]> items = new ArrayList<>();
        if (StringUtils.isBlank(str)) {
            return items;
        }
        // Example: "Sales(D01); X ;" gives ["Sales","D01"] and ["X","X"].
        for (String part : str.split(";")) {
            part = part.trim();
            if (StringUtils.isBlank(part)) {
                continue;
            }
            // lastIndexOf lets names contain parentheses: "a(b)(E01)" gives the name "a(b)" and
            // the id "E01". A missing closing bracket is tolerated.
            int pos = part.lastIndexOf("(");
            if (pos >= 0) {
                String name = part.substring(0, pos);
                String id = StringUtils.removeEnd(part.substring(pos + 1), ")").trim();
                items.add(new String[]{name, id});
            } else {
                items.add(new String[]{part, part});
            }
        }
        return items;
    }

    /**
     * 从"名称(ID)"中取ID，没有括号时返回原值
     */
    private String extractId(String str) {
        List<String[]> items = parseNameIds(str);
        // Only the first item counts, and a blank string gives "".
        return items.isEmpty() ? "" : items.get(0)[1];
    }

    /**
     * 在"名称(ID);"格式的字符串中的每一项生成XML元素
     */
    private void appendNameIdElements(Document doc, Element root, String tagName, String str) {
        // One element is created per parsed item, with the name as an attribute and the id as text
        // content.
        for (String[] item : parseNameIds(str)) {
            Element elm = doc.createElement(tagName);
            elm.setAttribute("name", item[0]);
            elm.setTextContent(item[1]);
            root.appendChild(elm);
        }
    }

    private void addEmployees(Map<String, OrgEmployee> emps, List<OrgEmployee> list) {
        // Putting an existing key replaces the value but keeps its original position in the
        // LinkedHashMap.
        for (OrgEmployee emp : list) {
            emps.put(emp.getEmpNum(), emp);
        }
    }

    /**
     * 生成"昵称(工号);"格式的处理人字符串
     */
    private String formatEmployees(Map<String, OrgEmployee> emps) {
        StringBuilder sb = new StringBuilder();
        for (OrgEmployee emp : emps.values()) {
            // Example: employees E01 and E02 give "nick1(E01);nick2(E02);", and an empty map gives
            // "".
            sb.append(emp.getNickName()).append("(").append(emp.getEmpNum()).append(");");
        }
        return sb.toString();
    }

    /**
     * 复制环节的配置属性（不为null的）
     */
    private void copyConfig(BpmActivityMeta src, BpmActivityMeta dest) {
        // A null value means the stored value is kept, so update cannot set these fields back to
        // null.
        if (src.getActivityAltName() != null) dest.setActivityAltName(src.getActivityAltName());
        if (src.getActivityGroupName() != null) dest.setActivityGroupName(src.getActivityGroupName());
        if (src.getSortNum() != null) dest.setSortNum(src.getSortNum());
        if (src.getStepId() != null) dest.setStepId(src.getStepId());
        if (src.getSubmitManCount() != null) dest.setSubmitManCount(src.getSubmitManCount());
        if (src.getLimitCandidate() != null) dest.setLimitCandidate(src.getLimitCandidate());
        if (src.getAssignVarName() != null) dest.setAssignVarName(src.getAssignVarName());
        if (src.getSignCountVarName() != null) dest.setSignCountVarName(src.getSignCountVarName());
        if (src.getRouteVarName() != null) dest.setRouteVarName(src.getRouteVarName());
        if (src.getHandleSignType() != null) dest.setHandleSignType(src.getHandleSignType());
        if (src.getDefaultOwnerType() != null) dest.setDefaultOwnerType(src.getDefaultOwnerType());
        // A submitted name rebuilds the XML using the submitted type, or the stored type when none
        // was sent. A temporary record is used so that only the new XML is written to dest, and a
        // blank name produces null XML, which clears it.
        if (src.getDefaultOwnersName() != null) {
            dest.setDefaultOwnerType(src.getDefaultOwnerType() != null ? src.getDefaultOwnerType() : dest.getDefaultOwnerType());
            BpmActivityMeta tmp = new BpmActivityMeta();
            tmp.setActivityId(dest.getActivityId());
            tmp.setDefaultOwnerType(dest.getDefaultOwnerType());
            tmp.setDefaultOwnersName(src.getDefaultOwnersName());
            dest.setDefaultOwners(setDefaultOwers(tmp));
        } else if (src.getDefaultOwners() != null) {
            dest.setDefaultOwners(src.getDefaultOwners());
        }
        if (src.getAllowReject() != null) dest.setAllowReject(src.getAllowReject());
        if (src.getAllowRollback() != null) dest.setAllowRollback(src.getAllowRollback());
        if (src.getAllowTransfer() != null) dest.setAllowTransfer(src.getAllowTransfer());
        if (src.getAllowOversign() != null) dest.setAllowOversign(src.getAllowOversign());
        if (src.getAllowPassby() != null) dest.setAllowPassby(src.getAllowPassby());
        if (src.getAllowCancel() != null) dest.setAllowCancel(src.getAllowCancel());
        if (src.getAutoCommit() != null) dest.setAutoCommit(src.getAutoCommit());
        if (src.getNoteType() != null) dest.setNoteType(src.getNoteType());
        if (src.getRollbackGroupStrategy() != null) dest.setRollbackGroupStrategy(src.getRollbackGroupStrategy());
        if (src.getRollbackListFilterCls() != null) dest.setRollbackListFilterCls(src.getRollbackListFilterCls());
        if (src.getQueryCommitTaskEventCls() != null) dest.setQueryCommitTaskEventCls(src.getQueryCommitTaskEventCls());
        if (src.getCommitTaskEventCls() != null) dest.setCommitTaskEventCls(src.getCommitTaskEventCls());
        if (src.getDefaultPassBy() != null) dest.setDefaultPassBy(src.getDefaultPassBy());
        if (src.getEmailNotification() != null) dest.setEmailNotification(src.getEmailNotification());
        if (src.getOvertimeTemplateId() != null) dest.setOvertimeTemplateId(src.getOvertimeTemplateId());
        if (src.getOvertimeLoopTplId() != null) dest.setOvertimeLoopTplId(src.getOvertimeLoopTplId());
    }

    /**
     * A user task needs type and activityType both equal to "activity" and bpmTaskType equal to
     * "UserTask"; the checks are case-sensitive.
     */
    private boolean isHumanActivity(BpmActivityMeta meta) {
        return "activity".equals(meta.getType()) && "activity".equals(meta.getActivityType()) && "UserTask".equals(meta.getBpmTaskType());
    }

    /**
     * Unlike isHumanActivity, this check does not look at type.
     */
    private boolean isSubProcess(BpmActivityMeta meta) {
        return "activity".equals(meta.getActivityType()) && "SubProcess".equals(meta.getBpmTaskType());
    }

    private boolean isStartEvent(BpmActivityMeta meta) {
        return "event".equals(meta.getType()) && "start".equals(meta.getActivityType());
    }

    private boolean isEndEvent(BpmActivityMeta meta) {
        return "event".equals(meta.getType()) && "end".equals(meta.getActivityType());
    }

    /**
     * 当前用户工号（没有会话时为空）
     */
    private String getCurrentUserNum() {
        // getSession(false) does not create a session, and any exception while reading the subject
        // or session gives null.
        try {
            Session session = SecurityUtils.getSubject().getSession(false);
            return (session == null) ? null : (String) session.getAttribute("_currUserNum");
        } catch (Exception ex) {
            return null;
        }
    }
}
