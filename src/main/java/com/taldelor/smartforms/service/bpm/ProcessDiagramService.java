/*
 * Stores, looks up and deletes user-drawn process diagrams, and reports per-node handling details
 * for a running process instance. Diagrams are keyed by bpdId, processAppId, an optional
 * snapshotId and a language resource version. In every lookup, a blank snapshotId matches rows
 * whose snapshotId is null or empty, and a non-blank one must match exactly. When a requested
 * language is missing, the code falls back to the blank-language diagram and then to
 * "messages_zh_CN". Sub-process diagrams are linked to their main diagram by snapshotUid,
 * langResVer and a non-null parentNodeBpdId, so creating, deleting or relabelling a language
 * version also handles those rows. Creator and updater fields come from the "_currUserNum"
 * attribute of the current Shiro session.
 */
package com.taldelor.smartforms.service.bpm;

import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.entity.bpm.BpmActivityMeta;
import com.taldelor.smartforms.entity.bpm.BpmAuditRecord;
import com.taldelor.smartforms.entity.bpm.BpmInstanceInfo;
import com.taldelor.smartforms.entity.bpm.BpmProcessSnapshot;
import com.taldelor.smartforms.entity.bpm.BpmProcessUserDiagram;
import com.taldelor.smartforms.entity.bpm.BpmTaskInfo;
import com.taldelor.smartforms.exceptions.SmartformsException;
import com.taldelor.smartforms.service.BaseDataService;
import com.taldelor.smartforms.service.OrgEmployeeService;

import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.hibernate.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 流程用户编辑的流程图相关的逻辑实现类
 *
 */
@Service
public class ProcessDiagramService extends BaseDataService {

    /**
     * Used only when loading instance info fails in getDiagramByInstanceId.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ProcessDiagramService.class);
	/**
	 * Turns action or assigned user ids into nicknames for the "handler" column of
	 * getNodeInfoById.
	 */
	@Autowired
	private OrgEmployeeService orgEmployeeService;
	
	/**
	 * Supplies the bpdId, snapshot id, processAppId and document id of a process instance.
	 */
	@Autowired
	private BpmInstanceInfoService bpmInstanceInfoService;
	
	/**
	 * Gives snapshot metadata and names, converts default-owner strings to nicknames, and loads a
	 * snapshot by its uid.
	 */
	@Autowired
	private BpmProcessSnapshotService bpmProcessSnapshotService;
	
	/**
	 * Gives task creation times, which serve as arrival times, and the tasks already received at a
	 * node.
	 */
	@Autowired
	private BpmTaskInfoService bpmTaskInfoService;
	
	/**
	 * Gives activity metadata: next default handler, the sub-process activities of a snapshot, and
	 * parent links for naming.
	 */
	@Autowired
	private BpmActivityMetaService bpmActivityMetaService;
    
    /**
     * 
     * @Description 根据流程图中的JS对象ID，实例ID获取BpmAuditRecord实体
     * @param nodeId
     * @param instanceId
     * @return
     * @throws SmartformsException 
     */
    public List<Map<String, Object>> getNodeInfoById(String nodeId, String instanceId) throws SmartformsException {
        // Each map is one row with keys node, handler, arrivalTime, submitTime, handleAction and
        // note. Only audit-record rows add costTime. Three sources are tried in order: audit
        // records, then received tasks, then the default owners of the next activity.
        List<Map<String, Object>> datas = new ArrayList<>();

        // Rows are ordered by arrival ascending, so the list follows the order in which the node
        // was handled.
        String nodeInfoHQL = "from BpmAuditRecord where taskNodeId = ? and  instanceId = ? order by arrivalTime asc";
        List<BpmAuditRecord> records = this.gdao.queryHQL(nodeInfoHQL, nodeId, instanceId);
        if (!records.isEmpty()) {
            for (BpmAuditRecord record : records) {
                Map<String, Object> info = new HashMap<>();
                // When no employee is found, the handler is an empty string rather than null.
                OrgEmployee emps = this.orgEmployeeService.getUser(record.getActionUserId());
                String empNickName = "";
                if (emps != null) {
                    empNickName = emps.getNickName();
                }
                info.put("node", record.getTaskName());
                info.put("handler", empNickName);
                // Arrival comes from the first task row with the record's taskId, not from the
                // audit record. It stays null when the taskId is blank or no task is found.
                Timestamp tsarrive = null;
                String taskId = record.getTaskId();
                if (StringUtils.isNotBlank(taskId)) {
                    List<BpmTaskInfo> taskInfos = this.bpmTaskInfoService.getTaskInfoByTaskId(record.getTaskId());
                    if (!taskInfos.isEmpty()) {
                        tsarrive = taskInfos.get(0).getCreateTime();
                    }
                }
                info.put("arrivalTime", tsarrive);
                Timestamp tssubmit = record.getSubmitTime();
                info.put("submitTime", tssubmit);
                double costTime = 0;
                if (tsarrive != null && tssubmit != null) {
                    DecimalFormat df = new DecimalFormat("#######0.00##");
                    // The difference in milliseconds is divided by 1000, 60 and 60 to give hours,
                    // and abs keeps it positive. Example: arrival 09:00 and submit 10:30 give
                    // 5,400,000 ms, which is 1.5 and formats as "1.50". The pattern keeps two to
                    // four decimals, so 0.123456 becomes "0.1235".
                    costTime = Math.abs(tssubmit.getTime() - tsarrive.getTime()) / 1000.0 / 60 / 60;
                    info.put("costTime", df.format(costTime));
                }
                else {
                    // With either time missing, costTime is the Integer 0, not a formatted string,
                    // so callers see two value types under this key.
                    info.put("costTime", 0);
                }
                info.put("handleAction", record.getResultType());
                info.put("note", record.getNote());
                datas.add(info);
            }
        }
        else { //无审批记录时，获取已接收的任务或下一环节的缺省处理人
            // No audit record exists for this node, so tasks already received there are reported
            // instead.
            List<BpmTaskInfo> taskInfos = this.bpmTaskInfoService.getReceivedTaskInfoByInstId(instanceId, nodeId);
            if(!taskInfos.isEmpty()) {
                for(BpmTaskInfo taskInfo :taskInfos) {
                    Map<String, Object> info = new HashMap<>();
                    OrgEmployee emps = this.orgEmployeeService.getUser(taskInfo.getAssignedTo());
                    String empNickName = "";
                    if (emps != null) {
                        empNickName = emps.getNickName();
                    }
                    info.put("node", taskInfo.getTaskName());
                    info.put("handler", empNickName);
                    info.put("arrivalTime", taskInfo.getCreateTime());
                    info.put("submitTime", null);
                    // The fixed action "Received" and a null submitTime mark these rows as
                    // pending. They carry no costTime key.
                    info.put("handleAction", "Received");
                    info.put("note", "");
                    datas.add(info);
                }
            }
            else {
                // A SmartformsException from this load propagates out of the method.
                BpmInstanceInfo instanceInfo = this.bpmInstanceInfoService.loadByInstId(instanceId);
                if (instanceInfo != null) {
                    String documentId = instanceInfo.getDocumentId();
                    // Resolves the next activity's default owners from the instance's snapshot id
                    // and document id. A null result leaves the list empty.
                    BpmActivityMeta activityMeta = this.bpmActivityMetaService.getNextToPerson(nodeId, instanceInfo.getSnapshotBpdId(), documentId);
                    if (activityMeta != null) {// 获取了当前处理人信息，不需要在获取后续审批人
                        Map<String, Object> info = new HashMap<>();
                        info.put("node", activityMeta.getActivityName());
                        String defaultOwnersName = activityMeta.getDefaultOwnersName();
                        if (StringUtils.isNotBlank(defaultOwnersName)) {
                            // The owner string is converted to nicknames only when it is not
                            // blank; a blank value is passed through as it is.
                            defaultOwnersName = this.bpmProcessSnapshotService.parseEmpToNickName(defaultOwnersName);
                        }
                        info.put("handler", defaultOwnersName);
                        info.put("arrivalTime", null);
                        info.put("submitTime", null);
                        info.put("handleAction", "");
                        info.put("note", "");
                        datas.add(info);
                    }
                }
            }
        }

        // The list is empty when there are no records, no received tasks, and no instance or
        // next-person metadata.
        return datas;
    }
    
    /**
     * 根据bpdid，snapshotid获取流程快照页面的流程图，缺省语言版本的流程图（默认中文或无语言版本）
     * @param bpdId
     * @param processAppId
     * @param snapshotId
     * @return
     */
    public Optional<BpmProcessUserDiagram> getDefaultDiagramLangVer(String bpdId, String processAppId, String snapshotId) {
        // An empty language string makes getDiagram match only blank-language rows;
        // "messages_zh_CN" is tried only if none exists.
        Optional<BpmProcessUserDiagram> diagram = getDiagram(bpdId, processAppId, snapshotId, "");  //优先获取无语言版本的流程图
        if (!diagram.isPresent()) {
            diagram = getDiagram(bpdId, processAppId, snapshotId, "messages_zh_CN");
        }

        return diagram;
    }
    
    /**
     * 根据流程实例ID获取流程图
     * @param instanceId
     * @param langResVer 语言资源版本
     * @return
     */
    public Optional<BpmProcessUserDiagram> getDiagramByInstanceId(String instanceId, String langResVer) {
        // The ids default to empty strings. If the instance cannot be loaded, the lookup below
        // still runs, with empty ids and a blank snapshot.
        String bpdId = "";
        String snapshotId = "";
        String processAppId = "";
        BpmInstanceInfo info = null;
        try {
            info = bpmInstanceInfoService.loadByInstId(instanceId);
        }
        catch (SmartformsException e) {
            // The error is logged and swallowed; the method continues rather than throwing.
            LOG.error("获取流程实例信息错误", e);
        }
        if (info != null) {
            bpdId = info.getBpdId();
            snapshotId = info.getSnapshotBpdId();
            processAppId = info.getProcessAppId();
        }
        // Null or whitespace language becomes "", so the equalsIgnoreCase call below never
        // receives null.
        String flangResVer = StringUtils.isBlank(langResVer) ? "" : langResVer;

        // Passing true appends the no-snapshot diagrams after the snapshot-specific ones, so
        // snapshot versions come first for findFirst.
        List<BpmProcessUserDiagram> diagrams = getAllDiagramLangVersion(bpdId, processAppId, snapshotId, true);
        //优先获取传入的语言版本流程图
        Optional<BpmProcessUserDiagram> optdiagram = diagrams.stream().filter(diag -> (flangResVer.equalsIgnoreCase(diag.getLangResVer())))
                .findFirst();
        
        // Language matching here ignores case, unlike getDiagram. The fallback takes the first row
        // in list order whose language is blank or "messages_zh_CN", whichever comes first.
        if (!optdiagram.isPresent()) { //无传入对应的语言版本流程图，优先获取空语言版本，再中文版本
            optdiagram = diagrams.stream().filter(diag -> (StringUtils.isBlank(diag.getLangResVer()) || "messages_zh_CN".equalsIgnoreCase(diag.getLangResVer())))
                    .findFirst();
        }
        
        return optdiagram;
    }
    
  /**
   * Updates the diagram for the exact key and language if it exists. Otherwise it updates the
   * default-language diagram found with parentNodeBpdId as bpdId and the same app and snapshot.
   * Only if neither exists does it create a new row. In that case the alternate name is the
   * snapshot name, or, when no snapshot metadata exists, the parent-chain name from
   * getSubProcessName.
   */
  public void saveOrUpdateDiagram(String bpdId, String processAppId, String snapshotId, String parentNodeBpdId, String diagramData, String langResVer, String snapshotUid) throws SmartformsException {
      // Only bpdId and processAppId are required; snapshotId, langResVer and the parent id may be
      // blank.
      if(StringUtils.isEmpty(bpdId) || StringUtils.isEmpty(processAppId)) {
          throw new SmartformsException("参数为空");
      }
      String empNum = (String) SecurityUtils.getSubject().getSession().getAttribute("_currUserNum");
      Optional<BpmProcessUserDiagram> optDiagram = getDiagram(bpdId, processAppId, snapshotId, langResVer);
      if (!optDiagram.isPresent()) {
          // In this fallback the parent's diagram receives the new diagramData, and no new row is
          // created.
          optDiagram = getDefaultDiagramLangVer(parentNodeBpdId, processAppId, snapshotId);
      }
      
      if (optDiagram.isPresent()) {
          BpmProcessUserDiagram diagram = optDiagram.get();
          diagram.setDiagramData(diagramData);
          diagram.setUpdateBy(empNum);
          diagram.setUpdateTime(new Timestamp(System.currentTimeMillis()));
          
          gdao.update(diagram);
      }
      else {
          // A null snapshot here is what triggers naming through the parent chain below.
          BpmProcessSnapshot snapshot = this.bpmProcessSnapshotService.getProcessSnapshotMeta(processAppId, bpdId, snapshotId);
          
          String subDiaGramAltName = "";
          if (snapshot == null) {
              subDiaGramAltName = getSubProcessName(processAppId, parentNodeBpdId, snapshotId);
          }
          
          BpmProcessUserDiagram diagram = new BpmProcessUserDiagram();
          diagram.setDiagramAltName(snapshot == null ? subDiaGramAltName : snapshot.getSnapshotName()); // 没有快照流程标题，流程图别名为子流程的标题
          // All creation paths use the same id scheme: the prefix "procdiagid:" plus a random
          // UUID.
          diagram.setDiagramId("procdiagid:" + UUID.randomUUID().toString());
          diagram.setDiagramData(diagramData);
          diagram.setBpdId(bpdId);
          diagram.setSnapshotId(snapshotId);
          diagram.setProcessAppId(processAppId);
          diagram.setParentNodeBpdId(parentNodeBpdId);
          Timestamp tsnow = new Timestamp(System.currentTimeMillis());
          diagram.setCreateTime(tsnow);
          diagram.setCreator(empNum);
          diagram.setUpdateBy(empNum);
          diagram.setUpdateTime(tsnow);
          // The language is stored as passed. A null or blank value makes this the blank-language
          // version for later lookups.
          diagram.setLangResVer(langResVer);
          diagram.setSnapshotUid(snapshotUid);
          
          gdao.save(diagram);
      }
}

  
    
    /**
     * 储存或更新流程图
     * @param diagramId
     * @param diagramAltName
     * @param diagramData
     * @return
     */
    public BpmProcessUserDiagram saveOrUpdate(String diagramId, String diagramAltName, String diagramData) {
        // Updates by id when the id is given and found. Otherwise it creates a standalone diagram
        // under a new random id, ignoring any id that was given, with no bpd, app or snapshot
        // keys.
        String empNum = (String) SecurityUtils.getSubject().getSession().getAttribute("_currUserNum");
        BpmProcessUserDiagram diagram = null;
        if(StringUtils.isNotBlank(diagramId)) {
            diagram = gdao.findById(BpmProcessUserDiagram.class, diagramId);
        }
        if (diagram != null) {
            diagram.setDiagramData(diagramData);
            
            diagram.setUpdateBy(empNum);
            diagram.setUpdateTime(new Timestamp(System.currentTimeMillis()));
            // The alternate name is overwritten on update too, even with null.
            diagram.setDiagramAltName(diagramAltName);
            
            gdao.update(diagram);
        }
        else {
            diagram = new BpmProcessUserDiagram();
            diagram.setDiagramId("procdiagid:" + UUID.randomUUID().toString());
            diagram.setDiagramData(diagramData);
            Timestamp tsnow = new Timestamp(System.currentTimeMillis());
            diagram.setCreateTime(tsnow);
            diagram.setCreator(empNum);
            diagram.setUpdateBy(empNum);
            diagram.setUpdateTime(tsnow);
            diagram.setDiagramAltName(diagramAltName);
            // Standalone diagrams are always tagged with the Chinese language version.
            diagram.setLangResVer("messages_zh_CN");
            
            gdao.save(diagram);
        }
        
        return diagram;
    }
    
    /**
     * 分页查找自创的流程图
     * @param page
     * @param rows
     * @param ttlCount
     * @return
     */
    public List<BpmProcessUserDiagram> listCreatedDiagram(int page, int rows, AtomicLong ttlCount) {
        // Only diagrams created by the current session user are listed.
        String empNum = (String)SecurityUtils.getSubject().getSession().getAttribute("_currUserNum");
        String hql = " from BpmProcessUserDiagram where creator = ? order by updateTime desc";
        List<BpmProcessUserDiagram> diagrams = null;
        List<Object> params = new ArrayList<>();
        params.add(empNum);
        diagrams = gdao.queryHQLByPage(hql, page, rows, params);
        
        // The count query is built by cutting hql at " order by", giving "select count(*)  from
        // BpmProcessUserDiagram where creator = ?". Any edit to hql must keep that exact
        // substring, or indexOf returns -1 and substring throws.
        String totalHQL = new StringBuilder("select count(*) ").append(hql.substring(0, hql.indexOf(" order by"))).toString();
        Query totalQuery = gdao.getSession().createQuery(totalHQL);
        // Index 0 binds the single positional parameter left after the cut.
        totalQuery.setParameter(0, empNum);
        Long count = (Long)totalQuery.uniqueResult();
        // The total is returned through the caller's AtomicLong, so one call yields both the page
        // and the count.
        ttlCount.set(count);
        
        return diagrams;
    }

    /**
     * 删除所有快照流程图
     * @param bpmSnapshot 主流程的快照
     */
    public void deleteAllDiagram(BpmProcessSnapshot bpmSnapshot) {
        // Deletes in up to three passes: the snapshot's main diagrams in every language, the rows
        // with their snapshotUid and a parent id, and the diagrams whose parentNodeBpdId is a
        // SubProcess activity of this snapshot.
        String hql = "from BpmProcessUserDiagram where bpdId=? and processAppId=? ";
        List<BpmProcessUserDiagram> allDiagramsLangVer = new ArrayList<>();
        if (StringUtils.isBlank(bpmSnapshot.getSnapshotBpdId())) {
            hql = hql + " and (snapshotId is null or snapshotId='') ";
            allDiagramsLangVer = gdao.queryHQL(hql, bpmSnapshot.getBpdId(), bpmSnapshot.getProcessAppId());
        }
        else {
            hql = hql + " and snapshotId=? ";
            allDiagramsLangVer = gdao.queryHQL(hql, bpmSnapshot.getBpdId(), bpmSnapshot.getProcessAppId(), bpmSnapshot.getSnapshotBpdId());
        }
        
        // If no main diagram is found, both sub-process passes are skipped as well.
        if (!CollectionUtils.isEmpty(allDiagramsLangVer)) {
            // The snapshotUid is read from the first row alone, before the delete, and drives the
            // next pass.
            String snapshotUid = allDiagramsLangVer.get(0).getSnapshotUid();
            gdao.delete(allDiagramsLangVer);
            
            if(StringUtils.isNotBlank(snapshotUid)) {  //删除子流程快照
                // This pass has no language filter, so sub-diagrams of every language under that
                // snapshotUid are removed.
                hql = "from BpmProcessUserDiagram where snapshotUid=? and  (parentNodeBpdId is not null)";

                List<BpmProcessUserDiagram> subDiagrams = gdao.queryHQL(hql, snapshotUid);
                gdao.delete(subDiagrams);
            }
            
            
            // Collects the activityBpdId of each activity typed "SubProcess" in this snapshot,
            // into a plain ArrayList.
            List<BpmActivityMeta> ametas = this.bpmActivityMetaService.getBpmActivityMetasLimitSnapshot(bpmSnapshot.getSnapshotBpdId(), bpmSnapshot.getBpdId());
            List<String> subprocMetaBpdIds = ametas.stream().filter(meta -> ("SubProcess".equals(meta.getBpmTaskType())))
                    .collect(()->new ArrayList<>(), (list, item) -> list.add(item.getActivityBpdId()), (list1, list2) -> list1.addAll(list2));
            
            // The guard ensures the IN list below is never bound empty.
            if(!CollectionUtils.isEmpty(subprocMetaBpdIds)) {
                // A named parameter is used because setParameterList binds the whole id list to
                // the IN clause.
                hql = "from BpmProcessUserDiagram where parentNodeBpdId in (:subprocBpdId) ";
                if (StringUtils.isBlank(bpmSnapshot.getSnapshotBpdId())) {
                    hql = hql + " and (snapshotId is null or snapshotId='') ";
                    
                    Query q = gdao.getSession().createQuery(hql);
                    q.setParameterList("subprocBpdId", subprocMetaBpdIds);
                    List<BpmProcessUserDiagram> subProcDiagrams = q.list();
                    gdao.delete(subProcDiagrams);
                }
                else {
                    hql = hql + " and snapshotId=:snapshotId ";
                    
                    Query q = gdao.getSession().createQuery(hql);
                    q.setParameterList("subprocBpdId", subprocMetaBpdIds);
                    q.setParameter("snapshotId", bpmSnapshot.getSnapshotBpdId());
                    List<BpmProcessUserDiagram> subProcDiagrams = q.list();
                    gdao.delete(subProcDiagrams);
                }
            }
        }
    }
    
    /**
     * 删除用户流程图
     * @param diagramIds
     * @return
     */
    public int deleteDiagram(List<String> diagramIds) {
        // A bulk HQL delete that returns the affected row count, or 0 for a null or empty list.
        // Unlike deleteDiagramLangVer, it leaves sub-diagrams untouched.
        int result = 0;
        String hql = "delete from BpmProcessUserDiagram where diagramId in (:diagramIds)";
        if(!CollectionUtils.isEmpty(diagramIds)) {
            Query query = gdao.getSession().createQuery(hql);
            query.setParameterList("diagramIds", diagramIds);
            result = query.executeUpdate();
        }
        
        return result;
    }
    
    /**
     * 根据diagramId加载流程图
     * @param diagramId
     * @return
     */
    public BpmProcessUserDiagram load(String diagramId) {
        // Returns null for a blank id or a missing row.
        BpmProcessUserDiagram diagram = null;
        if(StringUtils.isNotBlank(diagramId)) {
            diagram = gdao.findById(BpmProcessUserDiagram.class, diagramId);
        }
        
        return diagram;
    }
    
  /**
   * 根据bpdId,processAppId,snapshotId,langResVer获取流程图
   * @param bpdId
   * @param processAppId
   * @param snapshotId
   * @param langResVer 语言资源版本
   * @return
   */
    public Optional<BpmProcessUserDiagram> getDiagram(String bpdId, String processAppId, String snapshotId, String langResVer) {
        // Returns the first row whose trimmed language equals the trimmed request, case-sensitive.
        // Example: " messages_en " matches a stored "messages_en ". A blank request matches only
        // rows with a null or blank language.
        Optional<BpmProcessUserDiagram> diagram = Optional.empty();
        List<BpmProcessUserDiagram> diagrams = new ArrayList<>();
        String diagramHQL = "from BpmProcessUserDiagram where  bpdId = ? and processAppId = ?  ";
        if (StringUtils.isBlank(snapshotId)) {
            diagramHQL = diagramHQL + " and (snapshotId is null or snapshotId='') ";
            diagrams = gdao.queryHQL(diagramHQL, bpdId, processAppId);
        }
        else {
            diagramHQL = diagramHQL + " and snapshotId=? ";
            diagrams = gdao.queryHQL(diagramHQL, bpdId, processAppId, snapshotId);
        }

        if (!CollectionUtils.isEmpty(diagrams)) {
            // Normalising null and whitespace to "" sends both down the blank-language branch.
            String flangVer = StringUtils.isBlank(langResVer) ? "" : langResVer.trim();
            if (flangVer.isEmpty()) {
                diagram = diagrams.stream().filter(img -> (StringUtils.isBlank(img.getLangResVer()))).findFirst();
            }
            else {
                diagram = diagrams.stream().filter(img -> {
                    String imglang = StringUtils.isBlank(img.getLangResVer()) ? "" : (img.getLangResVer()).trim();
                    return (imglang.equals(flangVer));
                }).findFirst();
            }
        }

        return diagram;
    }
    
    
    /**
     * 获取所有流程图语言版本
     * @param bpdId
     * @param processAppId
     * @param snapshotId
     * @param alwaysGetEmptySnapshot 是否必需获取缺省快照流程图，true，即获取流程特定版本快照图，一定要获取没有快照版本流程图
     * @return
     */
    public List<BpmProcessUserDiagram> getAllDiagramLangVersion(String bpdId, String processAppId, String snapshotId, boolean alwaysGetEmptySnapshot) {
        // With a snapshotId and the flag set, snapshot-specific rows come first, then the
        // no-snapshot rows. With a blank snapshotId, the flag has no effect, because the first
        // query already returns those rows.
        List<BpmProcessUserDiagram> diagrams = new ArrayList<>();
        String diagramHQL = "from BpmProcessUserDiagram where  bpdId = ? and processAppId = ?  ";
        if (StringUtils.isBlank(snapshotId)) {
            diagramHQL = diagramHQL + " and (snapshotId is null or snapshotId='')";
            diagrams = gdao.queryHQL(diagramHQL, bpdId, processAppId);
        }
        else {
            diagramHQL = diagramHQL + " and snapshotId=?";
            diagrams = gdao.queryHQL(diagramHQL, bpdId, processAppId, snapshotId);

            if (alwaysGetEmptySnapshot) {
                diagramHQL = "from BpmProcessUserDiagram where  bpdId = ? and processAppId = ? and (snapshotId is null or snapshotId='') ";
                diagrams.addAll(gdao.queryHQL(diagramHQL, bpdId, processAppId));
            }
        }
        
        return diagrams;
    }
    
  /**
   * 创建新语言版本的流程图
   * 
   * @param langResName 语言资源版本
   * @param snapshotUid 流程快照id
   * @param sbufError
   * @return 新流程图ID，失败时为空字符串
   */
    public String createDiagramNewLangVer(String langResName, String snapshotUid, StringBuffer sbufError) {
        // Copies the snapshot's default-language main diagram, plus its Chinese sub-diagrams,
        // under langResName. On failure it appends a message to sbufError and returns "".
        String newDiagramId = "";
        if(StringUtils.isNotBlank(snapshotUid)) {
            BpmProcessSnapshot bpmSnapshot = this.bpmProcessSnapshotService.getSnapshotById(snapshotUid);
            // The guard requires a non-blank snapshotId, while the diagram lookup itself uses
            // snapshotBpdId.
            if(StringUtils.isNotBlank(bpmSnapshot.getSnapshotId())) {
                Optional<BpmProcessUserDiagram> optDiagram = getDefaultDiagramLangVer(bpmSnapshot.getBpdId(), bpmSnapshot.getProcessAppId(), bpmSnapshot.getSnapshotBpdId());
                if(optDiagram.isPresent()) {
                    String empNum = (String) SecurityUtils.getSubject().getSession().getAttribute("_currUserNum");
                    Timestamp tsnow = new Timestamp(System.currentTimeMillis());
                    BpmProcessUserDiagram newUserDiagram = new BpmProcessUserDiagram();
                    // Every property except diagramId is copied, including diagramData,
                    // snapshotUid and parentNodeBpdId. The audit fields are then overwritten with
                    // the current user and time.
                    BeanUtils.copyProperties(optDiagram.get(), newUserDiagram, new String[] {"diagramId"});
                    
                    newDiagramId = "procdiagid:" + UUID.randomUUID().toString();
                    newUserDiagram.setDiagramId(newDiagramId);
                    newUserDiagram.setCreator(empNum);
                    newUserDiagram.setUpdateBy(empNum);
                    newUserDiagram.setCreateTime(tsnow);
                    newUserDiagram.setUpdateTime(tsnow);
                    newUserDiagram.setLangResVer(langResName);
                    this.gdao.save(newUserDiagram);
                    
                    //子流程
                    List<BpmProcessUserDiagram> subDiagrams = getSubDiagrams(newUserDiagram.getSnapshotUid(), "messages_zh_CN");
                    // Sub-diagrams always come from the "messages_zh_CN" version under the copied
                    // snapshotUid, even when the main source diagram was the blank-language one.
                    for (BpmProcessUserDiagram subdiag : subDiagrams) {
                        BpmProcessUserDiagram newSubDiagram = new BpmProcessUserDiagram();
                        BeanUtils.copyProperties(subdiag, newSubDiagram, new String[] { "diagramId" });
                        newSubDiagram.setDiagramId("procdiagid:" + UUID.randomUUID().toString());
                        newSubDiagram.setCreator(empNum);
                        newSubDiagram.setUpdateBy(empNum);
                        newSubDiagram.setCreateTime(tsnow);
                        newSubDiagram.setUpdateTime(tsnow);
                        newSubDiagram.setLangResVer(langResName);
                        
                        this.gdao.save(newSubDiagram);
                    }
                }
                else {
                    sbufError.append("没有找到缺省快照流程图！");
                }
            }
            else {
                sbufError.append("没有找到缺省快照流程图！");
            }
        }
        else {
            sbufError.append("流程快照元数据ID为空！");
        }
        
        // A non-empty id means success. An empty one means sbufError now explains why.
        return newDiagramId;
    }
    
    /**
     * 
     * @Description 删除diagramIds流程图（不包括语言版本是中文的流程图）
     * @param diagramIds
     * @return 删除流程图数量
     */
    public int deleteDiagramLangVer(List<String> diagramIds) {
        // Chinese versions, compared ignoring case, are protected. Blank-language versions can
        // still be deleted. The returned count includes main diagrams only, not their
        // sub-diagrams.
        int delcount = 0;
        for(String diagId : diagramIds) {
            BpmProcessUserDiagram diagram = load(diagId);
            if(diagram != null && !"messages_zh_CN".equalsIgnoreCase(diagram.getLangResVer())) {
                // The snapshotUid and language are read before the delete, so the sub-diagram
                // query uses the removed row's values.
                String snapshotUid = diagram.getSnapshotUid();
                String langResVer = diagram.getLangResVer();
                this.gdao.delete(diagram);
                delcount ++;
                List<BpmProcessUserDiagram> subDiagrams = getSubDiagrams(snapshotUid, langResVer);
                this.gdao.delete(subDiagrams);
            }
        }
        
        return delcount;
    }
    
    /**
     * 
     * @Description 更改diagramId流程图的语言资源信息，目前只用于缺省流程图使用，即messages_zh_CN语言资源
     * @param diagramId
     * @param newLangResName
     */
    public void updateDiagramLangResVer(String diagramId, String newLangResName) {
        // Relabels the main diagram and every sub-diagram sharing its snapshotUid and current
        // language. A missing id does nothing.
        BpmProcessUserDiagram dbdiagram = this.gdao.findById(BpmProcessUserDiagram.class, diagramId);
        if (dbdiagram != null) {
            String empNum = (String) SecurityUtils.getSubject().getSession().getAttribute("_currUserNum");
            Timestamp tsnow = new Timestamp(System.currentTimeMillis());
            // Sub-diagrams must be fetched by the old language before dbdiagram is relabelled.
            // Reversing the order would query the new name and leave them unchanged.
            List<BpmProcessUserDiagram> subDiagrams = getSubDiagrams(dbdiagram.getSnapshotUid(), dbdiagram.getLangResVer());
            subDiagrams.forEach(subdiag -> {
                subdiag.setLangResVer(newLangResName);
                subdiag.setUpdateBy(empNum);
                subdiag.setUpdateTime(tsnow);
                this.gdao.update(subdiag);
            });
            dbdiagram.setLangResVer(newLangResName);
            dbdiagram.setUpdateBy(empNum);
            dbdiagram.setUpdateTime(tsnow);
            this.gdao.update(dbdiagram);
        }
    }
    
    /**
     * 
     * @Description 通过流程快照id，流程语言资源id获取子流程快照列表
     * @param snapshotUid
     * @param langResVer
     * @return
     */
    public List<BpmProcessUserDiagram> getSubDiagrams(String snapshotUid, String langResVer) {
        // Matches the exact language and only rows that have a parentNodeBpdId, that is,
        // sub-process diagrams.
        String hql = "from BpmProcessUserDiagram where snapshotUid=? and langResVer=? and (parentNodeBpdId is not null) ";

        List<BpmProcessUserDiagram> subDiagrams = gdao.queryHQL(hql, snapshotUid, langResVer);
        return subDiagrams;
    }
    
    /**
     * 
     * @Description 子流程图于父流程图的别名称，从子流程一级一级获取
     * @param processAppId
     * @param bpdId
     * @param snapshotId
     * @return
     */
    private String getSubProcessName(String processAppId, String bpdId, String snapshotId) {
        // Walks up the parent activities recursively, appending "--->name" at each level. Example:
        // activity B has parent A, A's parent is "0", and A's process snapshot is named "Order
        // v2". Then the call for B recurses to A, A returns "Order v2--->A", and B returns "Order
        // v2--->A--->B".
        String altName = "";
        
        BpmActivityMeta parProcessMeta = this.bpmActivityMetaService.getBpmActivityMeta(bpdId, snapshotId);
        if (parProcessMeta != null) {
            String parbpdId = parProcessMeta.getParentActivityBpdId();
            // A parent id of "0" ends the recursion: the activity's own process snapshot supplies
            // the leading name.
            if ("0".equals(parbpdId)) {
                BpmProcessSnapshot parBpdSnapshot = this.bpmProcessSnapshotService.getProcessSnapshotMeta(processAppId, parProcessMeta.getBpdId(), snapshotId);
                if (parBpdSnapshot != null) {
                    altName = parBpdSnapshot.getSnapshotName();
                }
            }
            else {
                altName = getSubProcessName(processAppId, parbpdId, snapshotId);
            }

            // String.valueOf keeps the builder safe. If the top snapshot is missing, altName is ""
            // and the result starts with "--->".
            altName = new StringBuilder(String.valueOf(altName)).append("--->").append(parProcessMeta.getActivityName()).toString();
            
            return altName;
        }
        else { //无子流程，直接获取主流程快照
            // With no activity metadata, bpdId is looked up as a main process. If that snapshot is
            // missing as well, a fixed hint message is returned instead of a name.
            BpmProcessSnapshot parBpdSnapshot = this.bpmProcessSnapshotService.getProcessSnapshotMeta(processAppId , bpdId, snapshotId);
            if (parBpdSnapshot != null) {
                altName = parBpdSnapshot.getSnapshotName();
            }else {
                altName = "请同步环节后再同步流程图";
            }
        }
        
        return altName;
    }
}
