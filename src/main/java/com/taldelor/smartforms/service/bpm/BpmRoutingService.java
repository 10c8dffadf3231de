/*
 * Wraps a routed BPM form call that takes five arguments, in the order appId, documentId, request
 * parameters, response and request. executeBeforeRouting resets the operation status flags in the
 * shared parameter map, writes a timing row and may run a per-activity pre-commit hook that
 * redirects the user and interrupts routing. executeAfterRouting reads request attributes left by
 * that step and by the document save, fills a BpmCommonBusObject with next-owner and sign-count
 * variables, and sends the action to the commit, rollback, transfer or over-sign router service.
 * It then clears the stored note and owner-write rights, grants rights to the next handlers and
 * publishes the document ACL over MQTT. executeRoutingStart starts a process directly with the
 * same steps and reports errors in its result map.
 */
package com.taldelor.smartforms.service.bpm;

import com.taldelor.mq.service.MqttService;
import com.taldelor.smartforms.dao.bpm.BpmRoutingTimeRecordDao;
import com.taldelor.smartforms.entity.DatDocument;
import com.taldelor.smartforms.entity.DatDocumentRight;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.entity.bpm.BpmActivityMeta;
import com.taldelor.smartforms.entity.bpm.BpmGlobalConfig;
import com.taldelor.smartforms.entity.bpm.BpmInstanceInfo;
import com.taldelor.smartforms.entity.bpm.BpmOverSignRecord;
import com.taldelor.smartforms.entity.bpm.BpmRoutingTimeRecord;
import com.taldelor.smartforms.entity.bpm.BpmTaskInfo;
import com.taldelor.smartforms.exceptions.SmartformsException;
import com.taldelor.smartforms.exentity.BpmCommonBusObject;
import com.taldelor.smartforms.exentity.BpmSubmitParameters;
import com.taldelor.smartforms.exentity.HttpReturnStatus;
import com.taldelor.smartforms.extproperty.bpm.IQueryCommitTaskEvent;
import com.taldelor.smartforms.service.BaseDataService;
import com.taldelor.smartforms.service.DatDocumentRightService;
import com.taldelor.smartforms.service.DatDocumentService;
import com.taldelor.smartforms.service.GroovyEngineService;
import com.taldelor.smartforms.service.OrgEmployeeService;
import com.taldelor.smartforms.service.bpm.router.CommitTaskRouterService;
import com.taldelor.smartforms.service.bpm.router.OverSignRouterService;
import com.taldelor.smartforms.service.bpm.router.RollbackRouterService;
import com.taldelor.smartforms.service.bpm.router.TransferTaskRouterService;
import com.taldelor.smartforms.utils.HttpResponseUtils;
import com.taldelor.smartforms.utils.UserDialogTagUtils;
import com.taldelor.smartforms.utils.bpm.BpmClientUtils;
import com.taldelor.smartforms.utils.bpm.BpmRoutingBoVarUtils;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.aspectj.lang.JoinPoint;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Spring service bean. Its two JoinPoint methods take an AspectJ join point and talk to each other
 * only through request attributes ("__beforerouting", "RoutingJPInterrupt", "BeforeBpmRoutingJP")
 * and through the mutable parameter map of the routed call.
 */
@Service
public class BpmRoutingService extends BaseDataService {
    private static final Logger LOG = LoggerFactory.getLogger(BpmRoutingService.class);
    /**
     * BPM全局配置服务
     */
    @Autowired
    private BpmGlobalConfigService bpmGlobalConfigService;
    /**
     * 用户信息服务
     */
    @Autowired
    private OrgEmployeeService orgEmployeeService;
    /**
     * BPM实例元数据信息
     */
    @Autowired
    private BpmInstanceInfoService bpmInstanceInfoService;
    /**
     * BPM环节元数据服务
     */
    @Autowired
    private BpmActivityMetaService bpmActivityMetaService;
    /**
     * 文档授权服务
     */
    @Autowired
    private DatDocumentRightService datDocumentRightService;
    /**
     * 转签任务事件服务。
     */
    @Autowired
    private TransferTaskRouterService transferTaskRouterService;
    /**
     * 加签任务事件服务。
     */
    @Autowired
    private OverSignRouterService overSignRouterService;
    /**
     * 退回任务事件服务。
     */
    @Autowired
    private RollbackRouterService rollbackRouterService;
    /**
     * 提交任务事件服务。
     */
    @Autowired
    private CommitTaskRouterService commitTaskRouterService;
    /**
     * 数据文档服务
     */
    @Autowired
    private DatDocumentService datDocumentService;
    /**
     * 邮件通知服务
     */
    @Autowired
    private BpmEmailNotificationService bpmEmailNotificationService;
    /**
     * BPM加签记录服务
     */
    @Autowired
    private BpmOverSignRecordService bpmOverSignRecordService;
    /**
     * BPM待办任务信息服务
     */
    @Autowired
    private BpmTaskInfoService bpmTaskInfoService;
    /**
     * BPM事件处理时间记录服务
     */
    @Autowired
    private BpmRoutingTimeRecordDao bpmRoutingTimeRecordDao;
    /**
     * BPM批量操作服务
     */
    @Autowired
    private BpmBatchOperationService bpmBatchOperationService;
    /**
     * Runs the pre-commit hook when the activity's configured hook name starts with
     * "GroovyScript". Any other name is loaded as a Java class.
     */
    @Autowired
    private GroovyEngineService groovyEngineService;

    /**
     * Acts only when the routed call has exactly five arguments; any other arity returns without
     * doing anything. Status flags are written into the caller's own parameter map, so the routed
     * method sees them. Any failure ends in an error script written to the response and a rethrown
     * exception.
     */
    public void executeBeforeRouting(JoinPoint joinpoint) throws Throwable{
        Object [] params = joinpoint.getArgs();
        Session session = SecurityUtils.getSubject().getSession();
        // Login user number kept in the Shiro session. It is stored as the creator of the timing
        // record and compared with the target user of over-sign records.
        String curUserNum = (String)session.getAttribute("_currUserNum");
        if(params.length==5){
            String appId = (String)params[0];
            String documentId = (String)params[1];
            // This is the routed call's own MultiValueMap, not a copy, so the set/add calls below
            // change what the routed method and executeAfterRouting read.
            MultiValueMap<String, String> parameters = (MultiValueMap<String, String>) params[2];
            HttpServletResponse response = (HttpServletResponse) params[3];
            HttpServletRequest request = (HttpServletRequest) params[4];
            try {
                // A default completion page is added only when the client sent no return path, so
                // a caller-supplied path is kept.
                if(!parameters.containsKey("__returnpath")){
                    parameters.add("__returnpath","redirect:/bpmportal/operation/actioncomplete.xsp");
                }
                // Only checks that an authcode request parameter is present and not blank; its
                // value is not examined here.
                String authCode = request.getParameter("authcode");
                if(StringUtils.isBlank(authCode)){
                    throw new SmartformsException("Smartforms智能表单平台未经授权，无法正常提供服务！");
                }
                BpmRoutingTimeRecord rtimeRec = new BpmRoutingTimeRecord();
                rtimeRec.setDocumentId(documentId);
                rtimeRec.setRoutingType("__beforerouting");
                // A fresh UUID goes both into the timing row and into a request attribute.
                // executeAfterRouting copies the attribute into its own "__afterrouting" row, so
                // the before and after rows of one request share the same extData.
                String marker = UUID.randomUUID().toString();
                request.setAttribute("__beforerouting", marker);
                rtimeRec.setExtData(marker);
                rtimeRec.setCreator(curUserNum);
                bpmRoutingTimeRecordDao.create(rtimeRec);

                String bpmRoutingAct = parameters.getFirst("__bpmrouting");
                // Submit sets the rollback, transfer, retake and cancel flags to "off", so a stale
                // flag from the form cannot make the request act as a second operation type. The
                // over-sign flag is left as sent.
                if("__submittask".equals(bpmRoutingAct)){//提交操作
                    //提交操作重置其他操作的状态字段，防止出现多个操作类型的请求。
                    parameters.set("__rollbackStatus","off");
                    parameters.set("__transferStatus","off");
                    parameters.set("__retakeStatus","off");
                    parameters.set("__cancelStatus","off");

                    // Parsed here only to get the task id, task activity id and instance id;
                    // executeAfterRouting parses the same map again.
                    BpmSubmitParameters submitInfo = processSubmitInfo(parameters);//提交的环节相关信息
                    boolean isOverSignReturn = false;//是否是加签环节回退给本人
                    if(StringUtils.isNotBlank(submitInfo.getTaskId())){//taskId非空，说明不是启动流程
                        // Over-sign records are looked up by document and current task activity.
                        // If any record is open ("on") and names the current user as its target,
                        // the submit is a return to the user who requested the over-sign, and the
                        // hook is skipped.
                        List<BpmOverSignRecord> osrecs = bpmOverSignRecordService.listAll(documentId, submitInfo.getTaskActivityBpdId());
                        for(BpmOverSignRecord rec:osrecs){
                            if(curUserNum.equals(rec.getToUserId())&&"on".equals(rec.getStatus())){
                                isOverSignReturn = true;
                                break;
                            }
                        }
                    }
                    if(!isOverSignReturn){//不是加签环节回退给本人这种情况，这种情况单独处理，不需要进入Groovy脚本环节
                        BpmActivityMeta taskActyMeta = null;
                        // With a task id, the activity comes from the running task. Without one
                        // the process is being started, and the activity is the first human
                        // activity of the workflow code in "__wfcode". Only the first element of
                        // that list is used, and an empty list leaves the activity null, so no
                        // hook runs.
                        if(StringUtils.isNotBlank(submitInfo.getTaskId())){//taskId非空，说明不是启动流程
                            taskActyMeta = bpmActivityMetaService.getActivityByTaskId(submitInfo.getTaskId(), documentId);
                        }else{//查找流程的第一个人工环节
                            String workflowCode = parameters.getFirst("__wfcode");
                            List<BpmActivityMeta> actys = bpmActivityMetaService.getFirstHumanActivity(workflowCode,"");
                            if(!CollectionUtils.isEmpty(actys)){
                                taskActyMeta = actys.get(0);
                            }
                        }
                        if(taskActyMeta!=null){
                            String queryCommitTaskCls = taskActyMeta.getQueryCommitTaskEventCls();
                            if(StringUtils.isNotBlank(queryCommitTaskCls)){
                                try{
                                    String eventResult = "";
                                    // Both hook styles receive the same request, ids and parameter
                                    // map, and return a String. A non-blank result interrupts the
                                    // submit.
                                    if(queryCommitTaskCls.startsWith("GroovyScript")){
                                        eventResult = (String)groovyEngineService.execute(queryCommitTaskCls, request, appId, documentId, submitInfo.getInstanceId(),
                                                submitInfo.getTaskId(), parameters);
                                    }else{
                                        // newInstance needs an accessible no-argument constructor.
                                        // A missing class or a failed construction throws into the
                                        // catch below, where it is logged and the submit goes on
                                        // without interruption.
                                        Class<?> clz = Class.forName(queryCommitTaskCls);//根据类名获取类描述对象
                                        Object obj = clz.newInstance();//创建类示例对象
                                        if(obj instanceof IQueryCommitTaskEvent){
                                            // getDeclaredMethod looks only at methods declared on
                                            // the concrete class with exactly these six parameter
                                            // types. An execute inherited from a superclass is not
                                            // found, and the resulting NoSuchMethodException is
                                            // logged by the catch below.
                                            Method md = obj.getClass().getDeclaredMethod("execute", HttpServletRequest.class, String.class, String.class, String.class, String.class, MultiValueMap.class);
                                            eventResult  = (String)md.invoke(obj, request, appId, documentId, submitInfo.getInstanceId(),
                                                    submitInfo.getTaskId(), parameters);
                                        }else{
                                            // When the class does not implement
                                            // IQueryCommitTaskEvent, eventResult stays empty, so
                                            // nothing is redirected and routing continues.
                                            LOG.error("环节提交前事件类不是IQueryCommitTaskEvent接口的实现类！className="+queryCommitTaskCls);
                                        }
                                    }
                                    // The trimmed hook result becomes the new return path. For
                                    // {"redirectUrl":"/a"} the path is "/a". A plain string such
                                    // as "/b" is used unchanged. A JSON object without
                                    // redirectUrl, or one that fails to parse, is used whole as
                                    // the path.
                                    if(StringUtils.isNotBlank(eventResult)){
                                        eventResult = eventResult.trim();
                                        String redirectUrl = eventResult;
                                        if(eventResult.startsWith("{")&&eventResult.endsWith("}")){
                                            try{
                                                JSONObject jsoResult = new JSONObject(eventResult);
                                                if(jsoResult.has("redirectUrl")){
                                                    redirectUrl = jsoResult.getString("redirectUrl");
                                                }
                                            }catch (JSONException jex){
                                                LOG.error("提交前事件的返回值解析JSON异常，无法获取页面重定向路径！",jex);
                                            }
                                        }
                                        //使用重定向URL，拦截提交事件。
                                        parameters.set("__returnpath", redirectUrl);
                                        // executeAfterRouting returns right away when it sees this
                                        // attribute, so no BPM action, rights change or MQTT
                                        // message follows an intercepted submit.
                                        request.setAttribute("RoutingJPInterrupt", "1");//设置请求拦截标志，后续操作不再执行
                                    }
                                }catch(Exception ex){
                                    LOG.error("触发流程审批任务提交前事件时发生异常！",ex);
                                }
                            }
                        }
                    }
                }else if("__rollbacktask".equals(bpmRoutingAct)){//退回操作
                    // Rollback turns its own flag on and transfer off. The over-sign flag is set
                    // "on" only when at least one over-sign record of the document is still "on".
                    // Example: statuses on, off, off give openCount 1, so the flag is "on"; no
                    // records gives "off".
                    parameters.set("__rollbackStatus","on");
                    parameters.set("__transferStatus","off");
                    List<BpmOverSignRecord> osrecs = bpmOverSignRecordService.loadByDocumentId(documentId);
                    if(!CollectionUtils.isEmpty(osrecs)){//不为空
                        int openCount = 0;//开着的记录数
                        for(BpmOverSignRecord rec:osrecs){
                            if("on".equals(rec.getStatus())){
                                openCount++;
                            }
                        }
                        if(openCount<=0){
                            parameters.set("__oversignStatus","off");
                        }else{
                            parameters.set("__oversignStatus","on");
                        }
                    }else{
                        parameters.set("__oversignStatus","off");
                    }
                    parameters.set("__retakeStatus","off");
                    parameters.set("__cancelStatus","off");
                }else if("__retaketask".equals(bpmRoutingAct)){//取回操作
                }else if("__transfertask".equals(bpmRoutingAct)){//转签任务
                    parameters.set("__transferStatus","on");
                }else if("__oversigntask".equals(bpmRoutingAct)){//加签任务
                    parameters.set("__oversignStatus","on");
                }else if("__cancel".equals(bpmRoutingAct)){//流程作废
                    // Cancel turns every other status flag off, so only the cancel state reaches
                    // the routed call.
                    parameters.set("__cancelStatus","on");
                    parameters.set("__rollbackStatus","off");
                    parameters.set("__transferStatus","off");
                    parameters.set("__oversignStatus","off");
                    parameters.set("__retakeStatus","off");
                }
            } catch (Exception ex) {
                String msg = "在拦截BPM文档提交前发生异常！";
                LOG.error(msg,ex);
                msg = msg + " 详细信息："+ex.toString();
                response.setHeader("Content-type", "text/html;charset=UTF-8");
                PrintWriter out = response.getWriter();
                String redirect = HttpResponseUtils.createRedirectErrorScript(request.getContextPath(), msg);
                out.println(redirect);
                out.flush();
                request.setAttribute("BeforeBpmRoutingJP",redirect);
                throw new Exception(msg);
            }
        }
    }

    /**
     * Runs after the routed call, with the same five-argument rule as executeBeforeRouting. Order
     * matters: abort checks first, then building the business-object variables, then the router
     * call, then cleanup of note and rights, then granting new rights, then MQTT.
     */
    public void executeAfterRouting(JoinPoint joinpoint) throws Throwable{
        Object [] params = joinpoint.getArgs();
        Session session = SecurityUtils.getSubject().getSession();
        String curUserNum = (String)session.getAttribute("_currUserNum");
        if(params.length==5){
            String appId = (String)params[0];
            String documentId = (String)params[1];
            MultiValueMap<String, String> parameters = (MultiValueMap<String, String>) params[2];
            HttpServletResponse response = (HttpServletResponse) params[3];
            HttpServletRequest request = (HttpServletRequest) params[4];
            try {
                // Set elsewhere when the document save failed. Rethrowing it sends the flow to the
                // error page before any BPM call is made.
                Exception saveDocEx = (Exception)request.getAttribute("docSaveError");
                if(saveDocEx!=null){
                    LOG.error("保存流程文档时发生异常，流程引擎无法对流程实例进行路由流转！",saveDocEx);
                    throw saveDocEx;
                }
                // Present only when executeBeforeRouting failed. Throwing here keeps a second
                // routing step from running on top of the reported error.
                String errmsg = (String)request.getAttribute("BeforeBpmRoutingJP");
                if(errmsg!=null){
                    throw new Exception(errmsg);
                }
                String routingInterrupt = (String)request.getAttribute("RoutingJPInterrupt");
                if(StringUtils.isNotBlank(routingInterrupt)){//请求被中断，不需要后续的处理。
                    return;
                }
                String authCode = request.getParameter("authcode");
                if(StringUtils.isBlank(authCode)){
                    throw new SmartformsException("Smartforms智能表单平台未经授权，无法正常提供服务！");
                }
                // Global BPM configuration, used here for the forms host and passed into every
                // router call.
                BpmGlobalConfig gcfg = bpmGlobalConfigService.getFirstActConfig();

                BpmRoutingTimeRecord rtimeRec = new BpmRoutingTimeRecord();
                rtimeRec.setDocumentId(documentId);
                rtimeRec.setRoutingType("__afterrouting");
                // Read from the attribute set by executeBeforeRouting. It is null when that step
                // did not run for this request, and the row is then saved with no marker.
                String marker = (String)request.getAttribute("__beforerouting");
                rtimeRec.setExtData(marker);
                rtimeRec.setCreator(curUserNum);
                bpmRoutingTimeRecordDao.create(rtimeRec);

                String bpmRoutingAct = parameters.getFirst("__bpmrouting");
                // For a process start this id is blank; after a successful start it is replaced by
                // the first task id returned by the engine.
                String taskId = parameters.getFirst("__taskId");
                BpmSubmitParameters submitInfo = processSubmitInfo(parameters);//提交的环节相关信息
                // An empty list passed by reference into executeRollbackTask. Whatever it holds
                // afterwards gets write rights in the rollback branch near the end.
                List<String> backDealers = new ArrayList<>();//当退回操作的时候，退回将提醒的用户组
                //先设置下一级目标环节所活动的用户组权限
                BpmCommonBusObject pubBo = new BpmCommonBusObject();
                BpmInstanceInfo instInfo = bpmInstanceInfoService.load(documentId);
                // The app, creator and host fields are filled only when the document has no
                // process instance yet. For an existing instance the object carries only title,
                // params and owner variables.
                if(instInfo==null||StringUtils.isBlank(instInfo.getInstanceId())){//启动流程时，没有实例ID
                    pubBo.setAppId(appId);
                    pubBo.setDocumentId(documentId);
                    pubBo.setCreatorId((String) session.getAttribute("_currUserName"));
                    pubBo.setCreatorName((String) session.getAttribute("_currUserNickName"));
                    pubBo.setSysMsg("");
                    String localPath = request.getScheme()+"://"+request.getServerName();
                    String ctxPath = request.getContextPath();
                    if(request.getServerPort() == 80){
                        localPath = localPath + ctxPath;
                    }else{
                        localPath = localPath + ":"+request.getServerPort()+ctxPath;
                    }
                    // A configured host wins over the self URL. A trailing "/" is added if
                    // missing, then the context path without its leading slash is appended.
                    // Example: host "H" and context "/sf" give "H/sf".
                    String formsHost = gcfg.getBpmformsHost().trim();
                    if(StringUtils.isBlank(formsHost)){
                        pubBo.setSmartformsHost(localPath);
                    }else{
                        formsHost = formsHost.endsWith("/")?formsHost:formsHost+"/";
                        if(ctxPath.startsWith("/")){
                            formsHost = formsHost + ctxPath.substring(1);
                        }else{
                            formsHost = formsHost + ctxPath;
                        }
                        pubBo.setSmartformsHost(formsHost);
                    }
                }
                pubBo.setDocTitle(StringUtils.isNotEmpty(submitInfo.getDocTitle())?submitInfo.getDocTitle():"");//文档标题
                pubBo.setParams(StringUtils.isNotBlank(submitInfo.getParams())?submitInfo.getParams():"{}");
                // Gives the current user write rights on the document before the router runs, so
                // the user can still save it while routing.
                datDocumentRightService.saveNextOwnersRight(curUserNum,documentId,curUserNum);//确保当前用户在保持过程中的读写权限
                // Flushing writes the pending right to the database before the router services
                // read it. Clearing the session makes later loads read fresh rows instead of
                // cached entities.
                gdao.getSession().flush();//立即写入DB
                gdao.getSession().clear();
                if(!submitInfo.getNextOwners().isEmpty()){
                    // The key is the ordinal taken from a "__nextOwner_<n>_num" field, already
                    // checked as an integer in processSubmitInfo. Example: "__nextOwner_2_num"
                    // gives key "2", and those users go into the owner variable for index 2.
                    for(String key:submitInfo.getNextOwners().keySet()){//循环处理所有的下一环节信息,key是环节的自定义序号
                        List<String> nextOwners = new ArrayList<>();
                        String nextOwner = submitInfo.getNextOwners().get(key);//下一处理人员的(工号);格式
                        // Each selected employee is mapped to the user key the BPM engine uses.
                        // Employees without a key are dropped, so the list can be shorter than the
                        // selection.
                        List<OrgEmployee> emplist = UserDialogTagUtils.parseUserSelects(nextOwner);
                        for(OrgEmployee emp:emplist){
                            String empBpmKey = orgEmployeeService.getEmployeeBpmKeyByEmpNum(emp.getEmpNum());//获取BPM合适的用户名
                            if(StringUtils.isNotBlank(empBpmKey)){
                                nextOwners.add(empBpmKey);
                            }
                        }
                        int ikey = Integer.parseInt(key);
                        BpmRoutingBoVarUtils.setNextOwners(ikey, pubBo, nextOwners);//将下一环节可能的处理人员，设置到nextOwners_?变量中
                    }
                }
                if(!submitInfo.getNextNodeIds().isEmpty()){
                    Set<String> keys = submitInfo.getNextNodeIds().keySet();
                    // For each next node, the activity configuration is looked up by node id and
                    // snapshot id; a missing configuration throws and ends in the error page.
                    // Blank variable names fall back to the first entries of NEXT_OWNER_VARNAME
                    // and OWNER_SIGN_COUNT.
                    for(String kk:keys){//将各个nextNodeIds,PO对象的OwnerSign_?的值，以便设置下一处理环节的同步处理
                        //根据下一环节的id，查找下一环节的配置
                        String nextNodeId = submitInfo.getNextNodeIds().get(kk);
                        BpmActivityMeta tmpMeta = bpmActivityMetaService.getBpmActivityMeta(nextNodeId,submitInfo.getSnapshotId());
                        if(tmpMeta==null){
                            String emsg = "找不到环节配置！nextNodeId="+nextNodeId+", snapshotId="+submitInfo.getSnapshotId();
                            throw new SmartformsException(emsg);
                        }
                        String assignVarName = tmpMeta.getAssignVarName();
                        assignVarName = StringUtils.isBlank(assignVarName)?BpmCommonBusObject.NEXT_OWNER_VARNAME[0]:assignVarName;
                        String signCountVarName = tmpMeta.getSignCountVarName();
                        signCountVarName = StringUtils.isBlank(signCountVarName)?BpmCommonBusObject.OWNER_SIGN_COUNT[0]:signCountVarName;
                        // For a node assigned through a nextOwner variable, the sign count equals
                        // the number of owners in that variable. Example: three owners give 3, and
                        // an empty or missing list gives 0. Any other node gets a fixed count of
                        // 1.
                        if(assignVarName.startsWith("nextOwner")){//nextOwner开头的节点需要处理意见选人。
                            List<String> nextActyOwners = BpmRoutingBoVarUtils.getNextOwners(assignVarName,pubBo);
                            int signCount = !CollectionUtils.isEmpty(nextActyOwners)?nextActyOwners.size():0;
                            BpmRoutingBoVarUtils.setOwnerSignCount(signCountVarName,pubBo,signCount);
                        }else{
                            BpmRoutingBoVarUtils.setOwnerSignCount(signCountVarName,pubBo,1);//只会签1次。
                        }
                    }
                }

                // Starts empty, so retake or an unknown action reaches the error check with no
                // entries and is treated as success.
                Map<String, HttpReturnStatus> resultMap = new HashMap<>();
                if("__submittask".equals(bpmRoutingAct)){//提交操作
                    resultMap = executeCommitTask(request,submitInfo,gcfg,appId,documentId, pubBo, parameters);
                }else if("__rollbacktask".equals(bpmRoutingAct)){//退回操作
                    // For rollback the target comes from "__targetNodeId"; executeRollbackTask
                    // passes it on as recordId.
                    String recordId = parameters.getFirst("__targetNodeId");
                    resultMap = executeRollbackTask(request,gcfg,recordId,taskId,documentId,appId,submitInfo.getSubmitNote(),backDealers, submitInfo);
                }else if("__transfertask".equals(bpmRoutingAct)){//转签任务
                    String targetUser = parameters.getFirst("__targetUserId");
                    resultMap = executeTransferTask(request,gcfg,targetUser,taskId,documentId,appId,submitInfo.getSubmitNote(), submitInfo);
                }else if("__oversigntask".equals(bpmRoutingAct)){//加签任务
                    String targetUser = parameters.getFirst("__targetUserId");
                    resultMap = executeOverSignTask(request,gcfg,targetUser,taskId,documentId,appId,submitInfo.getSubmitNote(), submitInfo);
                }else if("__retaketask".equals(bpmRoutingAct)){//取回操作
                }
                gdao.getSession().flush();//立即写入DB
                gdao.getSession().clear();
                // Each execute helper stores a caught exception under "errorResult" with code -1.
                // A failed action throws here with the router's message appended, so the cleanup
                // below runs only after success.
                Map<String, HttpReturnStatus> errorResult = BpmClientUtils.findErrorResult(resultMap);
                boolean haveError = !errorResult.isEmpty();
                if(haveError){
                    String msg = "执行BPM操作有误，操作失败！\r\n";
                    String bpmmsg = errorResult.get("errorResult").getMsg();
                    msg = msg + (bpmmsg==null?"":bpmmsg);
                    throw new Exception(msg);
                }
                //删除用于暂存审批意见的字段
                Map<String, Object> tmpmap = new HashMap<>();
                // The note is sent to the BPM engine with the action. The stored copy is blanked
                // so the next handler starts with an empty note field.
                tmpmap.put("__yourNote", "");
                datDocumentService.setDocumentValue(documentId,tmpmap);
                //删除当前用户为所有者的读写权限
                List<DatDocumentRight> rights = datDocumentRightService.getDocumentRights(documentId, "_bpm_task_owner_write");
                if(!rights.isEmpty()){
                    datDocumentRightService.deleteRightByAliasName(documentId,"_bpm_task_owner_write");
                }
                // Flush and clear again so the synchronization and rights code below reads the
                // rights after the deletion.
                gdao.getSession().flush();//立即写入DB
                gdao.getSession().clear();
                bpmBatchOperationService.updateSyncInstanceTaskStatus(documentId);
                if("__submittask".equals(bpmRoutingAct)){//提交操作
                    //处理下一节点的人员，需要设置他们的读权限。
                    if(resultMap.containsKey("startProcessMsg")){
                        HttpReturnStatus startResult = resultMap.get("startProcessMsg");
                        JSONObject jsoStartResult = new JSONObject(startResult.getMsg());
                        JSONObject jsoStartData = jsoStartResult.optJSONObject("data");
                        if(jsoStartData!=null){
                            JSONArray jayStartTasks = jsoStartData.getJSONArray("tasks");
                            if(jayStartTasks.length()>0){
                                JSONObject jsoTask1 = jayStartTasks.getJSONObject(0);
                                taskId = jsoTask1.getString("tkiid");
                            }
                        }
                    }
                    // Grants rights to everyone in the nextOwners_ variables filled above.
                    setDatDocumentRight(pubBo,documentId);
                    //设置默认传阅人，默认抄送。
                    defaultPassBy(documentId, curUserNum, taskId);
                }else if("__rollbacktask".equals(bpmRoutingAct)){//退回操作
                    // Each entry is turned back into an employee number by getEmpNumByGroup and
                    // given rights on the document.
                    for(String dealer:backDealers){
                        String empNum = orgEmployeeService.getEmpNumByGroup(dealer);
                        datDocumentRightService.saveNextOwnersRight(curUserNum,documentId,empNum);//确保发送人在保存过程中的读写权限
                    }
                }else if("__transfertask".equals(bpmRoutingAct)){//转签任务
                    // The target user field uses the same "name(number);" format as the owner
                    // selections, so every chosen employee gets rights.
                    String targetUser = parameters.getFirst("__targetUserId");
                    List<OrgEmployee> emplist = UserDialogTagUtils.parseUserSelects(targetUser);
                    for(OrgEmployee emp:emplist){
                        String empNum = emp.getEmpNum();
                        datDocumentRightService.saveNextOwnersRight(curUserNum,documentId,empNum);//确保选人对象的读写权限
                    }
                }else if("__oversigntask".equals(bpmRoutingAct)){//加签任务
                    String targetUser = parameters.getFirst("__targetUserId");
                    List<OrgEmployee> emplist = UserDialogTagUtils.parseUserSelects(targetUser);
                    for(OrgEmployee emp:emplist){
                        String empNum = emp.getEmpNum();
                        datDocumentRightService.saveNextOwnersRight(curUserNum,documentId,empNum);//确保选人对象的读写权限
                    }
                }

                //自动推送MQTT消息,ACL发生了变化，通常是当前节点转签或加签
                sendDocAclMqttMsg(documentId, request);
            } catch (Exception ex) {
                String msg = "在拦截BPM文档提交后发生异常！";
                LOG.error(msg,ex);
                msg = msg + " 详细信息："+ex.toString();
                response.setHeader("Content-type", "text/html;charset=UTF-8");
                PrintWriter out = response.getWriter();
                String redirect = HttpResponseUtils.createRedirectErrorScript(request.getContextPath(), msg);
                out.println(redirect);
                out.flush();
                throw new SmartformsException(msg);
            }
        }
    }



    /**
     * 解析从Web端传来的审批环节信息，生成BpmSubmitParameters对象
     * @param parameters 请求参数
     * @return
     */
    private BpmSubmitParameters processSubmitInfo(MultiValueMap<String, String> parameters){
        // One pass over all parameter keys; only the first value of each key is read and unknown
        // keys are ignored. The three maps are keyed by the same ordinal string, so owners, owner
        // names and node ids of one next node line up.
        BpmSubmitParameters submitInfo = new BpmSubmitParameters();
        Map<String,String> nextOwnerMap = new HashMap<>();//下一处理人的工号映射集合。
        Map<String,String> nextOwnerNamesMap = new HashMap<>();//下一处理人的工号和名称映射集合。
        Map<String,String> nextNodeMap = new HashMap<>();//下一环节id集合。
        for(String key:parameters.keySet()){
            if("docTitle".equals(key)){
                submitInfo.setDocTitle(parameters.getFirst(key));
            }else if("ttlAmount".equals(key)){
                // A missing or non-numeric amount, for which parseDouble throws, is stored as 0.0
                // instead of failing the parse.
                String strAmount = parameters.getFirst(key);
                try{
                    submitInfo.setTtlAmount(Double.parseDouble(strAmount));
                }catch (Exception ex){
                    submitInfo.setTtlAmount(0.0);
                }
            }else if("__procAppId".equals(key)){
                submitInfo.setProcessAppId(parameters.getFirst(key));
            }else if("__bpdId".equals(key)){//工作流ID
                submitInfo.setBpdId(parameters.getFirst(key));
            } else if(key.startsWith("__nextOwner")&&key.endsWith("_num")){

                String owner = parameters.getFirst(key);
                List<OrgEmployee> empOwners = UserDialogTagUtils.parseUserSelects(owner);
                // Duplicates are removed by employee number, keeping the first occurrence and the
                // selection order. Example: "A(001);B(002);A(001);" gives owners "A(001);B(002);"
                // and names "A;B;".
                Map<String,OrgEmployee> newOwnerMap = new LinkedHashMap<>();
                for(OrgEmployee orgemp:empOwners){
                    String empNum = orgemp.getEmpNum();
                    if(!newOwnerMap.containsKey(empNum)){
                        newOwnerMap.put(empNum, orgemp);
                    }
                }
                String newOwners = "";
                String newOwnerNames = "";
                for(String owkey:newOwnerMap.keySet()){
                    OrgEmployee orgemp = newOwnerMap.get(owkey);
                    newOwners += orgemp.getNickName()+"("+orgemp.getEmpNum()+");";
                    newOwnerNames += orgemp.getNickName()+";";
                }
                // Skips the "__nextOwner" prefix plus one separator character, then removes every
                // "_num". Example: "__nextOwner_3_num" gives "3". A key with no separator, such as
                // "__nextOwner3_num", gives an empty string, which fails the number check.
                String sno = key.substring("__nextOwner".length()+1);
                sno = sno.replace("_num","");
                try{
                    Integer.parseInt(sno);//校验序号是否为数字
                    nextOwnerMap.put(sno,newOwners);
                    nextOwnerNamesMap.put(sno,newOwnerNames);
                    //接着处理下一环节的id
                    String nodeId = parameters.getFirst("__nextNodeId_"+sno);
                    nextNodeMap.put(sno,nodeId);
                }catch (NumberFormatException nex){
                    LOG.error("下一处理人的名称序号转换失败！序号："+sno);
                }
            }else if("__taskId".equals(key)){
                submitInfo.setTaskId(parameters.getFirst(key));
            } else if("__yourNote".equals(key)){
                submitInfo.setSubmitNote(parameters.getFirst(key));
            }else if("_bpmparams".equals(key)){
                submitInfo.setParams(parameters.getFirst(key));
            }else if("__workflowId".equals(key)){
                submitInfo.setWorkflowId(parameters.getFirst(key));
            }else if("__taskNodeId".equals(key)){
                submitInfo.setTaskActivityBpdId(parameters.getFirst(key));
            }else if("__instanceId".equals(key)){
                submitInfo.setInstanceId(parameters.getFirst(key));
            }else if("__snapshotId".equals(key)){
                submitInfo.setSnapshotId(parameters.getFirst(key));
            }else if("__rollbackGroupType".equals(key)){
                submitInfo.setRollbackGroupType(parameters.getFirst(key));
            }
        }
        // The three maps are set on every call and may be empty but are never null, which the
        // isEmpty checks of the callers rely on.
        submitInfo.setNextOwners(nextOwnerMap);
        submitInfo.setNextNodeIds(nextNodeMap);
        submitInfo.setNextOwnerNames(nextOwnerNamesMap);
        return submitInfo;
    }

    /**
     * 执行提交任务的操作
     * @param request HTTP请求对象
     * @param submitInfo BPM提交相关参数值
     * @param bpmCfg BPM全局配置
     * @param appId 应用id
     * @param documentId 文档id
     * @param pubBo BPM公共变量对象
     * @param requestParams 请求参数集合
     * @return HTTP的返回值映射表
     */
    private Map<String, HttpReturnStatus> executeCommitTask(HttpServletRequest request, BpmSubmitParameters submitInfo,
                                                            BpmGlobalConfig bpmCfg, String appId, String documentId,
                                                            BpmCommonBusObject pubBo, MultiValueMap<String, String> requestParams){
        // Parameters go into a map under the names the router reads. Any exception from the router
        // becomes an "errorResult" entry with code -1 and the exception message, so the caller
        // checks the map instead of catching.
        Map<String, Object> params = new HashMap<>();
        params.put("request",request);
        params.put("submitInfo",submitInfo);
        params.put("bpmCfg",bpmCfg);
        params.put("appId",appId);
        params.put("documentId",documentId);
        params.put("pubBo",pubBo);
        params.put("requestParams",requestParams);
        Map<String, HttpReturnStatus> resultMap;
        try {
            resultMap = commitTaskRouterService.execute(params);
        } catch (Exception ex) {
            LOG.error("执行提交操作发生错误！",ex);
            resultMap = new HashMap<>();
            HttpReturnStatus errorStatus = new HttpReturnStatus();
            errorStatus.setCode(-1);
            errorStatus.setMsg(ex.getMessage());
            resultMap.put("errorResult",errorStatus);
        }
        return resultMap;
    }

    /**
     * 执行退回任务的操作
     * @param request HTTP请求对象
     * @param bpmCfg BPM全局配置
     * @param recordId 退回的目标环节
     * @param taskId 当前的任务ID
     * @param documentId 文档id
     * @param appId 应用id
     * @param note 办理意见
     * @param backDealder 返回用户组
     * @param submitInfo BPM提交相关参数值
     * @return HTTP的返回值映射表
     */
    private Map<String, HttpReturnStatus> executeRollbackTask(HttpServletRequest request, BpmGlobalConfig bpmCfg, String recordId,
                                                              String taskId, String documentId, String appId, String note,
                                                              List<String> backDealder, BpmSubmitParameters submitInfo){
        // The "backDealder" key is spelled as the router expects. The list is passed by reference,
        // so entries the router adds are seen by executeAfterRouting.
        Map<String, Object> params = new HashMap<>();
        params.put("request",request);
        params.put("bpmCfg",bpmCfg);
        params.put("recordId",recordId);
        params.put("taskId",taskId);
        params.put("documentId",documentId);
        params.put("appId",appId);
        params.put("note",note);
        params.put("backDealder",backDealder);
        params.put("submitInfo", submitInfo);
        Map<String, HttpReturnStatus> resultMap;
        try {
            resultMap = rollbackRouterService.execute(params);
        } catch (Exception ex) {
            LOG.error("执行退回操作发生错误！",ex);
            resultMap = new HashMap<>();
            HttpReturnStatus errorStatus = new HttpReturnStatus();
            errorStatus.setCode(-1);
            errorStatus.setMsg(ex.getMessage());
            resultMap.put("errorResult",errorStatus);
        }
        return resultMap;
    }

    /**
     * 执行转签任务的操作
     * @param request HTTP请求对象
     * @param bpmCfg BPM全局配置
     * @param targetUser 转签操作的目标人员
     * @param taskId 当前的任务ID
     * @param documentId 文档id
     * @param appId 应用id
     * @param note 办理意见
     * @return HTTP的返回值映射表
     */
    private Map<String, HttpReturnStatus> executeTransferTask(HttpServletRequest request, BpmGlobalConfig bpmCfg, String targetUser, String taskId, String documentId, String appId, String note,
                                                              BpmSubmitParameters submitInfo){
        // Unlike the over-sign call, this one also sends transferType "transfer" and the session
        // user number as fromUserId. The submitInfo argument is not put into the map.
        Map<String, Object> params = new HashMap<>();
        params.put("request",request);
        params.put("bpmCfg",bpmCfg);
        params.put("targetUser",targetUser);
        params.put("taskId",taskId);
        params.put("documentId",documentId);
        params.put("appId",appId);
        params.put("note",note);
        params.put("transferType","transfer");
        Session session = SecurityUtils.getSubject().getSession();
        String curUserNum = (String)session.getAttribute("_currUserNum");
        params.put("fromUserId",curUserNum);
        Map<String, HttpReturnStatus> resultMap;
        try {
            resultMap = transferTaskRouterService.execute(params);
        } catch (Exception ex) {
            LOG.error("执行转签操作发生错误！",ex);
            resultMap = new HashMap<>();
            HttpReturnStatus errorStatus = new HttpReturnStatus();
            errorStatus.setCode(-1);
            errorStatus.setMsg(ex.getMessage());
            resultMap.put("errorResult",errorStatus);
        }
        return resultMap;
    }

    /**
     * 执行加签任务的操作
     * @param request HTTP请求对象
     * @param bpmCfg BPM全局配置
     * @param targetUser 加签操作的目标人员
     * @param taskId 当前的任务ID
     * @param documentId 文档id
     * @param appId 应用id
     * @param note 办理意见
     * @return HTTP的返回值映射表
     */
    private Map<String, HttpReturnStatus> executeOverSignTask(HttpServletRequest request, BpmGlobalConfig bpmCfg, String targetUser, String taskId, String documentId, String appId, String note,
                                                              BpmSubmitParameters submitInfo){
        // Only the target user, task, document, app and note are passed. The submitInfo argument
        // is not put into the map.
        Map<String, Object> params = new HashMap<>();
        params.put("request",request);
        params.put("bpmCfg",bpmCfg);
        params.put("targetUser",targetUser);
        params.put("taskId",taskId);
        params.put("documentId",documentId);
        params.put("appId",appId);
        params.put("note",note);
        Map<String, HttpReturnStatus> resultMap;
        try {
            resultMap = overSignRouterService.execute(params);
        } catch (Exception ex) {
            LOG.error("执行加签操作发生错误！",ex);
            resultMap = new HashMap<>();
            HttpReturnStatus errorStatus = new HttpReturnStatus();
            errorStatus.setCode(-1);
            errorStatus.setMsg(ex.getMessage());
            resultMap.put("errorResult",errorStatus);
        }
        return resultMap;
    }

    /**
     * 设置数据文档下一处理人的读写权限。
     */
    public void setDatDocumentRight(BpmCommonBusObject pubBo, String documentId){
        // Calls getNextOwners_0 through getNextOwners_20 (21 getters) by reflection. Each
        // non-blank owner key is mapped back to an employee number and given rights. A missing
        // getter throws, ending the loop at that index; the error is only logged and rights
        // already granted stay.
        try{
            Session session = SecurityUtils.getSubject().getSession();
            String currUserNum = (String)session.getAttribute("_currUserNum");
            for(int i=0; i<=20;i++){//例如nextOwners_0~nextOwners_20
                Method md =  pubBo.getClass().getMethod("getNextOwners_"+Integer.toString(i));
                List<String> owners = (List<String>)md.invoke(pubBo);
                if(owners==null||owners.isEmpty()){
                    continue;
                }
                for(String ower:owners){
                    if(StringUtils.isNotBlank(ower)){
                        String empNum = orgEmployeeService.getEmpNumByGroup(ower);
                        datDocumentRightService.saveNextOwnersRight(currUserNum,documentId,empNum);
                    }
                }
            }
        }catch(Exception ex){
            LOG.error("设置审批文档下一处理人的读写权限的时候发生错误！", ex);
        }
    }

    /**
     * 流程提交后设置默认传阅人。
     * @param documentId 文档ID
     * @param curUserNum 当前用户工号
     * @param taskId 任务ID
     */
    public void defaultPassBy(String documentId,String curUserNum, String taskId){
        // Snapshot id comes from the document field "__snapshotId" or else from the instance info.
        // Node id comes from "__currenTaskNodeId" or else from the first task info of the given
        // task. The ""+ conversion turns a stored null into the text "null". Pass-by mail is sent
        // only when the activity's DefaultPassBy is "enabled" in any case, and all errors are
        // logged, not thrown.
        try {
            Map<String, Object> data = datDocumentService.getDocumentById( documentId);
            String nodeId = "";
            String snapshotId = "";
            if(data.containsKey("__snapshotId")){
                snapshotId = ""+data.get("__snapshotId");
            }else{
                BpmInstanceInfo instInfo = bpmInstanceInfoService.load(documentId);
                if(instInfo!= null){
                    snapshotId = instInfo.getSnapshotBpdId();
                }
            }
            if(data.containsKey("__currenTaskNodeId")){
                nodeId =""+ data.get("__currenTaskNodeId");
            }else{
                List<BpmTaskInfo> tkifos = bpmTaskInfoService.getTaskInfoByTaskId(taskId);
                if (!CollectionUtils.isEmpty(tkifos)) {
                    BpmTaskInfo tkifo1 = tkifos.get(0);
                    nodeId = tkifo1.getNodeId();
                }
            }
            LOG.debug("当前流程的环节id="+nodeId);
            LOG.debug("当前流程实例的快照id="+snapshotId);
            BpmActivityMeta bpmActivityMeta = bpmActivityMetaService.getBpmActivityMeta(nodeId, snapshotId);
            if(bpmActivityMeta!=null&&"enabled".equalsIgnoreCase(bpmActivityMeta.getDefaultPassBy())){
                bpmEmailNotificationService.defaultPassBy(bpmActivityMeta.getActivityId(),data,documentId,curUserNum, taskId);
            }
        }catch (Exception e){
            LOG.error("流程提交后设置默认传阅人出错",e);
        }
    }

    /**
     * 执行启动流程请求
     * @param request HTTP请求对象
     * @param curUserNum 当前用户工号
     * @param documentId 文档id
     * @param procAppId 流程应用id
     * @param bpdId 流程id
     * @param submitInfo BPM提交相关参数值
     * @param docParams 文档参数
     * @return HTTP的返回值映射表
     */
    public Map<String, HttpReturnStatus> executeRoutingStart(HttpServletRequest request, String curUserNum, String documentId, String procAppId, String bpdId, BpmSubmitParameters submitInfo, Map<String, String> docParams){
        // Starts a process without the aspect, using the same steps as executeAfterRouting.
        // Missing document, user, owner selections or node configuration are returned as an
        // "errorResult" entry with code -1 instead of being thrown. No MQTT message is sent here.
        Map<String, HttpReturnStatus> resultHttpStatus = new HashMap<>();
        BpmRoutingTimeRecord rtimeRec = new BpmRoutingTimeRecord();
        rtimeRec.setDocumentId(documentId);
        rtimeRec.setRoutingType("__routingstart");
        String marker = UUID.randomUUID().toString();
        // Stores the marker as the same request attribute the before step uses, so a later
        // after-routing step in this request would pair its timing row with this one.
        request.setAttribute("__beforerouting", marker);
        rtimeRec.setExtData(marker);
        rtimeRec.setCreator(curUserNum);
        bpmRoutingTimeRecordDao.create(rtimeRec);
        DatDocument datdoc = datDocumentService.loadWithDatApp(documentId);
        if(datdoc==null){
            HttpReturnStatus errstatus = new HttpReturnStatus();
            errstatus.setCode(-1);
            errstatus.setMsg("没有找到数据文档对象！documentId="+documentId);
            resultHttpStatus.put("errorResult",errstatus);
            return resultHttpStatus;
        }

        BpmCommonBusObject pubBo = new BpmCommonBusObject();
        String appId = datdoc.getDatApplication().getAppId();
        pubBo.setAppId(appId);
        pubBo.setDocumentId(documentId);
        // The creator id is the employee's name from the user record, whereas executeAfterRouting
        // takes it from the session attribute "_currUserName".
        OrgEmployee orgemp = orgEmployeeService.getUser(curUserNum);
        if(orgemp==null){
            HttpReturnStatus errstatus = new HttpReturnStatus();
            errstatus.setCode(-1);
            errstatus.setMsg("在启动流程时没有找到相应的启动用户！curUserNum="+curUserNum);
            resultHttpStatus.put("errorResult",errstatus);
            return resultHttpStatus;
        }
        pubBo.setCreatorId(orgemp.getEmpName());
        pubBo.setCreatorName(orgemp.getNickName());
        pubBo.setSysMsg("");
        String localPath = request.getScheme()+"://"+request.getServerName();
        String ctxPath = request.getContextPath();
        if(request.getServerPort() == 80){
            localPath = localPath + ctxPath;
        }else{
            localPath = localPath + ":"+request.getServerPort()+ctxPath;
        }
        BpmGlobalConfig bpmcfg = bpmGlobalConfigService.getFirstActConfig();
        String formsHost = bpmcfg.getBpmformsHost().trim();
        if(StringUtils.isBlank(formsHost)){
            pubBo.setSmartformsHost(localPath);
        }else{
            formsHost = formsHost.endsWith("/")?formsHost:formsHost+"/";
            if(ctxPath.startsWith("/")){
                formsHost = formsHost + ctxPath.substring(1);
            }else{
                formsHost = formsHost + ctxPath;
            }
            pubBo.setSmartformsHost(formsHost);
        }

        pubBo.setDocTitle(StringUtils.isNotEmpty(submitInfo.getDocTitle())?submitInfo.getDocTitle():"");//文档标题
        pubBo.setParams(StringUtils.isNotBlank(submitInfo.getParams())?submitInfo.getParams():"{}");
        datDocumentRightService.saveNextOwnersRight(curUserNum,documentId,curUserNum);//确保当前用户在保持过程中的读写权限
        gdao.getSession().flush();//立即写入DB
        gdao.getSession().clear();
        // All three maps must be non-empty before anything is sent to the engine; they are built
        // from the same keys in processSubmitInfo.
        if(CollectionUtils.isEmpty(submitInfo.getNextOwners())||CollectionUtils.isEmpty(submitInfo.getNextOwnerNames())||CollectionUtils.isEmpty(submitInfo.getNextNodeIds())){
            HttpReturnStatus errstatus = new HttpReturnStatus();
            errstatus.setCode(-1);
            errstatus.setMsg("下一处理人列表和下一环节列表都不能为空，否则无法启动流程！");
            resultHttpStatus.put("errorResult",errstatus);
            return resultHttpStatus;
        }
        //先设置下一级目标环节所活动的用户组权限
        for(String key:submitInfo.getNextOwners().keySet()){//循环处理所有的下一环节信息,key是环节的自定义序号
            List<String> nextOwners = new ArrayList<>();
            String nextOwner = submitInfo.getNextOwners().get(key);//下一环节权限用户组(工号);格式
            List<OrgEmployee> emplist = UserDialogTagUtils.parseUserSelects(nextOwner);
            for(OrgEmployee emp:emplist){
                String empBpmKey = orgEmployeeService.getEmployeeBpmKeyByEmpNum(emp.getEmpNum());//获取BPM合适的用户名
                if(StringUtils.isNotBlank(empBpmKey)){
                    nextOwners.add(empBpmKey);
                }
            }
            int ikey = Integer.parseInt(key);
            BpmRoutingBoVarUtils.setNextOwners(ikey, pubBo, nextOwners);//将下一环节可能的处理人员，设置到nextOwners_?变量中
        }
        Set<String> keys = submitInfo.getNextNodeIds().keySet();
        for(String kk:keys){//将各个nextNodeIds,PO对象的OwnerSign_?的值，以便设置下一处理环节的同步处理
            //根据下一环节的id，查找下一环节的配置
            String nextNodeId = submitInfo.getNextNodeIds().get(kk);
            BpmActivityMeta tmpMeta = bpmActivityMetaService.getBpmActivityMeta(nextNodeId,submitInfo.getSnapshotId());
            if(tmpMeta==null){
                String emsg = "找不到环节配置！nextNodeId="+nextNodeId+", snapshotId="+submitInfo.getSnapshotId();
                HttpReturnStatus errstatus = new HttpReturnStatus();
                errstatus.setCode(-1);
                errstatus.setMsg(emsg);
                resultHttpStatus.put("errorResult",errstatus);
                return resultHttpStatus;
            }
            String assignVarName = tmpMeta.getAssignVarName();
            assignVarName = StringUtils.isBlank(assignVarName)?BpmCommonBusObject.NEXT_OWNER_VARNAME[0]:assignVarName;
            String signCountVarName = tmpMeta.getSignCountVarName();
            signCountVarName = StringUtils.isBlank(signCountVarName)?BpmCommonBusObject.OWNER_SIGN_COUNT[0]:signCountVarName;
            if(assignVarName.startsWith("nextOwner")){//nextOwner开头的节点需要处理意见选人。
                List<String> nextActyOwners = BpmRoutingBoVarUtils.getNextOwners(assignVarName,pubBo);
                int signCount = !CollectionUtils.isEmpty(nextActyOwners)?nextActyOwners.size():0;
                BpmRoutingBoVarUtils.setOwnerSignCount(signCountVarName,pubBo,signCount);
            }else{
                BpmRoutingBoVarUtils.setOwnerSignCount(signCountVarName,pubBo,1);//只会签1次。
            }
        }

        // Each document parameter becomes a one-element list, so the router reads request
        // parameters in the same multi-value form as a routed call.
        LinkedMultiValueMap map = new LinkedMultiValueMap();
        for(String key:docParams.keySet()){
            List<String> tmplist = new ArrayList<>();
            tmplist.add(docParams.get(key));
            map.put(key, tmplist);
        }
        resultHttpStatus.putAll(executeCommitTask(request,submitInfo,bpmcfg,appId,documentId,pubBo,map));
        gdao.getSession().flush();//立即写入DB
        gdao.getSession().clear();
        Map<String, HttpReturnStatus> errorResult = BpmClientUtils.findErrorResult(resultHttpStatus);
        // The cleanup and rights steps run only when no error entry came back, so a failed start
        // leaves the note and owner-write rights in place.
        if(errorResult.isEmpty()){
            //删除用于暂存审批意见的字段
            Map<String, Object> tmpmap = new HashMap<>();
            tmpmap.put("__yourNote", "");
            datDocumentService.setDocumentValue(documentId,tmpmap);
            //删除当前用户为所有者的读写权限
            List<DatDocumentRight> rights = datDocumentRightService.getDocumentRights(documentId, "_bpm_task_owner_write");
            if(!rights.isEmpty()){
                datDocumentRightService.deleteRightByAliasName(documentId,"_bpm_task_owner_write");
            }
            gdao.getSession().flush();//立即写入DB
            gdao.getSession().clear();

            bpmBatchOperationService.updateSyncInstanceTaskStatus(documentId);
            String taskId = "";
            if(resultHttpStatus.containsKey("startProcessMsg")){
                HttpReturnStatus startResult = resultHttpStatus.get("startProcessMsg");
                JSONObject jsoStartResult = new JSONObject(startResult.getMsg());
                JSONObject jsoStartData = jsoStartResult.optJSONObject("data");
                if(jsoStartData!=null){
                    JSONArray jayStartTasks = jsoStartData.getJSONArray("tasks");
                    if(jayStartTasks.length()>0){
                        JSONObject jsoTask1 = jayStartTasks.getJSONObject(0);
                        taskId = jsoTask1.getString("tkiid");
                    }
                }
            }
            setDatDocumentRight(pubBo,documentId);
            //设置默认传阅人，默认抄送。
            defaultPassBy(documentId, curUserNum, taskId);
        }
        return resultHttpStatus;
    }

    /**
     * Builds a JSON message with the document's header fields, a "type" list holding "acls", and
     * the document rights grouped by object type. Rights with any other type, or with a blank id
     * or type, are left out. Returns silently when the document cannot be loaded.
     */
    private void sendDocAclMqttMsg(String documentId, HttpServletRequest request){
        String topicName = "UpdateService";
        DatDocument retDatDoc = datDocumentService.load(documentId);
        if(retDatDoc==null){
            return;
        }
        JSONObject jsoDatDoc = new JSONObject();//新增或者更新的数据文档
        jsoDatDoc.put("documentId", retDatDoc.getDocumentId());
        jsoDatDoc.put("formName", retDatDoc.getFormName());
        jsoDatDoc.put("parentDocumentId", retDatDoc.getParentDocumentId());
        jsoDatDoc.put("createTime", retDatDoc.getCreateTime());
        jsoDatDoc.put("creator", retDatDoc.getCreator());
        jsoDatDoc.put("updateTime", retDatDoc.getUpdateTime());
        jsoDatDoc.put("updateBy", retDatDoc.getUpdateBy());
        jsoDatDoc.put("documentStatus", retDatDoc.getDocumentStatus());
        try{
            List<String> typelist = new ArrayList<>();
            typelist.add("acls");
            jsoDatDoc.put("type",typelist);
            List<DatDocumentRight> docrights = datDocumentRightService.getDocumentRights(retDatDoc.getDocumentId());
            List<String> roleIds = new ArrayList<>();
            List<String> userIds = new ArrayList<>();
            List<String> deptIds = new ArrayList<>();
            for(DatDocumentRight right:docrights){
                String objId = right.getRightObjectId();
                String objType = right.getRightObjectType();
                if(StringUtils.isNotBlank(objId)&&StringUtils.isNotBlank(objType)){
                    switch (objType){
                        case "role":
                            roleIds.add(objId);
                            break;
                        case "department":
                            deptIds.add(objId);
                            break;
                        case "employee":
                            userIds.add(objId);
                            break;
                    }
                }
            }
            Map<String,List<String>> acls = new HashMap<>();
            acls.put("empId", userIds);
            acls.put("depId", deptIds);
            acls.put("roleId", roleIds);
            jsoDatDoc.put("acls", acls);
            String mTopicName = topicName;
            if(StringUtils.isNotBlank(mTopicName)){
                Map<String, Object> mqParams = new HashMap<>();
                // A random double serves as the client id, so each publish uses a new value.
                mqParams.put("clientId",Math.random());
                mqParams.put("topicName",mTopicName);
                MqttService.sendPubMessage(mqParams, jsoDatDoc.toString(), "aliveTime");
            }
        }catch(Exception e){
            LOG.error("MQTT推送文档数据时发生异常！",e);
        }
    }
}
