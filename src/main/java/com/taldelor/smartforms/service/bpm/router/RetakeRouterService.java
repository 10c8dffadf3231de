/*
 * Takes back a task that the current user has already submitted. It loads the instance record for
 * the document and checks that the newest exchange record is a "submit" by this user. It then
 * looks for a still-Received task on one of the human user-task nodes that follow the node the
 * user submitted from, and moves that task's BPM token back to the source node. Before the move,
 * it writes the submitter's BPM account into the source node's assignee variable. The token move
 * is delegated to RollbackRouterService.moveBpmToken with routing type "__retaketask", after which
 * a retake record is stored and the instance's task sync status is reset.
 */
package com.taldelor.smartforms.service.bpm.router;

import com.taldelor.smartforms.dao.bpm.BpmRoutingTimeRecordDao;
import com.taldelor.smartforms.entity.bpm.BpmActivityMeta;
import com.taldelor.smartforms.entity.bpm.BpmGlobalConfig;
import com.taldelor.smartforms.entity.bpm.BpmInstanceExchangeRecord;
import com.taldelor.smartforms.entity.bpm.BpmInstanceInfo;
import com.taldelor.smartforms.entity.bpm.BpmRoutingTimeRecord;
import com.taldelor.smartforms.entity.bpm.BpmTaskInfo;
import com.taldelor.smartforms.exentity.BpmCommonBusObject;
import com.taldelor.smartforms.exentity.BpmInstanceToken;
import com.taldelor.smartforms.exentity.HttpReturnStatus;
import com.taldelor.smartforms.service.BaseDataService;
import com.taldelor.smartforms.service.OrgEmployeeService;
import com.taldelor.smartforms.service.bpm.BpmActivityMetaService;
import com.taldelor.smartforms.service.bpm.BpmBatchOperationService;
import com.taldelor.smartforms.service.bpm.BpmGlobalConfigService;
import com.taldelor.smartforms.service.bpm.BpmInstanceExchangeRecordService;
import com.taldelor.smartforms.service.bpm.BpmInstanceInfoService;
import com.taldelor.smartforms.service.bpm.BpmTaskInfoService;
import com.taldelor.smartforms.utils.JWTUtil;
import com.taldelor.smartforms.utils.bpm.BpmClientUtils;
import com.taldelor.smartforms.utils.bpm.BpmInstanceTokenUtils;
import com.taldelor.smartforms.utils.bpm.BpmInstanceUtils;
import com.taldelor.smartforms.utils.bpm.BpmRoutingBoVarUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 取回已办任务服务类
 *
 */
@Service
public class RetakeRouterService extends BaseDataService implements ITaskRouter {

    private static final Logger LOG = LoggerFactory.getLogger(RetakeRouterService.class);

    @Autowired
    private BpmGlobalConfigService bpmGlobalConfigService;
    @Autowired
    private BpmInstanceInfoService bpmInstanceInfoService;
    @Autowired
    private OrgEmployeeService orgEmployeeService;
    @Autowired
    private BpmActivityMetaService bpmActivityMetaService;
    /**
     * Supplies both the parsing of the rollback-group type and the token move, so a retake reuses
     * the rollback movement logic with its own routing type.
     */
    @Autowired
    private RollbackRouterService rollbackRouterService;
    /**
     * Same type as bpmBatchOperationService below; execute uses this field only for
     * setRetakeRecord and the other only for updateSyncInstanceTaskStatus.
     */
    @Autowired
    private BpmBatchOperationService bpmBatOperationService;
    /**
     * Used only to write one routing-time record per attempt whose instance id is not blank.
     */
    @Autowired
    private BpmRoutingTimeRecordDao bpmRoutingTimeRecordDao;
    @Autowired
    private BpmBatchOperationService bpmBatchOperationService;
    @Autowired
    private BpmTaskInfoService bpmTaskInfoService;
    @Autowired
    private BpmInstanceExchangeRecordService bpmInstExchRecordService;

    /**
     * 取回已办任务
     */
    @Override
    public Map<String, HttpReturnStatus> execute(Map<String, Object> params) throws Exception {
        // Stays empty on success. Local failures put one HttpReturnStatus with code -1 under
        // "errorResult", while BPM-side failures copy the error entries returned by the BPM calls.
        Map<String, HttpReturnStatus> errorMap = new HashMap<>();
        HttpServletRequest request = (HttpServletRequest) params.get("request");
        String documentId = (String) params.get("documentId");
        String appId = (String) params.get("appId");
        String reason = (String) params.get("reason");
        String currentUserNum = (String) params.get("currentUserNum");
        String currentUser = (String) params.get("currentUser");
        JWTUtil.needToReplaceJwtTicket(request);

        /**变量定义*/
        Map<String, Object> rollbackGroupType = rollbackRouterService.getRollbackGroupType((String)params.get("rollbackGroupType"));//获取所有任务的执行都按这个打回类型：直线打回、多回1、多回2、
        // Holds the type the caller requested; the map entry itself may be overwritten later with
        // the node's strategy, and this copy decides whether that override happens.
        String rbgType = (String) rollbackGroupType.get("type");
        // Declared outside the try so the finally block can close its client on every exit,
        // including early returns and exceptions.
        BpmInstanceUtils instUtils = null;
        try {
            /*1.获取流程实例id*/
            //检查流程实例是否存在
            BpmInstanceInfo instInfo = bpmInstanceInfoService.load(documentId);
            // No instance record for the document means nothing can be retaken, so the method
            // returns before any record is written.
            if (instInfo == null) {
                //若流程实例不存在，则报错
                String errmsg = "找不到流程实例，无法取回已办任务！" + "documentId=" + documentId + ", currentUser: " + currentUser;
                LOG.error(errmsg);
                HttpReturnStatus errorStatus = new HttpReturnStatus();
                errorStatus.setCode(-1);
                errorStatus.setMsg(errmsg);
                errorMap.put("errorResult", errorStatus);
                return errorMap;
            }

            /*2.检测该流程实例是否有待办任务*/
            String instanceId = instInfo.getInstanceId();
            if (StringUtils.isNotBlank(instanceId)) {
                // The routing-time record is created before the exchange records and tasks are
                // checked, so it is attempted even for requests that later end in an error.
                BpmRoutingTimeRecord rtimeRec = new BpmRoutingTimeRecord();
                rtimeRec.setDocumentId(documentId);
                rtimeRec.setInstanceId(instanceId);
                rtimeRec.setRoutingType("__retaketask");
                rtimeRec.setCreator(currentUserNum);
                bpmRoutingTimeRecordDao.create(rtimeRec);
                // This config is only used later to build the BPM client, after all local checks
                // pass.
                BpmGlobalConfig bpmcfg = bpmGlobalConfigService.getFirstActConfig();
                //查询当前流程实例的流程流转记录信息
                List<BpmInstanceExchangeRecord> exchRecords = this.bpmInstExchRecordService.listAll(documentId);
                //查询当前工作流实例上面关联的任务信息列表
                List<BpmTaskInfo> taskInfoList = this.bpmTaskInfoService.getTaskInfosByInstanceId(instInfo.getInstanceId());
                // Both lists must be non-empty; the exchange history is checked first, so if both
                // are empty the exchange-record message is returned.
                if (CollectionUtils.isEmpty(exchRecords)) {
                    String errmsg = "没有审批文档的流转记录！" + "documentId=" + documentId + ", currentUser: " + currentUser;
                    LOG.error(errmsg);
                    HttpReturnStatus errorStatus = new HttpReturnStatus();
                    errorStatus.setCode(-1);
                    errorStatus.setMsg(errmsg);
                    errorMap.put("errorResult", errorStatus);
                    return errorMap;
                } else if (CollectionUtils.isEmpty(taskInfoList)) {
                    String errmsg = "没有可取回的审批任务！" + "documentId=" + documentId + ", currentUser: " + currentUser;
                    LOG.error(errmsg);
                    HttpReturnStatus errorStatus = new HttpReturnStatus();
                    errorStatus.setCode(-1);
                    errorStatus.setMsg(errmsg);
                    errorMap.put("errorResult", errorStatus);
                    return errorMap;
                }
                //只保留状态为Received的任务
                taskInfoList = taskInfoList.stream().filter(tkifo -> "Received".equals(tkifo.getTaskStatus()))
                        .collect(Collectors.toList());
                //取最新的一次流转信息
                BpmInstanceExchangeRecord lastExchRecord = exchRecords.get(exchRecords.size()-1);
                String snapshotId = lastExchRecord.getSnapshotId();//快照编号
                //拿到执行流转的流转类型
                String lastExchangeType = lastExchRecord.getExchangeType();
                //拿到当前流转记录流转前的节点id：流转前节点是可取回人员所在的节点
                String lastActyBpdId = lastExchRecord.getSrcNodeId();
                String lastFromUserId = lastExchRecord.getFromUserId();

                //仅当前用户发起且流转类型为“提交”的才能取回
                if (currentUserNum.equals(lastFromUserId) && "submit".equals(lastExchangeType)) {
                    // 最后一次提交时流转前的节点，即取回的目标节点
                    BpmActivityMeta retakeSrcActy = bpmActivityMetaService.getBpmActivityMeta(lastActyBpdId, snapshotId);
                    //以lastActyBpdId为当前节点的下一步任务也是人工节点列表清单
                    List<BpmActivityMeta> nextHumanActys = bpmActivityMetaService.getNextHumanActivity(retakeSrcActy.getActivityBpdId(), snapshotId, documentId);
                    //过滤出下一步的人工用户任务列表
                    nextHumanActys = nextHumanActys.stream().filter(acty -> ("activity".equals(acty.getActivityType()) && "UserTask".equals(acty.getBpmTaskType()))).collect(Collectors.toList());
                    //过滤出nodeId为nextHumanActys中的一项的任务信息
                    String lastTaskId = "";
                    BpmActivityMeta taskActyMeta = null;
                    // Each Received task is tried in list order against the candidates, and the
                    // first match ends the loop. If the candidate has a blank snapshot id, only
                    // the node ids must match; otherwise the snapshot id must also match. For
                    // example, a task on node N2 with snapshotBpdId S1 does not match a candidate
                    // N2 with snapshot S2, but it does match N2 with a blank snapshot.
                    for (BpmTaskInfo tkifo : taskInfoList) {

                        Optional<BpmActivityMeta> tmpActy = nextHumanActys.stream().filter(acty -> {
                            if (StringUtils.isBlank(acty.getSnapshotId())) {
                                return acty.getActivityBpdId().equals(tkifo.getNodeId());
                            } else {
                                if (acty.getSnapshotId().equals(tkifo.getSnapshotBpdId()) && acty.getActivityBpdId().equals(tkifo.getNodeId())) {
                                    return true;
                                } else {
                                    return false;
                                }

                            }
                        }).findFirst();

                        if (tmpActy.isPresent()) {
                            lastTaskId = tkifo.getTaskId();
                            taskActyMeta = tmpActy.get();
                            break;
                        }
                    }

                    // A blank lastTaskId means no Received task sits on a following user-task
                    // node, or the matched task had a blank id; either way the "no retakable task"
                    // error is returned.
                    if (StringUtils.isNotBlank(lastTaskId)) {
                        // The BPM client is opened only here, after every local check has passed.
                        instUtils = new BpmInstanceUtils(bpmcfg, true, request.getServletContext());
                        // On success, the status message carries the instance details that the
                        // token lookup below reads.
                        HttpReturnStatus instHttpStatus = instUtils.getInstance(request, instanceId, true);
                        if (!BpmClientUtils.isErrorResult(instHttpStatus)) {
                            //拿到相应任务节点的BPM标记信息对象
                            BpmInstanceToken taskToken = BpmInstanceTokenUtils.getTokenByTaskId(instanceId, instHttpStatus.getMsg(), lastTaskId, retakeSrcActy);
                            // A blank token id means the matched task has no token in the instance
                            // details, so nothing can be moved.
                            if (StringUtils.isNotBlank(taskToken.getTokenId())) {

                                //构造下一步执行的任务人员信息列表
                                String varname = retakeSrcActy.getAssignVarName();
                                // Falls back to the first entry of
                                // BpmCommonBusObject.NEXT_OWNER_VARNAME when the source node names
                                // no assignment variable.
                                varname = StringUtils.isBlank(varname) ? BpmCommonBusObject.NEXT_OWNER_VARNAME[0] : varname; //获取的流程变量名称
                                List<String> owners = new ArrayList<>();
                                //取提交人对应的BPM账号
                                String bpmAccount = orgEmployeeService.getEmployeeBpmKeyByEmpNum(lastFromUserId);
                                owners.add(bpmAccount);

                                BpmCommonBusObject pubBo = new BpmCommonBusObject();//构造流程变量值队象
                                // Owners are written into pubBo only for variable names starting
                                // with "nextOwners"; with any other name, pubBo is still sent to
                                // BPM below but without owners.
                                if ((varname.startsWith("nextOwners"))) {
                                    BpmRoutingBoVarUtils.setNextOwners(varname, pubBo, owners); //直接流程变量值队象的赋值
                                }
                                String actyRbgType = retakeSrcActy.getRollbackGroupStrategy();// 节点配置的打回类型
                                //注：针对取回本身所做的定制：非customNode时将当前类型改为最后一次提交任务时的节点配置的打回类型
                                if (!"customNode".equals(rbgType)) {
                                    rollbackGroupType.put("type", actyRbgType);
                                }

                                //设置审批人变量至BPM中
                                Map<String, HttpReturnStatus> instBoStatusMap = instUtils.setInstancePubBo(request, instanceId, pubBo);
                                Map<String, HttpReturnStatus> instBoErrorStatusMap = BpmClientUtils.findErrorResult(instBoStatusMap);
                                if (instBoErrorStatusMap.isEmpty()) {
                                    // 会签计数节点移动父标记，否则移动任务自身的标记
                                    String moveTokenId = "count".equals(taskActyMeta.getHandleSignType()) ? taskToken.getParentTokenId() : taskToken.getTokenId();
                                    String moveRootTokenId =    taskToken.getRootTokenId();  //根标记id

                                    // Handed to moveBpmToken to collect closed task ids; the
                                    // retaken task's id is added after a successful move, and the
                                    // set keeps it from appearing twice.
                                    Set<String> closedTaskIds = new HashSet<>();//用于记录封闭的taskId
                                    //移动BPM标记至目标节点
                                    Map<String, HttpReturnStatus> tokenStatusMap = rollbackRouterService.moveBpmToken(request, instUtils, moveTokenId,moveRootTokenId,  instanceId, retakeSrcActy.getActivityBpdId(), retakeSrcActy, rollbackGroupType, closedTaskIds, "__retaketask", currentUserNum, reason);
                                    Map<String, HttpReturnStatus> tokenErrorStatusMap = BpmClientUtils.findErrorResult(tokenStatusMap);
                                    if (tokenErrorStatusMap.isEmpty()) {
                                        //成功，设置成功响应状态
                                        HttpReturnStatus successStatus = new HttpReturnStatus();
                                        successStatus.setCode(200);
                                        successStatus.setMsg("取回流程实例成功！");

                                        closedTaskIds.add(lastTaskId);

                                        //添加取回流程实例记录
                                        this.bpmBatOperationService.setRetakeRecord(request, documentId, appId, instanceId, lastTaskId, retakeSrcActy.getActivityBpdId(), reason, closedTaskIds.stream().collect(Collectors.toList()), currentUserNum);
                                        // 修改本流程实例的任务同步状态为未同步
                                        this.bpmBatchOperationService.updateSyncInstanceTaskStatus(documentId);
                                        return errorMap;

                                    } else {
                                        //构造错误响应状态
                                        HttpReturnStatus delTokenErrorStatus = tokenErrorStatusMap.get("errorResult");
                                        LOG.error(new StringBuilder()
                                                .append("移动BPM标记时发生错误！")
                                                .append("documentId=").append(documentId).append("，")
                                                .append("currentUser=").append(currentUser)
                                                .append("\r\n")
                                                .append("详细信息：")
                                                .append(delTokenErrorStatus.getMsg()).toString());
                                        errorMap.putAll(tokenErrorStatusMap);
                                        return errorMap;
                                    }
                                } else {
                                    // BO failures are logged with the BPM message, and their
                                    // entries are returned as-is.
                                    HttpReturnStatus errorResult = instBoErrorStatusMap.get("errorResult");
                                    LOG.error(new StringBuilder().append("设置流程实例BO数据时发生错误！").append("documentId=").append(documentId).append("，").append("currentUser=").append(currentUser).append("\r\n").append("详细信息：").append(errorResult.getMsg()).toString());
                                    errorMap.putAll(instBoErrorStatusMap);
                                    return errorMap;
                                }
                            } else {
                                // Only the log line gets the values filled in by MessageFormat;
                                // the returned status message carries the pattern as written.
                                String errmsg = "找不到任务标记！documentId={0}, currentUser={1}, instanceId={2}, lastTaskId={3}";
                                LOG.error(MessageFormat.format(errmsg, documentId, currentUser, instanceId, lastTaskId));
                                HttpReturnStatus errorStatus = new HttpReturnStatus();
                                errorStatus.setCode(-1);
                                errorStatus.setMsg(errmsg);
                                errorMap.put("errorResult", errorStatus);
                                return errorMap;
                            }
                        } else {
                            // Fetching the instance details failed, so no token lookup or variable
                            // write is attempted.
                            String errmsg = new StringBuilder().append("获取流程实例详细信息失败！").append("documentId=").append(documentId).append(", ").append("currentUser: ").append(currentUser).append(", ").append("instanceId=").append(instanceId).toString();
                            LOG.error(errmsg);
                            HttpReturnStatus errorStatus = new HttpReturnStatus();
                            errorStatus.setCode(-1);
                            errorStatus.setMsg(errmsg);
                            errorMap.put("errorResult", errorStatus);
                            return errorMap;
                        }
                    } else {
                        String errmsg = new StringBuilder()
                                .append("没有可取回的审批任务！")
                                .append("documentId=")
                                .append(documentId)
                                .append(", currentUser: ")
                                .append(currentUser)
                                .toString();
                        LOG.error(errmsg);
                        HttpReturnStatus errorStatus = new HttpReturnStatus();
                        errorStatus.setCode(-1);
                        errorStatus.setMsg(errmsg);
                        errorMap.put("errorResult", errorStatus);
                        return errorMap;
                    }
                } else {//最后一次流转不是当前用户的提交

                    // Unlike most error branches, this one does not return here; it falls through
                    // to the final return after the finally block, with the same result.
                    String errmsg = new StringBuilder()
                            .append("没有可取回的审批任务！")
                            .append("documentId=")
                            .append(documentId)
                            .append(", currentUser: ")
                            .append(currentUser)
                            .toString();
                    LOG.error(errmsg);
                    HttpReturnStatus errorStatus = new HttpReturnStatus();
                    errorStatus.setCode(-1);
                    errorStatus.setMsg(errmsg);
                    errorMap.put("errorResult", errorStatus);
                }
            } else {
                //若流程实例ID为空，则报错
                String errmsg = new StringBuilder()
                        .append("流程实例ID是空的，无法取回已办任务！")
                        .append("documentId=")
                        .append(documentId)
                        .append(", currentUser: ")
                        .append(currentUser)
                        .toString();
                // A blank instance id skips all BPM work and the routing-time record, and falls
                // through to the final return.
                LOG.error(errmsg);
                HttpReturnStatus errorStatus = new HttpReturnStatus();
                errorStatus.setCode(-1);
                errorStatus.setMsg(errmsg);
                errorMap.put("errorResult", errorStatus);
            }
        } catch (Exception ex) {
            // Any exception, including from the DAO write or the BPM calls, becomes a generic -1
            // status; the exception details only go to the log.
            String msg = new StringBuilder()
                    .append("取回审批任务发生异常！")
                    .append("documentId=").append(documentId).append(", ")
                    .append("currentUser: ").append(currentUser).toString();
            LOG.error(msg, ex);
            HttpReturnStatus errorStatus = new HttpReturnStatus();
            errorStatus.setCode(-1);
            errorStatus.setMsg(msg);
            errorMap.put("errorResult", errorStatus);
            return errorMap;
        } finally {
            // Runs for success, error returns and exceptions alike, and closes the client whenever
            // it was created.
            if (instUtils != null) {
                instUtils.closeClient();
            }
        }
        // Reached only by the two error branches that do not return inside the try.
        return errorMap;
    }
}
