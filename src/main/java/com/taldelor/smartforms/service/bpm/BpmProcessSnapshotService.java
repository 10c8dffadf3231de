/*
 * Manages local configuration records for workflow diagram snapshots on a BPM engine. It pages and
 * queries them, creates and updates them under a one-default-per-diagram rule, and deletes them
 * together with their activity metadata, gateway rules and permission rows. Activity metadata is
 * synced by fetching the engine's visual model and process model over REST and walking the diagram
 * steps, recursing into embedded subprocesses. Export turns database ids into names or codes and
 * writes JSON files with fixed suffixes; import reads those suffixes back from a zip, turns names
 * and codes back into ids and remaps old activity ids to freshly generated ones. A snapshot row is
 * keyed by snapshotId, while its activity rows point back to it through snapshotUid and keep the
 * engine snapshot id in their own snapshotId field.
 */
package com.taldelor.smartforms.service.bpm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taldelor.smartforms.entity.DatBpmGatewayRule;
import com.taldelor.smartforms.entity.DatContentTemplate;
import com.taldelor.smartforms.entity.DatRule;
import com.taldelor.smartforms.entity.DatRuleCondition;
import com.taldelor.smartforms.entity.DetFormBizPanel;
import com.taldelor.smartforms.entity.DetFormDefine;
import com.taldelor.smartforms.entity.OrgDepartment;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.entity.OrgRole;
import com.taldelor.smartforms.entity.SysOptrLog;
import com.taldelor.smartforms.entity.bpm.BpmActivityBizPanel;
import com.taldelor.smartforms.entity.bpm.BpmActivityDefaultPassBy;
import com.taldelor.smartforms.entity.bpm.BpmActivityMeta;
import com.taldelor.smartforms.entity.bpm.BpmAllowRejectActivity;
import com.taldelor.smartforms.entity.bpm.BpmAllowRetakeActivity;
import com.taldelor.smartforms.entity.bpm.BpmEmailNotification;
import com.taldelor.smartforms.entity.bpm.BpmGlobalConfig;
import com.taldelor.smartforms.entity.bpm.BpmProcActyMetaOrganizer;
import com.taldelor.smartforms.entity.bpm.BpmProcessMeta;
import com.taldelor.smartforms.entity.bpm.BpmProcessSnapshot;
import com.taldelor.smartforms.exceptions.SmartformsException;
import com.taldelor.smartforms.exentity.HttpReturnStatus;
import com.taldelor.smartforms.service.BaseDataService;
import com.taldelor.smartforms.service.DatBpmGatewayRuleService;
import com.taldelor.smartforms.service.DatContentTemplateService;
import com.taldelor.smartforms.service.DatRuleConditionService;
import com.taldelor.smartforms.service.DatRuleService;
import com.taldelor.smartforms.service.DetFormBizPanelService;
import com.taldelor.smartforms.service.OrgDepartmentService;
import com.taldelor.smartforms.service.OrgEmployeeService;
import com.taldelor.smartforms.service.OrgRoleService;
import com.taldelor.smartforms.utils.FileUtil;
import com.taldelor.smartforms.utils.HttpRequestUtils;
import com.taldelor.smartforms.utils.UserDialogTagUtils;
import com.taldelor.smartforms.utils.bpm.BpmClientUtils;
import com.taldelor.smartforms.utils.bpm.BpmProcessUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;
import org.w3c.dom.Document;

/**
 * 流程图快照服务
 **/
@Service
public class BpmProcessSnapshotService extends BaseDataService {
    private static final Logger LOG= LoggerFactory.getLogger(BpmProcessSnapshotService.class);

    @Autowired
    private BpmActivityMetaService bpmActivityMetaService;

    @Autowired
    private BpmGlobalConfigService bpmGlobalConfigService;

    private static final long serialVersionUID = 1L;

    @Autowired
    private OrgEmployeeService orgEmployeeService;

    @Autowired
    private BpmProcessMetaService bpmProcessMetaService;

    @Autowired
    private BpmProcessFormMapService bpmProcessFormMapService;

    /**
     * Stores permission and notify-people rows keyed by a snapshot or activity id plus a type
     * string, such as snap_admin, snap_reader or the overtime notify types used below.
     */
    @Autowired
    private BpmProcActyMetaOrganizerService bpmProcActyMetaOrganizerService;

    @Autowired
    private ProcessDiagramService processDiagramService;

    @Autowired
    private BpmActivityDefaultPassByService bpmActivityDefaultPassByService;

    @Autowired
    private BpmEmailNotificationService bpmEmailNotificationService;

    @Autowired
    private OrgRoleService orgRoleService;

    @Autowired
    private OrgDepartmentService orgDepartmentService;

    @Autowired
    private BpmActivityBizPanelService bpmActivityBizPanelService;

    @Autowired
    private DetFormBizPanelService detFormBizPanelService;

    @Autowired
    private DatContentTemplateService datContentTemplateService;

    @Autowired
    private DatBpmGatewayRuleService datBpmGatewayRuleService;

    @Autowired
    private DatRuleService datRuleService;

    @Autowired
    private DatRuleConditionService datRuleConditionService;

    @Autowired
    private BpmAllowRejectActivityService bpmAllowRejectActivityService;

    @Autowired
    private BpmAllowRetakeActivityService bpmAllowRetakeActivityService;

    /**
     * Pages snapshots joined to their process metadata and catalog with raw SQL, returning total
     * and rows. Each non-blank filter adds a case-insensitive contains clause bound as a
     * parameter; for example snapshotName Leave binds %leave% against lower(s.snapshot_name). The
     * count reuses the same FROM and WHERE text and the same parameter list, so the two stay in
     * step only while conditions and params grow together.
     */
    public Map<String,Object> findByPage(int nowPage, int pageSize, String snapshotName,String workflowCode,String bpdName,String cataName) throws Exception{

        String field = " s.snapshot_Id,s.snapshot_name,s.snapshot_bpd_id,s.bpd_Id,s.process_App_Id,m.workflow_Name bpd_name,m.workflow_code,a.cata_name,s.form_path,s.create_time,s.creator,s.update_time,s.update_by ";
        String table = " from BPM_PROCESS_SNAPSHOT s,BPM_PROCESS_META m,BPM_PROCESS_CATA a ";
        // The implicit join needs a matching process meta (same bpd and app id) and a catalog row,
        // so snapshots without them appear in neither the page nor the count.
        String conditions="where s.bpd_Id=m.bpd_Id and s.process_App_Id =m.process_App_Id and m.workflow_cata_id=a.cata_id";
        List<Object> params=new ArrayList<>();
        if(StringUtils.isNotBlank(snapshotName)) {
            conditions +=" and lower(s.snapshot_name) like ?";
            params.add("%" + snapshotName.toLowerCase() + "%");
        }
        if(StringUtils.isNotBlank(workflowCode)) {
            conditions +=" and lower(m.workflow_code) like ?";
            params.add("%" + workflowCode.toLowerCase() + "%");
        }
        if(StringUtils.isNotBlank(bpdName)) {
            conditions +=" and lower(m.workflow_Name) like ?";
            params.add("%" + bpdName.toLowerCase() + "%");
        }
        if(StringUtils.isNotBlank(cataName)) {
            conditions +=" and lower(a.cata_name) like ?";
            params.add("%" + cataName.toLowerCase() + "%");
        }
        // Newest created first; paging is delegated to gdao with nowPage and pageSize as given.
        List<Map<String, Object>> datas = gdao.executeJDBCSqlQuery("select " + field+table
                +conditions+ " order by s.create_time desc", nowPage, pageSize, params);
        long totalNum = gdao.countSql(table + conditions, params);
        // Rows are read by the upper-case labels CREATOR and UPDATE_BY. Display names are added
        // only when the employee lookup succeeds, so a missing user leaves creatorName or
        // updateByName absent. Each row costs two lookups, so a page of 10 rows makes 20.
        for(Map<String, Object> data : datas){
            String creatorId = (String) data.get("CREATOR");
            String updateById = (String) data.get("UPDATE_BY");
            OrgEmployee creator = orgEmployeeService.getUser(creatorId);
            OrgEmployee updateBy = orgEmployeeService.getUser(updateById);
            if (creator != null){
                data.put("creatorName", creator.getNickName());
            }
            if (updateBy != null){
                data.put("updateByName", updateBy.getNickName());
            }
        }
        Map<String,Object> map = new HashMap<>();
        map.put("total",totalNum);
        map.put("rows",datas);
        return map;
    }

    /**
     * Pages snapshots whose processOwner text contains the given employee id in parentheses,
     * optionally filtered by a snapshotName substring, most recently updated first. The same HQL
     * body feeds both the data query and a count(*) query, so both see the same filters.
     */
    public Map<String,Object> processAdmin(int nowPage, int pageSize, String snapshotName,String employeeId)throws Exception{
        String queryHql="from BpmProcessSnapshot where processOwner like :processOwner";
        Long totalNum = 0l;
        boolean hasSnapshotName = StringUtils.isNotBlank(snapshotName);
        if(hasSnapshotName) {
            queryHql += "  and snapshotName like :snapshotName";
        }

        Query dataQuery = gdao.getSession().createQuery(queryHql+" order by updateTime desc");
        Query countQuery = gdao.getSession().createQuery("select count(*) "+queryHql);
        for(Query q : new Query[]{dataQuery, countQuery}){
            // Owner strings hold entries like NameA(E01);NameB(E02);, so binding %(E01)% matches
            // E01 while %(E0)% does not, because the closing parenthesis pins the whole id.
            q.setParameter("processOwner", "%(" + employeeId + ")%");
            if(hasSnapshotName) {
                // Unlike findByPage, nothing is lower-cased here, so case sensitivity follows the
                // database's LIKE behaviour.
                q.setParameter("snapshotName", "%" + snapshotName + "%");
            }
        }
        // The offset is (nowPage-1)*pageSize, clamped at zero: page 3 of size 10 starts at row 20,
        // and page 0 or 1 both start at row 0.
        dataQuery.setFirstResult(Math.max(nowPage - 1, 0) * pageSize);
        dataQuery.setMaxResults(pageSize);
        List<BpmProcessSnapshot> datas = dataQuery.list();
        Object countResult = countQuery.uniqueResult();
        // A null count result is treated as zero; otherwise the Number is widened to long.
        totalNum = countResult == null ? 0l : ((Number) countResult).longValue();
        for(BpmProcessSnapshot bpmProcessSnapshot : datas){
            OrgEmployee creator = orgEmployeeService.getUser(bpmProcessSnapshot.getCreator());
            OrgEmployee updateBy = orgEmployeeService.getUser(bpmProcessSnapshot.getUpdateBy());
            if (creator != null){
                bpmProcessSnapshot.setCreatorName(creator.getNickName());
            }
            if (updateBy != null){
                bpmProcessSnapshot.setUpdateByName(updateBy.getNickName());
            }
        }
        Map<String,Object> map = new HashMap<>();
        map.put("total",totalNum);
        map.put("rows",datas);
        return map;
    }

    /**
     * Assigns a fresh bpm_procsnap-prefixed UUID and a text creation time, then enforces three
     * rules per bpdId and processAppId. A versioned snapshot (non-blank snapshotBpdId) needs the
     * default row (blank snapshotBpdId) to exist already. A second default is refused. A version
     * id may be stored only once. Any snapshotId the caller supplied is overwritten.
     */
    public BpmProcessSnapshot create(BpmProcessSnapshot bpmProcessSnapshot) throws Exception{
        bpmProcessSnapshot.setSnapshotId("bpm_procsnap:" + UUID.randomUUID().toString());
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // snapshotCreateTime is a string in yyyy-MM-dd HH:mm:ss form, separate from the createTime
        // Timestamp that callers such as saveCopySnapshot set.
        bpmProcessSnapshot.setSnapshotCreateTime(df.format(new Date()));
        String hql="from BpmProcessSnapshot where bpdId=? and processAppId=?";
        // Versioned snapshot: the default for the same diagram must already exist, so this queries
        // for a blank snapshotBpdId row and throws when none is found.
        if(StringUtils.isNotBlank(bpmProcessSnapshot.getSnapshotBpdId())){
            hql=hql+" and (snapshotBpdId is null or snapshotBpdId='')";
            List<BpmProcessSnapshot> bpmProcessSnapshots=gdao.queryHQL(hql,bpmProcessSnapshot.getBpdId(),bpmProcessSnapshot.getProcessAppId());
            if(bpmProcessSnapshots.isEmpty()){
                throw new Exception("找不到缺省的流程快照元数据，请先创建缺省流程图快照元数据！");
            }
        }else if(StringUtils.isBlank(bpmProcessSnapshot.getSnapshotBpdId())){
            hql=hql+" and (snapshotBpdId is null or snapshotBpdId='')";
            List<BpmProcessSnapshot> bpmProcessSnapshots=gdao.queryHQL(hql,bpmProcessSnapshot.getBpdId(),bpmProcessSnapshot.getProcessAppId());
            if(!bpmProcessSnapshots.isEmpty()){
                throw new Exception("创建失败，无法重复创建缺省的流程图快照元数据！");
            }
        }
        // Second check for versions: the same snapshotBpdId under the same diagram must not
        // already be stored.
        if(StringUtils.isNotBlank(bpmProcessSnapshot.getSnapshotBpdId())){
            hql="from BpmProcessSnapshot where bpdId=? and processAppId=? and snapshotBpdId=?";
            List<BpmProcessSnapshot> bpmProcessSnapshots=gdao.queryHQL(hql,bpmProcessSnapshot.getBpdId(),bpmProcessSnapshot.getProcessAppId(),bpmProcessSnapshot.getSnapshotBpdId());
            if(!bpmProcessSnapshots.isEmpty()){
              throw new Exception("创建失败，流程图快照ID已存在，无法创建元数据！");
            }
        }
        gdao.save(bpmProcessSnapshot);
        return bpmProcessSnapshot;
    }

    /**
     * Updates an existing snapshot after the same uniqueness checks as create, with its own row
     * excluded. It copies only the listed fields, rebuilds its admin and reader permission rows,
     * and re-points its activity metadata at the new bpd and engine snapshot ids. SLA,
     * notification, owner and reader text fields on the row are not copied here; updateSlaCfg sets
     * those.
     */
    public BpmProcessSnapshot update(BpmProcessSnapshot bpmProcessSnapshot) throws Exception{
        BpmProcessSnapshot processSnapshot = gdao.findById(BpmProcessSnapshot.class,bpmProcessSnapshot.getSnapshotId());
        if ( processSnapshot != null){
            // snapshotId!=? excludes the row being edited, so saving a default snapshot unchanged
            // does not collide with itself.
            String hql="from BpmProcessSnapshot where snapshotId!=? and bpdId=? and processAppId=?";
            if(StringUtils.isBlank(bpmProcessSnapshot.getSnapshotBpdId())){
                hql=hql+" and (snapshotBpdId is null or snapshotBpdId='')";
                List<BpmProcessSnapshot> bpmProcessSnapshots=gdao.queryHQL(hql,bpmProcessSnapshot.getSnapshotId(),bpmProcessSnapshot.getBpdId(),bpmProcessSnapshot.getProcessAppId());
                if(!bpmProcessSnapshots.isEmpty()){
                    throw new Exception("更新失败，已经存在缺省的流程图快照配置！");
                }
            }else {
                hql=hql+" and snapshotBpdId=?";
                List<BpmProcessSnapshot> bpmProcessSnapshots=gdao.queryHQL(hql,bpmProcessSnapshot.getSnapshotId(),bpmProcessSnapshot.getBpdId(),bpmProcessSnapshot.getProcessAppId(),bpmProcessSnapshot.getSnapshotBpdId());
                if(!bpmProcessSnapshots.isEmpty()){
                    throw new Exception("更新失败，流程图快照ID已存在！");
                }
            }
            // Only these fields reach the loaded entity; anything else on the incoming object is
            // ignored.
            processSnapshot.setSnapshotName(bpmProcessSnapshot.getSnapshotName());
            processSnapshot.setBpdId(bpmProcessSnapshot.getBpdId());
            processSnapshot.setSnapshotBpdId(bpmProcessSnapshot.getSnapshotBpdId());
            processSnapshot.setBpdName(bpmProcessSnapshot.getBpdName());
            processSnapshot.setProcessAppId(bpmProcessSnapshot.getProcessAppId());
            processSnapshot.setFormPath(bpmProcessSnapshot.getFormPath());
            processSnapshot.setUpdateBy(bpmProcessSnapshot.getUpdateBy());
            processSnapshot.setUpdateTime(bpmProcessSnapshot.getUpdateTime());
            processSnapshot.setRedoWithTransfer(bpmProcessSnapshot.getRedoWithTransfer());
            processSnapshot.setTransferAuthorizeAudit(bpmProcessSnapshot.getTransferAuthorizeAudit());
            processSnapshot.setOverSignAuthorizeAudit(bpmProcessSnapshot.getOverSignAuthorizeAudit());
            processSnapshot.setSubBpdShowType(bpmProcessSnapshot.getSubBpdShowType());
            gdao.update(processSnapshot);

            //更新权限
            //更新流程管理权限
            String procOwners=bpmProcessSnapshot.getProcessOwner();
            // Admin rows are replaced wholesale. Every snap_admin row of this snapshot is deleted
            // first, so a blank owner string leaves no admins.
            bpmProcActyMetaOrganizerService.delete(bpmProcessSnapshot.getSnapshotId(), "snap_admin");
            List<BpmProcActyMetaOrganizer> organizerList=new ArrayList<>();
            if(StringUtils.isNotBlank(procOwners)){
                // parseUserSelects turns the dialog text into employees; each one becomes an
                // employee-type organizer keyed by employee number.
                List<OrgEmployee> empOwners=UserDialogTagUtils.parseUserSelects(procOwners);
                for(OrgEmployee emp:empOwners){
                    BpmProcActyMetaOrganizer organizer=new BpmProcActyMetaOrganizer();
                    organizer.setObjectId(emp.getEmpNum());
                    organizer.setObjectType("employee");
                    organizer.setProcActyMetaId(bpmProcessSnapshot.getSnapshotId());
                    organizer.setType("snap_admin");
                    organizerList.add(organizer);
                }
            }
            bpmProcActyMetaOrganizerService.create(organizerList);
            // The list is reused for readers, so it must be emptied here; otherwise the admin
            // organizers would be passed to create a second time in the reader step.
            organizerList.clear();
            //更新流程查看权限
            String procReaders=bpmProcessSnapshot.getProcessReader();
            // Reader rows follow the same delete-then-recreate pattern, with type snap_reader.
            bpmProcActyMetaOrganizerService.delete(bpmProcessSnapshot.getSnapshotId(), "snap_reader");
            if(StringUtils.isNotBlank(procReaders)) {
                List<OrgEmployee> empReaders=UserDialogTagUtils.parseUserSelects(procReaders);
                for (OrgEmployee emp : empReaders) {
                    BpmProcActyMetaOrganizer organizer = new BpmProcActyMetaOrganizer();
                    organizer.setObjectId(emp.getEmpNum());
                    organizer.setObjectType("employee");
                    organizer.setProcActyMetaId(bpmProcessSnapshot.getSnapshotId());
                    organizer.setType("snap_reader");
                    organizerList.add(organizer);
                }
            }
            bpmProcActyMetaOrganizerService.create(organizerList);

            // Activity rows belong to this snapshot through snapshotUid. Their bpdId and
            // snapshotId are overwritten with the edited bpdId and snapshotBpdId so they match the
            // saved record.
            hql="from BpmActivityMeta where snapshotUid=?";
            List<BpmActivityMeta> actymetas=gdao.queryHQL(hql,bpmProcessSnapshot.getSnapshotId());
            if(!actymetas.isEmpty()){
                // One timestamp is shared by every updated activity row.
                Timestamp tsnow=new Timestamp(System.currentTimeMillis());
                for(BpmActivityMeta ameta:actymetas){
                    ameta.setBpdId(bpmProcessSnapshot.getBpdId());
                    ameta.setSnapshotId(bpmProcessSnapshot.getSnapshotBpdId());
                    ameta.setUpdateTime(tsnow);
                    ameta.setUpdateBy(bpmProcessSnapshot.getUpdateBy());
                }
                gdao.update(actymetas);
            }
            return processSnapshot;
        }else {
            // For an unknown snapshotId nothing is changed and the caller gets an exception.
            throw new Exception("更新失败,查询不到该流程快照");
        }
    }

    /**
     * Applies SLA and notification settings from a JSON string keyed by processSnapshotId. Text
     * fields are copied as they are, and missing keys become null. The four numeric fields are
     * parsed, with blank meaning null; non-numeric text throws NumberFormatException before
     * anything is saved. Blank input does nothing.
     */
    public void updateSlaCfg(String slaCfg){
        if(StringUtils.isNotBlank(slaCfg)){
            JSONObject obj = JSON.parseObject(slaCfg,JSONObject.class);
            String processSnapshotId = obj.getString("processSnapshotId");
            BpmProcessSnapshot processSnaps = this.getSnapshotById(processSnapshotId);
            // getSnapshotById returns an empty placeholder instead of null, so a blank snapshotId
            // here means there is no such row and the JSON is ignored.
            if (StringUtils.isNotBlank(processSnaps.getSnapshotId())) {
                processSnaps.setOvertimeNotifyIsLoop(obj.getString("overtimeNotifyIsLoop"));
                processSnaps.setOvertimeTemplateId(obj.getString("overtimeTemplateId"));
                processSnaps.setLoopNotifyEvent(obj.getString("loopNotifyEvent"));
                processSnaps.setLoopStartTimeUnit(obj.getString("loopStartTimeUnit"));
                // Reader and owner text come from the _num keys; this is the processOwner text
                // that processAdmin and isWorkflowAdmin later match against.
                processSnaps.setProcessReader(obj.getString("processReader_num"));
                processSnaps.setProcessOwner(obj.getString("processOwner_num"));
                processSnaps.setOvertimeNotifyEvent(obj.getString("overtimeNotifyEvent"));
                processSnaps.setLoopTimeUnit(obj.getString("loopTimeUnit"));
                processSnaps.setOvertimeLoopTplId(obj.getString("overtimeLoopTplId"));
                processSnaps.setInstanceRuntimeUnit(obj.getString("instanceRuntimeUnit"));
                processSnaps.setCreatorRemindTplId(obj.getString("creatorRemindTplId"));
                processSnaps.setInstanceEndEvent(obj.getString("instanceEndEvent"));
                processSnaps.setInstanceStartEvent(obj.getString("instanceStartEvent"));
                processSnaps.setPushMsgEvent(obj.getString("pushMsgEvent"));
                String loopStartTimeSpan = obj.getString("loopStartTimeSpan");
                if(StringUtils.isNotBlank(loopStartTimeSpan)){
                    // Example: loopStartTimeSpan 30 stores 30, an empty string stores null, and
                    // 1.5 throws because Integer.parseInt accepts no decimals.
                    processSnaps.setLoopStartTimeSpan(Integer.parseInt(loopStartTimeSpan));
                }else{
                    processSnaps.setLoopStartTimeSpan(null);
                }
                String instanceRuntime = obj.getString("instanceRuntime");
                if(StringUtils.isNotBlank(instanceRuntime)){
                    processSnaps.setInstanceRuntime(Integer.parseInt(instanceRuntime));
                }else{
                    processSnaps.setInstanceRuntime(null);
                }
                String instanceCostPrehour = obj.getString("instanceCostPrehour");
                if(StringUtils.isNotBlank(instanceCostPrehour)){
                    // Only the cost per hour accepts decimals, since it is parsed as a double.
                    processSnaps.setInstanceCostPrehour(Double.parseDouble(instanceCostPrehour));
                }else {
                    processSnaps.setInstanceCostPrehour(null);
                }
                String loopTimeSpan = obj.getString("loopTimeSpan");
                if(StringUtils.isNotBlank(loopTimeSpan)){
                    processSnaps.setLoopTimeSpan(Integer.parseInt(loopTimeSpan));
                }else{
                    processSnaps.setLoopTimeSpan(null);
                }
                gdao.update(processSnaps);
                // After saving, the overtime and loop-overtime notify people are replaced through
                // the organizer service. The P, R and D id strings are passed in the same order
                // that saveImportNitfyData uses for accounts, roles and departments.
                bpmProcActyMetaOrganizerService.updateOTNotifyPeo(processSnaps.getSnapshotId(),obj.getString("overtimeNotifyPeoplePId"),obj.getString("overtimeNotifyPeopleRId"),obj.getString("overtimeNotifyPeopleDId"),"snap_overtimeNotifyPeople");
                bpmProcActyMetaOrganizerService.updateOTNotifyPeo(processSnaps.getSnapshotId(),obj.getString("overtimeLoopNotifyPeoplePId"),obj.getString("overtimeLoopNotifyPeopleRId"),obj.getString("overtimeLoopNotifyPeopleDId"),"snap_overtimeLoopNotifyPeople");
            }
        }
    }


    /**
     * 删除流程图快照
     * @param snapshotIds
     */
    public void delete(List<String> snapshotIds) throws Exception{
        // For each id, the activity list is fetched before the snapshot row is deleted, because
        // getAllActivityMeta needs the snapshot's ids; unknown ids are skipped.
        for(String snapshotId : snapshotIds){
            BpmProcessSnapshot bpmProcessSnapshot = gdao.findById(BpmProcessSnapshot.class,snapshotId);
            if(bpmProcessSnapshot != null){
                //删除节点
                List<BpmActivityMeta> bpmActivityMetas = bpmActivityMetaService.getAllActivityMeta(bpmProcessSnapshot.getSnapshotId(),bpmProcessSnapshot.getBpdId(),bpmProcessSnapshot.getSnapshotBpdId());

                //删除流程图快照元数据
                gdao.delete(bpmProcessSnapshot);

                // Gateway cleanup deletes the rule links of each gateway. Their DatRule and
                // condition ids are gathered into sets, so a rule shared by several gateways is
                // loaded and deleted only once.
                if(!bpmActivityMetas.isEmpty()){
                    List<BpmActivityMeta> gatewayMetas = bpmActivityMetas.stream().filter(acty->"gateway".equals(acty.getType())).collect(Collectors.toList());
                    if(!CollectionUtils.isEmpty(gatewayMetas)){
                        Set<String> datRuleIdSet = new HashSet<>();
                        Set<String> datRuleCondIdSet = new HashSet<>();
                        for(BpmActivityMeta gwmeta : gatewayMetas){
                            List<DatBpmGatewayRule> gwrules = datBpmGatewayRuleService.listAll(gwmeta.getActivityId());
                            gwrules.forEach(rule->{
                                if(StringUtils.isNotBlank(rule.getDatRuleId())){
                                    datRuleIdSet.add(rule.getDatRuleId());
                                }
                                if(StringUtils.isNotBlank(rule.getRuleConditionId())){
                                    datRuleCondIdSet.add(rule.getRuleConditionId());
                                }
                            });
                            gdao.delete(gwrules);
                        }
                        // Rules and conditions are deleted only after all gateway links are gone;
                        // ids that no longer resolve are skipped.
                        for(String id : datRuleIdSet){
                            DatRule datrule = datRuleService.getDatRuleById(id);
                            if(datrule != null){
                                gdao.delete(datrule);
                            }
                        }
                        for(String id : datRuleCondIdSet){
                            DatRuleCondition rulecond = datRuleConditionService.load(id);
                            if(rulecond != null){
                                gdao.delete(rulecond);
                            }
                        }
                    }
                    // For each activity, its allow-reject, allow-retake and business-panel rows
                    // are removed before the activity rows themselves.
                    bpmActivityMetas.forEach(acty->{
                        //删除允许打回
                        List<BpmAllowRejectActivity> allowRejects = bpmAllowRejectActivityService.getAllowRejectActivity(acty.getActivityId());
                        gdao.delete(allowRejects);
                        //删除允许重取
                        List<BpmAllowRetakeActivity> allowRetakes = bpmAllowRetakeActivityService.listAllByActivityId(acty.getActivityId());
                        gdao.delete(allowRetakes);
                        //删除业务面板
                        List<BpmActivityBizPanel> activityBizPanels = bpmActivityBizPanelService.getByActivityId(acty.getActivityId());
                        gdao.delete(activityBizPanels);
                    });
                    //全部删除查询到对应流程的节点
                    gdao.delete(bpmActivityMetas);
                }
            }
        }
    }

    /**
     * 根据流程图快照ID,查询流程图
     * @param snapshotId
     * @return
     */
    public BpmProcessSnapshot getSnapshotById(String snapshotId){
        // Never returns null: a missing id yields a new empty entity, which callers detect by its
        // blank snapshotId.
        BpmProcessSnapshot bpmProcessSnapshot = gdao.findById(BpmProcessSnapshot.class,snapshotId);
        if(bpmProcessSnapshot == null){
            bpmProcessSnapshot = new BpmProcessSnapshot();
        }
        return bpmProcessSnapshot;
    }


    /**
     * 根据快照ID获取流程对应的表单定义
     * @return
     */
    public DetFormDefine  getDetFormDefine(String snapshotId){
        // Starts with an empty form definition. It is returned unchanged when bpdId is null or no
        // process meta matches; otherwise the form mapped to the meta's workflow code is returned.
        DetFormDefine detFormDefine=new DetFormDefine();
        BpmProcessSnapshot bpmProcessSnapshot=this.getSnapshotById(snapshotId);
        String processAppId=bpmProcessSnapshot.getProcessAppId();
        String bpdId=bpmProcessSnapshot.getBpdId();
        if(bpdId!=null){
            BpmProcessMeta processMeta=bpmProcessMetaService.getBpmProcessMeta(processAppId,bpdId);
            if(processMeta!=null){
                detFormDefine=bpmProcessFormMapService.getDetFormDefine(processMeta.getWorkflowCode());
            }
        }
        return  detFormDefine;
    }


    /**
     * 获取视觉模型，以便设置活动节点视觉模型ID
     * @return
     */
    public JSONArray processVisualModel(HttpServletRequest request, String bpdId, String snapshotId, String processAppId){
        // Fetches the engine's visual model items for a diagram. Always returns a non-null array,
        // which is empty when the response is blank, its status is not 200, or it lacks
        // data.items.
        JSONArray results= new JSONArray();
        BpmGlobalConfig gcfg= bpmGlobalConfigService.getFirstActConfig();
        String host = gcfg.getBpmServerHost();
        // A trailing slash is added only if missing, so host and path join with exactly one slash.
        host = host.endsWith("/") ? host : host + "/";

        String url = host +"rest/bpm/wle/v1/visual/processModel/{0}?{1}";
        String params= "projectId="+ processAppId;
        if(StringUtils.isNotBlank(snapshotId)){
            params = params + "&snapshotId=" + snapshotId;
        }
        // MessageFormat fills {0} with bpdId and {1} with the query. For example, BPD1, APP1 and
        // SNAP1 give rest/bpm/wle/v1/visual/processModel/BPD1?projectId=APP1&snapshotId=SNAP1
        // after the host; a blank snapshotId drops that parameter.
        url = MessageFormat.format(url,bpdId,params);

        Map<String,Object> pmap= new HashMap<>();
        BpmClientUtils bc=new BpmClientUtils(gcfg, true);
        HttpReturnStatus result = bc.doGet(request,url, pmap);
        if (StringUtils.isNotBlank(result.getMsg())) {
            JSONObject datas=(JSONObject) JSON.parse(result.getMsg());
            // The status is compared as text, and getString renders a numeric 200 as "200", so
            // either JSON form matches.
            if("200".equalsIgnoreCase(datas.getString("status"))){
                JSONObject data=datas.getJSONObject("data");
                if(data!=null){
                    results=data.getJSONArray("items");

                }
            }
        }
        // getJSONArray returns null when items is absent, hence the reset to an empty array.
        if(results==null){
            results= new JSONArray();
        }
        return  results;
    }


    /**
     * 运行流程图模型解析
     * @param request
     * @param bpdId
     * @param snapshotId
     * @param processAppId
     */
    public void processModel(HttpServletRequest request, String bpdId, String snapshotId, String processAppId, String bpmProcessSnapshotId){
        // Syncs activity metadata for one snapshot. The visual model is fetched first because the
        // parsers read each step's type, loop type, task type and poId from it. The process
        // model's data.Diagram is then parsed. Nothing is parsed when the response is blank or
        // lacks data or Diagram.
        JSONArray visualModelData = this.processVisualModel(request,bpdId,snapshotId,processAppId);
        BpmGlobalConfig gcfg= bpmGlobalConfigService.getFirstActConfig();
        String host = gcfg.getBpmServerHost();
        host = host.endsWith("/") ? host : host + "/";

        String url = host +"rest/bpm/wle/v1/processModel/{0}?{1}";
        // This endpoint takes processAppId, while the visual one takes projectId, for the same
        // application id.
        String params= "processAppId="+ processAppId;
        if(StringUtils.isNotBlank(snapshotId)){
            params = params + "&snapshotId=" + snapshotId;
        }
        url = MessageFormat.format(url,bpdId,params);

        Map<String,Object> pmap=new HashMap<>();
        BpmClientUtils bc=new BpmClientUtils(gcfg, true);
        HttpReturnStatus result = bc.doGet(request,url, pmap);
        if(StringUtils.isNotBlank(result.getMsg())){
            JSONObject datas=(JSONObject) JSON.parse(result.getMsg());
            if(datas.containsKey("data")){
                JSONObject data=datas.getJSONObject("data");
                if(data.containsKey("Diagram")){
                    JSONObject diagram = data.getJSONObject("Diagram");
                    // bpmProcessSnapshotId is the local snapshot row id, distinct from snapshotId,
                    // which is the engine's snapshot id.
                    parseDiagram(request,diagram,snapshotId,bpdId,visualModelData,processAppId,bpmProcessSnapshotId);
                }
            }
        }
    }

    /**
     * 获取活动节点没有任务ID的节点信息，直接将节点ID转成活动节点元数据ID
     * @param diagram
     * @param snapshotId
     * @param bpdId
     * @param processAppId
     */
    public void parseDiagram(HttpServletRequest request,JSONObject diagram,String snapshotId,String bpdId,JSONArray visualModelData,String processAppId, String bpmProcessSnapshotId){
        // Builds the new activity list from the top-level steps, then reconciles it with the rows
        // already stored under the local snapshot. Matching rows are updated in place, new ones
        // are saved, and stored rows with no match are deleted.
        List<BpmActivityMeta> newActivityMetas=new ArrayList<>();
        if(diagram.containsKey("step")) {
            JSONArray step = diagram.getJSONArray("step");
            for (int i = 0; i < step.size(); i++) {
                newActivityMetas.addAll(parseActivityMeta(request,step.getJSONObject(i), snapshotId, bpdId, visualModelData, processAppId, bpmProcessSnapshotId));
            }
        }
       //判断已经存在的活动节点数据与新获取的进行比对
        String hql="from BpmActivityMeta where snapshotUid=?";
        List<BpmActivityMeta> oldActivityMetas=gdao.queryHQL(hql,bpmProcessSnapshotId);
        List<BpmActivityMeta> delActivityMetas=new ArrayList<>();
        // delActivityMetas starts as every stored row. A row leaves it as soon as any new activity
        // shares its activityBpdId, ignoring case, so only activities gone from the diagram remain
        // for deletion.
        delActivityMetas.addAll(oldActivityMetas);
        for(BpmActivityMeta newMeta:newActivityMetas){
            String bpdid=newMeta.getActivityBpdId();
            for(int i=0;i<oldActivityMetas.size();i++){
                BpmActivityMeta oldMeta=oldActivityMetas.get(i);
                if(bpdid.equalsIgnoreCase(oldMeta.getActivityBpdId())){
                   delActivityMetas.remove(oldMeta);
                }
            }
            // Each new activity is looked up by snapshotUid and exact activityBpdId; when several
            // rows match, only the first is updated.
            String activityMetaHql="from BpmActivityMeta where snapshotUid=? and activityBpdId=?";
            List<BpmActivityMeta> bpmActivityMetaExist=gdao.queryHQL(activityMetaHql,bpmProcessSnapshotId,bpdid);
            if(bpmActivityMetaExist.isEmpty()){
                gdao.save(newMeta);
            }else{
                // Only structural fields from the engine are copied. The stored activityId and any
                // configuration kept on the row, such as owners and templates, survive a resync.
                BpmActivityMeta bpmActivityMeta=bpmActivityMetaExist.get(0);
                bpmActivityMeta.setSnapshotId(newMeta.getSnapshotId());
                bpmActivityMeta.setBpdId(newMeta.getBpdId());
                bpmActivityMeta.setActivityName(newMeta.getActivityName());
                bpmActivityMeta.setType(newMeta.getType());
                bpmActivityMeta.setActivityType(newMeta.getActivityType());
                bpmActivityMeta.setActivityTo(newMeta.getActivityTo());
                bpmActivityMeta.setParentActivityBpdId(newMeta.getParentActivityBpdId());
                bpmActivityMeta.setExternalID(newMeta.getExternalID());
                bpmActivityMeta.setBpmTaskType(newMeta.getBpmTaskType());
                bpmActivityMeta.setLoopType(newMeta.getLoopType());
                bpmActivityMeta.setMiOrder(newMeta.getMiOrder());
                bpmActivityMeta.setHandleSignType(newMeta.getHandleSignType());
                bpmActivityMeta.setPoId(newMeta.getPoId());
                bpmActivityMeta.setDeepLevel(newMeta.getDeepLevel());
                gdao.update(bpmActivityMeta);
            }
        }
        //处理已经删除的活动节点数据
        if(!delActivityMetas.isEmpty()){
            // Deletion runs last, after all saves and updates.
            gdao.delete(delActivityMetas);
        }
    }

    /**
     * 解析子流程内部的活动节点
     * @param snapshotId
     * @param bpdId
     * @param parentPoId
     * @param parentTaskId
     * @param parentDiagram
     * @param bpmProcessSnapshotId
     * @param deepLevel
     * @return
     */
    public List<BpmActivityMeta> paraseSubProcess(HttpServletRequest request,String processAppId, String snapshotId, String bpdId, String parentPoId, String parentTaskId,JSONObject parentDiagram,String bpmProcessSnapshotId,Integer deepLevel){
        List<BpmActivityMeta> subBpmActivityMetas=new ArrayList<>();
        //每一个子流程都需要单独获取他的运行模型，不能和主流程共同使用一个运行模型
        JSONArray visualModelData=processVisualModel(request, parentPoId, snapshotId, processAppId);
        if(parentDiagram.containsKey("step")) {
            JSONArray stepArray = parentDiagram.getJSONArray("step");
            for (int i = 0; i < stepArray.size(); i++) {
                JSONObject step=stepArray.getJSONObject(i);
                String type = step.getString("type");
                String activityType = step.getString("activityType");
                String id = step.getString("ID");
                String name = step.getString("name");
                String activityTo = "";
                String externalID = null;
                String loopType = null;
                String bpmTaskType = null;
                String miOrder= null;
                //获取下一节点
                JSONArray lines = step.getJSONArray("lines");
                // Targets of outgoing lines are joined with commas: lines to A and B build A,B,
                // after the last comma is trimmed. With no lines array the value stays empty.
                if (lines != null) {
                    for (Object obj : lines) {
                        JSONObject tmp = (JSONObject) obj;
                        activityTo += (tmp.getString("to") + ",");
                    }

                    if (activityTo.indexOf(",") > 0) {
                        activityTo = activityTo.substring(0, activityTo.length() - 1);
                    }
                }
                //判断活动类型,如果是子流程类型，则获取父流程ID
                if ("activity".equals(type)) {
                    // The poId search has no break, so if several visual items share the id the
                    // last one wins; it stays empty when none matches.
                    if ("subProcess".equals(activityType)) {
                        String poId_tmp = "";
                        for (Object obj : visualModelData) {
                            JSONObject tmp = (JSONObject) obj;
                            if (id.equals(tmp.getString("id"))) {
                                poId_tmp = tmp.getString("poId");
                            }
                        }
                        if (step.containsKey("diagram")) {
                            JSONObject diagram_tmp = step.getJSONObject("diagram");
                            // Recursion passes this step's id as the new parent and deepLevel+1.
                            // Steps inside a top-level subprocess get 1, and steps one subprocess
                            // deeper get 2.
                            List<BpmActivityMeta> subActivityMetas = paraseSubProcess(request,processAppId, snapshotId, bpdId, poId_tmp, id, diagram_tmp,bpmProcessSnapshotId,deepLevel+1);
                            subBpmActivityMetas.addAll(subActivityMetas);
                        }
                    } else if("subBpd".equals(activityType)){
                        externalID = step.getString("externalID");
                    }
                }
                //获取该活动节点的视觉模型任务ID
                for(Object obj:visualModelData){
                    // This lookup runs after the subprocess branch because it overwrites
                    // activityType with the visual type, and it stops at the first matching id.
                    JSONObject tmp= (JSONObject) obj;
                    if(id.equals(tmp.getString("id"))){
                        activityType=tmp.getString("type");
                        loopType=tmp.getString("loopType");
                        bpmTaskType=tmp.getString("bpmn2TaskType");
                        miOrder=tmp.getString("MIOrdering");
                        break;
                    }
                }
                //添加活动节点元数据信息
                try {
                    BpmActivityMeta tmp = bpmActivityMetaService.getBpmActivityMeta(id,name,snapshotId,bpdId,type,activityType,parentTaskId,activityTo,externalID,loopType,bpmTaskType, bpmProcessSnapshotId,miOrder,deepLevel);
                    subBpmActivityMetas.add(tmp);
                }catch (Exception e){
                    LOG.error(e.getMessage(),e);
                    // Wrapping the failure unchecked aborts the whole parse instead of returning a
                    // partial list.
                    throw new RuntimeException(e);
                }
            }
            return  subBpmActivityMetas;
        }
        return subBpmActivityMetas;
    }

    /**
     * Converts one top-level step into activity rows: the step itself with parent 0 and deepLevel
     * 0, preceded by all rows of its embedded subprocess if it is one. It follows the same steps
     * as paraseSubProcess but reuses the caller's visual model instead of fetching one.
     */
    public List<BpmActivityMeta> parseActivityMeta(HttpServletRequest request,JSONObject step,String snapshotId,String bpdId,JSONArray visualModelData,String processAppId, String bpmProcessSnapshotId){
        List<BpmActivityMeta> bpmActivityMetas=new ArrayList<>();
        String type = step.getString("type");
        String activityType = step.getString("activityType");
        String id = step.getString("ID");
        String name = step.getString("name");
        String activityTo = "";
        String externalID = null;
        String loopType = null;
        String bpmTaskType = null;
        String miOrder= null;
        //获取下一节点
        JSONArray lines = step.getJSONArray("lines");
        if (lines != null) {
            for (Object obj : lines) {
                JSONObject tmp = (JSONObject) obj;
                activityTo += (tmp.getString("to") + ",");
            }

            if (activityTo.indexOf(",") > 0) {
                activityTo = activityTo.substring(0, activityTo.length() - 1);
            }
        }
        //判断活动类型,如果是子流程类型，则获取父流程ID
        if ("activity".equals(type)) {
            if ("subProcess".equals(activityType)) {
                String poId = "";
                for (Object obj : visualModelData) {
                    JSONObject tmp = (JSONObject) obj;
                    if (id.equals(tmp.getString("id"))) {
                        poId = tmp.getString("poId");
                    }
                }
                if (step.containsKey("diagram")) {
                    JSONObject diagram = step.getJSONObject("diagram");
                    // Nested parsing starts at deepLevel 1, with this step's id as parent.
                    List<BpmActivityMeta> subBpmActivityMetas  = paraseSubProcess( request,processAppId, snapshotId, bpdId, poId, id, diagram,bpmProcessSnapshotId,1);
                    // Every descendant row, at any depth, gets this top-level subprocess's poId,
                    // replacing whatever poId it had.
                    for(BpmActivityMeta actyMeta : subBpmActivityMetas){
                        actyMeta.setPoId(poId);
                    }
                    bpmActivityMetas.addAll(subBpmActivityMetas);
                }
            }else if("subBpd".equals(activityType)){
                externalID = step.getString("externalID");
            }
        }
        //获取该活动节点的视觉模型任务ID
        for(Object obj:visualModelData){
            JSONObject tmp= (JSONObject) obj;
            if(id.equals(tmp.getString("id"))){
                activityType=tmp.getString("type");
                loopType=tmp.getString("loopType");
                bpmTaskType=tmp.getString("bpmn2TaskType");
                miOrder=tmp.getString("MIOrdering");
                break;
            }
        }
        //添加活动节点元数据信息
        try {
            // Top-level rows use 0 as both parent task id and deep level.
            BpmActivityMeta tmp = bpmActivityMetaService.getBpmActivityMeta(id,name,snapshotId,bpdId,type,activityType,"0",activityTo,externalID,loopType,bpmTaskType, bpmProcessSnapshotId,miOrder,0);
            bpmActivityMetas.add(tmp);
        }catch (Exception e){
            LOG.error(e.getMessage(),e);
            throw new RuntimeException(e);
        }
        return bpmActivityMetas;

    }

    /**
     * Resyncs activity metadata for each listed local snapshot id, passing its snapshotBpdId as
     * the engine snapshot. A failure on one snapshot is logged and the loop moves on; unknown ids
     * are skipped.
     */
    public void startSysncActivityMeta(HttpServletRequest request,List<String> snapshotIds){
        for(String snapshotId : snapshotIds){
            BpmProcessSnapshot processSnapshot = gdao.findById(BpmProcessSnapshot.class,snapshotId);
            if(processSnapshot != null){
                try {
                    this.processModel(request, processSnapshot.getBpdId(), processSnapshot.getSnapshotBpdId(), processSnapshot.getProcessAppId(), processSnapshot.getSnapshotId());
                }catch (Exception e){
                    LOG.error(e.getMessage(),e);
                }
            }
        }
    }

    /**
     * 查找流程快照元数据信息
     * @param procAppId
     * @param bpdId
     * @return
     */
    public List<BpmProcessSnapshot> getProcessSnapshotMeta(String procAppId, String bpdId){
        // Returns every snapshot row of the diagram, default and versioned alike.
        String hql="from BpmProcessSnapshot where processAppId=? and bpdId=?";
        List<BpmProcessSnapshot> snapshots=gdao.queryHQL(hql,procAppId,bpdId);
        return snapshots;
    }

    /**
     * 获取缺省的流程快照配置信息
     * @param procAppId
     * @param bpdId
     * @return
     */
    public BpmProcessSnapshot getLastProcessSnapshot(String procAppId, String bpdId){
        // Returns the default row (blank snapshotBpdId) for the diagram, the first one if there
        // are several, or null.
        List<BpmProcessSnapshot> bpmProcessSnapshots = gdao.queryHQL("from BpmProcessSnapshot where bpdId=? and processAppId=? and  (snapshotBpdId is null or snapshotBpdId='')",bpdId,procAppId);
        if(bpmProcessSnapshots.isEmpty()){
            return null;
        }
        return bpmProcessSnapshots.get(0);
    }

    /**
     * 获取流程图快照配置信息
     * @param procAppId
     * @param bpdId
     * @return
     */
    public BpmProcessSnapshot getProcessSnapshotMeta(String procAppId, String bpdId, String snapshotBpdId){
        // Resolves the configuration that applies to an engine snapshot: an exact snapshotBpdId
        // match if one exists, otherwise the diagram's default row. A blank snapshotBpdId goes
        // straight to the default. For example, version V2 with no row of its own falls back to
        // the default. Returns the first row found, or null.
        BpmProcessSnapshot resultSnapshot=null;
        String hql="from BpmProcessSnapshot where processAppId=? and bpdId=? ";
        List<BpmProcessSnapshot> snapshotList=new ArrayList<>();
        if(StringUtils.isNotBlank(snapshotBpdId)){
            hql=hql+" and snapshotBpdId=?";
            snapshotList=gdao.queryHQL(hql,procAppId,bpdId,snapshotBpdId);
            if(snapshotList.isEmpty()){
                //获取缺省的流程快照配置
                hql="from BpmProcessSnapshot where processAppId=? and bpdId=?  and (snapshotBpdId is null or snapshotBpdId='')";
                snapshotList=gdao.queryHQL(hql,procAppId,bpdId);
            }
        }else {
            hql=hql+" and (snapshotBpdId is null or snapshotBpdId='')";
            snapshotList=gdao.queryHQL(hql,procAppId,bpdId);
        }
        if(!snapshotList.isEmpty()){
            resultSnapshot=snapshotList.get(0);
        }
        return resultSnapshot;
    }

    /**
     * 同步视觉模型和流程模型
     * @param request
     * @param snapshotIds
     */
    public void saveVisualProcessModel(HttpServletRequest request,List<String> snapshotIds) throws Exception {
        // Downloads each snapshot's visual model through one BpmProcessUtils client. It stores the
        // model as the top-level diagram, with an empty parent id and the messages_zh_CN resource
        // name, then walks it for subprocess diagrams. An error result or any exception stops the
        // whole batch with an exception; unknown ids are skipped.
        BpmGlobalConfig bpmcfg = bpmGlobalConfigService.getFirstActConfig();
        BpmProcessUtils bpmProcessUtils = new BpmProcessUtils(bpmcfg,true,request.getServletContext());
        for(String snapshotId : snapshotIds){
            BpmProcessSnapshot processSnapshot = gdao.findById(BpmProcessSnapshot.class,snapshotId);
            if(processSnapshot != null){
                 try{
                     HttpReturnStatus instStatus = bpmProcessUtils.getVisualProcessModel(request,processSnapshot.getProcessAppId(),processSnapshot.getBpdId(),processSnapshot.getSnapshotBpdId());
                     if(!BpmClientUtils.isErrorResult(instStatus)){
                         processDiagramService.saveOrUpdateDiagram(processSnapshot.getBpdId(),processSnapshot.getProcessAppId(),processSnapshot.getSnapshotBpdId(), "", instStatus.getMsg(), "messages_zh_CN",snapshotId);
                         saveVisualSubDiagram(request,instStatus.getMsg(),processSnapshot);
                     }else{
                         throw new Exception(instStatus.getMsg());
                     }
                 }catch (Exception e){
                     LOG.error("同步流程图快照发生异常！",e);
                     throw new Exception(e);
                 }
            }
        }
        bpmProcessUtils.closeClient();
    }

    /**
     * 递归遍历预同步模型下面的子模型
     * @param diagramMsg
     * @param bpmSnapshot
     */
    public void saveVisualSubDiagram(HttpServletRequest request,String diagramMsg,BpmProcessSnapshot bpmSnapshot){
        // Recursively stores the visual model of every embedded subprocess found in diagramMsg,
        // keyed by poId and the enclosing activity id, under the same engine and local snapshot.
        // Only items of type activity with bpmn2TaskType SubProcess qualify. Error results are
        // skipped, and a SmartformsException from saving is logged so the remaining items still
        // run. Each call opens its own client and closes it at the end.
        BpmGlobalConfig bpmcfg = bpmGlobalConfigService.getFirstActConfig();
        BpmProcessUtils procUtils=new BpmProcessUtils(bpmcfg,true,request.getServletContext());
        JSONObject jsoDiagram = JSON.parseObject(diagramMsg);
        JSONObject jsoDiagramData = jsoDiagram.getJSONObject("data");
        // A null items array simply ends the walk at this level.
        JSONArray jayItems = jsoDiagramData.getJSONArray("items");
        if(jayItems != null){
            for(int i = 0 ; i < jayItems.size();i++){
                JSONObject jsoActivity = jayItems.getJSONObject(i);
                if(jsoActivity.containsKey("bpmn2TaskType")){
                    String id = jsoActivity.getString("id");
                    // Null id and poId become empty strings before they are used as keys.
                    id = id == null ?"" : id;
                    String bpmn2TaskType = jsoActivity.getString("bpmn2TaskType");
                    String type = jsoActivity.getString("type");
                    if("activity".equals(type) && "SubProcess".equals(bpmn2TaskType)){
                        String poId = jsoActivity.getString("poId");
                        poId = poId == null ? "":poId;
                        HttpReturnStatus subDiagramStatus = procUtils.getVisualProcessModel(request,bpmSnapshot.getProcessAppId(),poId,bpmSnapshot.getSnapshotBpdId());
                        if(!BpmClientUtils.isErrorResult(subDiagramStatus)){
                            try {
                                //查找第一层的子元素
                                processDiagramService.saveOrUpdateDiagram(poId, bpmSnapshot.getProcessAppId(), bpmSnapshot.getSnapshotBpdId(), id, subDiagramStatus.getMsg(), "messages_zh_CN",bpmSnapshot.getSnapshotId());
                                // Recursing on the subprocess's own model reaches deeper levels,
                                // so the depth follows the nesting in the engine's data.
                                saveVisualSubDiagram(request,subDiagramStatus.getMsg(),bpmSnapshot);
                            }catch (SmartformsException e){
                                LOG.error("保存子流程快照图发生错误！",e);
                            }
                        }
                    }
                }
            }
        }
        //关闭流程处理连接
        procUtils.closeClient();
    }

    /**
     * 判断是否拥有快照流程的管理员权限
     * @param workflowCode
     * @return
     */
    public boolean isWorkflowAdmin(String workflowCode,String empId,String snapshotBpdId) throws Exception{
        // Resolves the workflow code to its process meta, then to the applicable snapshot (the
        // version, or the default through getProcessSnapshotMeta), and checks whether empId
        // appears as an owner id. A missing meta or snapshot throws SmartformsException.
        BpmProcessMeta bpmProcessMeta=bpmProcessMetaService.getBpmProcessMetaByCode(workflowCode);
        if(bpmProcessMeta==null){
            throw new SmartformsException("无法根据流程编码:"+workflowCode+" 获取流程信息");
        }
        String procAppId=bpmProcessMeta.getProcessAppId();
        String bpdId=bpmProcessMeta.getBpdId();
        BpmProcessSnapshot bpmProcessSnapshot=this.getProcessSnapshotMeta(procAppId,bpdId,snapshotBpdId);
        if(bpmProcessSnapshot==null){
            throw new SmartformsException("无法根据流程编码:"+workflowCode+" 获取流程快照信息");
        }

        String processOwner=bpmProcessSnapshot.getProcessOwner();
        if(StringUtils.isNotBlank(processOwner)){
            // Owners are stored as Name(id); entries. NameA(E01);NameB(E02); splits on ); into
            // NameA(E01 and NameB(E02, and the text after the last ( gives E01 and E02 for an
            // exact comparison.
            String[] processOwners=processOwner.split("\\);");
            for(String owner:processOwners){
                owner=owner.substring(owner.lastIndexOf("(")+1,owner.length());
                if(owner.equals(empId)){
                    return  true;
                }
            }
        }
        return  false;
    }


    /**
     * 复制流程图快照配置信息
     * @param sourceSnapshotId
     * @param targetSnapshotBpdId
     * @throws Exception
     */
    public void saveCopySnapshot(String sourceSnapshotId,String targetSnapshotBpdId,String creatorId) throws Exception{
        // Clones a snapshot under a new engine snapshot id. The row is copied through create,
        // which assigns a new snapshotId and requires that the default exists and the target
        // version is unused. Activities are then cloned with fresh ids, together with their
        // business panels, their allow-reject and allow-retake links remapped to the new ids, and
        // their gateway rules with new DatRule and condition rows.
        BpmProcessSnapshot snapshot = getSnapshotById(sourceSnapshotId);
        if(snapshot != null){
            BpmProcessSnapshot copy = new BpmProcessSnapshot();
            // The copied bean still carries the source snapshotId, but create replaces it with a
            // fresh one.
            BeanUtils.copyProperties(snapshot,copy);
            copy.setSnapshotBpdId(targetSnapshotBpdId);
            copy.setCreator(creatorId);
            copy.setUpdateBy(creatorId);
            copy.setUpdateTime(new Timestamp(System.currentTimeMillis()));
            copy.setCreateTime(new Timestamp(System.currentTimeMillis()));
            copy = create(copy);
            //获取流程图快照下所有活动节点
            List<BpmActivityMeta> bpmActivityMetas = bpmActivityMetaService.getAllActivityMeta(snapshot.getSnapshotId(),snapshot.getBpdId(),snapshot.getSnapshotBpdId());
            //存放新旧活动节点
            Map<String,String> cloneActyMetaIdMap = new HashMap<>();
            //节点克隆
            for (BpmActivityMeta bpmActivityMeta : bpmActivityMetas) {
                // Each cloned activity gets a new bpm_actymeta id; the old-to-new map drives every
                // later remapping.
                BpmActivityMeta tmp = new BpmActivityMeta();
                BeanUtils.copyProperties(bpmActivityMeta, tmp);
                //重新赋值节点ID
                String newActyId = "bpm_actymeta:" + UUID.randomUUID().toString();
                tmp.setActivityId(newActyId);
                cloneActyMetaIdMap.put(bpmActivityMeta.getActivityId(), newActyId);
                //重新赋值流程图快照ID
                tmp.setSnapshotUid(copy.getSnapshotId());
                tmp.setSnapshotId(targetSnapshotBpdId);
                tmp.setUpdateTime(new Timestamp(System.currentTimeMillis()));
                tmp.setCreateTime(new Timestamp(System.currentTimeMillis()));
                tmp.setCreator(creatorId);
                tmp.setUpdateBy(creatorId);
                gdao.save(tmp);
                //获取活动节点相关的业务面板
                List<BpmActivityBizPanel> activityBizPanels = bpmActivityBizPanelService.getByActivityId(bpmActivityMeta.getActivityId());
                for(BpmActivityBizPanel activityBizPanel : activityBizPanels){
                    BpmActivityBizPanel bizPanel = new BpmActivityBizPanel();
                    bizPanel.setBizMode(activityBizPanel.getBizMode());
                    bizPanel.setActivityId(tmp.getActivityId());
                    bizPanel.setBizpanelId(activityBizPanel.getBizpanelId());
                    bizPanel.setActivityBizId("activityBizPanelId:"+UUID.randomUUID().toString());
                    gdao.save(bizPanel);
                }

            }
            //确保节点批量更新
            gdao.getSession().flush();
            // The flush writes the cloned activities and panels before the allow-reject and
            // allow-retake services read and write rows that reference them. Clearing then
            // detaches loaded entities, so later reads come from the database.
            gdao.getSession().clear();
            //克隆完所有节点后,再处理节点属性,此时允许打回和允许重取克隆
            Iterator<String> keyIterator = cloneActyMetaIdMap.keySet().iterator();
            while (keyIterator.hasNext()){
                String oldActyId = keyIterator.next();
                String newActyId = cloneActyMetaIdMap.get(oldActyId);
                // Targets are remapped through the same map, and a target outside the source
                // snapshot has no new id and is dropped. For example, if old A allows reject to B
                // and X and only B was cloned (as B2), new A gets B2 only. Nothing is written when
                // no target survives.
                if(StringUtils.isNotBlank(newActyId)) {
                    List<BpmAllowRejectActivity> allowRejects = bpmAllowRejectActivityService.getAllowRejectActivity(oldActyId);
                    List<String> newAllowRejectIds = new ArrayList<>();
                    allowRejects.forEach(acty->{
                        String newAllowRejectId = cloneActyMetaIdMap.get(acty.getRejectActivityId());
                        if(StringUtils.isNotBlank(newAllowRejectId)){
                            newAllowRejectIds.add(newAllowRejectId);
                        }
                    });
                    if(!newAllowRejectIds.isEmpty())
                        bpmAllowRejectActivityService.update(newActyId,StringUtils.join(newAllowRejectIds,","));
                    List<BpmAllowRetakeActivity> allowRetakes = bpmAllowRetakeActivityService.listAllByActivityId(oldActyId);
                    List<String> newAllowRetakeIds = new ArrayList<>();
                    allowRetakes.forEach(acty->{
                        String newAllowRetakeId = cloneActyMetaIdMap.get(acty.getRetakeActivityId());
                        if(StringUtils.isNotBlank(newAllowRetakeId)){
                            newAllowRetakeIds.add(newAllowRetakeId);
                        }
                    });
                    if(!newAllowRetakeIds.isEmpty())
                        bpmAllowRetakeActivityService.save(newActyId,newAllowRetakeIds);
                }
            }
            //克隆网关相关的规则
            List<BpmActivityMeta> gatewayMetas = bpmActivityMetas.stream().filter(acty->"gateway".equals(acty.getType())).collect(Collectors.toList());
            // Gateway rules from every source gateway are gathered, and each referenced DatRule is
            // loaded once into datRuleMap even when several rules share it.
            List<DatBpmGatewayRule> allGwrules = new ArrayList<>();
            Map<String,DatRule> datRuleMap = new HashMap<>();
            gatewayMetas.forEach(gwmeta->{
                List<DatBpmGatewayRule> gwrules = datBpmGatewayRuleService.listAll(gwmeta.getActivityId());
                if(!CollectionUtils.isEmpty(gwrules)){
                    allGwrules.addAll(gwrules);
                    for(DatBpmGatewayRule rule : gwrules){
                        String datRuleId = rule.getDatRuleId();
                        if(StringUtils.isNotBlank(datRuleId) && !datRuleMap.containsKey(datRuleId)){
                            DatRule drule = datRuleService.getDatRuleById(datRuleId);
                            if(drule != null){
                                datRuleMap.put(datRuleId,drule);
                            }
                        }
                    }
                }
            });
            Map<String,String> cloneDatRuleIdMap = new HashMap<>();
            // Each distinct DatRule is copied without its ruleId and created, and the old-to-new
            // rule id pair is recorded.
            for(String key : datRuleMap.keySet()){
                DatRule datRule = datRuleMap.get(key);
                DatRule newDatRule = new DatRule();
                BeanUtils.copyProperties(datRule,newDatRule,new String[]{"ruleId"});
                DatRule retrule = datRuleService.createOrUpdate(newDatRule);
                cloneDatRuleIdMap.put(datRule.getRuleId(),retrule.getRuleId());
            }

            // Gateway rule copies leave out the id, gateway, rule and condition fields, then get
            // the new gateway id and the target snapshot id. A condition is cloned per gateway
            // rule and attached to the new rule id, but only when that rule was cloned; otherwise
            // datRuleId stays null and no condition is set.
            for(DatBpmGatewayRule gwrule : allGwrules){
                DatBpmGatewayRule newgwrule = new DatBpmGatewayRule();
                BeanUtils.copyProperties(gwrule,newgwrule,new String[]{"gateRuleId","gatewayActivityId","datRuleId","ruleConditionId"});
                //重新赋值节点ID
                String newActyMetaId = cloneActyMetaIdMap.get(gwrule.getGatewayActivityId());

                newgwrule.setGatewayActivityId(newActyMetaId);
                newgwrule.setSnapshotId(targetSnapshotBpdId);
                String newDatRuleId = cloneDatRuleIdMap.get(gwrule.getDatRuleId());
                newgwrule.setDatRuleId(newDatRuleId);
                if(StringUtils.isNotBlank(newDatRuleId)){
                    DatRuleCondition ruleCond = datRuleConditionService.load(gwrule.getRuleConditionId());
                    if(ruleCond != null){
                        DatRuleCondition newRuleCond = new DatRuleCondition();
                        BeanUtils.copyProperties(ruleCond,newRuleCond,new String[]{"conditionId","ruleId"});
                        newRuleCond.setRuleId(newDatRuleId);
                        newgwrule.setRuleConditionId(datRuleConditionService.create(newRuleCond));
                    }
                }
                datBpmGatewayRuleService.create(newgwrule,creatorId);
            }
        }
    }

    /**
     * 导出配置信息
     * @param downloadPath
     * @param snapshotId
     * @throws Exception
     */
    public void export(String downloadPath,String snapshotId) throws Exception{
        // Writes a snapshot's configuration as JSON files under downloadPath: always a .snapshot
        // file, plus .meta, .gwrule, .allowrejects and .allowretakes files when they have content.
        // Owner and reader ids become employee names and template ids become template codes, which
        // import resolves back by name and code.
        BpmProcessSnapshot processSnapshot = this.getSnapshotById(snapshotId);
        if (processSnapshot==null){
            throw new Exception("查询不到快照ID:"+snapshotId + " 的快照信息，导出终止");
        }
        BpmProcessSnapshot snapshot = new BpmProcessSnapshot();
        // Work happens on a copy, so the renaming below leaves the loaded entity's fields
        // unchanged.
        BeanUtils.copyProperties(processSnapshot,snapshot);
        String processOwner=snapshot.getProcessOwner();
        String processReader=snapshot.getProcessReader();
        if(StringUtils.isNotBlank(processOwner)){
            // Example: NameA(E01);NameB(E02); becomes the two employees' names, each followed by a
            // semicolon; ids with no employee are dropped.
            processOwner=this.parseEmpToName(processOwner);
            snapshot.setProcessOwner(processOwner);
        }
        if(StringUtils.isNotBlank(processReader)){
            processReader=this.parseEmpToName(processReader);
            snapshot.setProcessReader(processReader);
        }

        //获取快照超时提醒人员
        Map<String,String> overtimeNotifyPeople = bpmProcActyMetaOrganizerService.getByProcActyMetaId(snapshot.getSnapshotId(),"snap_overtimeNotifyPeople");
        Map<String,String> overtimeLoopNotifyPeople = bpmProcActyMetaOrganizerService.getByProcActyMetaId(snapshot.getSnapshotId(),"snap_overtimeLoopNotifyPeople");
        // The notify-people maps are stored as JSON text on the exported copy.
        String overtimeNotify = JSON.toJSON(overtimeNotifyPeople).toString();
        String overtimeLoopNotify = JSON.toJSON(overtimeLoopNotifyPeople).toString();
        snapshot.setOvertimeNotifyPeople(overtimeNotify);
        snapshot.setOvertimeLoopNotifyPeople(overtimeLoopNotify);
        //获取内容模板编码
        String overtimeTemplateId = snapshot.getOvertimeTemplateId();
        String overtimeLoopTplId = snapshot.getOvertimeLoopTplId();
        // A template id that no longer resolves is exported as null rather than as a stale id.
        if(StringUtils.isNotBlank(overtimeTemplateId)){
            DatContentTemplate contentTmp = datContentTemplateService.load(overtimeTemplateId);
            if(contentTmp == null){
                snapshot.setOvertimeTemplateId(null);
            }else {
                snapshot.setOvertimeTemplateId(contentTmp.getCtplCode());
            }
        }
        if(StringUtils.isNotBlank(overtimeLoopTplId)){
            DatContentTemplate contentTmp = datContentTemplateService.load(overtimeLoopTplId);
            if(contentTmp == null){
                snapshot.setOvertimeLoopTplId(null);
            }else {
                snapshot.setOvertimeLoopTplId(contentTmp.getCtplCode());
            }
        }


        //获取流程图快照下所有活动节点
        List<BpmActivityMeta> bpmActivityMetas = bpmActivityMetaService.getAllActivityMeta(snapshot.getSnapshotId(),snapshot.getBpdId(),snapshot.getSnapshotBpdId());
        List<BpmActivityMeta> exportMetas = new ArrayList<>();
        List<Map<String,Object>> exportGatewayRules = new ArrayList<>();
        Map<String,List<String>> allowRejectActyDatas = new HashMap<>();
        Map<String,List<String>> allowRetakeActyDatas = new HashMap<>();
        // Each activity is copied and converted by exportMeta. Allow-reject and allow-retake
        // targets are recorded under the original activity ids, which import remaps with its own
        // old-to-new map.
        for(BpmActivityMeta bpmActivityMeta : bpmActivityMetas){
            BpmActivityMeta tmp = new BpmActivityMeta();
            BeanUtils.copyProperties(bpmActivityMeta,tmp);
            tmp = exportMeta(tmp);
            exportMetas.add(tmp);
            //获取允许打回节点
            List<BpmAllowRejectActivity> tmpRejectActys = bpmAllowRejectActivityService.getAllowRejectActivity(bpmActivityMeta.getActivityId());
            if(!tmpRejectActys.isEmpty()){
                List<String> actyIds = new ArrayList<>();
                tmpRejectActys.forEach(acty->actyIds.add(acty.getRejectActivityId()));
                allowRejectActyDatas.put(bpmActivityMeta.getActivityId(),actyIds);
            }
            //允许重取节点
            List<BpmAllowRetakeActivity> tmpRetakeActys = bpmAllowRetakeActivityService.listAllByActivityId(bpmActivityMeta.getActivityId());
            if(!tmpRetakeActys.isEmpty()){
                List<String> actyIds = new ArrayList<>();
                tmpRetakeActys.forEach(acty->actyIds.add(acty.getRetakeActivityId()));
                allowRetakeActyDatas.put(bpmActivityMeta.getActivityId(),actyIds);
            }
            // For a gateway, the entry holds the gateway's ids and name, its rule links, the
            // distinct DatRules they use, and every condition of those rules.
            if("gateway".equals(tmp.getType())){
                Map<String,Object> jsoGatewayRule = new HashMap<>();
                jsoGatewayRule.put("ActivityId",tmp.getActivityId());
                jsoGatewayRule.put("ActivityBpdId",tmp.getActivityBpdId());
                jsoGatewayRule.put("ActivityName",tmp.getActivityName());
                List<DatBpmGatewayRule> bpmGatewayRules = datBpmGatewayRuleService.listAll(tmp.getActivityId());
                jsoGatewayRule.put("DatBpmGatewayRule",bpmGatewayRules);
                Set<String> datruleIds = new HashSet<>();
                // Rule ids are gathered into a set, so a rule used by several links of one gateway
                // is exported once for that gateway.
                bpmGatewayRules.stream().forEach(gwrule->{
                    datruleIds.add(gwrule.getDatRuleId());
                });
                List<DatRule> datRules = new ArrayList<>();
                List<DatRuleCondition> conditions = new ArrayList<>();
                for(String ruleId : datruleIds){
                    DatRule datrule = datRuleService.getDatRuleById(ruleId);
                    if(datrule != null){
                        datRules.add(datrule);
                        // All conditions of each rule are exported, not only the ones referenced
                        // from gateway rules.
                        List<DatRuleCondition> tmpConditions = datRuleConditionService.getRuleCondition(datrule.getRuleId());
                        if(!CollectionUtils.isEmpty(tmpConditions)){
                            conditions.addAll(tmpConditions);
                        }
                    }
                }
                jsoGatewayRule.put("DatRules", datRules);
                jsoGatewayRule.put("DatRuleConditions",conditions);
                exportGatewayRules.add(jsoGatewayRule);
            }
        }

        String snapshotJson = JSON.toJSONString(snapshot);
        FileUtil fileUtil = new FileUtil();
        // File names are random UUIDs with a suffix; only the suffix identifies the content when
        // saveImportFile reads the zip.
        String basePath = downloadPath + File.separatorChar + UUID.randomUUID()+"."+"snapshot";
        fileUtil.writeMessageToFile(basePath,snapshotJson);
        if(!exportMetas.isEmpty()){
            basePath = downloadPath + File.separatorChar + UUID.randomUUID()+"."+"meta";
            String metaJson = JSON.toJSONString(exportMetas);
            fileUtil.writeMessageToFile(basePath,metaJson);
        }
        if(!CollectionUtils.isEmpty(exportGatewayRules)){
            basePath = downloadPath + File.separatorChar + UUID.randomUUID()+"."+"gwrule";
            String ruleJson = JSON.toJSONString(exportGatewayRules);
            fileUtil.writeMessageToFile(basePath,ruleJson);
        }
        if(!allowRejectActyDatas.isEmpty()){
            basePath = downloadPath + File.separatorChar + UUID.randomUUID()+"."+"allowrejects";
            String metaJson = JSON.toJSONString(allowRejectActyDatas);
            fileUtil.writeMessageToFile(basePath,metaJson);
        }
        if(!allowRetakeActyDatas.isEmpty()){
            basePath = downloadPath + File.separatorChar + UUID.randomUUID()+"."+"allowretakes";
            String metaJson = JSON.toJSONString(allowRetakeActyDatas);
            fileUtil.writeMessageToFile(basePath,metaJson);
        }
    }

    /**
     * 转换为导出的节点信息(名称)
     * @param meta
     */
    public BpmActivityMeta exportMeta(BpmActivityMeta meta) throws Exception{
        // Converts an activity copy for export. Default owners from the XML Document become names
        // or codes according to the owner type, and the Document is cleared. Notify people,
        // pass-by settings, the email notification and business panels (by panel name) are
        // attached, and template ids become codes. The argument itself is modified and returned.
        Document defaultOwners = meta.getDefaultOwners();
        if(defaultOwners != null){
            String defaultOwnersName = bpmActivityMetaService.getDefaultOwners(defaultOwners);
            String type = meta.getDefaultOwnerType();
            // Owners are converted only when both the resolved owner text and the owner type are
            // present; otherwise defaultOwnersName keeps its previous value.
            if(StringUtils.isNotBlank(defaultOwnersName) && StringUtils.isNotBlank(type)){
                defaultOwnersName = parseMetaOwnerType(type,defaultOwnersName);
                meta.setDefaultOwnersName(defaultOwnersName);
            }
        }
        // The Document is cleared whether or not conversion happened, and fastjson omits null
        // fields by default, so it does not appear in the exported JSON.
        meta.setDefaultOwners(null);
        Map<String,String> overtimeNotifyPeople = bpmProcActyMetaOrganizerService.getByProcActyMetaId(meta.getActivityId(),"acty_overtimeNotifyPeople");
        Map<String,String> overtimeLoopNotifyPeople = bpmProcActyMetaOrganizerService.getByProcActyMetaId(meta.getActivityId(),"acty_overtimeLoopNotifyPeople");
        String overtimeNotify = JSON.toJSON(overtimeNotifyPeople).toString();
        String overtimeLoopNotify = JSON.toJSON(overtimeLoopNotifyPeople).toString();
        meta.setOvertimeNotifyPeople(overtimeNotify);
        meta.setOvertimeLoopNotifyPeople(overtimeLoopNotify);
        //流程抄阅配置
        Map<String, String> informed = bpmActivityDefaultPassByService.shows(meta.getActivityId());
        meta.setInformed(informed);
        BpmEmailNotification bpmEmailNotification = bpmEmailNotificationService.getBpmEmailNotification(meta.getActivityId());
        meta.setBpmEmailNotification(bpmEmailNotification);
        List<BpmActivityBizPanel> bpmActivityBizPanel=bpmActivityBizPanelService.getByActivityId(meta.getActivityId());
        bpmActivityBizPanel=parseActivityBizPanel(bpmActivityBizPanel);
        meta.setBpmActivityBizPanel(bpmActivityBizPanel);
        //处理模板编码
        String overtimeTemplateId = meta.getOvertimeTemplateId();
        String overtimeLoopTplId = meta.getOvertimeLoopTplId();
        // Activity templates are exported as codes in the same way as the snapshot's.
        if(StringUtils.isNotBlank(overtimeTemplateId)){
            DatContentTemplate contentTmp = datContentTemplateService.load(overtimeTemplateId);
            if(contentTmp == null){
                meta.setOvertimeTemplateId(null);
            }else {
                meta.setOvertimeTemplateId(contentTmp.getCtplCode());
            }
        }
        if(StringUtils.isNotBlank(overtimeLoopTplId)){
            DatContentTemplate contentTmp = datContentTemplateService.load(overtimeLoopTplId);
            if(contentTmp == null){
                meta.setOvertimeLoopTplId(null);
            }else {
                meta.setOvertimeLoopTplId(contentTmp.getCtplCode());
            }
        }
        return meta;
    }

    /**
     * 从用户ID字符串中获取用户名称
     * @param empData
     * @return
     */
    public String parseEmpToName(String empData){
        // Maps an owner string to employee names: NameA(E01);NameB(E02); yields the empName of E01
        // and of E02, each followed by a semicolon. Unknown ids are dropped, and if none resolve
        // the result is an empty string.
        String empNames="";
        String[] processOwners=empData.split("\\);");
        for(String emp:processOwners){
            emp=emp.substring(emp.lastIndexOf("(")+1,emp.length());
            OrgEmployee employee=orgEmployeeService.getUser(emp);
            if(employee!=null){
                empNames+=employee.getEmpName()+";";
            }
        }
        return empNames;
    }

    /**
     * 从用户ID字符串中获取用户花名
     * @param empData
     * @return
     */
    public String parseEmpToNickName(String empData){
        // Keeps the text before the last ( of each entry, with no lookups: NameA(E01);NameB(E02);
        // gives NameA;NameB once the trailing semicolon is removed.
        StringBuffer empNames =new StringBuffer();
        String[] processOwners=empData.split("\\);");
        for(String emp:processOwners){
            emp=emp.substring(0,emp.lastIndexOf("("));
            empNames.append(emp).append(";");
        }
        if(empNames.length()>=1) {
            empNames= empNames.deleteCharAt(empNames.length() - 1);
        }
        return empNames.toString();
    }

    /**
     * 从用户名称获取用户ID
     * @param empData
     * @return
     */
    public String parseNameToEmp(String empData){
        // Reverse of parseEmpToName: each semicolon-separated name is looked up and rebuilt as
        // nickName(empNum);, the format the owner parsers split on. Names with no employee or no
        // employee number are dropped; blank input gives an empty string.
        String emps="";
        if(StringUtils.isNotBlank(empData)) {
            String[] processOwners = empData.split(";");
            for (String emp : processOwners) {
                OrgEmployee employee = orgEmployeeService.getEmpByName(emp);
                if (employee != null) {
                    if(employee.getEmpNum()!=null) {
                        emps += employee.getNickName() +"("+ employee.getEmpNum()+")"+";";
                    }
                }
            }
            return emps;
        }
        return emps;
    }

    /**
     * 从角色编码获取角色ID
     * @param roleCode
     * @return
     */
    public String parseRoleCodeToId(String roleCode){
        // Turns semicolon-separated role codes into role numbers, each followed by a semicolon,
        // skipping unknown codes; blank input gives an empty string.
        String roleIds = "";
        if(StringUtils.isNotBlank(roleCode)){
            String[] processOwners=roleCode.split(";");
            for(String code: processOwners){
                OrgRole role = orgRoleService.getByCode(code);
                if(role != null){
                    roleIds+=role.getRoleNum()+";";
                }
            }
            return roleIds;
        }
        return roleIds;
    }

    /**
     * 从部门编码获取部门编号
     * @param deptCode
     * @return
     */
    public String parseDeptCodeToNum(String deptCode){
        // Turns semicolon-separated department codes into department numbers, each followed by a
        // semicolon, skipping unknown codes; blank input gives an empty string.
        String deptNums = "";
        if(StringUtils.isNotBlank(deptCode)){
            String[] processOwners = deptCode.split(";");
            for(String code : processOwners){
                OrgDepartment dept = orgDepartmentService.getDepartmentByCode(code);
                if(dept != null){
                    deptNums+=dept.getDeptNum()+";";
                }
            }
            return deptNums;
        }
        return deptNums;
    }

    /**
     * 根据面板ID获取面板名称
     * @param activityBizPanels
     * @return
     */
    public List<BpmActivityBizPanel> parseActivityBizPanel(List<BpmActivityBizPanel> activityBizPanels){
        // Returns copies in which bizpanelId holds the panel name instead of the panel id, and
        // leaves out panels whose DetFormBizPanel row is gone. saveImportActivityBizPanel reverses
        // this by looking the name up within the target form.
        List<BpmActivityBizPanel> result=new ArrayList<>();
        for(BpmActivityBizPanel activityBizPanel : activityBizPanels){
            BpmActivityBizPanel tmp=new BpmActivityBizPanel();
            BeanUtils.copyProperties(activityBizPanel,tmp);
            DetFormBizPanel detFormBizPanel=gdao.findById(DetFormBizPanel.class,tmp.getBizpanelId());
            if(detFormBizPanel!=null){
                tmp.setBizpanelId(detFormBizPanel.getName());
                result.add(tmp);
            }
        }
        return  result;
    }

    /**
     * 根据用户类型,获取处理人
     * @param type
     * @param defaultOwners
     * @return
     */
    public String parseMetaOwnerType(String type,String defaultOwners){
        // Turns stored owner text into export form by owner type. A maps employee ids to names; B
        // and D map role ids to role codes, with B keeping a field before ####. C and G are
        // returned unchanged, and any other type gives an empty string.
        String metaOwner = "";
        //如果是选人
        if("A".equals(type)){
            String[] owners = defaultOwners.split("\\);");
            for(String emp : owners){
                emp = emp.substring(emp.lastIndexOf("(")+1,emp.length());
                if(StringUtils.isNotBlank(emp)){
                    OrgEmployee employee = orgEmployeeService.getUser(emp);
                    if(employee != null){
                        metaOwner += employee.getEmpName()+";";
                    }
                }
            }
            return metaOwner;
        }else if("B".equals(type)){ //如果是角色特殊处理
            String deptfield = "";
            String defaultOwnersName = "";
            // B text has the form field####Role(id);... For example, X####Manager(R01); gives
            // X#### followed by R01's role code and a semicolon. Without exactly two parts, or
            // with nothing after ####, the method returns an empty string.
            String[] defaultOwnersNameTmp = defaultOwners.split("####");
            if(defaultOwnersNameTmp.length == 2){
                deptfield = defaultOwnersNameTmp[0];
                defaultOwnersName = defaultOwnersNameTmp[1];
            }
            if(StringUtils.isNotBlank(defaultOwnersName)){
                String[] defaultOwnersNameArray = defaultOwnersName.split("\\);");
                for(String tmp : defaultOwnersNameArray){
                    if(StringUtils.isNotBlank(tmp)){
                        tmp = tmp.substring(tmp.lastIndexOf("(")+1,tmp.length());
                        OrgRole role = gdao.findById(OrgRole.class,tmp);
                        if(role != null){
                            metaOwner += role.getRoleCode() + ";";
                        }
                    }
                }
                metaOwner = deptfield + "####" + metaOwner;
                return metaOwner;
            }
        }else if("C".equals(type)){ //动态节点
            metaOwner += defaultOwners;
        }else if("D".equals(type)){ //如果是角色
            String[] defaultOwnersNameArray = defaultOwners.split("\\);");
            for(String tmp : defaultOwnersNameArray){
                if(StringUtils.isNotBlank(tmp)){
                    tmp = tmp.substring(tmp.lastIndexOf("(")+1,tmp.length());
                    OrgRole role = gdao.findById(OrgRole.class,tmp);
                    if(role != null){
                        metaOwner += role.getRoleCode() + ";";
                    }
                }
            }
            return metaOwner;
        }else if("G".equals(type)){ //静态节点
            metaOwner += defaultOwners;
        }
        return metaOwner;
    }

    /**
     * 根据用户类型,获取处理人
     * @param activityMeta
     * @return
     */
    public Document parseMetaOwnerType(BpmActivityMeta activityMeta) throws Exception{
        // Import-side reverse of the string overload. It converts defaultOwnersName back to id
        // form by owner type, writes it onto the activity, and asks bpmActivityMetaService for the
        // owners Document. A names become nickName(empNum); entries; B and D role codes become
        // RoleName(roleNum); entries, with B keeping its field prefix; other types pass through.
        // Blank owner names return null.
        String type = activityMeta.getDefaultOwnerType();
        String defaultOwnersName = activityMeta.getDefaultOwnersName();
        if(StringUtils.isNotBlank(defaultOwnersName)){
            //如果是选人
            if("A".equals(type)){
                defaultOwnersName = parseNameToEmp(defaultOwnersName);
                activityMeta.setDefaultOwnersName(defaultOwnersName);
            }else if("B".equals(type)){ //如果是角色特殊处理
                String deptfield = "";
                String roleCode = "";
                String[] defaultOwnersNameTmp = defaultOwnersName.split("####");
                if(defaultOwnersNameTmp.length == 2){
                    deptfield = defaultOwnersNameTmp[0];
                    roleCode = defaultOwnersNameTmp[1];
                }
                if(StringUtils.isNotBlank(roleCode)){
                    // Role codes are first resolved to role numbers, which are then loaded as
                    // OrgRole ids to build the entries.
                    String rolesId = parseRoleCodeToId(roleCode);
                    String[] roleCodes = rolesId.split(";");
                    String metaOwner="";
                    for(String tmp : roleCodes){
                        if(StringUtils.isNotBlank(tmp)){
                            OrgRole role = gdao.findById(OrgRole.class,tmp);
                            if(role != null){
                                metaOwner +=  role.getRoleName()+ "(" + role.getRoleNum() +")" + ";" ;
                            }
                        }
                    }
                    defaultOwnersName  = deptfield + "####" +metaOwner;
                    activityMeta.setDefaultOwnersName(defaultOwnersName);
                }
            }else if("D".equals(type)){ //如果是角色
                // Unlike B, D has no field prefix, so the whole text is a code list.
                defaultOwnersName = parseRoleCodeToId(defaultOwnersName);
                String[] defaultOwnersNameArray = defaultOwnersName.split(";");
                String metaOwner="";
                for(String tmp : defaultOwnersNameArray){
                    if(StringUtils.isNotBlank(tmp)){
                        OrgRole role = gdao.findById(OrgRole.class,tmp);
                        if(role != null){
                            metaOwner +=  role.getRoleName()+ "(" + role.getRoleNum() +")" + ";" ;
                        }
                    }
                }
                activityMeta.setDefaultOwnersName(metaOwner);
            }
            return bpmActivityMetaService.setDefaultOwers(activityMeta);
        }
        return null;
    }

    /**
     * 同时保存导入的信息
     * @param file
     * @param request
     * @param creatorId
     */
    public void saveImportFile(MultipartFile file, HttpServletRequest request, String creatorId) throws Exception{
        // Imports a zip whose entries use the suffixes written by export. It records an operation
        // log, reads each entry by suffix, and saves or updates the snapshot. It then removes the
        // gateway rules, DatRules and conditions attached to the existing gateways of that diagram
        // version and recreates the activities with new ids. Finally it restores allow-reject,
        // allow-retake and gateway data through the old-to-new id map.
        String ipAddr = HttpRequestUtils.getRemoteHost(request);
        SysOptrLog log = new SysOptrLog();
        String uid = "logid:" + UUID.randomUUID().toString();
        log.setLogId(uid);
        log.setIpAddr(ipAddr);
        log.setLogType("procsnapshot");
        log.setLogDescr("开始导入流程快照信息");
        log.setLogAction("开始导入流程快照信息");
        log.setOperateMan(creatorId);
        Timestamp tsnow = new Timestamp(new Date().getTime());
        log.setCreateTime(tsnow);
        gdao.save(log);
        Map<String,String> data = new HashMap<>();
        if (!file.isEmpty()){
            InputStream inputStream = file.getInputStream();
            ZipInputStream zin = new ZipInputStream(inputStream);
            ZipEntry entry;
            // Each entry is read fully as UTF-8. readLine drops line breaks, which only loses
            // whitespace between JSON tokens, because standard JSON strings cannot contain raw
            // line breaks. The reader is not closed per entry, since closing it would close the
            // zip stream too. A later entry with the same suffix replaces an earlier one.
            while ((entry = zin.getNextEntry()) != null) {
                BufferedReader in = new BufferedReader(new InputStreamReader(zin,"utf-8"));
                StringBuffer fileContent = new StringBuffer("");
                String s;
                while (( s = in.readLine()) != null){
                    fileContent.append(s);
                }
                String tmp = fileContent.toString();
                if(entry.getName().endsWith(".snapshot")){
                    data.put("snapshot",tmp);
                }
                if(entry.getName().endsWith(".meta")){
                    data.put("meta",tmp);
                }
                if(entry.getName().endsWith(".gwrule")){
                    data.put("gwrule",tmp);
                }
                if(entry.getName().endsWith(".allowrejects")){
                    data.put("allowrejects",tmp);
                }
                if(entry.getName().endsWith(".allowretakes")){
                    data.put("allowretakes",tmp);
                }
            }
            zin.closeEntry();
            zin.close();
            // The snapshot entry must name a diagram whose process meta exists locally; otherwise
            // the import stops before the snapshot or any activity is touched.
            String tmp = data.get("snapshot");
            BpmProcessSnapshot snapshotSave = null;
            BpmProcessMeta procmeta = null;
            if(StringUtils.isNotBlank(tmp)){
               //导入快照信息
               BpmProcessSnapshot snapshot = JSON.parseObject(tmp, BpmProcessSnapshot.class);

               Timestamp ts = new Timestamp(new Date().getTime());
               snapshot.setCreateTime(ts);
               snapshot.setUpdateTime(ts);
               snapshot.setCreator(creatorId);
               snapshot.setUpdateBy(creatorId);
               String processAppId = snapshot.getProcessAppId();
               String bpdId = snapshot.getBpdId();
               procmeta = bpmProcessMetaService.getBpmProcessMeta(processAppId,bpdId);
               if(procmeta == null){
                   throw new Exception("无法查询到流程图应用库ID:"+processAppId +" 流程图ID:"+bpdId+"  导入终止,请先完善流程元数据信息");
               }
               snapshotSave = saveImportSnapshop(snapshot);
            }
            String snapshotBpdId = snapshotSave.getSnapshotBpdId();
            String bpdId = snapshotSave.getBpdId();
            // Gateways are found through the current activity rows for this engine snapshot and
            // bpd, before the new activities exist, so their existing rule links, rules and
            // conditions are cleared ahead of the reload.
            List<BpmActivityMeta> ametas = bpmActivityMetaService.getBpmActivityMetasLimitSnapshot(snapshotBpdId,bpdId);
            List<BpmActivityMeta> gwmetas = ametas.stream().filter(mt->"gateway".equals(mt.getType())).collect(Collectors.toList());
            List<String> gwActyIds = gwmetas.stream().collect(()->new ArrayList<>(),(list,item)->list.add(item.getActivityId()),(list1,list2)->list1.addAll(list2));
            List<DatBpmGatewayRule> gwrules = new ArrayList<>();
            if(!CollectionUtils.isEmpty(gwActyIds)){
                String hql = "from DatBpmGatewayRule where gatewayActivityId in (:ids)";
                Query q = gdao.getSession().createQuery(hql);
                q.setParameterList("ids",gwActyIds);
                gwrules = q.list();

            }
            // Rule and condition ids are de-duplicated with contains checks so each is deleted
            // once.
            List<String> datRuleIds = new ArrayList<>();
            List<String> datRuleCondIds = new ArrayList<>();
            for(DatBpmGatewayRule tmpgwrule : gwrules){
                String ruleId = tmpgwrule.getDatRuleId();
                if(StringUtils.isNotBlank(ruleId) && !datRuleIds.contains(ruleId)){
                    datRuleIds.add(ruleId);
                }
                String condId = tmpgwrule.getRuleConditionId();
                if(StringUtils.isNotBlank(condId) && !datRuleCondIds.contains(condId)){
                    datRuleCondIds.add(condId);
                }
            }
            if(!gwrules.isEmpty()){
                // Old gateway links go first, then the rules and conditions they referenced.
                gdao.delete(gwrules);
            }
            if(!datRuleIds.isEmpty()){
                String hql = "from DatRule where ruleId in (:ids)";
                Query tmpq = gdao.getSession().createQuery(hql);
                tmpq.setParameterList("ids", datRuleIds);
                List<DatRule> datrules = tmpq.list();
                if(!datrules.isEmpty()){
                    gdao.delete(datrules);
                }
            }
            if(!datRuleCondIds.isEmpty()){
                String hql = "from DatRuleCondition where conditionId in (:ids)";
                Query tmpq = gdao.getSession().createQuery(hql);
                tmpq.setParameterList("ids",datRuleCondIds);
                List<DatRuleCondition> conds = tmpq.list();
                if(!conds.isEmpty()){
                    gdao.delete(conds);
                }
            }
            //先保存活动元数据信息
            gdao.getSession().flush();
            // The flush pushes the deletes to the database and clear detaches loaded entities, so
            // the findById calls below load current rows instead of session copies.
            gdao.getSession().clear();
            tmp = data.get("meta");
            Map<String,String> activityIdKeyMap = new HashMap<>();
            // activityIdKeyMap maps exported activity ids to new ones. Without a meta entry it
            // stays empty, and the allow links and gateway data below then find no targets.
            if(StringUtils.isNotBlank(tmp) && snapshotSave != null ){
                List<BpmActivityMeta> activityMetas = JSON.parseArray(tmp,BpmActivityMeta.class);
                activityIdKeyMap = saveImportActivityMeta(snapshotSave,activityMetas,procmeta);
            }
            // Allow links are written only after the activities exist, using the remapped map from
            // getAllowActivities.
            if(data.containsKey("allowrejects")){
                Map<String,List<String>> allowDataMap = getAllowActivities(data.get("allowrejects"),activityIdKeyMap);
                allowDataMap.forEach((newActyId,list)->{
                    bpmAllowRejectActivityService.update(newActyId,StringUtils.join(list,","));
                });
            }
            if(data.containsKey("allowretakes")){
                Map<String,List<String>> allowDataMap = getAllowActivities(data.get("allowretakes"),activityIdKeyMap);
                allowDataMap.forEach((newActyId,list)->{
                    bpmAllowRetakeActivityService.save(newActyId,list);
                });
            }
            if(data.containsKey("gwrule")){
                tmp = data.get("gwrule");
                if(StringUtils.isNotBlank(tmp)){
                    JSONArray jayRuleList = JSONArray.parseArray(tmp);
                    for(int i = 0 ; i < jayRuleList.size(); i++){
                        JSONObject jsoData = jayRuleList.getJSONObject(i);
                        if(jsoData != null){
                            String activityId = jsoData.getString("ActivityId");
                            // An entry is processed only when its remapped gateway activity loads;
                            // otherwise its rules, DatRules and conditions are skipped.
                            String newactyId = StringUtils.isNotBlank(activityId)?activityIdKeyMap.get(activityId):"";
                            BpmActivityMeta gwmeta = bpmActivityMetaService.load(newactyId);
                            if(gwmeta != null){
                                JSONArray jayGwrules = jsoData.getJSONArray("DatBpmGatewayRule");
                                if(jayGwrules != null && jayGwrules.size() > 0){
                                    for(int x = 0; x < jayGwrules.size(); x++){
                                        JSONObject jsoGwrule = jayGwrules.getJSONObject(x);
                                        if(jsoGwrule != null){
                                            // Gateway rules, DatRules and conditions keep their
                                            // exported ids: a row with that id is updated in
                                            // place, otherwise a new one is inserted. Gateway
                                            // rules are always re-pointed at the new gateway
                                            // activity id, unlike saveCopySnapshot, which mints
                                            // new rule ids.
                                            DatBpmGatewayRule gwrule = JSON.parseObject(jsoGwrule.toJSONString(),DatBpmGatewayRule.class);
                                            DatBpmGatewayRule dbgwrule = gdao.findById(DatBpmGatewayRule.class,gwrule.getGateRuleId());
                                            gwrule.setGatewayActivityId(gwmeta.getActivityId());
                                            if(dbgwrule == null){
                                                gwrule.setCreator(creatorId);
                                                gwrule.setCreateTime(tsnow);
                                                gwrule.setUpdateBy(creatorId);
                                                gwrule.setUpdateTime(tsnow);
                                                gdao.save(gwrule);
                                            }else {
                                                gwrule.setUpdateBy(creatorId);
                                                gwrule.setUpdateTime(tsnow);
                                                // copyProperties overwrites every property of the
                                                // stored row with the imported values, including
                                                // creator and create time.
                                                BeanUtils.copyProperties(gwrule,dbgwrule);
                                                gdao.update(dbgwrule);
                                            }
                                        }
                                    }
                                }
                                JSONArray jayRules = jsoData.getJSONArray("DatRules");
                                if(jayRules != null && jayRules.size() > 0){
                                    for(int x = 0 ; x < jayRules.size(); x++){
                                        JSONObject jsoRule = jayRules.getJSONObject(x);
                                        if(jsoRule != null){
                                            DatRule rule = JSON.parseObject(jsoRule.toJSONString(),DatRule.class);
                                            // DatRules and conditions are stamped with creator and
                                            // create time only when newly inserted.
                                            DatRule dbrule = gdao.findById(DatRule.class,rule.getRuleId());
                                            if(dbrule == null){
                                                rule.setCreator(creatorId);
                                                rule.setCreateTime(tsnow);
                                                gdao.save(rule);
                                            }else {
                                                BeanUtils.copyProperties(rule,dbrule);
                                                gdao.update(dbrule);
                                            }
                                        }
                                    }
                                }
                                JSONArray jayConds = jsoData.getJSONArray("DatRuleConditions");
                                if(jayConds != null && jayConds.size() > 0){
                                    for(int x = 0 ; x < jayConds.size(); x++){
                                        JSONObject jsoCond = jayConds.getJSONObject(x);
                                        if(jsoCond != null){
                                            DatRuleCondition cond = JSON.parseObject(jsoCond.toJSONString(),DatRuleCondition.class);
                                            DatRuleCondition dbcond = gdao.findById(DatRuleCondition.class,cond.getConditionId());
                                            if(dbcond == null){
                                                cond.setCreator(creatorId);
                                                cond.setCreateTime(tsnow);
                                                gdao.save(cond);
                                            }else {
                                                BeanUtils.copyProperties(cond,dbcond);
                                                gdao.update(dbcond);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 保存流程图流程抄阅信息
     * @param informed
     * @param activityId
     * @param creator
     */
    public void saveImportInformed(Map<String,String> informed,String activityId,String creator){
        // Rebuilds an activity's pass-by recipients from exported names and codes. Employee names
        // become nickName(empNum); text and then employee numbers, role codes become role numbers,
        // and department codes become department numbers. Every recipient row shares the same
        // content, title and dynamic values.
        String account = informed.get("account") + "";
        account = parseNameToEmp(account);
        String deptNumCode = informed.get("deptNumCode") + "";
        deptNumCode = parseDeptCodeToNum(deptNumCode);
        String roleCode = informed.get("roleCode") +"";
        roleCode = parseRoleCodeToId(roleCode);
        String content=informed.get("content");
        String title=informed.get("title");
        String dynamic=informed.get("dynamic");
        List<BpmActivityDefaultPassBy> bpmActivityDefaultPassBys=new ArrayList<>();
        if(StringUtils.isNotBlank(account)){
            // Example: NameA(E01);NameB(E02); yields organizer ids E01 and E02.
            String[] empArray=account.split("\\);");
            for(String emp:empArray){
                if(StringUtils.isNotBlank(emp)){
                    emp=emp.substring(emp.lastIndexOf("(")+1,emp.length());
                    BpmActivityDefaultPassBy bpmActivityDefaultPassBy=new BpmActivityDefaultPassBy();
                    bpmActivityDefaultPassBy.setOrganizeObjId(emp);
                    bpmActivityDefaultPassBy.setOrganizeType("employee");
                    bpmActivityDefaultPassBy.setContent(content);
                    bpmActivityDefaultPassBy.setTitle(title);
                    bpmActivityDefaultPassBy.setDynamic(dynamic);
                    bpmActivityDefaultPassBys.add(bpmActivityDefaultPassBy);
                }
            }
        }
        // Role and department strings are already plain ids separated by semicolons, so they are
        // split without parenthesis parsing.
        if(StringUtils.isNotBlank(roleCode)){
            String[] roleArray=roleCode.split(";");
            for(String role:roleArray){
                BpmActivityDefaultPassBy bpmActivityDefaultPassBy=new BpmActivityDefaultPassBy();
                bpmActivityDefaultPassBy.setOrganizeObjId(role);
                bpmActivityDefaultPassBy.setOrganizeType("role");
                bpmActivityDefaultPassBy.setContent(content);
                bpmActivityDefaultPassBy.setTitle(title);
                bpmActivityDefaultPassBy.setDynamic(dynamic);
                bpmActivityDefaultPassBys.add(bpmActivityDefaultPassBy);
            }
        }
        if(StringUtils.isNotBlank(deptNumCode)){
            String[] deptArray=deptNumCode.split(";");
            for(String dept:deptArray){
                BpmActivityDefaultPassBy bpmActivityDefaultPassBy=new BpmActivityDefaultPassBy();
                bpmActivityDefaultPassBy.setOrganizeObjId(dept);
                bpmActivityDefaultPassBy.setOrganizeType("department");
                bpmActivityDefaultPassBy.setContent(content);
                bpmActivityDefaultPassBy.setTitle(title);
                bpmActivityDefaultPassBy.setDynamic(dynamic);
                bpmActivityDefaultPassBys.add(bpmActivityDefaultPassBy);
            }
        }
        // With no recipients, a single row with empty organizer fields still keeps content, title
        // and dynamic.
        if(bpmActivityDefaultPassBys.isEmpty()){
            BpmActivityDefaultPassBy bpmActivityDefaultPassBy=new BpmActivityDefaultPassBy();
            bpmActivityDefaultPassBy.setOrganizeObjId("");
            bpmActivityDefaultPassBy.setOrganizeType("");
            bpmActivityDefaultPassBy.setContent(content);
            bpmActivityDefaultPassBy.setTitle(title);
            bpmActivityDefaultPassBy.setDynamic(dynamic);
            bpmActivityDefaultPassBys.add(bpmActivityDefaultPassBy);
        }
        bpmActivityDefaultPassByService.saveOrUpdate(bpmActivityDefaultPassBys,activityId,creator);
    }

    /**
     * 新增流程图活动元数据信息
     * @param snapshot
     * @param activityMetas
     * @param procMeta
     * @return Map<旧的活动元数据ID,新的活动节点ID>
     */
    public Map<String,String> saveImportActivityMeta(BpmProcessSnapshot snapshot,List<BpmActivityMeta> activityMetas,BpmProcessMeta procMeta) throws Exception{
        // Replaces all activity rows of the local snapshot with the imported ones and returns
        // old-id to new-id pairs. Each imported activity gets a fresh bpm_actymeta id, and its
        // template codes are resolved to ids; an unknown code aborts the import. Owner names are
        // turned back into the owners Document, and the email notification, pass-by recipients,
        // business panels and notify people are saved under the new id. Null input returns an
        // empty map.
        Map<String,String> activityIdKeyMap = new HashMap<>();
        if(activityMetas != null){
            DetFormDefine detFormDefine=bpmProcessFormMapService.getDetFormDefine(procMeta.getWorkflowCode());
            String formId=detFormDefine.getFormId();
            // A bulk HQL delete removes every existing activity row bound to this snapshot before
            // the imported ones are inserted.
            String delSnapshotMeta="delete from BpmActivityMeta where snapshotUid=?";
            gdao.deleteByHql(delSnapshotMeta,snapshot.getSnapshotId());
            Timestamp ts = new Timestamp(new Date().getTime());
            String creator = snapshot.getUpdateBy();
            for(BpmActivityMeta activityMeta : activityMetas){
                String oldActyId = activityMeta.getActivityId();

                // Allow-reject and allow-retake rows keyed by the exported id are removed; the new
                // links are written later from the allowrejects and allowretakes entries.
                List<BpmAllowRejectActivity> allowRejects = bpmAllowRejectActivityService.getAllowRejectActivity(oldActyId);
                gdao.delete(allowRejects);
                List<BpmAllowRetakeActivity> allowRetakes = bpmAllowRetakeActivityService.listAllByActivityId(oldActyId);
                gdao.delete(allowRetakes);
                String activityId = "bpm_actymeta:"+UUID.randomUUID().toString();
                activityIdKeyMap.put(oldActyId,activityId);
                activityMeta.setSnapshotUid(snapshot.getSnapshotId());
                activityMeta.setActivityId(activityId);
                activityMeta.setCreator(creator);
                activityMeta.setUpdateBy(creator);
                activityMeta.setCreateTime(ts);
                activityMeta.setUpdateTime(ts);
                String overtimeTemplateId = activityMeta.getOvertimeTemplateId();
                String overtimeLoopTplId = activityMeta.getOvertimeLoopTplId();
                if(StringUtils.isNotBlank(overtimeTemplateId)){
                    // Codes are resolved with loadByCode, reversing export, which wrote ctplCode.
                    DatContentTemplate contentTmp = datContentTemplateService.loadByCode(overtimeTemplateId);
                    if(contentTmp == null){
                        throw new Exception(activityMeta.getActivityName() + "环节超时通知内容模板编码:" + overtimeTemplateId+"无法查询到，导入终止请先完善系统的内容模板");
                    }
                    activityMeta.setOvertimeTemplateId(contentTmp.getCtplId());
                }
                if(StringUtils.isNotBlank(overtimeLoopTplId)){
                    DatContentTemplate contentTmp = datContentTemplateService.loadByCode(overtimeLoopTplId);
                    if(contentTmp == null){
                        throw new Exception(activityMeta.getActivityName() + "环节超时重复通知内容模板编码:" + overtimeLoopTplId + "无法查询到，导入终止请先完善系统的内容模板");
                    }
                    activityMeta.setOvertimeLoopTplId(contentTmp.getCtplId());
                }
                // This must run before the save so the rebuilt Document is stored with the row.
                Document defaultOwners = parseMetaOwnerType(activityMeta);
                activityMeta.setDefaultOwners(defaultOwners);
                BpmEmailNotification emailNotification = activityMeta.getBpmEmailNotification();
                List<BpmActivityBizPanel> bpmActivityBizPanel=activityMeta.getBpmActivityBizPanel();
                if(emailNotification != null){
                    emailNotification.setCreator(creator);
                    emailNotification.setUpdateBy(creator);
                    emailNotification.setActivityId(activityId);
                    bpmEmailNotificationService.createOrUpdate(emailNotification);
                }
                // Pass-by settings are read here, but they and the panels are written only after
                // the activity row is saved.
                Map<String,String> informed = activityMeta.getInformed();
                gdao.save(activityMeta);
                //流程抄阅配置
                this.saveImportInformed(informed,activityId,creator);
                //活动面板
                this.saveImportActivityBizPanel(activityId,formId,bpmActivityBizPanel);
                //处理提醒人员导入
                String overtimeNotify = activityMeta.getOvertimeNotifyPeople();
                String overtimeLoopNotify = activityMeta.getOvertimeLoopNotifyPeople();
                if(StringUtils.isNotBlank(overtimeNotify)){
                    // Notify JSON maps are resolved the same way as the snapshot's, under the
                    // acty_ types.
                    Map<String,String> overtimeNotifyPeople = JSON.parseObject(overtimeNotify,Map.class);
                    this.saveImportNitfyData(overtimeNotifyPeople,activityId,"acty_overtimeNotifyPeople");
                }
                if(StringUtils.isNotBlank(overtimeLoopNotify)){
                    Map<String,String> overtimeLoopNotifyPeople = JSON.parseObject(overtimeLoopNotify,Map.class);
                    this.saveImportNitfyData(overtimeLoopNotifyPeople,activityId,"acty_overtimeLoopNotifyPeople");
                }
            }
            return activityIdKeyMap;
        }
        return activityIdKeyMap;
    }

    /**
     * 保存导入活动节点面板
     * @param activityId
     * @param formId
     * @param bpmActivityBizPanels
     */
    public void saveImportActivityBizPanel(String activityId,String formId,List<BpmActivityBizPanel> bpmActivityBizPanels){
        // bpmActivityBizPanels carry the exported panel name in bizpanelId. Each name is looked up
        // within formId and, when found, linked to the new activity with its bizMode. Unknown
        // names are skipped, and a blank formId skips all panels.
        if(StringUtils.isNotBlank(formId)){
            for(BpmActivityBizPanel bpmActivityBizPanel:bpmActivityBizPanels){
                DetFormBizPanel detFormBizPanel=detFormBizPanelService.getByName(bpmActivityBizPanel.getBizpanelId(),formId);
                if(detFormBizPanel!=null){
                    bpmActivityBizPanelService.update(detFormBizPanel.getBizpanelId(),activityId,bpmActivityBizPanel.getBizMode());
                }
            }
        }
    }

    /**
     * 导入快照配置信息
     * @param snapshot
     * @return
     */
    public BpmProcessSnapshot saveImportSnapshop(BpmProcessSnapshot snapshot)throws Exception{
        // Converts an imported snapshot back to local ids and saves it. Owner and reader names
        // become nickName(empNum); text, and template codes become ids (unknown codes throw). The
        // row for the same app, bpd and version is updated, keeping its snapshotId, createTime and
        // creator; if there is none, a new row is inserted. Notify people are then stored under
        // the resulting snapshot id.
        String processOwner=snapshot.getProcessOwner();
        String processReader=snapshot.getProcessReader();
        //数据库权限
        if(StringUtils.isNotBlank(processOwner)){
            processOwner=this.parseNameToEmp(processOwner);
            snapshot.setProcessOwner(processOwner);
        }
        if(StringUtils.isNotBlank(processReader)){
            processReader=this.parseNameToEmp(processReader);
            snapshot.setProcessReader(processReader);
        }
        String overtimeTemplateId = snapshot.getOvertimeTemplateId();
        String overtimeLoopTplId = snapshot.getOvertimeLoopTplId();
        if(StringUtils.isNotBlank(overtimeTemplateId)){
            DatContentTemplate contentTmp = datContentTemplateService.loadByCode(overtimeTemplateId);
            if(contentTmp == null){
                throw new Exception(snapshot.getSnapshotName()+"快照超时通知内容模板编码:"+overtimeTemplateId+"无法查询到，导入终止请先完善系统的内容模板");
            }
            snapshot.setOvertimeTemplateId(contentTmp.getCtplId());
        }
        if(StringUtils.isNotBlank(overtimeLoopTplId)) {
            DatContentTemplate contentTmp = datContentTemplateService.loadByCode(overtimeLoopTplId);
            if (contentTmp == null) {
                throw new Exception(snapshot.getSnapshotName() + "快照超时重复通知内容模板编码:" + overtimeLoopTplId + "无法查询到，导入终止请先完善系统的内容模板");
            }
            snapshot.setOvertimeLoopTplId(contentTmp.getCtplId());
        }
        String processAppId = snapshot.getProcessAppId();
        String bpdId = snapshot.getBpdId();
        String snapshotBpdId = snapshot.getSnapshotBpdId();
        String hql="from BpmProcessSnapshot where processAppId=? and bpdId=? ";
        List<BpmProcessSnapshot> snapshotList = new ArrayList<>();
        if(StringUtils.isNotBlank(snapshotBpdId)){
            hql = hql + " and snapshotBpdId=?";
            snapshotList = gdao.queryHQL(hql,processAppId,bpdId,snapshotBpdId);
        }else {
            hql=hql+" and (snapshotBpdId is null or snapshotBpdId='')";
            snapshotList=gdao.queryHQL(hql,processAppId,bpdId);
        }
        // A fresh id is prepared but replaced by the existing row's id when one matches, so notify
        // people are attached to the row that is actually kept.
        String snapshopId = "bpm_procsnap:"+UUID.randomUUID().toString();
        String overtimeNotify = snapshot.getOvertimeNotifyPeople();
        String overtimeLoopNotify = snapshot.getOvertimeLoopNotifyPeople();
        if(snapshotList.isEmpty()){
            snapshot.setSnapshotId(snapshopId);
            gdao.save(snapshot);
        }else{
            BpmProcessSnapshot tmp = snapshotList.get(0);
            snapshopId = tmp.getSnapshotId();
            // Everything else from the import overwrites the stored row, and that managed row
            // becomes the return value.
            BeanUtils.copyProperties(snapshot,tmp,new String[]{"snapshotId","createTime","creator"});
            gdao.update(tmp);
            snapshot = tmp;
        }
        if(StringUtils.isNotBlank(overtimeNotify)){
            Map<String,String> overtimeNotifyPeople = JSON.parseObject(overtimeNotify,Map.class);
            this.saveImportNitfyData(overtimeNotifyPeople,snapshopId,"snap_overtimeNotifyPeople");
        }
        if(StringUtils.isNotBlank(overtimeLoopNotify)){
            Map<String,String> overtimeLoopNotifyPeople = JSON.parseObject(overtimeLoopNotify,Map.class);
            this.saveImportNitfyData(overtimeLoopNotifyPeople,snapshopId,"snap_overtimeLoopNotifyPeople");
        }
        return snapshot;
    }

    /**
     * 导入保存提醒人员信息
     * @param data
     * @param snapshopId
     * @param type
     */
    public void saveImportNitfyData(Map<String,String> data,String snapshopId,String type){
        // Resolves exported account names, department codes and role codes to ids and passes them
        // to updateOTNotifyPeo under the given owner id and type; a null map does nothing.
        if(data != null){
            String account = data.get("account")+"";
            account = parseNameToEmp(account);
            String deptNumCode = data.get("deptNumCode")+"";
            deptNumCode = parseDeptCodeToNum(deptNumCode);
            String roleCode = data.get("roleCode") + "";
            roleCode = parseRoleCodeToId(roleCode);
            bpmProcActyMetaOrganizerService.updateOTNotifyPeo(snapshopId,account,roleCode,deptNumCode,type);
        }
    }

    /**
     * 获取某个节点配置的打回或重获活动节点
     * @param jsonContent
     * @param activityIdKeyMap
     * @return
     */
    public Map<String,List<String>> getAllowActivities(String jsonContent,Map<String,String> activityIdKeyMap){
        // Remaps an exported allow map of the form {old activity id: [old target ids]} to new ids.
        // Example: {a1:[a2,x9]} with a1→n1 and a2→n2 gives {n1:[n2]}, and x9 is dropped. Sources
        // without a new id, or with an empty array, are left out; a source whose targets all fail
        // to map keeps an empty list.
        Map<String,List<String>> retDataMap = new HashMap<>();
        if(StringUtils.isNotBlank(jsonContent)){
            JSONObject jsoAllows = JSONObject.parseObject(jsonContent);
            for(String key : jsoAllows.keySet()){
               String newactyId = activityIdKeyMap.get(key);
               JSONArray jayAllows = jsoAllows.getJSONArray(key);
               if(StringUtils.isNotBlank(newactyId) && jayAllows !=null && !jayAllows.isEmpty()){
                    List<String> allowActys = new ArrayList<>();
                    for(int i = 0; i < jayAllows.size(); i++){
                        String allowId = jayAllows.getString(i);
                        if(StringUtils.isNotBlank(allowId)){
                            String newAllowId = activityIdKeyMap.get(allowId);
                            if(StringUtils.isNotBlank(newAllowId)){
                                allowActys.add(newAllowId);
                            }
                        }
                    }
                    retDataMap.put(newactyId,allowActys);
               }
            }
            return retDataMap;
        }
        return retDataMap;
    }
}
