/*
 * Turns a stored BPM push message, an XML monitor event, into task records. saveParseXmlData loads
 * the message by id and reads the process instance id and state, the first user task's id, its
 * model version and id, both names and the event kind. Holding a static lock, it passes these to
 * savePush. For process-completed events savePush writes an instance-end sync signal and runs the
 * configured end-event handlers, then calls saveTaskInfo. saveTaskInfo fetches the instance
 * details over the BPM HTTP API, using a cached global config and admin login cookie;
 * parseTaskInfo builds a BpmTaskInfo for the pushed task, with one copy per member when the task
 * is assigned to a group. saveOrUpdate stores each record unless an identical one exists, and the
 * status fields it and the other steps set on the message are saved by the second update in
 * saveParseXmlData.
 */
package com.taldelor.smartforms.service.bpm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taldelor.smartforms.constant.bpm.BpmApiEntityStatus;
import com.taldelor.smartforms.dao.bpm.BpmInstanceSyncSignalDao;
import com.taldelor.smartforms.entity.bpm.BpmGlobalConfig;
import com.taldelor.smartforms.entity.bpm.BpmInstanceInfo;
import com.taldelor.smartforms.entity.bpm.BpmInstanceSyncSignal;
import com.taldelor.smartforms.entity.bpm.BpmOriginalPushMsg;
import com.taldelor.smartforms.entity.bpm.BpmProcessSnapshot;
import com.taldelor.smartforms.entity.bpm.BpmTaskInfo;
import com.taldelor.smartforms.exentity.HttpReturnStatus;
import com.taldelor.smartforms.extproperty.bpm.IBpmInstanceEvent;
import com.taldelor.smartforms.service.BaseDataService;
import com.taldelor.smartforms.service.GroovyEngineService;
import com.taldelor.smartforms.service.OrgEmployeeService;
import com.taldelor.smartforms.utils.CacheUtil;
import com.taldelor.smartforms.utils.DateFmtUtils;
import com.taldelor.smartforms.utils.XmlDataUtils;
import com.taldelor.smartforms.utils.bpm.BpmClientUtils;
import com.taldelor.smartforms.utils.bpm.BpmInstanceUtils;
import com.taldelor.smartforms.utils.bpm.BpmOrganizeUtils;

import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.cookie.Cookie;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * 将BPM消息推送表里的推送消息原文转换到BpmTaskInfo表
 */
@Service
public class BpmPushMsgToTaskInfoService extends BaseDataService{

    /**
     * Class-level monitor shared by every instance of this service; saveParseXmlData holds it
     * around savePush so that only one message at a time is turned into task data. The
     * synchronized methods lock the bean instance, which is a separate monitor.
     */
    private static Object lockObj = new Object();
    private static final Logger LOG = LoggerFactory
            .getLogger(BpmPushMsgToTaskInfoService.class);

    @Autowired
    private BpmGlobalConfigService bpmGlobalConfigService;

    @Autowired
    private OrgEmployeeService orgEmployeeService;

    @Autowired
    private BpmEmailNotificationService bpmEmailNotificationService;

    @Autowired
    private BpmInstanceInfoService bpmInstanceInfoService;

    @Autowired
    private BpmProcessSnapshotService bpmProcessSnapshotService;

    @Autowired
    private BpmInstanceSyncSignalDao bpmInstanceSyncSignalDao;

    @Autowired
    private GroovyEngineService groovyEngineService;

    /**
     *  解析BPM推送消息文本并保存
     *
     * @param msgId 消息id
     * @param request 当前请求
     * @param parseInstanceData 解析出来的流程实例数据
     * @return 错误信息列表
     */
    public List<String> saveParseXmlData(String msgId, HttpServletRequest request, Map<String,String> parseInstanceData){
        // An unknown id gives a null pushMsg and an empty xml, so neither branch below runs and an
        // empty error list is returned without any update.
        BpmOriginalPushMsg pushMsg = gdao.findById(BpmOriginalPushMsg.class, msgId);
        String xml = pushMsg == null ? "" : pushMsg.getMsgBody();
        List<String> errorMsgList=new ArrayList<>();
        LOG.debug(new StringBuilder("get msg id ====== ").append(msgId).toString());

        Timestamp tsnow = new Timestamp(System.currentTimeMillis());

        // A non-blank body is marked read, tagged with the client type and saved before any
        // parsing starts.
        if(StringUtils.isNotBlank(xml)){
            pushMsg.setStatus("read");
            pushMsg.setClientType("smartforms");
            pushMsg.setUpdateTime(tsnow);
            gdao.update(pushMsg);
            LOG.debug(new StringBuilder("msgId=").append(msgId)
                    .append(", pushMsg.setStatus(BpmPushMsgStatus.READ) and update...").toString());

            // Every parsed value starts as an empty string, so an element missing from the XML
            // passes "" rather than null to savePush.
            String processInstanceId = "", processInstanceState = "",
                    taskInstanceId = "", msgType = "",snapshotId="",bpdid="",processName="",taskName = "";
            LOG.debug(new StringBuilder("msgId=").append(msgId).append(", parse xml and get element by ")
                    .append("BpmTaskInfoEvent.PROCESS_INSTANCE_PATH, ")
                    .append("BpmTaskInfoEvent.PROCESS_TYPE...").toString());
            //获取流程实例信息
            List<Element> processInstances = XmlDataUtils.getXmlElementByPath(xml,
                    "/mon:monitorEvent/mon:eventPointData/mon:model/mon:instance", "mon:type=\"bpmn:process\"");
            // Only the first instance element whose mon:type is bpmn:process is used; its parent
            // model element holds the process name, and its id is also stored on the push message.
            if (!processInstances.isEmpty()) {
                Element processInstance = processInstances.get(0);
                //流程实例id
                processInstanceId = processInstance.attributeValue("id");
                Element instanceStateElement = processInstance.element("state");
                // The model element is the instance's parent, so the name read here belongs to the
                // process model and not to the instance.
                Element model =  processInstance.getParent();
                Element name = model.element("name");
                if(name != null){
                    processName =  name.getText();// 流程名字
                }
                if(instanceStateElement != null){
                    //流程实例状态
                    processInstanceState = instanceStateElement.getText();
                }
                pushMsg.setInstanceId(processInstanceId);
            }
            LOG.debug(new StringBuilder("msgId=").append(msgId).append(", parse xml and get element by ")
                    .append("BpmTaskInfoEvent.PROCESS_TASKINSTANCEID_PATH, ")
                    .append("BpmTaskInfoEvent.PROCESS_TASKINSTANCEID_TYPE...").toString());
            //获取流程任务实例信息
            List<Element> taskInstanceElement =
                    XmlDataUtils.getXmlElementByPath(xml, "/mon:monitorEvent/mon:eventPointData/mon:model/mon:instance",
                            "mon:type=\"bpmn:userTask\"");
            // Only the first bpmn:userTask instance is read; its parent model gives the version
            // attribute (snapshotId) and the id attribute (bpdid), and its taskInstanceId child
            // gives the task id. Without a user task the id stays empty, and savePush then skips
            // the message unless the process state is Completed.
            if (!taskInstanceElement.isEmpty()) {
                Element element = taskInstanceElement.get(0);
                Element model = element.getParent();
                Element task = element.element("taskInstanceId");
                snapshotId = model.attributeValue("version");//模型版本号
                bpdid =model.attributeValue("id");//模型id
                Element name = model.element("name");
                if(name != null){
                    taskName =  name.getText();// 任务名字
                }
                if(task != null){
                    //流程任务实例id
                    taskInstanceId = task.getText();
                }

            }
            LOG.debug(new StringBuilder("msgId=").append(msgId)
                    .append(", parse xml and get element by BpmTaskInfoEvent.MSG_TYPE_PATH...").toString());
            //获取消息类型
            List<Element> msgTypes = XmlDataUtils.getXmlElementByPath(xml, "/mon:monitorEvent/mon:eventPointData/mon:kind");
            // The event kind text; savePush compares it with bpmnx:PROCESS_COMPLETED.
            if (!msgTypes.isEmpty()) {
                msgType = msgTypes.get(0).getText();
            }
            // The caller's map is an output parameter; it is filled only in this branch, so a
            // missing or blank message leaves it without these three keys.
            parseInstanceData.put("processInstanceId",processInstanceId);//流程实例id
            parseInstanceData.put("taskInstanceId",taskInstanceId);//流程任务实例id
            parseInstanceData.put("msgType",msgType);//消息类型

            // The static lock serializes savePush across all instances, on top of savePush's own
            // lock on this instance.
            synchronized(lockObj){
                //考虑并发的情况
                LOG.debug(new StringBuilder("msgId=").append(msgId).append(", call savePush() method...").toString());
                String fmtmsg = "msgId={0}, processInstanceState={1}, taskInstanceId={2}, processInstanceId={3}, msgType={4}, snapshotId={5}, bpdid={6}, processName={7}, taskName={8}";
                LOG.debug(MessageFormat.format(fmtmsg, msgId, processInstanceState, taskInstanceId, processInstanceId, msgType, snapshotId,bpdid, processName, taskName));
                savePush(processInstanceId,processInstanceState,taskInstanceId,msgType,snapshotId,bpdid,processName,taskName,request, pushMsg, errorMsgList, msgId);//保存实例任务数据
            }

            // The second update saves the instance id and whatever processStatus the savePush
            // chain set, reusing the timestamp taken at the start.
            pushMsg.setUpdateTime(tsnow);
            gdao.update(pushMsg);
            LOG.debug(new StringBuilder("msgId=").append(msgId)
                    .append(", pushMsg.setUpdateTime(new Timestamp(System.currentTimeMillis())) and update...").toString());
        }
        else if (pushMsg != null) {
            // A message that exists but has a blank body is set to unread and saved, with no
            // parsing.
            pushMsg.setStatus("unread");
            pushMsg.setClientType("smartforms");
            pushMsg.setUpdateTime(tsnow);
            gdao.update(pushMsg);
            LOG.debug(new StringBuilder("msgId=").append(msgId)
                    .append(", pushMsg.setStatus(BpmPushMsgStatus.UNREAD) and update...").toString());
        }
        // Holds the error texts added by the downstream steps; it is empty when nothing failed or
        // no message was found.
        return errorMsgList;
    }

    /**
     * 保存推送消息
     *
     * @param processInstanceId
     * @param processInstanceState
     * @param taskInstanceId
     * @param msgType
     * @param snapshotId
     * @param bpdId
     * @param processName
     * @param taskName
     * @param request
     * @param pushMsg
     * @param errorMsgList
     * @param msgId
     */
    public synchronized void savePush (String processInstanceId, String processInstanceState,String taskInstanceId, String msgType,
                                       String snapshotId, String bpdId,String processName,String taskName, HttpServletRequest request,
                                       BpmOriginalPushMsg pushMsg,List<String> errorMsgList, String msgId){
        // Messages go on only when a user-task id was parsed or the instance state is Completed.
        // For example, a process event with state "Active" and no userTask element gives an empty
        // task id and ends as notuse, with nothing saved.
        if(StringUtils.isNotBlank(taskInstanceId) || "Completed".equals(processInstanceState)){
            //更新BPM流程实例全局的完成标志
            if ("bpmnx:PROCESS_COMPLETED".equals(msgType)) {
                // Runs only for bpmnx:PROCESS_COMPLETED events: an open instanceEnd sync signal
                // for this instance is created, then the instance's end-event handlers run.
                try {
                    BpmInstanceSyncSignal syncSignal = new BpmInstanceSyncSignal();
                    syncSignal.setObjectType("bpmInstance");
                    syncSignal.setSyncType("instanceEnd");
                    syncSignal.setSyncObjectId(processInstanceId);
                    syncSignal.setProcessStatus("open");
                    bpmInstanceSyncSignalDao.create(syncSignal);
                    // Flushing writes the signal row at once; clearing empties the session cache,
                    // so the loads below read current database state.
                    gdao.getSession().flush();
                    gdao.getSession().clear();


                    //调用事件机制，触发流程实例结束事件

                    BpmInstanceInfo instInfo = bpmInstanceInfoService.loadByInstId(processInstanceId);
                    // If no instance info or no snapshot metadata is stored, no end events run,
                    // but saveTaskInfo still runs afterwards.
                    if (instInfo != null) {
                        BpmProcessSnapshot procSnapshot = bpmProcessSnapshotService
                                .getProcessSnapshotMeta(instInfo.getProcessAppId(),
                                        instInfo.getBpdId(), instInfo.getSnapshotBpdId());

                        if (procSnapshot != null) {
                            LOG.debug("call instance end event trigger...");
                            try {
                                String instEndEventClz = procSnapshot.getInstanceEndEvent();

                                // instanceEndEvent is a semicolon-separated list, and blank
                                // entries are skipped. For "com.x.A;;GroovyScriptB", class com.x.A
                                // is instantiated, the empty entry is ignored and GroovyScriptB
                                // goes to the Groovy engine.
                                if (StringUtils.isNotBlank(instEndEventClz)){
                                    String[] eventClzs = instEndEventClz.split(";");
                                    // The request must be non-null here, because its servlet
                                    // context supplies the Spring web application context passed
                                    // to every handler.
                                    ServletContext servletContext = request.getServletContext();
                                    WebApplicationContext wac = WebApplicationContextUtils.getWebApplicationContext(servletContext);
                                    for(String clzName : eventClzs){
                                        if (StringUtils.isNotBlank(clzName)) {
                                            if (clzName.startsWith("GroovyScript")) {
                                                groovyEngineService.execute(clzName,wac,
                                                        instInfo.getDocumentId(), request, instInfo.getInstanceId(),
                                                        "") ;
                                            } else {
                                                // A class handler is loaded by name and built with
                                                // its no-argument constructor. It must implement
                                                // IBpmInstanceEvent, and its
                                                // execute(WebApplicationContext, String,
                                                // HttpServletRequest, String, String) method is
                                                // found with getDeclaredMethod, so it must be
                                                // declared on that class itself. It is called with
                                                // the document id, the request, the instance id and
                                                // an empty last argument.
                                                Class<?> clz = Class.forName(clzName);
                                                Object obj = clz.newInstance();
                                                if (obj instanceof IBpmInstanceEvent) {
                                                    Method md = obj.getClass().getDeclaredMethod(
                                                            "execute", WebApplicationContext.class,
                                                            String.class, HttpServletRequest.class,
                                                            String.class, String.class);

                                                    Boolean b = (Boolean) md.invoke(obj, wac,
                                                            instInfo.getDocumentId(), request,
                                                            instInfo.getInstanceId(), "");
                                                } else {
                                                    LOG.error(new StringBuilder("流程实例结束事件类不是IBpmInstanceEvent接口的实现类！className=").append(clzName).toString());
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                // The catch sits outside the loop, so a failure in one handler
                                // skips the handlers after it in the list. The error is logged and
                                // recorded, and task saving still goes on.
                                LOG.error(new StringBuilder("msgId=").append(msgId).append(", 在触发流程实例结束事件的时候发生异常！").toString(), ex);
                                errorMsgList.add(new StringBuilder("在触发流程实例结束事件的时候发生异常！").append(ex.toString()).toString());
                            }
                        }
                    }

                } catch (Exception ex) {
                    // This outer catch covers the signal insert and the lookups; the error is
                    // recorded and saveTaskInfo is still called below.
                    LOG.error(new StringBuilder("msgId=").append(msgId).append(", 在接收BPM推送消息时需要更新流程实例状态，但发生了错误！").toString(), ex);
                    errorMsgList.add(new StringBuilder("在接收BPM推送消息时需要更新流程实例状态，但发生了错误！").append(ex.toString()).toString());
                }
            }
            // 保存任务消息
            LOG.debug(new StringBuilder("msgId=").append(msgId).append(", call saveTaskInfo() method...").toString());
            // Reached for both task messages and completed-instance messages; saveTaskInfo tells
            // them apart by whether the task id is blank.
            saveTaskInfo(processInstanceId,request, pushMsg, errorMsgList, msgId,taskInstanceId);
        }
        else{
            // Marks messages that carry neither a task id nor a Completed state, so they produce
            // no task records.
            pushMsg.setProcessStatus("notuse");//不使用
        }
    }

    /**
     * 保存任务推送消息
     * @param instanceId
     * @param request
     * @param pushMsg
     * @param errorMsgList
     * @param msgId
     * @param taskId
     */
    public synchronized void saveTaskInfo(String instanceId, HttpServletRequest request, BpmOriginalPushMsg pushMsg,
                                          List<String> errorMsgList, String msgId, String taskId) {
        BpmGlobalConfig bpmcfg = null;
        // The global BPM config is cached under a fixed region and key; on a miss the first active
        // config is loaded and cached, and later calls reuse it.
        Object obj = CacheUtil.getObject("_sysTmpData", "__cakGlBpmCfg");
        if (obj == null) {
            bpmcfg = bpmGlobalConfigService.getFirstActConfig();
            CacheUtil.putCache("_sysTmpData", "__cakGlBpmCfg", bpmcfg);
        }
        else {
            bpmcfg = (BpmGlobalConfig)obj;
        }
        LOG.debug(new StringBuilder("msgId=").append(msgId).append(", get bpm admin cookie in ehcache...").toString());
        Cookie cookie = null;
        // The admin login cookie is cached too. On a miss the service logs in with the configured
        // admin name and password, then caches the first returned cookie whose name starts with
        // LtpaToken. If none matches, the cookie stays null and the request-based API call below
        // is used instead.
        obj = CacheUtil.getObject("_sysTmpData", "__cakLoginCookie");
        if (obj == null) {
            LOG.debug(new StringBuilder("msgId=").append(msgId).append(", bpm admin cookie is null, login now...").toString());
            BpmClientUtils clientUtils = new BpmClientUtils(bpmcfg, true);
            List<Cookie> cookies = new ArrayList<Cookie>();
            clientUtils.doLogin(bpmcfg.getBpmAdminName(), bpmcfg.getBpmAdminPsw(), cookies);
            if (!cookies.isEmpty()) {
                for (Cookie ck : cookies) {
                    String ckname = ck.getName();
                    if (StringUtils.isNotBlank(ckname) && ckname.startsWith("LtpaToken")) {
                        cookie = ck;
                        CacheUtil.putCache("_sysTmpData", "__cakLoginCookie" ,ck);
                        break;
                    }
                }
            }
        }
        else {
            LOG.debug(new StringBuilder("msgId=").append(msgId).append(", get bpm admin cookie success...").toString());
            cookie = (Cookie)obj;
        }

        // A new instance client is created for each call and closed right after the single fetch.
        BpmInstanceUtils bpmInstUtils = new BpmInstanceUtils(bpmcfg, true, request.getServletContext());
        HttpReturnStatus instanceData = null;
        // Without a cached cookie, the instance is fetched using the incoming request; otherwise
        // the cached admin cookie is used.
        if (cookie == null) {
            //调用HTTP API获取流程实例详情
            instanceData = bpmInstUtils.getInstance(request, instanceId, true);
        }
        else{
            //调用HTTP API获取流程实例详情
            instanceData = bpmInstUtils.getInstance(cookie, instanceId);
        }
        bpmInstUtils.closeClient();
        // On success the JSON body's "data" object is used; if it is absent, nothing changes. A
        // blank taskId, as for a completed-instance message, only marks the message undone, and
        // only a non-blank one leads to task records.
        if(! BpmClientUtils.isErrorResult(instanceData)){
            //解析
            LOG.debug(new StringBuilder("msgId=").append(msgId).append(", get instance details=").append(instanceData.getMsg()).toString());
            JSONObject datas = (JSONObject) JSON.parse(instanceData.getMsg());
            JSONObject data = datas.getJSONObject("data");
            if(data != null) {
                LOG.debug(new StringBuilder("msgId=").append(msgId).append(", call parseTaskInfo() method...").toString());
                if (StringUtils.isNotBlank(taskId)) {
                    parseTaskInfo(bpmcfg, data, request, pushMsg, errorMsgList, msgId, taskId);
                }
                else {
                    pushMsg.setProcessStatus("undone"); //未完结
                }
            }
        }
        else{
            // On failure the body is parsed for Data.errorNumber. When the instance does not exist
            // or cannot be viewed, the message is set to error; other numbers leave its status
            // unchanged, and parse failures are only logged.
            LOG.error(new StringBuilder("获取流程实例详细信息失败！msgId=").append(msgId).append(", instanceDetails=").append(instanceData.getMsg()).toString());
            //取出BPM的错误信息，判断是否可以设置流程状态为无效
            if (StringUtils.isNotBlank(instanceData.getMsg())) {
                try {
                    JSONObject jsoErrMsg = JSONObject.parseObject(instanceData.getMsg());
                    JSONObject jsoErrorData = jsoErrMsg.getJSONObject("Data");
                    if (jsoErrorData != null) {
                        String errNum = jsoErrorData.getString("errorNumber");
                        if (BpmApiEntityStatus.ErrorNumber.InstanceDoesNotExist.toString().equals(errNum) ||
                            BpmApiEntityStatus.ErrorNumber.NotAuthorizedViewInstance.toString().equals(errNum)) {
                            //当前这条任务不可用
                            pushMsg.setProcessStatus("error");
                        }
                    }
                }
                catch (Exception ex) {
                    LOG.error("解析流程实例详细信息时发生异常！", ex);
                }
            }
        }
    }

    /**
     * 解析BPM返回的流程实例详情数据，生成并保存任务信息
     *
     * @param bpmcfg
     * @param data
     * @param request
     * @param pushMsg
     * @param errorMsgList
     * @param msgId
     * @param taskId
     */
    public void parseTaskInfo(BpmGlobalConfig bpmcfg, JSONObject data, HttpServletRequest request, BpmOriginalPushMsg pushMsg,
                              List<String> errorMsgList, String msgId, String taskId) {
        //解析JSON
        LOG.debug(new StringBuilder("parse msg json data:\r\n").append(data.toJSONString()).toString());
        // These instance-level fields are read once and copied into every record built from the
        // task list.
        String pid = data.getString("piid");//流程id
        String processTemplateID = data.getString("processTemplateID");//流程模板id
        String snapshotID = data.getString("snapshotID");//模型版本号
        String processAppID = data.getString("processAppID");//应用id
        String executionState = data.getString("executionState");
        String state = data.getString("state");//流程实例状态
        String creationTime = data.getString("creationTime");//流程实例创建时间
        JSONArray tasks = data.getJSONArray("tasks");//获取流程任务实例列表
        // With no tasks array only a warning is logged, and the message's processStatus is left as
        // it was.
        if(tasks!=null){
            int newTaskCount = 0;
            for(Object task : tasks){
                JSONObject taskObject = (JSONObject) task;
                String tkiid = taskObject.getString("tkiid");//当前任务实例id
                //只有taskId与消息推送的task匹配才生成一条数据
                LOG.debug(new StringBuilder("msgId=").append(msgId).append(", tkiid=").append(tkiid).append(", taskId=").append(taskId).toString());
                // Only the task whose tkiid equals the pushed taskId produces records. For
                // example, with tasks 101 and 102 and a pushed id of 102, only 102 is handled and
                // newTaskCount ends at 1.
                if (!tkiid.equals(taskId)) {
                    continue;
                }

                // The count rises before the assignment type is checked, so a matched task with a
                // type other than user or group saves nothing yet avoids the warning below.
                newTaskCount++;
                LOG.debug(new StringBuilder("parse task json data:\r\n").append(taskObject.toJSONString()).toString());

                BpmTaskInfo bpmTaskInfo = new BpmTaskInfo();
                // Each record gets a fresh "taskinfo:" plus random-UUID key, so saveOrUpdate
                // detects duplicates by comparing fields, not by this id.
                bpmTaskInfo.setInfoId(new StringBuilder("taskinfo:").append(UUID.randomUUID().toString()).toString());

                //文档编号
                bpmTaskInfo.setDocumentId(this.getDocumentId(taskObject.getJSONObject("data")));
                bpmTaskInfo.setTaskId(taskObject.getString("tkiid"));
                bpmTaskInfo.setTaskName(taskObject.getString("name"));
                bpmTaskInfo.setCreateTime(new Timestamp(System.currentTimeMillis()));
                bpmTaskInfo.setSnapshotBpdId(snapshotID);//模型版本号
                bpmTaskInfo.setBpdId(processTemplateID);//流程模型id
                bpmTaskInfo.setProcessAppId(processAppID);//应用id
                bpmTaskInfo.setInstanceId(taskObject.getString("piid"));
                bpmTaskInfo.setTaskState(taskObject.getString("state"));//任务状态
                bpmTaskInfo.setTaskStatus(taskObject.getString("status"));//任务阶段
                // BPM date strings are converted with DateFmtUtils.formatBpmDateToBJDate; the
                // instance creation time below is converted the same way.
                bpmTaskInfo.setDueTime(DateFmtUtils.formatBpmDateToBJDate(taskObject.getString("dueTime")));
                bpmTaskInfo.setStartTime(DateFmtUtils.formatBpmDateToBJDate(taskObject.getString("startTime")));
                bpmTaskInfo.setInstanceName(taskObject.getString("processInstanceName"));//流程实例名
                bpmTaskInfo.setActivationTime(DateFmtUtils.formatBpmDateToBJDate(taskObject.getString("activationTime")));
                bpmTaskInfo.setCompletionTime(DateFmtUtils.formatBpmDateToBJDate(taskObject.getString("completionTime")));
                bpmTaskInfo.setInstanceState(state);//流程实例状态
                bpmTaskInfo.setInstanceExecState(executionState);
                bpmTaskInfo.setInstanceCreateTime(DateFmtUtils.formatBpmDateToBJDate(creationTime));
                bpmTaskInfo.setNodeId(taskObject.getString("flowObjectID"));//任务节点id
                String assignedToType = taskObject.getString("assignedToType");//任务的类型
                //当前的任务是分配给用户的
                LOG.debug(new StringBuilder("msgId=").append(msgId).append(", show me task assigned type: ").append(assignedToType).toString());
                // A user assignment gives one record, its assignee mapped to an employee number
                // via getEmpNumByGroup. A group assignment fetches the group's details and saves
                // one record per member.
                if("user".equalsIgnoreCase(assignedToType)){
                    String assignedTo = taskObject.getString("assignedTo");
                    //解析出工号
                    bpmTaskInfo.setAssignedTo(orgEmployeeService.getEmpNumByGroup(assignedTo));
                    saveOrUpdate(bpmTaskInfo,pushMsg,errorMsgList,msgId);
                }
                //当前的任务是分配给组的
                else if("group".equalsIgnoreCase(assignedToType)){
                    BpmOrganizeUtils bpmOrgUtils = new BpmOrganizeUtils(bpmcfg, true, request.getServletContext());
                    String assignedTo = taskObject.getString("assignedTo");
                    // Reuses the admin cookie cached by saveTaskInfo when present; otherwise the
                    // group lookup goes through the incoming request.
                    Object obj = CacheUtil.getObject("_sysTmpData", "__cakLoginCookie");
                    HttpReturnStatus httpReturnStatus = null;
                    if (obj == null) {
                        httpReturnStatus = bpmOrgUtils.getGroupDetails(request, assignedTo);
                    } else {
                        Cookie cookie = (Cookie)obj;
                        httpReturnStatus = bpmOrgUtils.getGroupDetails(cookie, assignedTo);
                    }
                    bpmOrgUtils.closeClient();
                    //解析出成员的工号
                    List<BpmTaskInfo> bpmTaskInfos = this.getTaskInfoByGroup(bpmTaskInfo,httpReturnStatus);
                    for(BpmTaskInfo taskInfo:bpmTaskInfos){
                        saveOrUpdate(taskInfo,pushMsg,errorMsgList,msgId);
                    }
                }
            }

            // Logs when the pushed task is missing from the instance's task list; no record is
            // saved and the message's processStatus is left unchanged.
            if (newTaskCount <= 0 && StringUtils.isNotBlank(taskId)) {
                LOG.warn(new StringBuilder("正常情况不可能有新任务消息推送，但是在实例任务列表中不存在，等待重新处理！taskId=").append(taskId).append(", msgId=").append(msgId).toString());
            }
        }
        else{
            LOG.warn(new StringBuilder("正常情况不可能没有任务列表，等待重新处理！taskId=").append(taskId).append(", msgId=").append(msgId).toString());
        }
    }

    /**
     * 保存或修改数据
     * @param bpmTaskInfo
     * @param pushMsg
     * @param errorMsgList
     * @param msgId
     */
    public synchronized void saveOrUpdate(BpmTaskInfo bpmTaskInfo, BpmOriginalPushMsg pushMsg, List<String> errorMsgList, String msgId) {
        LOG.debug(new StringBuilder("msgId=").append(msgId).append(", now execute saveOrUpdate() method...").toString());
        // A record counts as a duplicate only when all seven fields match an existing row: task,
        // instance, model, app, snapshot, assignee and document.
        String hql = "from BpmTaskInfo where  taskId=? and instanceId=? and bpdId=? and processAppId=?  and snapshotBpdId=? and assignedTo=? and documentId=?";
        List<BpmTaskInfo> bpmTaskInfos = gdao.queryHQL(hql,
                bpmTaskInfo.getTaskId(),
                bpmTaskInfo.getInstanceId(),bpmTaskInfo.getBpdId(),bpmTaskInfo.getProcessAppId(),
                bpmTaskInfo.getSnapshotBpdId(),bpmTaskInfo.getAssignedTo(),bpmTaskInfo.getDocumentId());
        // A new record marks the message done, is stamped with the message id, then saved and
        // flushed. The session is cleared before the email notification is sent.
        if(bpmTaskInfos.isEmpty()){
            pushMsg.setProcessStatus("done");
            bpmTaskInfo.setMsgId(msgId);//设置消息id
            LOG.debug(new StringBuilder("msgId=").append(msgId).append(", bpmTaskInfo saved...").toString());
            gdao.save(bpmTaskInfo);
            gdao.getSession().flush();
            gdao.getSession().clear();

            //发送邮件通知
            try {
                bpmEmailNotificationService.submitEmailNotification(bpmTaskInfo.getNodeId(),
                        bpmTaskInfo.getSnapshotBpdId(), bpmTaskInfo.getDocumentId(), bpmTaskInfo.getTaskId());
                LOG.debug("notification email sent...");
            }
            catch (Exception e) {
                // A failed notification is logged and added to the error list, but the saved
                // record and the done status stay.
                LOG.error("待办消息接收发送邮件通知异常", e);
                errorMsgList.add(new StringBuilder("在接收BPM推送消息时需要更新流程实例状态，但发生了错误！").append(e.toString()).toString());
            }
        }
        else{
            LOG.debug(new StringBuilder("已经找到待办任务，不再创建相同的任务！taskId=").append(bpmTaskInfo.getTaskId()).append(", ")
                    .append("msgId=").append(msgId).toString());
            // When a group expands to several members, the message keeps the status set for the
            // last member. For example, if the first member is new (done) and the second already
            // exists, the message ends as undone.
            pushMsg.setProcessStatus("undone"); //未完结
        }
    }

    /**
     * 根据组详情获取该任务所有参与者
     * @param bpmTaskInfo
     * @param httpReturnStatus
     * @return
     */
    public List<BpmTaskInfo> getTaskInfoByGroup(BpmTaskInfo bpmTaskInfo, HttpReturnStatus httpReturnStatus) {
        List<BpmTaskInfo> bpmTaskInfos = new ArrayList<>();
        // Members are read only when the HTTP code is 200 and the body's own "status" is "200".
        // Any other response, or a missing members array, returns an empty list, so no record is
        // saved for the group.
        if(httpReturnStatus.getCode() == 200 ){
            JSONObject datas = (JSONObject) JSON.parse(httpReturnStatus.getMsg());
            JSONObject data = datas.getJSONObject("data");
            if("200".equalsIgnoreCase(datas.getString("status"))){
                JSONArray members = data.getJSONArray("members");
                if(members!=null){
                    for(Object member: members){
                        BpmTaskInfo taskInfo = new BpmTaskInfo();
                        // Each member gets a full copy of the template record, with a new key and
                        // its own assignee; Spring's copyProperties takes the source first.
                        BeanUtils.copyProperties(bpmTaskInfo,taskInfo);
                        taskInfo.setInfoId(new StringBuilder("taskinfo:").append(UUID.randomUUID().toString()).toString());
                        //解析出成员的工号
                        taskInfo.setAssignedTo(orgEmployeeService.getEmpNumByGroup(member+""));//任务的参与者
                        bpmTaskInfos.add(taskInfo);
                    }
                    return bpmTaskInfos;
                }
            }
        }
        return bpmTaskInfos;
    }

    /**
     * 返回文档的编号
     * @param data
     * @return
     */
    public String getDocumentId(JSONObject data){
        // Follows data.variables.pubBo.documentId and returns null when any level is missing; that
        // null is then stored as the record's document id.
        if(data!=null){
            JSONObject variables = data.getJSONObject("variables");//流程模板中的一些变量
            if(variables!=null){
                JSONObject pubBo = variables.getJSONObject("pubBo");
                if(pubBo!=null){
                    return pubBo.getString("documentId");
                }
            }
        }
        return null;
    }
}
