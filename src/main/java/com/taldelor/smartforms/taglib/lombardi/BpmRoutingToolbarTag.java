/*
 * Renders a workflow routing toolbar for a JSP page. doTag collects hidden-field names, localized
 * resources, the rollback group default, the users in active over-sign records and the captured
 * tag body into one map, and putCtrlProperties adds button visibility, labels, titles, icon styles
 * and script callback names. Visibility is worked out in two stages. First a
 * ToolbarButtonDisplayStatus is built from the instance state or the current activity's settings,
 * fetched through the BPM client utilities; then each flag that is still on is kept only when the
 * operation-action service grants the matching action. Blank labels and texts are filled by
 * setToolbarPropsDefValue through setPropValue, and the map reaches the template only when the
 * stored registration code verifies.
 */
package com.taldelor.smartforms.taglib.lombardi;

import com.taldelor.smartforms.entity.DetInternationalization;
import com.taldelor.smartforms.entity.SysConfiguration;
import com.taldelor.smartforms.entity.bpm.BpmActivityMeta;
import com.taldelor.smartforms.entity.bpm.BpmGlobalConfig;
import com.taldelor.smartforms.entity.bpm.BpmInstanceInfo;
import com.taldelor.smartforms.entity.bpm.BpmOverSignRecord;
import com.taldelor.smartforms.exentity.HttpReturnStatus;
import com.taldelor.smartforms.service.DetInternationalizationService;
import com.taldelor.smartforms.service.RegisterCodeService;
import com.taldelor.smartforms.service.SysConfigurationService;
import com.taldelor.smartforms.service.bpm.BpmActivityMetaService;
import com.taldelor.smartforms.service.bpm.BpmGlobalConfigService;
import com.taldelor.smartforms.service.bpm.BpmInstanceInfoService;
import com.taldelor.smartforms.service.bpm.BpmOperationActionService;
import com.taldelor.smartforms.service.bpm.BpmOverSignRecordService;
import com.taldelor.smartforms.utils.AESUtil;
import com.taldelor.smartforms.utils.HttpRequestUtils;
import com.taldelor.smartforms.utils.SmartformsAuthUtils;
import com.taldelor.smartforms.utils.bpm.BpmClientUtils;
import com.taldelor.smartforms.utils.bpm.BpmInstanceUtils;
import com.taldelor.smartforms.utils.bpm.BpmTaskUtils;
import com.opensymphony.xwork2.util.logging.Logger;
import com.opensymphony.xwork2.util.logging.LoggerFactory;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.servlet.jsp.JspException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.util.CollectionUtils;
import org.springframework.web.util.HtmlUtils;

/**
 * BPM路由处理的工具栏控件标签。
 *
 */
public class BpmRoutingToolbarTag extends AbstractBpmComponent {
    /**
     * Failures of remote lookups, registration and rendering are only written here, because doTag
     * catches every exception and does not rethrow it.
     */
    private static final Logger LOG = LoggerFactory.getLogger(BpmRoutingToolbarTag.class);
    // 控件参数。
    private String params;
    /**
     * 外部查询函数参数。
     */
    // 查找保存请求的函数名。只包含函数名，后面不含括号，由控件自动进行参数拼接，参数(fnGetUrlParams, fnCallback)
    private String querySaveFn;
    // 查找提交请求的函数名。只包含函数名，后面不含括号，由控件自动进行参数拼接，参数(fnGetUrlParams, fnCallback) 
    private String querySubmitFn;
    // 查找退回请求的函数名。只包含函数名，后面不含括号，由控件自动进行参数拼接，参数(fnGetUrlParams, fnCallback)
    private String queryRollbackFn;
    // 查找退回请求的函数名（带退回环节选择框）。返回退回环节对话框。只包含函数名，后面不含括号，由控件自动进行参数拼接，参数(fnCallback)
    private String queryRollbackWndFn;
    // 查找取回请求的函数名。只包含函数名，后面不含括号，由控件自动进行参数拼接，参数(fnGetUrlParams, fnCallback)
    private String queryRetakeFn;
    // 查找取回请求的函数名（带取回环节选择框）。返回取回环节对话框。只包含函数名，后面不含括号，由控件自动进行参数拼接，参数(fnCallback)
    private String queryRetakeWndFn;    
    // 查找转签请求的函数名。只包含函数名，后面不含括号，由控件自动进行参数拼接，参数(fnGetUrlParams, fnCallback)
    private String queryTransferFn;
    // 查找转签请求的函数名（带选人对话框）。返回转签选人对话框。只包含函数名，后面不含括号，由控件自动进行参数拼接，参数(fnCallback)
    private String queryTransferWndFn;
    // 查找加签的函数名。只包含函数名，后面不含括号，由控件自动进行参数拼接，参数(fnGetUrlParams, fnCallback)    
    private String queryOverSignFn;
    // 查找加签请求的函数名（带选人对话框）。返回加签选人对话框。只包含函数名，后面不含括号，由控件自动进行参数拼接，参数(fnCallback)    
    private String queryOverSignWndFn;
    // 查找传阅的函数名。只包含函数名，后面不含括号，由控件自动进行参数拼接，参数(fnGetUrlParams, fnCallback)
    private String queryPassbyFn;
    // 查找传阅请求的函数名（带选人对话框）。返回传阅选人对话框。只包含函数名，后面不含括号，由控件自动进行参数拼接，参数(fnCallback)
    private String queryPassbyWndFn;    
    // 查找流程状态的函数名。只包含函数名，后面不含括号，由控件自动进行参数拼接，参数()
    private String queryWfStatusFn;
    // 查找取消请求的函数名。只包含函数名，后面不含括号，由控件自动进行参数拼接，参数(fnGetUrlParams, fnCallback)    
    private String queryCancelFn;
    // 查找取消请求的函数名（带对话框）。只包含函数名，后面不含括号，由控件自动进行参数拼接。
    private String queryCancelWndFn;
    // 查找催办请求的函数名。只包含函数名，后面不含括号，由控件自动进行参数拼接，参数(fnGetUrlParams, fnCallback)    
    private String queryUserRemindFn;
    // 查找催办请求的函数名（带输入催办文字对话框）。返回输入催办文字对话框。只包含函数名，后面不含括号，由控件自动进行参数拼接，参数(fnCallback)    
    private String queryUserRemindWndFn;    
    
    /**
     * 外侧面板的属性设置。
     */
    // 外侧面板的style属性。
    private String outerPanelStyle;
    // 外侧面板的class属性。
    private String outerPanelClass = "bpmToolPanel";
    // 内侧面板的style属性。
    private String innerPanelStyle = "text-align:right";

    /**
     * 按钮的样式及文字属性，保存、提交、退回、取回、转签、加签、传阅、流程状态。
     */
    // 按钮的默认CSS的class名称。
    private String buttonClass = "bpmBlueBtn";
    
    // 保存按钮的图标style属性。
    private String btnSaveStyle;
    // 保存按钮的文字。
    private String btnSaveLabel;
    // 保存按钮的title标题。
    private String btnSaveTitle;

    // 提交按钮的图标style属性。
    private String btnSubmitStyle;
    // 提交按钮的文字。
    private String btnSubmitLabel;
    // 提交按钮的title标题。
    private String btnSubmitTitle;
    
    // 退回按钮的图标style属性。
    private String btnRollbackStyle;
    // 退回按钮的文字。
    private String btnRollbackLabel;
    // 退回按钮的title标题。
    private String btnRollbackTitle;

    // 取回按钮的图标style属性。
    private String btnRetakeStyle;
    // 取回按钮的文字。
    private String btnRetakeLabel;
    // 取回按钮的title标题。
    private String btnRetakeTitle;
    
    // 转签按钮的图标style属性。
    private String btnTransferStyle;
    // 转签按钮的文字。
    private String btnTransferLabel;
    // 转签按钮的title标题。
    private String btnTransferTitle;
    
    // 加签按钮的图标style属性。
    private String btnOverSignStyle;
    // 加签按钮的文字。
    private String btnOverSignLabel;
    // 加签按钮的title标题。
    private String btnOverSignTitle;
    
    // 传阅按钮的图标style属性。
    private String btnPassbyStyle;
    // 传阅按钮的文字。
    private String btnPassbyLabel;
    // 传阅按钮的title标题。
    private String btnPassbyTitle;
    
    // 流程状态按钮的图标style属性。
    private String btnWfstatusStyle;
    // 流程状态按钮的文字。
    private String btnWfstatusLabel;
    // 流程状态按钮的title标题。
    private String btnWfstatusTitle;
    
    // 宿主面板位置[before=主面板前位置;after=主面板后位置]。
    private String panelPlace;
    
    //取消按钮的图标style属性。
    private String btnCancelStyle;
    //取消按钮的文字。
    private String btnCancelLabel;
    //取消按钮的title标题。
    private String btnCancelTitle;
    
    // 是否使用按钮的默认样式。
    private String buttonSetDefStyle;
    
    // 催办按钮的文字。
    private String btnUserRemindLabel;
    // 催办按钮的title标题。
    private String btnUserRemindTitle;
    // 催办按钮的图标style属性。
    private String btnUserRemindStyle;    
    
    //按钮排序与显示。
    private String buttonSortList = "btnSave,btnSubmit,btnRollback,btnRetake,btnTransfer,btnOverSign,btnPassby,btnWfstatus,btnCancel,btnUserRemind";
    
    // 按钮禁用的方式，默认manual。
    private String buttonDisabled = "manual";
    // 是否显示正在处理中的提示，默认disabled。
    private String submitLoading = "disabled";
    // 提示加载的文字。
    private String loadingText;
    // 是否需要检查当前表单的下一操作对象，默认disabled。
    private String checkNextOwners = "disabled";
    // 当检查的下一操作对象为空时，提示错误信息，如果为空，将显示框架的默认提示信息。
    private String emptyOwnerMsg;        

    // 转签选人对话框的回调函数名称，不包括参数。
    private String selectTransferWndFn = "";
    // 传阅选人对话框的回调函数名称，不包括参数。
    private String selectPassbyWndFn = "";
    // 加签选人对话框的回调函数名称，不包括参数。
    private String selectOverSignWndFn = "";
    
    // 催办通知邮件的模板名称。
    private String remindTplName; 
    
    // 退回环节列表的回调函数名称，不包括参数。
    private String rollbackListCallback = "";
    
    /**
     * Entry point when the page renders the tag. It fills dataMap in a fixed order: names,
     * resources, the rollback default, control properties, the authorization code, over-signing
     * users, placement, the body and common data. Registration is checked last, so the BPM lookups
     * in putCtrlProperties run even when the template is finally not rendered. Every exception
     * inside the try block is logged and is not passed on to the JSP.
     */
    @Override
    public void doTag() throws JspException, IOException {
        // initCmp is inherited and runs before the try block, so an exception it throws is not
        // handled by the catch below and propagates to the caller.
        initCmp();
        try {
            // Hidden form field names and action-type codes go to the template as fixed strings.
            // Renaming one here changes what the template is given for that key.
            Map<String, Object> dataMap = new HashMap<>();
            dataMap.put("bpmRoutingField", "__bpmrouting");
            dataMap.put("submitParamsField", "_bpmparams");
            dataMap.put("targetUserField", "__targetUserId");
            dataMap.put("targetNodeField", "__targetNodeId");
            dataMap.put("submitNoteField", "__yourNote");
            dataMap.put("instIdField", "__instanceId");
            dataMap.put("rollbackGroupTypeField", "__rollbackGroupType");
            dataMap.put("userRemindDataField", "__bpmUserRemindExtraData");
            dataMap.put("taskIdField", "__taskId");
            dataMap.put("instanceTasksField", "__instanceTasks");
            dataMap.put("submitActType", "__submittask");
            dataMap.put("rollbackActType", "__rollbacktask");
            dataMap.put("transferActType", "__transfertask");
            dataMap.put("overSignActType", "__oversigntask");
            dataMap.put("retakeActType", "__retaketask");
            dataMap.put("passbyActType", "__passby");
            dataMap.put("cancelActType", "__cancel");

            // 多语言资源处理。
            String language = HttpRequestUtils.getSmartformsLanguage(request);
            // Prefix shared by all toolbar resource entries. The per-property keys built in
            // setToolbarPropsDefValue start with the same text followed by "prop_".
            String bpmresPrefix = "bpmext_toolbar_";
            DetInternationalizationService detInternationalizationService 
                        = wac.getBean(DetInternationalizationService.class);
            List<DetInternationalization> detI18NList 
                            = detInternationalizationService.getKeyValueByTypeAndLikeKey(bpmresPrefix, language);
            Map<String, String> bpmresI18Ndata = new HashMap<>();
            // When two entries share a key, the one later in the list overwrites the earlier one
            // in the map.
            detI18NList.forEach(item -> bpmresI18Ndata.put(item.getKey(), item.getValue()));
            dataMap.put("bpmresI18N", bpmresI18Ndata);
            
            // 退回组类型的默认设置。
            JSONObject jsoDefGroupType = new JSONObject();
            // The group type starts as "all". It is replaced only when a task is open and its
            // activity has a non-blank rollback group strategy; a missing activity or a blank
            // strategy keeps "all".
            jsoDefGroupType.put("type", "all");
            if (StringUtils.isNotBlank(taskId)) {
                BpmActivityMetaService bpmActivityMetaService = wac.getBean(BpmActivityMetaService.class);
                BpmActivityMeta actyMeta = bpmActivityMetaService.getActivityByTaskId(taskId, documentId);
                String rollbackStrategy = "";
                if (actyMeta != null) {
                    rollbackStrategy = actyMeta.getRollbackGroupStrategy();
                }
                if (StringUtils.isNotBlank(rollbackStrategy)) {
                    jsoDefGroupType.put("type", rollbackStrategy);
                }
            }
            // The JSON is HTML-escaped so it can sit inside an HTML attribute. For example
            // {"type":"all"} becomes {&quot;type&quot;:&quot;all&quot;}.
            dataMap.put("defaultRollbackGroupType", HtmlUtils.htmlEscape(jsoDefGroupType.toString()));            
            
            // Adds visibility flags, texts, styles and callback names to this same map. Its return
            // value is that map, so ignoring it loses nothing.
            putCtrlProperties(dataMap, detI18NList, language);
            
            dataMap.put("authorizeCode", SmartformsAuthUtils.getAuthCode());
                      
            // 正在加签的用户。
            BpmOverSignRecordService bpmOverSignRecordService = wac.getBean("bpmOverSignRecordService", BpmOverSignRecordService.class);
            // Only over-sign records with status "on" for this document count. Both the requesting
            // and the receiving user of each record are put into a set, so a user who appears in
            // several records is listed once.
            List<BpmOverSignRecord> osRecordList = bpmOverSignRecordService.listAllByStatus(documentId, "on");
            Set<String> osUserNumSet = new HashSet<>();
            for (BpmOverSignRecord osrec : osRecordList) {
                osUserNumSet.add(osrec.getFromUserId());
                osUserNumSet.add(osrec.getToUserId());
            }
            // Each user is followed by a semicolon, trailing one included. Records A→B and B→C
            // give three users, e.g. "A;B;C;", in HashSet iteration order, which is not fixed. No
            // records give an empty string.
            String osUserNumStr = "";
            Iterator<String> itor = osUserNumSet.iterator();
            while (itor.hasNext()) {
                osUserNumStr += itor.next() + ";";
            }
            dataMap.put("overSigningUsers", osUserNumStr);
            dataMap.put("overSigningUsersField", "__overSigningUsers");
            
            // 主面板位置的确认。
            if (StringUtils.isBlank(panelPlace) || "after".equalsIgnoreCase(panelPlace)) {
                panelPlace = "after";
            } else {
                panelPlace = "before";
            }
            dataMap.put("panelPlace", panelPlace);
            
            // 因内容是控件自定义内容，此处需获取并传给页面。
            StringWriter strw = new StringWriter();
            if (getJspBody() != null) {
                getJspBody().invoke(strw);
            }
            dataMap.put("panelContent", strw.toString());
            
            // Inherited step, called only after every toolbar-specific entry is in the map.
            putCommonData(dataMap);
            
            // 注册码验证。
            SysConfigurationService sysConfigurationService = wac.getBean(SysConfigurationService.class);
            // Registration data comes from the configuration named "syscfg". Without it the method
            // returns and nothing is rendered, even though all the lookups above have already run.
            SysConfiguration syscfg = sysConfigurationService.loadByName("syscfg");
            if (syscfg == null) {
                LOG.error("找不到系统配置信息，无法进行注册验证！systemConfigName=syscfg");
                return;
            }
            String regCode = syscfg.getRegCode();
            // A null code or organization name is passed as an empty string, so verifyRegCode
            // never receives null. Only the exact result "pass" renders the template; any other
            // result is just logged.
            regCode = (regCode == null) ? "" : regCode;
            String orgName = syscfg.getRegOrgName();
            orgName = (orgName == null) ? "" : orgName;
            String regResult = RegisterCodeService.verifyRegCode(orgName, regCode);
            if ("pass".equals(regResult)) {
                renderHtml("BpmRoutingToolbarTag.ftl", dataMap);
            } else {
                LOG.error("注册信息有误，无法获取BPM使用授权！");
            }
        } catch (Exception ex) {
            LOG.error("渲染BPM路由工具栏控件出错！", ex);
        }
    }

    /**
     * Decides which buttons appear and fills the remaining template entries. A
     * ToolbarButtonDisplayStatus is derived first, where null means every button is hidden, from
     * one of three cases: a completed instance, no task id (a new document or an instance lookup),
     * or a task id (a task lookup, then an instance lookup). The flags are then narrowed by the
     * permitted actions. The method sets instanceId, which is later encrypted for the template. It
     * also overwrites several tag fields with resolved defaults, so those fields no longer hold
     * the raw attribute values.
     */
    private Map<String, Object> putCtrlProperties(Map<String, Object> dataMap, 
                                List<DetInternationalization> detI18NList, String language) {
        // 全局配置的处理。
        BpmGlobalConfigService bpmGlobalConfigService 
                = wac.getBean("bpmGlobalConfigService", BpmGlobalConfigService.class);
        // The first active global configuration is handed to every BPM client utility created
        // below. It is fetched even when no remote call follows.
        BpmGlobalConfig bpmcfg = bpmGlobalConfigService.getFirstActConfig();
        // 环节服务的处理。
        BpmActivityMetaService bpmActivityMetaService = wac.getBean("bpmActivityMetaService", BpmActivityMetaService.class);
        // 实例服务的处理。
        BpmInstanceInfoService bpmInstanceInfoService 
                = wac.getBean("bpmInstanceInfoService", BpmInstanceInfoService.class);
        BpmInstanceInfo instanceInfo = null;
        // 按钮状态实体。
        ToolbarButtonDisplayStatus btnStatus = null;
        // 流程实例ID
        String instanceId = "";
        // The instance record is looked up only when a document id is present; otherwise
        // instanceInfo stays null and the branches below treat the document as new or task-driven.
        if (StringUtils.isNotBlank(documentId)) {
            instanceInfo = bpmInstanceInfoService.load(documentId);
        }
        // A locally recorded "Completed" state wins over every other case. btnStatus stays null,
        // so every button, workflow status included, is hidden without any remote call.
        if (instanceInfo != null && "Completed".equals(instanceInfo.getInstanceExecState())) {
            btnStatus = null;
        } else if (StringUtils.isBlank(taskId)) {
            // 如果是首次打开文档，instanceInfo将为空。
            if (instanceInfo == null) { 
                // First opening of a document: the first human activity of the workflow code and
                // snapshot decides the buttons. An empty result leaves btnStatus null and hides
                // everything; when several activities come back, only the first is used.
                List<BpmActivityMeta> actymetaList = bpmActivityMetaService
                            .getFirstHumanActivity(workflowCode, snapshotId);
                if (!CollectionUtils.isEmpty(actymetaList)) {
                    btnStatus = new ToolbarButtonDisplayStatus(actymetaList.get(0));
                }
            } else {
                instanceId = instanceInfo.getInstanceId();
                // 取实例的数据，并获取当前运行的环节信息。
                BpmInstanceUtils instUtils = new BpmInstanceUtils(bpmcfg, false, request.getServletContext());
                HttpReturnStatus instHttpStatus = instUtils.getInstance(request, instanceId, true);
                instUtils.closeClient();
                // A failed fetch gives all-false flags. The outcome matches a null status, except
                // that the operation-action service is still called below.
                if (BpmClientUtils.isErrorResult(instHttpStatus)) {
                    btnStatus = new ToolbarButtonDisplayStatus(false);
                    LOG.error("获取流程实例详细信息失败！instanceId=" + instanceId
                            + ", 返回信息：\r\n" + instHttpStatus.getMsg());
                } else {
                    // The reply must contain a "data" object: getJSONObject throws when it is
                    // absent, and that exception ends up in the catch of doTag.
                    JSONObject jsoMsg = new JSONObject(instHttpStatus.getMsg());
                    JSONObject jsoData = jsoMsg.getJSONObject("data");
                    String instExecStatus = jsoData.optString("executionState", "");
                    String instSnapshotId = jsoData.optString("snapshotID", "");    
                    // A snapshot id set on the tag overrides the instance's own snapshot when
                    // activity settings are looked up.
                    if (StringUtils.isNotBlank(snapshotId)) {
                        instSnapshotId = snapshotId;
                    }
                    if ("Active".equals(instExecStatus)) {
                        JSONArray jayTasks = jsoData.optJSONArray("tasks");
                        BpmActivityMeta actyMeta = null;
                        // 顺序逆向处理，找到第一个接收状态的就为当前活动任务所对应的环节配置。
                        for (int i = (jayTasks == null ? 0 : jayTasks.length()) - 1; i >= 0; i--) {
                            JSONObject jsoTask = jayTasks.getJSONObject(i);
                            String taskStatus = jsoTask.optString("status");
                            if ("Received".equals(taskStatus)) {
                                String nodeId = jsoTask.optString("flowObjectID");
                                actyMeta = bpmActivityMetaService.getBpmActivityMeta(nodeId, instSnapshotId);
                                break;
                            }
                        }
                        // An active instance without matching activity settings hides all
                        // interactive buttons and offers only workflow status, which is still
                        // subject to the "wfstatact" permission.
                        if (actyMeta == null) {
                            btnStatus = new ToolbarButtonDisplayStatus(false);
                            btnStatus.setShowWfstatusBtn(true);
                            LOG.warn("找不到任何活动任务的环节配置信息，不显示工具栏互动按钮。instanceId=" + instanceId);
                        } else {
                            btnStatus = new ToolbarButtonDisplayStatus(actyMeta);
                        }
                    } else {
                        // Any state other than "Active" hides the interactive buttons but keeps
                        // workflow status. This includes an empty state when "executionState" is
                        // absent. "Failed" is logged as an error, every other state as a warning.
                        btnStatus = new ToolbarButtonDisplayStatus(false);
                        btnStatus.setShowWfstatusBtn(true);
                        if ("Failed".equals(instExecStatus)) {
                            LOG.error("流程实例在 " + instExecStatus + " 的状态下，"
                                    + "不显示工具栏互动按钮，请检查相关实例数据！instanceId=" + instanceId);
                        } else {
                            LOG.warn("流程实例在 " + instExecStatus + " 的状态下（非活动状态），"
                                    + "不显示工具栏互动按钮。instanceId=" + instanceId);
                        }
                    }
                }
            }
        } else {
            // 通过taskId来获取当前的环节信息。
            BpmTaskUtils taskUtils = new BpmTaskUtils(bpmcfg, true, request.getServletContext());
            HttpReturnStatus taskStatus = taskUtils.getTaskDetails(request, taskId, true);
            taskUtils.closeClient();
            if (BpmClientUtils.isErrorResult(taskStatus)) {
                LOG.error("获取任务详细信息发生异常！\r\n" + taskStatus.getMsg());
            } else {
                JSONObject taskJsoMsg = new JSONObject(taskStatus.getMsg());
                JSONObject taskJsoData = taskJsoMsg.optJSONObject("data");
                if (taskJsoData != null) {
                    String actyBpdId = taskJsoData.optString("flowObjectID", "");
                    // The instance id is read from "piid". When it is absent the id is empty: the
                    // instance fetch below is made with an empty id, and instEncCode ends up
                    // empty.
                    instanceId = taskJsoData.optString("piid", "");
                    // 检查流程实例的状态。
                    BpmInstanceUtils instUtils = new BpmInstanceUtils(bpmcfg, false, request.getServletContext());
                    HttpReturnStatus instHttpStatus = instUtils.getInstance(request, instanceId, true);
                    instUtils.closeClient();
                    // Here a failed instance fetch leaves btnStatus null, while the no-task branch
                    // uses all-false flags. Both end with every button hidden.
                    if (BpmClientUtils.isErrorResult(instHttpStatus)) {
                        LOG.error("获取流程实例详细信息失败！instanceId=" + instanceId
                                        + ", " + "返回信息：\r\n" + instHttpStatus.getMsg());
                    } else {
                        JSONObject instJsoMsg = new JSONObject(instHttpStatus.getMsg());
                        JSONObject instJsoData = instJsoMsg.getJSONObject("data");
                        String instExecStatus = instJsoData.optString("executionState");
                        String instSnapshotId = instJsoData.optString("snapshotID", "");                    
                        // 如果指定了快照ID，按指定的快照ID获取节点信息。
                        if (StringUtils.isNotBlank(snapshotId)) {
                            instSnapshotId = snapshotId;
                        }
                        // For an active instance, the buttons follow the settings of the task's
                        // own node in the chosen snapshot. A blank node id or missing settings
                        // leave btnStatus null.
                        if ("Active".equals(instExecStatus)) {
                            if (StringUtils.isNotBlank(actyBpdId)) {
                                BpmActivityMeta actymeta = bpmActivityMetaService
                                        .getBpmActivityMeta(actyBpdId, instSnapshotId);
                                if (actymeta != null) {
                                    btnStatus = new ToolbarButtonDisplayStatus(actymeta);
                                }
                            }
                        } else {
                            // A non-active instance behaves as in the no-task branch: only
                            // workflow status may remain.
                            btnStatus = new ToolbarButtonDisplayStatus(false);
                            btnStatus.setShowWfstatusBtn(true);
                            if ("Failed".equals(instExecStatus)) {
                                LOG.error("流程实例在 " + instExecStatus + " 的状态下，"
                                        + "不显示工具栏互动按钮，请检查相关实例数据！instanceId=" + instanceId);
                            } else {
                                LOG.warn("流程实例在 " + instExecStatus + " 的状态下（非活动状态），"
                                        + "不显示工具栏互动按钮。instanceId=" + instanceId);
                            }
                        }
                    }
                }
            }
        }
        
        // 工具栏按钮状态的处理。
        if (btnStatus == null) {
            dataMap.put("showSaveBtn", false);
            dataMap.put("showSubmitBtn", false);
            dataMap.put("showRollbackBtn", false);
            dataMap.put("showTransferBtn", false);
            dataMap.put("showOverSignBtn", false);
            dataMap.put("showPassbyBtn", false);
            dataMap.put("showWfstatusBtn", false);
            dataMap.put("showRetakeBtn", false);
            dataMap.put("showCancelBtn", false);
            dataMap.put("showUserRemindBtn", false);            
        } else {
            // 判断当前表单有哪些操作权限。
            BpmOperationActionService bpmOperationActionService 
                            = wac.getBean("bpmOperationActionService", BpmOperationActionService.class);
            // Each flag that is still on is kept only when the permitted actions contain its code:
            // saveact, submitact, rejectact for rollback, transferact, oversignact, passbyact,
            // wfstatact, retakeact, cancelact and userremindact. A permission never turns a false
            // flag on. For example, activity settings that allow rollback combined with actions
            // [submitact] show Submit and hide Rollback.
            List<String> actions = bpmOperationActionService.getOperationActions(request, documentId, taskId);
            if (btnStatus.isShowSaveBtn()) { // 为真才需要判断是否有权限
                btnStatus.setShowSaveBtn(actions.contains("saveact"));
            }
            dataMap.put("showSaveBtn", btnStatus.isShowSaveBtn());
            if (btnStatus.isShowSubmitBtn()) {
                btnStatus.setShowSubmitBtn(actions.contains("submitact"));
            }
            dataMap.put("showSubmitBtn", btnStatus.isShowSubmitBtn());
            if (btnStatus.isShowRollbackBtn()) {
                btnStatus.setShowRollbackBtn(actions.contains("rejectact"));
            }
            dataMap.put("showRollbackBtn", btnStatus.isShowRollbackBtn());
            if (btnStatus.isShowTransferBtn()) {
                btnStatus.setShowTransferBtn(actions.contains("transferact"));
            }
            dataMap.put("showTransferBtn", btnStatus.isShowTransferBtn());
            if (btnStatus.isShowOverSignBtn()) {
                btnStatus.setShowOverSignBtn(actions.contains("oversignact"));
            }
            dataMap.put("showOverSignBtn", btnStatus.isShowOverSignBtn());
            if (btnStatus.isShowPassbyBtn()) {
                btnStatus.setShowPassbyBtn(actions.contains("passbyact"));
            }
            dataMap.put("showPassbyBtn", btnStatus.isShowPassbyBtn());  
            if (btnStatus.isShowWfstatusBtn()) {
                btnStatus.setShowWfstatusBtn(actions.contains("wfstatact"));
            }
            dataMap.put("showWfstatusBtn", btnStatus.isShowWfstatusBtn());
            if (btnStatus.isShowRetakeBtn()) {
                btnStatus.setShowRetakeBtn(actions.contains("retakeact"));
            }
            dataMap.put("showRetakeBtn", btnStatus.isShowRetakeBtn());
            if (btnStatus.isShowCancelBtn()) {
                btnStatus.setShowCancelBtn(actions.contains("cancelact"));
            }
            dataMap.put("showCancelBtn", btnStatus.isShowCancelBtn());
            if (btnStatus.isShowUserRemindBtn()) {
                btnStatus.setShowUserRemindBtn(actions.contains("userremindact"));
            }
            dataMap.put("showUserRemindBtn", btnStatus.isShowUserRemindBtn());
        }

        // Script function names from the tag are passed unchanged, and are null when the tag
        // leaves them unset.
        dataMap.put("querySaveFn", querySaveFn);
        dataMap.put("querySubmitFn", querySubmitFn);
        dataMap.put("queryRollbackFn", queryRollbackFn);
        dataMap.put("queryRollbackWndFn", queryRollbackWndFn);
        dataMap.put("queryRetakeFn", queryRetakeFn);
        dataMap.put("queryRetakeWndFn", queryRetakeWndFn);        
        dataMap.put("queryTransferFn", queryTransferFn);
        dataMap.put("queryTransferWndFn", queryTransferWndFn);
        dataMap.put("queryOverSignFn", queryOverSignFn);
        dataMap.put("queryOverSignWndFn", queryOverSignWndFn);
        dataMap.put("queryPassbyFn", queryPassbyFn);
        dataMap.put("queryPassbyWndFn", queryPassbyWndFn);
        dataMap.put("queryWfStatusFn", queryWfStatusFn);
        
        // 外侧面板的属性设置。
        dataMap.put("outerPanelStyle", this.outerPanelStyle);
        dataMap.put("outerPanelClass", this.outerPanelClass);
        dataMap.put("innerPanelStyle", this.innerPanelStyle);
        dataMap.put("buttonClass", this.buttonClass);
        
        dataMap.put("queryCancelFn", queryCancelFn);
        dataMap.put("queryCancelWndFn", queryCancelWndFn);
        
        dataMap.put("queryUserRemindFn", queryUserRemindFn);
        dataMap.put("queryUserRemindWndFn", queryUserRemindWndFn);
        
        // 按钮ID属性设置。
        dataMap.put("btnTransferId", "__transferToUser");
        dataMap.put("btnOverSignId", "__oversignToUser");
        dataMap.put("btnPassbyId", "__passbyToUser");
        dataMap.put("bpmToolbarId", "__bpmToolbarPanel");
        
        // 转签、加签、传阅选人对话框回调函数名称定义。
        dataMap.put("selectTransferWndFn", selectTransferWndFn);
        dataMap.put("selectOverSignWndFn", selectOverSignWndFn);
        dataMap.put("selectPassbyWndFn", selectPassbyWndFn);
        // 退回选项回调函数名称定义，去掉括号及其后的内容。
        if (StringUtils.isNotBlank(rollbackListCallback)) {
            int pos = rollbackListCallback.indexOf("(");
            if (pos >= 0) {
                rollbackListCallback = rollbackListCallback.substring(0, pos);
            }
        }
        dataMap.put("rollbackListCallback", rollbackListCallback);
        //按钮排序属性集合
        String[] btnSorts = buttonSortList.split(",");
        List<String> btnSortList = new ArrayList<>();
        for (String sortName : btnSorts) {
            if (StringUtils.isNotBlank(sortName)) {
                btnSortList.add(sortName.trim());
            }
        }
        dataMap.put("buttonSortList", btnSortList);
        
        // 按钮样式默认处理。
        buttonSetDefStyle = (StringUtils.isBlank(buttonSetDefStyle)) 
                                    ? "yes" : buttonSetDefStyle;
        String defStyle = "";
        
        // The default icon is a background image under the context path; context path "/sf" gives
        // "background-image:url(/sf/images/bpm/btnico_save.png)". A non-blank style from the tag
        // replaces the default entirely. Every button below follows the same pattern with its own
        // icon file.
        defStyle = "yes".equalsIgnoreCase(buttonSetDefStyle) ? "background-image:url("
                       + request.getContextPath() + "/images/bpm/btnico_save.png)" : "";
        dataMap.put("btnSaveStyle", 
                (StringUtils.isBlank(btnSaveStyle)) ? defStyle : btnSaveStyle);
        // Each text is resolved before it is put into the map, because setToolbarPropsDefValue may
        // replace the field with a localized or built-in text.
        setToolbarPropsDefValue(detI18NList, "btnSaveLabel", language);
        dataMap.put("btnSaveLabel", btnSaveLabel);
        setToolbarPropsDefValue(detI18NList, "btnSaveTitle", language);
        dataMap.put("btnSaveTitle", btnSaveTitle);
        
        defStyle = "yes".equalsIgnoreCase(buttonSetDefStyle) ? "background-image:url("
                       + request.getContextPath() + "/images/bpm/btnico_submit.png)" : "";
        dataMap.put("btnSubmitStyle", 
                (StringUtils.isBlank(btnSubmitStyle)) ? defStyle : btnSubmitStyle);
        setToolbarPropsDefValue(detI18NList, "btnSubmitLabel", language);
        dataMap.put("btnSubmitLabel", btnSubmitLabel);
        setToolbarPropsDefValue(detI18NList, "btnSubmitTitle", language);
        dataMap.put("btnSubmitTitle", btnSubmitTitle);
        
        defStyle = "yes".equalsIgnoreCase(buttonSetDefStyle) ? "background-image:url("
                            + request.getContextPath() + "/images/bpm/btnico_rollback.png)" : "";
        dataMap.put("btnRollbackStyle",
                (StringUtils.isBlank(btnRollbackStyle)) ? defStyle : btnRollbackStyle);
        setToolbarPropsDefValue(detI18NList, "btnRollbackLabel", language);
        dataMap.put("btnRollbackLabel", btnRollbackLabel);
        setToolbarPropsDefValue(detI18NList, "btnRollbackTitle", language);
        dataMap.put("btnRollbackTitle", btnRollbackTitle);
        
        defStyle = "yes".equalsIgnoreCase(buttonSetDefStyle) ? "background-image:url("
                      + request.getContextPath() + "/images/bpm/btnico_retake.png)" : "";
        dataMap.put("btnRetakeStyle",
                (StringUtils.isBlank(btnRetakeStyle)) ? defStyle : btnRetakeStyle);
        setToolbarPropsDefValue(detI18NList, "btnRetakeLabel", language);
        dataMap.put("btnRetakeLabel", btnRetakeLabel);
        setToolbarPropsDefValue(detI18NList, "btnRetakeTitle", language);
        dataMap.put("btnRetakeTitle", btnRetakeTitle);
        
        defStyle = "yes".equalsIgnoreCase(buttonSetDefStyle) ? "background-image:url("
                      + request.getContextPath() + "/images/bpm/btnico_transfer.png)" : "";
        dataMap.put("btnTransferStyle",
                (StringUtils.isBlank(btnTransferStyle)) ? defStyle : btnTransferStyle);
        setToolbarPropsDefValue(detI18NList, "btnTransferLabel", language);
        dataMap.put("btnTransferLabel", btnTransferLabel);
        setToolbarPropsDefValue(detI18NList, "btnTransferTitle", language);
        dataMap.put("btnTransferTitle", btnTransferTitle);
        
        defStyle = "yes".equalsIgnoreCase(buttonSetDefStyle) ? "background-image:url("
                      + request.getContextPath() + "/images/bpm/btnico_oversign.png)" : "";
        dataMap.put("btnOverSignStyle",
                (StringUtils.isBlank(btnOverSignStyle)) ? defStyle : btnOverSignStyle);
        setToolbarPropsDefValue(detI18NList, "btnOverSignLabel", language);
        dataMap.put("btnOverSignLabel", btnOverSignLabel);        
        setToolbarPropsDefValue(detI18NList, "btnOverSignTitle", language);
        dataMap.put("btnOverSignTitle", btnOverSignTitle);
        
        defStyle = "yes".equalsIgnoreCase(buttonSetDefStyle) ? "background-image:url("
                      + request.getContextPath() + "/images/bpm/btnico_passby.png)" : "";
        dataMap.put("btnPassbyStyle",
                (StringUtils.isBlank(btnPassbyStyle)) ? defStyle : btnPassbyStyle);
        setToolbarPropsDefValue(detI18NList, "btnPassbyLabel", language);
        dataMap.put("btnPassbyLabel", btnPassbyLabel);
        setToolbarPropsDefValue(detI18NList, "btnPassbyTitle", language);
        dataMap.put("btnPassbyTitle", btnPassbyTitle);
        
        // The workflow status button uses the icon file btnico_inststatus.png, whose name does not
        // follow the button key as the other icons do.
        defStyle = "yes".equalsIgnoreCase(buttonSetDefStyle) ? "background-image:url("
                      + request.getContextPath() + "/images/bpm/btnico_inststatus.png)" : "";
        dataMap.put("btnWfstatusStyle",
                (StringUtils.isBlank(btnWfstatusStyle)) ? defStyle : btnWfstatusStyle);
        setToolbarPropsDefValue(detI18NList, "btnWfstatusLabel", language);
        dataMap.put("btnWfstatusLabel", btnWfstatusLabel);
        setToolbarPropsDefValue(detI18NList, "btnWfstatusTitle", language);
        dataMap.put("btnWfstatusTitle", btnWfstatusTitle);
        
        // Cancel texts are resolved and passed even when the activity settings hide the cancel
        // button, as are the texts of every other hidden button.
        defStyle = "yes".equalsIgnoreCase(buttonSetDefStyle) ? "background-image:url("
                      + request.getContextPath() + "/images/bpm/btnico_cancel.png)" : "";
        dataMap.put("btnCancelStyle",
                (StringUtils.isBlank(btnCancelStyle)) ? defStyle : btnCancelStyle);
        setToolbarPropsDefValue(detI18NList, "btnCancelLabel", language);
        dataMap.put("btnCancelLabel", btnCancelLabel);
        setToolbarPropsDefValue(detI18NList, "btnCancelTitle", language);
        dataMap.put("btnCancelTitle", btnCancelTitle);
        
        // User remind follows the same style rule, and its label and title are resolved through
        // the same two methods.
        defStyle = "yes".equalsIgnoreCase(buttonSetDefStyle) ? "background-image:url("
                      + request.getContextPath() + "/images/bpm/btnico_user_remind.png)" : "";
        dataMap.put("btnUserRemindStyle",
                (StringUtils.isBlank(btnUserRemindStyle)) ? defStyle : btnUserRemindStyle);
        setToolbarPropsDefValue(detI18NList, "btnUserRemindLabel", language);
        dataMap.put("btnUserRemindLabel", btnUserRemindLabel);
        setToolbarPropsDefValue(detI18NList, "btnUserRemindTitle", language);
        dataMap.put("btnUserRemindTitle", btnUserRemindTitle);
        
        // 控制函数名称的随机后缀。
        Map<String, Object> irpcCtrlProp = putCtrlFnSuffixName();
        dataMap.putAll(irpcCtrlProp);
        
        // 加密实例ID供查询状态使用。
        if (StringUtils.isBlank(instanceId)) {
            dataMap.put("instEncCode", "");
        } else {
            String instcode = AESUtil.encrypt(instanceId);
            try {
                instcode = URLEncoder.encode(instcode, "UTF-8");
                dataMap.put("instEncCode", instcode);
            } catch (UnsupportedEncodingException uex) {
                LOG.error("实例ID无法进行URL编码！", uex);
                dataMap.put("instEncCode", "");
            }
        }
        
        // 按钮禁用设置。
        buttonDisabled = (StringUtils.isBlank(buttonDisabled)) ? "manual" : buttonDisabled;
        dataMap.put("buttonDisabled", buttonDisabled); 
        // 提交的处理中提示。
        submitLoading = (StringUtils.isBlank(submitLoading))
                       ? "disabled" : submitLoading;
        dataMap.put("submitLoading", submitLoading);
        // A blank loading text is first made empty. setToolbarPropsDefValue then treats empty as
        // unset and fills in the localized or built-in text, so the template never receives a
        // blank loading text; emptyOwnerMsg below works the same way.
        loadingText = StringUtils.isBlank(loadingText) ? "" : loadingText;
        setToolbarPropsDefValue(detI18NList, "loadingText", language);
        dataMap.put("loadingText", loadingText);        
        
        // 下一环节操作对象检查。
        checkNextOwners = StringUtils.isBlank(checkNextOwners) ? "disabled"
                          : checkNextOwners;
        dataMap.put("checkNextOwners", checkNextOwners);
        emptyOwnerMsg = StringUtils.isBlank(emptyOwnerMsg) ? "" 
                        : emptyOwnerMsg;
        setToolbarPropsDefValue(detI18NList, "emptyOwnerMsg", language);
        dataMap.put("emptyOwnerMsg", emptyOwnerMsg);
        
        // The reminder template name is never null in the map, since unset becomes an empty
        // string. Unlike the texts, it has no localized default.
        remindTplName = StringUtils.isBlank(remindTplName) ? "" : remindTplName;
        dataMap.put("remindTplName", remindTplName);

        return dataMap;
    }
    
    /**
     * Builds six control function names as "r" followed by a random number, drawn anew on each
     * render. rnd.nextInt(9999) yields 0 to 9998; taking modulo 9990 and adding 10 maps 0..9989 to
     * 10..9999 and 9990..9998 to 10..18, so every suffix lies in 10..9999. For example, a draw of
     * 42 gives "r52".
     */
    private Map<String, Object> putCtrlFnSuffixName() {
        Map<String, Object> dataMap = new HashMap<>();
        int minNum = 10;
        int maxNum = 9999;
        Random rnd = new Random();
        int rnum = 0;
        rnum = (rnd.nextInt(maxNum)) % (maxNum - minNum + 1) + minNum;
        dataMap.put("_rollbackFnName", "r" + rnum);
        rnum = (rnd.nextInt(maxNum)) % (maxNum - minNum + 1) + minNum;
        dataMap.put("_transferFnName", "r" + rnum);
        rnum = (rnd.nextInt(maxNum)) % (maxNum - minNum + 1) + minNum;
        dataMap.put("_overSignFnName", "r" + rnum);
        rnum = (rnd.nextInt(maxNum)) % (maxNum - minNum + 1) + minNum;
        dataMap.put("_retakeFnName", "r" + rnum);
        rnum = (rnd.nextInt(maxNum)) % (maxNum - minNum + 1) + minNum;
        dataMap.put("_cancelFnName", "r" + rnum);        
        rnum = (rnd.nextInt(maxNum)) % (maxNum - minNum + 1) + minNum;
        dataMap.put("_otherFnName", "r" + rnum);
        return dataMap;
    }
    
    /**
     * Fills one text property when the tag left it blank. The switch pairs propName with its
     * current field value and a built-in Chinese default. The resource key is
     * "bpmext_toolbar_prop_" plus propName, looked up in the request language. A propName missing
     * from the switch still triggers a lookup but then changes nothing, because setPropValue has
     * no case for it. Adding a property therefore needs a case here and one in setPropValue.
     */
    private void setToolbarPropsDefValue(List<DetInternationalization> detI18NList, 
                                         String propName, String language) {
        boolean hasUserVal = false;
        String defval = "";
        switch (propName) {
            case "btnSaveLabel":
                hasUserVal = StringUtils.isNotBlank(btnSaveLabel);
                defval = "保存";
                break;
            case "btnSaveTitle":
                hasUserVal = StringUtils.isNotBlank(btnSaveTitle);
                defval = "保存文档";
                break;
            case "btnSubmitLabel":
                hasUserVal = StringUtils.isNotBlank(btnSubmitLabel);
                defval = "提交";
                break;
            case "btnSubmitTitle":
                hasUserVal = StringUtils.isNotBlank(btnSubmitTitle);
                defval = "审批通过，提交申请";
                break;
            case "btnRollbackLabel":
                hasUserVal = StringUtils.isNotBlank(btnRollbackLabel);
                defval = "退回";
                break;
            case "btnRollbackTitle":
                hasUserVal = StringUtils.isNotBlank(btnRollbackTitle);
                defval = "审批不通过，退回相应环节";
                break;
                
            case "btnRetakeLabel":
                hasUserVal = StringUtils.isNotBlank(btnRetakeLabel);
                defval = "取回";
                break;
            case "btnRetakeTitle":
                hasUserVal = StringUtils.isNotBlank(btnRetakeTitle);
                defval = "取回审批文档";
                break;
            case "btnTransferLabel":
                hasUserVal = StringUtils.isNotBlank(btnTransferLabel);
                defval = "转签";
                break;
            case "btnTransferTitle":
                hasUserVal = StringUtils.isNotBlank(btnTransferTitle);
                defval = "转交给其他人审批，审批后进入下一环节，支持多次转签";
                break;
            case "btnOverSignLabel":
                hasUserVal = StringUtils.isNotBlank(btnOverSignLabel);
                defval = "加签";
                break;
            case "btnOverSignTitle":
                hasUserVal = StringUtils.isNotBlank(btnOverSignTitle);
                defval = "增加其他人审批，该审批人处理后，返回原审批人审批，支持多次加签";
                break;
            case "btnPassbyLabel":
                hasUserVal = StringUtils.isNotBlank(btnPassbyLabel);
                defval = "传阅";
                break;
            case "btnPassbyTitle":
                hasUserVal = StringUtils.isNotBlank(btnPassbyTitle);
                defval = "将审批单查看权限授予指定人，且指定人可接收到传阅提醒，该操作不影响正常流程流转";
                break;   
            case "btnWfstatusLabel":
                hasUserVal = StringUtils.isNotBlank(btnWfstatusLabel);
                defval = "流程状态";
                break;
            case "btnWfstatusTitle":
                hasUserVal = StringUtils.isNotBlank(btnWfstatusTitle);
                defval = "打开流程实例状态图页面";
                break;
            case "btnCancelLabel":
                hasUserVal = StringUtils.isNotBlank(btnCancelLabel);
                defval = "取消";
                break;
            case "btnCancelTitle":
                hasUserVal = StringUtils.isNotBlank(btnCancelTitle);
                defval = "取消本单的审批，返回到申请环节";
                break;
            case "loadingText":
                hasUserVal = StringUtils.isNotBlank(loadingText);
                defval = "正在处理中，请稍等......";
                break;
            case "emptyOwnerMsg":
                hasUserVal = StringUtils.isNotBlank(emptyOwnerMsg);
                defval = "当前审批单的所有下一环节都没有选定处理人，流程无法进行流转，请重新选择环节处理人后再进行提交！";
                break;
            case "btnUserRemindLabel":
                hasUserVal = StringUtils.isNotBlank(btnUserRemindLabel);
                defval = "催办";
                break;
            case "btnUserRemindTitle":
                hasUserVal = StringUtils.isNotBlank(btnUserRemindTitle);
                defval = "发送催办邮件给当前审批处理人";
                break;
        }
        // Only blank values are replaced, so a non-blank attribute such as btnSaveLabel="Save"
        // always wins over resources and defaults.
        if (!hasUserVal) {
            String bpmresName = "bpmext_toolbar_prop_" + propName;
            DetInternationalizationService detInternationalizationService 
                        = wac.getBean(DetInternationalizationService.class);
            // The service bean is fetched again for each property, so one render can make up to 22
            // lookups: a label and a title for ten buttons, plus two messages.
            String resval = detInternationalizationService.getKeyValueByType(bpmresName, language);
            if (StringUtils.isNotBlank(resval)) {
                // A reply equal to the key, ignoring case, counts as no translation and falls back
                // to the built-in text. For example, a reply of "BPMEXT_TOOLBAR_PROP_BTNSAVELABEL"
                // for the save label key gives "保存".
                if (resval.toLowerCase().equals(bpmresName.toLowerCase())) {
                    setPropValue(propName, defval);
                } else {
                    setPropValue(propName, resval);
                }
            } else {
                // A blank resource also falls back to the built-in text, so every property in the
                // switch ends up non-blank.
                setPropValue(propName, defval);
            }
        }
    }
    
    /**
     * Writes a resolved text into the field named by propName and ignores unknown names. Its cases
     * must mirror setToolbarPropsDefValue; otherwise a resolved text is dropped and the field
     * stays blank.
     */
    private void setPropValue(String propName, String value) {
        switch (propName) {
            case "btnSaveLabel":
                btnSaveLabel = value;
                break;
            case "btnSaveTitle":
                btnSaveTitle = value;
                break;
            case "btnSubmitLabel":
                btnSubmitLabel = value;
                break;
            case "btnSubmitTitle":
                btnSubmitTitle = value;
                break;
            case "btnRollbackLabel":
                btnRollbackLabel = value;
                break;
            case "btnRollbackTitle":
                btnRollbackTitle = value;
                break;    
                
            case "btnRetakeLabel":
                btnRetakeLabel = value;
                break;
            case "btnRetakeTitle":
                btnRetakeTitle = value;
                break;
            case "btnTransferLabel":
                btnTransferLabel = value;
                break;
            case "btnTransferTitle":
                btnTransferTitle = value;
                break;
            case "btnOverSignLabel":
                btnOverSignLabel = value;
                break;
            case "btnOverSignTitle":
                btnOverSignTitle = value;
                break;
            case "btnPassbyLabel":
                btnPassbyLabel = value;
                break;
            case "btnPassbyTitle":
                btnPassbyTitle = value;
                break;
            case "btnWfstatusLabel":
                btnWfstatusLabel = value;
                break;
            case "btnWfstatusTitle":
                btnWfstatusTitle = value;
                break;                
            case "btnCancelLabel":
                btnCancelLabel = value;
                break;
            case "btnCancelTitle":
                btnCancelTitle = value;
                break;
            case "loadingText":
                loadingText = value;
                break;
            case "emptyOwnerMsg":
                emptyOwnerMsg = value;
                break;
            case "btnUserRemindLabel":
                btnUserRemindLabel = value;
                break;
            case "btnUserRemindTitle":
                btnUserRemindTitle = value;
                break;
        }
    }

    /**
     * These accessors only store a function name. putCtrlProperties passes it to the template
     * unchanged, without checking that it exists or stripping parentheses.
     */
    public String getQuerySaveFn() {
        return querySaveFn;
    }

    public void setQuerySaveFn(String querySaveFn) {
        this.querySaveFn = querySaveFn;
    }

    public String getQuerySubmitFn() {
        return querySubmitFn;
    }

    public void setQuerySubmitFn(String querySubmitFn) {
        this.querySubmitFn = querySubmitFn;
    }

    public String getQueryRollbackFn() {
        return queryRollbackFn;
    }

    public void setQueryRollbackFn(String queryRollbackFn) {
        this.queryRollbackFn = queryRollbackFn;
    }
    
    public String getQueryRetakeFn() {
        return queryRetakeFn;
    }
    
    public void setQueryRetakeFn(String queryRetakeFn) {
        this.queryRetakeFn = queryRetakeFn;
    }
    
    public String getQueryTransferFn() {
        return queryTransferFn;
    }

    public void setQueryTransferFn(String queryTransferFn) {
        this.queryTransferFn = queryTransferFn;
    }

    public String getQueryOverSignFn() {
        return queryOverSignFn;
    }

    public void setQueryOverSignFn(String queryOverSignFn) {
        this.queryOverSignFn = queryOverSignFn;
    }

    public String getQueryPassbyFn() {
        return queryPassbyFn;
    }

    public void setQueryPassbyFn(String queryPassbyFn) {
        this.queryPassbyFn = queryPassbyFn;
    }
    
    public String getQueryWfStatusFn() {
        return queryWfStatusFn;
    }

    public void setQueryWfStatusFn(String queryWfStatusFn) {
        this.queryWfStatusFn = queryWfStatusFn;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public String getOuterPanelStyle() {
        return outerPanelStyle;
    }

    public void setOuterPanelStyle(String outerPanelStyle) {
        this.outerPanelStyle = outerPanelStyle;
    }

    public String getOuterPanelClass() {
        return outerPanelClass;
    }

    public void setOuterPanelClass(String outerPanelClass) {
        this.outerPanelClass = outerPanelClass;
    }

    public String getInnerPanelStyle() {
        return innerPanelStyle;
    }

    public void setInnerPanelStyle(String innerPanelStyle) {
        this.innerPanelStyle = innerPanelStyle;
    }

    public String getButtonClass() {
        return buttonClass;
    }

    public void setButtonClass(String buttonClass) {
        this.buttonClass = buttonClass;
    }
    
    /**
     * A non-blank style replaces the default icon style for that button. A blank one means the
     * default icon, or no icon when buttonSetDefStyle is not "yes".
     */
    public String getBtnSaveStyle() {
        return btnSaveStyle;
    }

    public void setBtnSaveStyle(String btnSaveStyle) {
        this.btnSaveStyle = btnSaveStyle;
    }

    public String getBtnSubmitStyle() {
        return btnSubmitStyle;
    }

    public void setBtnSubmitStyle(String btnSubmitStyle) {
        this.btnSubmitStyle = btnSubmitStyle;
    }

    public String getBtnRollbackStyle() {
        return btnRollbackStyle;
    }

    public void setBtnRollbackStyle(String btnRollbackStyle) {
        this.btnRollbackStyle = btnRollbackStyle;
    }
    
    public String getBtnRetakeStyle() {
        return btnRetakeStyle;
    }
    
    public void setBtnRetakeStyle(String btnRetakeStyle) {
        this.btnRetakeStyle = btnRetakeStyle;
    }

    public String getBtnTransferStyle() {
        return btnTransferStyle;
    }

    public void setBtnTransferStyle(String btnTransferStyle) {
        this.btnTransferStyle = btnTransferStyle;
    }

    public String getBtnOverSignStyle() {
        return btnOverSignStyle;
    }

    public void setBtnOverSignStyle(String btnOverSignStyle) {
        this.btnOverSignStyle = btnOverSignStyle;
    }

    public String getBtnPassbyStyle() {
        return btnPassbyStyle;
    }

    public void setBtnPassbyStyle(String btnPassbyStyle) {
        this.btnPassbyStyle = btnPassbyStyle;
    }
    
    public String getBtnWfstatusStyle() {
        return btnWfstatusStyle;
    }

    public void setBtnWfstatusStyle(String btnWfstatusStyle) {
        this.btnWfstatusStyle = btnWfstatusStyle;
    }

    /**
     * After a render, label getters return the resolved text, which may be a localized or built-in
     * default rather than the attribute value.
     */
    public String getBtnSaveLabel() {
        return btnSaveLabel;
    }

    public void setBtnSaveLabel(String btnSaveLabel) {
        this.btnSaveLabel = btnSaveLabel;
    }

    public String getBtnSubmitLabel() {
        return btnSubmitLabel;
    }

    public void setBtnSubmitLabel(String btnSubmitLabel) {
        this.btnSubmitLabel = btnSubmitLabel;
    }

    public String getBtnRollbackLabel() {
        return btnRollbackLabel;
    }

    public void setBtnRollbackLabel(String btnRollbackLabel) {
        this.btnRollbackLabel = btnRollbackLabel;
    }
    
    public String getBtnRetakeLabel() {
        return btnRetakeLabel;
    }
    
    public void setBtnRetakeLabel(String btnRetakeLabel) {
        this.btnRetakeLabel = btnRetakeLabel;
    }

    public String getBtnTransferLabel() {
        return btnTransferLabel;
    }

    public void setBtnTransferLabel(String btnTransferLabel) {
        this.btnTransferLabel = btnTransferLabel;
    }

    public String getBtnOverSignLabel() {
        return btnOverSignLabel;
    }

    public void setBtnOverSignLabel(String btnOverSignLabel) {
        this.btnOverSignLabel = btnOverSignLabel;
    }

    public String getBtnPassbyLabel() {
        return btnPassbyLabel;
    }

    public void setBtnPassbyLabel(String btnPassbyLabel) {
        this.btnPassbyLabel = btnPassbyLabel;
    }
    
    public String getBtnWfstatusLabel() {
        return btnWfstatusLabel;
    }

    public void setBtnWfstatusLabel(String btnWfstatusLabel) {
        this.btnWfstatusLabel = btnWfstatusLabel;
    }

    public String getQueryRollbackWndFn() {
        return queryRollbackWndFn;
    }

    public void setQueryRollbackWndFn(String queryRollbackWndFn) {
        this.queryRollbackWndFn = queryRollbackWndFn;
    }

    public String getQueryRetakeWndFn() {
        return queryRetakeWndFn;
    }

    public void setQueryRetakeWndFn(String queryRetakeWndFn) {
        this.queryRetakeWndFn = queryRetakeWndFn;
    }

    public String getQueryTransferWndFn() {
        return queryTransferWndFn;
    }

    public void setQueryTransferWndFn(String queryTransferWndFn) {
        this.queryTransferWndFn = queryTransferWndFn;
    }

    public String getQueryOverSignWndFn() {
        return queryOverSignWndFn;
    }

    public void setQueryOverSignWndFn(String queryOverSignWndFn) {
        this.queryOverSignWndFn = queryOverSignWndFn;
    }
    
    public String getQueryPassbyWndFn() {
        return queryPassbyWndFn;
    }

    public void setQueryPassbyWndFn(String queryPassbyWndFn) {
        this.queryPassbyWndFn = queryPassbyWndFn;
    }
    
    /**
     * After doTag, this getter returns "after" or "before", never the raw attribute value.
     */
    public String getPanelPlace() {
        return panelPlace;
    }

    public void setPanelPlace(String panelPlace) {
        this.panelPlace = panelPlace;
    }

    public String getBtnCancelStyle() {
        return btnCancelStyle;
    }

    public void setBtnCancelStyle(String btnCancelStyle) {
        this.btnCancelStyle = btnCancelStyle;
    }

    public String getBtnCancelLabel() {
        return btnCancelLabel;
    }

    public void setBtnCancelLabel(String btnCancelLabel) {
        this.btnCancelLabel = btnCancelLabel;
    }

    public String getQueryCancelFn() {
        return queryCancelFn;
    }

    public void setQueryCancelFn(String queryCancelFn) {
        this.queryCancelFn = queryCancelFn;
    }

    public String getQueryCancelWndFn() {
        return queryCancelWndFn;
    }

    public void setQueryCancelWndFn(String queryCancelWndFn) {
        this.queryCancelWndFn = queryCancelWndFn;
    }

    /**
     * After a render, a blank input reads back as "yes". Any value other than a case-insensitive
     * "yes" turns default icon styles off.
     */
    public String getButtonSetDefStyle() {
        return buttonSetDefStyle;
    }

    public void setButtonSetDefStyle(String buttonSetDefStyle) {
        this.buttonSetDefStyle = buttonSetDefStyle;
    }
    
    public String getBtnUserRemindLabel() {
        return btnUserRemindLabel;
    }

    public void setBtnUserRemindLabel(String btnUserRemindLabel) {
        this.btnUserRemindLabel = btnUserRemindLabel;
    }

    public String getQueryUserRemindFn() {
        return queryUserRemindFn;
    }

    public void setQueryUserRemindFn(String queryUserRemindFn) {
        this.queryUserRemindFn = queryUserRemindFn;
    }

    public String getQueryUserRemindWndFn() {
        return queryUserRemindWndFn;
    }

    public void setQueryUserRemindWndFn(String queryUserRemindWndFn) {
        this.queryUserRemindWndFn = queryUserRemindWndFn;
    }
    
    public String getBtnUserRemindStyle() {
        return btnUserRemindStyle;
    }
    
    public void setBtnUserRemindStyle(String btnUserRemindStyle) {
        this.btnUserRemindStyle = btnUserRemindStyle;
    }

    /**
     * Like the label getters, title getters return the resolved text once the tag has rendered.
     */
    public String getBtnSaveTitle() {
        return btnSaveTitle;
    }

    public void setBtnSaveTitle(String btnSaveTitle) {
        this.btnSaveTitle = btnSaveTitle;
    }

    public String getBtnSubmitTitle() {
        return btnSubmitTitle;
    }

    public void setBtnSubmitTitle(String btnSubmitTitle) {
        this.btnSubmitTitle = btnSubmitTitle;
    }

    public String getBtnRollbackTitle() {
        return btnRollbackTitle;
    }

    public void setBtnRollbackTitle(String btnRollbackTitle) {
        this.btnRollbackTitle = btnRollbackTitle;
    }

    public String getBtnRetakeTitle() {
        return btnRetakeTitle;
    }

    public void setBtnRetakeTitle(String btnRetakeTitle) {
        this.btnRetakeTitle = btnRetakeTitle;
    }

    public String getBtnTransferTitle() {
        return btnTransferTitle;
    }

    public void setBtnTransferTitle(String btnTransferTitle) {
        this.btnTransferTitle = btnTransferTitle;
    }

    public String getBtnOverSignTitle() {
        return btnOverSignTitle;
    }

    public void setBtnOverSignTitle(String btnOverSignTitle) {
        this.btnOverSignTitle = btnOverSignTitle;
    }

    public String getBtnPassbyTitle() {
        return btnPassbyTitle;
    }

    public void setBtnPassbyTitle(String btnPassbyTitle) {
        this.btnPassbyTitle = btnPassbyTitle;
    }

    public String getBtnWfstatusTitle() {
        return btnWfstatusTitle;
    }

    public void setBtnWfstatusTitle(String btnWfstatusTitle) {
        this.btnWfstatusTitle = btnWfstatusTitle;
    }

    public String getBtnCancelTitle() {
        return btnCancelTitle;
    }

    public void setBtnCancelTitle(String btnCancelTitle) {
        this.btnCancelTitle = btnCancelTitle;
    }

    public String getBtnUserRemindTitle() {
        return btnUserRemindTitle;
    }

    public void setBtnUserRemindTitle(String btnUserRemindTitle) {
        this.btnUserRemindTitle = btnUserRemindTitle;
    }
    
    /**
     * The order of this comma list is the order passed to the template, and a key left out is
     * absent from that list.
     */
    public String getButtonSortList() {
        return buttonSortList;
    }

    public void setButtonSortList(String buttonSortList) {
        this.buttonSortList = buttonSortList;
    }

    /**
     * A blank value reverts to "manual" when the tag renders.
     */
    public String getButtonDisabled() {
        return buttonDisabled;
    }

    public void setButtonDisabled(String buttonDisabled) {
        this.buttonDisabled = buttonDisabled;
    }

    /**
     * A blank value reverts to "disabled" when the tag renders.
     */
    public String getSubmitLoading() {
        return submitLoading;
    }

    public void setSubmitLoading(String submitLoading) {
        this.submitLoading = submitLoading;
    }

    /**
     * A blank value is replaced at render time by the localized or built-in loading text.
     */
    public String getLoadingText() {
        return loadingText;
    }

    public void setLoadingText(String loadingText) {
        this.loadingText = loadingText;
    }
    
    /**
     * A blank value reverts to "disabled" when the tag renders.
     */
    public String getCheckNextOwners() {
        return checkNextOwners;
    }

    public void setCheckNextOwners(String checkNextOwners) {
        this.checkNextOwners = checkNextOwners;
    }

    /**
     * A blank value is replaced at render time by the localized or built-in message about missing
     * next owners.
     */
    public String getEmptyOwnerMsg() {
        return emptyOwnerMsg;
    }

    public void setEmptyOwnerMsg(String emptyOwnerMsg) {
        this.emptyOwnerMsg = emptyOwnerMsg;
    }

    /**
     * Unlike the query function fields, the selector callbacks default to empty strings.
     */
    public String getSelectTransferWndFn() {
        return selectTransferWndFn;
    }

    public void setSelectTransferWndFn(String selectTransferWndFn) {
        this.selectTransferWndFn = selectTransferWndFn;
    }

    public String getSelectPassbyWndFn() {
        return selectPassbyWndFn;
    }

    public void setSelectPassbyWndFn(String selectPassbyWndFn) {
        this.selectPassbyWndFn = selectPassbyWndFn;
    }
    
    public String getSelectOverSignWndFn() {
        return selectOverSignWndFn;
    }

    public void setSelectOverSignWndFn(String selectOverSignWndFn) {
        this.selectOverSignWndFn = selectOverSignWndFn;
    }

    /**
     * A blank value becomes an empty string when the tag renders.
     */
    public String getRemindTplName() {
        return remindTplName;
    }

    public void setRemindTplName(String remindTplName) {
        this.remindTplName = remindTplName;
    }

    /**
     * After rendering, this getter returns the name with the first "(" and everything after it
     * removed.
     */
    public String getRollbackListCallback() {
        return rollbackListCallback;
    }

    public void setRollbackListCallback(String rollbackListCallback) {
        this.rollbackListCallback = rollbackListCallback;
    }    

    /**
     * 控件按钮的显示状态描述实体。
     */
    class ToolbarButtonDisplayStatus {
        /**
         * Ten flags, one per toolbar button. Each constructor sets all ten, and putCtrlProperties
         * can only switch them off afterwards through the permission check.
         */
        private boolean showSaveBtn;
        private boolean showSubmitBtn;
        private boolean showRollbackBtn;
        private boolean showTransferBtn;
        private boolean showOverSignBtn;
        private boolean showPassbyBtn;
        private boolean showWfstatusBtn;
        private boolean showRetakeBtn;
        private boolean showCancelBtn;
        private boolean showUserRemindBtn;

        /**
         * Equivalent to passing true, which makes every button visible.
         */
        public ToolbarButtonDisplayStatus() {
            this(true);
        }
        
        /**
         * Sets all ten flags to the same value. putCtrlProperties uses false for states that allow
         * no action, often turning workflow status back on afterwards.
         */
        public ToolbarButtonDisplayStatus(boolean status) {
            this.setShowSaveBtn(status);
            this.setShowSubmitBtn(status);
            this.setShowWfstatusBtn(status);
            this.setShowRollbackBtn(status);
            this.setShowRetakeBtn(status);
            this.setShowTransferBtn(status);
            this.setShowOverSignBtn(status);
            this.setShowPassbyBtn(status);
            this.setShowCancelBtn(status);
            this.setShowUserRemindBtn(status);
        }
 
        /**
         * Derives flags from activity settings. Save, submit, workflow status and user remind are
         * always on. Rollback follows allowReject and retake follows allowRollback; transfer,
         * over-sign and pass-by follow their own settings. For these five buttons a blank setting
         * means shown, but for cancel a blank setting means hidden. A non-blank setting shows a
         * button only when it is exactly lowercase "y", so "Y" or "yes" hides it.
         */
        public ToolbarButtonDisplayStatus(BpmActivityMeta actymeta) {
            this.setShowSaveBtn(true);
            this.setShowSubmitBtn(true);
            this.setShowWfstatusBtn(true);            
            this.setShowUserRemindBtn(true);
            
            String allowReject = actymeta.getAllowReject();
            if (StringUtils.isBlank(allowReject)) {
                this.setShowRollbackBtn(true);
            } else {
                this.setShowRollbackBtn("y".equals(allowReject));
            }
            String allowRollback = actymeta.getAllowRollback();
            if (StringUtils.isBlank(allowRollback)) {
                this.setShowRetakeBtn(true);
            } else {
                this.setShowRetakeBtn("y".equals(allowRollback));  
            }
            String allowTransfer = actymeta.getAllowTransfer();
            if (StringUtils.isBlank(allowTransfer)) {
                this.setShowTransferBtn(true);
            } else {
                this.setShowTransferBtn("y".equals(allowTransfer));
            }
            String allowOverSign = actymeta.getAllowOversign();
            if (StringUtils.isBlank(allowOverSign)) {
                this.setShowOverSignBtn(true);
            } else {
                this.setShowOverSignBtn("y".equals(allowOverSign));
            }
            String allowPassby = actymeta.getAllowPassby();
            if (StringUtils.isBlank(allowPassby)) {
                this.setShowPassbyBtn(true);
            } else {
                this.setShowPassbyBtn("y".equals(allowPassby));
            }
            String allowCancel = actymeta.getAllowCancel();
            if (StringUtils.isBlank(allowCancel)) {
                this.setShowCancelBtn(false);
            } else {
                this.setShowCancelBtn("y".equals(allowCancel));
            }
        }        

        public boolean isShowSaveBtn() {
            return showSaveBtn;
        }

        public void setShowSaveBtn(boolean showSaveBtn) {
            this.showSaveBtn = showSaveBtn;
        }

        public boolean isShowSubmitBtn() {
            return showSubmitBtn;
        }

        public void setShowSubmitBtn(boolean showSubmitBtn) {
            this.showSubmitBtn = showSubmitBtn;
        }

        public boolean isShowRollbackBtn() {
            return showRollbackBtn;
        }

        public void setShowRollbackBtn(boolean showRollbackBtn) {
            this.showRollbackBtn = showRollbackBtn;
        }

        public boolean isShowTransferBtn() {
            return showTransferBtn;
        }

        public void setShowTransferBtn(boolean showTransferBtn) {
            this.showTransferBtn = showTransferBtn;
        }

        public boolean isShowOverSignBtn() {
            return showOverSignBtn;
        }

        public void setShowOverSignBtn(boolean showOverSignBtn) {
            this.showOverSignBtn = showOverSignBtn;
        }

        public boolean isShowPassbyBtn() {
            return showPassbyBtn;
        }

        public void setShowPassbyBtn(boolean showPassbyBtn) {
            this.showPassbyBtn = showPassbyBtn;
        }

        public boolean isShowWfstatusBtn() {
            return showWfstatusBtn;
        }

        public void setShowWfstatusBtn(boolean showWfstatusBtn) {
            this.showWfstatusBtn = showWfstatusBtn;
        }
        
        public boolean isShowRetakeBtn() {
            return showRetakeBtn;
        }
        
        public void setShowRetakeBtn(boolean showRetakeBtn) {
            this.showRetakeBtn = showRetakeBtn;
        }

        public boolean isShowCancelBtn() {
            return showCancelBtn;
        }

        public void setShowCancelBtn(boolean showCancelBtn) {
            this.showCancelBtn = showCancelBtn;
        }
        
        public boolean isShowUserRemindBtn() {
            return showUserRemindBtn;
        }
        
        public void setShowUserRemindBtn(boolean showUserRemindBtn) {
            this.showUserRemindBtn = showUserRemindBtn;
        }

    }

}
