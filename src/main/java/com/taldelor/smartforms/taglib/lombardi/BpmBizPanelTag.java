/*
 * Decides whether a named business panel on a BPM form is shown editable, read-only or hidden, and
 * renders the tag body only when it is not hidden. doTag reads an optional ticket that can grant
 * extra rights, finds the panel registered for the form, and resolves the current workflow
 * activity from the task id or, without one, from the process start. The activity and an
 * illegal-task flag are cached as request attributes, so later panel tags on the same page reuse
 * them. control derives the mode, and invoke publishes it and renders the body.
 */
package com.taldelor.smartforms.taglib.lombardi;

import com.taldelor.smartforms.entity.DetFormBizPanel;
import com.taldelor.smartforms.entity.bpm.BpmActivityMeta;
import com.taldelor.smartforms.entity.bpm.BpmInstanceExchangeRecord;
import com.taldelor.smartforms.entity.bpm.BpmInstanceInfo;
import com.taldelor.smartforms.entity.bpm.BpmPassBy;
import com.taldelor.smartforms.entity.bpm.BpmTaskInfo;
import com.taldelor.smartforms.exentity.HttpReturnStatus;
import com.taldelor.smartforms.service.DetFormBizPanelService;
import com.taldelor.smartforms.service.DetFormPanelBizctrlService;
import com.taldelor.smartforms.service.bpm.BpmActivityBizPanelService;
import com.taldelor.smartforms.service.bpm.BpmActivityMetaService;
import com.taldelor.smartforms.service.bpm.BpmGlobalConfigService;
import com.taldelor.smartforms.service.bpm.BpmInstanceExchangeRecordService;
import com.taldelor.smartforms.service.bpm.BpmInstanceInfoService;
import com.taldelor.smartforms.service.bpm.BpmPassByService;
import com.taldelor.smartforms.service.bpm.BpmProcessFormMapService;
import com.taldelor.smartforms.service.bpm.BpmTaskInfoService;
import com.taldelor.smartforms.utils.TicketUtil;
import com.taldelor.smartforms.utils.bpm.BpmClientUtils;
import com.taldelor.smartforms.utils.bpm.BpmTaskUtils;
import com.opensymphony.xwork2.util.logging.Logger;
import com.opensymphony.xwork2.util.logging.LoggerFactory;

import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;
import org.springframework.web.context.WebApplicationContext;

public class BpmBizPanelTag extends AbstractBpmComponent {

    private final static Logger LOG = LoggerFactory.getLogger(BpmBizPanelTag.class);

    /** 业务控制块名称 */
    private String name;
    /** 业务控制块描述，简单写写即可，非关键 */
    private String desc;
    /** 业务控制块的模式，可用变量包括：edit/read/hidden，为空时默认为hidden */
    private String mode;
    /**
     * Fully qualified class name whose no-arg instance's execute(WebApplicationContext, String,
     * HttpServletRequest) method supplies the mode; see reflectance.
     */
    private String condition;

    /**
     * True when the user cannot read the details of taskId; a true value skips control, so the
     * body is not rendered and no _name attribute is set.
     */
    private boolean illegitmacy = false;

    /** 是否赋予超级管理权限 */
    private boolean superPermissions = false;

    /**
     * Empty by default, so the blank checks treat it as no copy user; only a copyUser ticket fills
     * it.
     */
    private String copyUserId = "";

    /**
     * Read from the _form_Id request attribute; it selects the panel registration and, when there
     * is no task id, the workflow.
     */
    private String formId;

    @Override
    public void doTag() throws JspException, IOException {
        try {
            initCmp();
            DetFormBizPanelService detFormBizPanelService = (DetFormBizPanelService) wac.getBean("detFormBizPanelService", DetFormBizPanelService.class);
            String ticket = request.getParameter("ticket");
            // 获取ticket中传过来的用户ID，获取当前时间与ticket有效时间比较
            if(StringUtils.isNotBlank(ticket)) {
                ticket = TicketUtil.parseTicket(ticket);
                // A copyUser ticket carries the copied user's id and a yyyy-MM-dd HH:mm:ss
                // timestamp joined by _####_. Only a split into exactly two parts is used, so any
                // other shape leaves copyUserId empty and grants nothing. A ticket without the
                // prefix is taken as the timestamp itself.
                if (ticket.startsWith("copyUser#")){
                    ticket = ticket.replaceAll("copyUser#", "");
                    String[] tmp = ticket.split("_####_");
                    if (tmp.length == 2) {
                        copyUserId = tmp[0];
                        String nowDate = tmp[1];
                        this.validateTicket(nowDate);
                    }
                }else{
                    this.validateTicket(ticket);
                }
            }
            formId = (String) request.getAttribute("_form_Id");
            taskId = (String) request.getParameter("taskId");
            BpmActivityMeta currentBpmActivityMeta = null;
            // A null result means the panel name is not registered for this form, and the body is
            // not rendered.
            DetFormBizPanel detFormBizPanel = detFormBizPanelService.getByName(name, formId);

            if (detFormBizPanel != null) {
                // 获取缓存
                currentBpmActivityMeta = (BpmActivityMeta) request.getAttribute("_BpmActivityMeta");
                // The first panel tag on a page resolves the activity, and later tags read it from
                // this request attribute.
                if (currentBpmActivityMeta == null) {
                    // 如果缓存中currentBpmActivityMeta为空，则请求BPM获取
                    if (StringUtils.isBlank(taskId)) {
                        currentBpmActivityMeta = taskIdIsNull(formId);
                    } else {
                        BpmActivityMetaService bpmActivityMetaService = (BpmActivityMetaService) wac.getBean("bpmActivityMetaService", BpmActivityMetaService.class);
                        currentBpmActivityMeta = this.getActivityByTaskId(bpmActivityMetaService, taskId);
                    }
                    // An empty meta is cached when nothing was found, so later tags do not repeat
                    // the lookup and control never receives null.
                    if (currentBpmActivityMeta == null) {
                        currentBpmActivityMeta = new BpmActivityMeta();
                    }
                    // 设置currentBpmActivityMeta
                    request.setAttribute("_BpmActivityMeta", currentBpmActivityMeta);
                }
                // taskId 非法
                Boolean tmp = (Boolean)request.getAttribute("_illegitmacy");
                // Only a getActivityByTaskId call earlier in this request sets this attribute;
                // without it the field keeps its own value.
                if (tmp != null) {
                    this.illegitmacy = tmp.booleanValue();
                }
                
                if (!illegitmacy) {
                    control(currentBpmActivityMeta,detFormBizPanel.getBizpanelId());
                } else {
                	LOG.error(this.taskId + "taskId 非法 该用户无法获取该taskId的详细信息");
                }
            } else {
                // 若未在表单中找到，则记录错误并不显示
                LOG.error(this.name+"业务控制块控件未在表单中注册");
            }
        } catch (Exception e) {
            // Failures are only logged, so a panel whose processing fails before invoke stays
            // unrendered.
            LOG.error("业务控制块控件执行异常", e);
        }
    }

    /**
     * Grants superPermissions when the timestamp lies less than 15 whole minutes before now. A
     * timestamp of 10:00:00 checked at 10:14:59 gives 899000 ms, which integer division turns into
     * 14 minutes, so rights are granted; checked at 10:15:00 it gives 15 and they are not. An
     * unparsable value is logged and grants nothing.
     */
    public void validateTicket(String date) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date ticketDate = format.parse(date);
            Date nowDate = new Date();
            Long diff = nowDate.getTime()-ticketDate.getTime();
            long nm = 1000 * 60;
            // 计算差多少分钟
            long min = diff / nm;
            if(min < 15) {
                this.superPermissions = true;
            }
        } catch (Exception e) {
			LOG.error("校验ticket有效性异常", e);
		}
    }

    /**
     * Works out the panel's mode for the given activity, then calls invoke; the condition class
     * runs first, so its result can take the place of the configured mode.
     */
    public void control(BpmActivityMeta currentBpmActivityMeta,String bizpanelId)
            throws JspException, IOException {

        /* 取出当前环节的activityId */
        String activityId = currentBpmActivityMeta.getActivityId();
        // 反射类执行的相关设置
        this.reflectance();

        BpmActivityBizPanelService bpmActivityBizPanelService = (BpmActivityBizPanelService)
                wac.getBean("bpmActivityBizPanelService", BpmActivityBizPanelService.class);
        BpmActivityMetaService bpmActivityMetaService = (BpmActivityMetaService)
                wac.getBean("bpmActivityMetaService", BpmActivityMetaService.class);

        // With a blank activity id, the mode comes from the user's history. It starts as hidden
        // unless already set, and becomes read if any activity the user took part in configures
        // this panel as edit or read, so past participants never get edit.
        if (!StringUtils.isNotBlank(activityId)) {
            if(StringUtils.isBlank(this.mode)) {
                this.mode = "hidden";
            }

            // A fresh ticket that names a copy user makes the history of that user count instead
            // of the session user's.
            String tmpCurrUserId = this.currUserId;
            if(this.superPermissions && StringUtils.isNotBlank(this.copyUserId)) {
                tmpCurrUserId = this.copyUserId;
            }
            // 获取该用户的实例流转记录（排除retake类型）
            BpmInstanceExchangeRecordService bpmInstanceExchange = (BpmInstanceExchangeRecordService)
                    wac.getBean("bpmInstanceExchangeRecordService", BpmInstanceExchangeRecordService.class);
            List<BpmInstanceExchangeRecord> records = bpmInstanceExchange.listByUserExcludeType(this.documentId,tmpCurrUserId,"retake");
            // A user with no records of their own falls back to the records of each user who
            // passed the document to them.
            if(records.isEmpty()) {
                // 没有记录时，取经由他人转给当前用户的流转记录
                BpmPassByService bpmPassByService = (BpmPassByService)
                        wac.getBean("bpmPassByService", BpmPassByService.class);
                List<BpmPassBy> passBys = bpmPassByService.listByTargetUser(this.documentId,tmpCurrUserId);
                for (BpmPassBy passBy : passBys) {
                    records.addAll(bpmInstanceExchange.listByFromUser(this.documentId,passBy.getFromUserId()));
                }
            }
            for (BpmInstanceExchangeRecord record : records) {
                String srcNodeId = record.getSrcNodeId();
                String snapshotId = record.getSnapshotId();
                BpmActivityMeta meta = bpmActivityMetaService.getBpmActivityMeta(srcNodeId,snapshotId);
                if(meta!=null){
                    String tmp = bpmActivityBizPanelService.getBizMode(meta.getActivityId(),bizpanelId);
                    if("edit".equalsIgnoreCase(tmp)) {
                        this.mode="read";
                    } else if ("read".equalsIgnoreCase(tmp)) {
                        this.mode="read";
                    } else {
                        continue;
                    }
                }
            }
        } else {
            // An explicit mode attribute or a result from the condition class takes priority over
            // the per-activity configuration.
            if(StringUtils.isBlank(this.mode)) {
                String tmp = bpmActivityBizPanelService.getBizMode(activityId,bizpanelId);
                this.mode = tmp;
            }
        }

        // A hidden panel gets a second check from the panel permission service, keyed by panel,
        // the session's _currUserNum, mode and document. A null or literal "null" answer restores
        // the previous mode.
        if ("hidden".equalsIgnoreCase(this.mode)) {
            DetFormPanelBizctrlService detFormPanelBizctrlService = (DetFormPanelBizctrlService)
                    wac.getBean("detFormPanelBizctrlService", DetFormPanelBizctrlService.class);
            String tmp = this.mode;
            String currUserId = (String) this.getSession().getAttribute("_currUserNum");
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("bizpanelId", bizpanelId);
            params.put("empNum", currUserId);
            params.put("mode", this.mode);
            params.put("documentId", this.documentId);
            this.mode = detFormPanelBizctrlService.isPermittedToDispaly(params);
            if (this.mode == null || this.mode.equalsIgnoreCase("null")) {
                this.mode = tmp;
            }
        }
        this.invoke();
    }

    /**
     * Finalizes the mode and renders. A blank mode becomes hidden, and a fresh ticket without a
     * copy user lifts hidden to read. The mode is published as the request attribute _<name>, and
     * the body is rendered for any value other than hidden.
     */
    public void invoke() throws JspException, IOException {
        if(StringUtils.isBlank(this.mode)) {
            this.mode = "hidden";
        }
        // 有超级权限且未指定复制用户时，隐藏的业务块改为只读显示
        if(this.superPermissions && StringUtils.isBlank(this.copyUserId) && "hidden".equals(this.mode)) {
            this.mode = "read";
        }

        request.setAttribute("_" + name, this.mode);

        if (!"hidden".equalsIgnoreCase(this.mode)) {
            getJspBody().invoke(null);
        }
    }

    /**
     * Normalizes mode to lower-case edit, read or hidden; blank or any other value gives null. For
     * example, "READ" gives "read" and "view" gives null.
     */
    public String getModeState() {
        if (StringUtils.isBlank(mode)) {
            return null;
        } else if ("edit".equalsIgnoreCase(mode)) {
            return "edit";
        } else if ("read".equalsIgnoreCase(mode)) {
            return "read";
        } else if ("hidden".equalsIgnoreCase(mode)) {
            return "hidden";
        } else {
            return null;
        }
    }

    /**
     * getDeclaredMethod finds only a method declared by the class itself, not an inherited
     * execute. The returned string replaces mode, and any failure is logged and leaves mode
     * unchanged.
     */
    public void reflectance() {
        try {
            if(StringUtils.isNotBlank(this.condition)) {
                Class<?> clz = Class.forName(condition);
                Object obj = clz.newInstance();
                Method m = obj.getClass().getDeclaredMethod(
                        "execute", new Class[] {WebApplicationContext.class,String.class,HttpServletRequest.class});
                mode = (String) m.invoke(obj, new Object[]{wac,this.documentId, this.request});
            }
        } catch (Exception e) {
            LOG.error(this.name+"业务控件反射类执行异常:", e);
        }
    }

    /**
     * Used when there is no task id, and only for a document with no instance record yet. It looks
     * up the workflow bound to the form, stores it in workflowCode, finds its start event, and
     * returns the first activity the start event leads to within the same snapshot and process. An
     * existing instance, a missing start event or no following activity each yield null.
     */
    public BpmActivityMeta taskIdIsNull(String formId) {
        BpmProcessFormMapService bpmProcessFormMapService = (BpmProcessFormMapService)
                wac.getBean("bpmProcessFormMapService", BpmProcessFormMapService.class);
        BpmInstanceInfoService bpmInstanceInfoService = (BpmInstanceInfoService)
                wac.getBean("bpmInstanceInfoService", BpmInstanceInfoService.class);
        BpmInstanceInfo instanceInfo = bpmInstanceInfoService.load(this.documentId);
        if (instanceInfo == null) {
            BpmActivityMetaService bpmActivityMetaService = (BpmActivityMetaService) wac.getBean("bpmActivityMetaService", BpmActivityMetaService.class);
            workflowCode = bpmProcessFormMapService.getWorkflowCode(formId);
            BpmActivityMeta bpmActivityMeta = bpmActivityMetaService.getStartEvent(workflowCode);
            if (bpmActivityMeta == null) {
                LOG.error("流程编码为：" + workflowCode + "   查询不到流程启动节点");
                return null;
            }
            List<BpmActivityMeta> metas = bpmActivityMetaService.getBpmActivityMeta(bpmActivityMeta.getActivityTo(), bpmActivityMeta.getSnapshotId(), bpmActivityMeta
                    .getBpdId());
            if (metas.isEmpty()) {
                bpmActivityMeta = null;
            } else {
                bpmActivityMeta = metas.get(0);
            }
            return bpmActivityMeta;
        }
        return null;
    }

    /**
     * Asks the BPM server for the task details as the current request; an error response marks the
     * task as illegal for this tag and later ones. The activity comes from the first locally
     * stored task info, whose snapshot id is also kept in snapshotId. Any exception is logged and
     * gives null.
     */
    public BpmActivityMeta getActivityByTaskId(BpmActivityMetaService bpmActivityMetaService, String taskId) {
        BpmActivityMeta bpmActivityMeta = null;
        try {
            BpmGlobalConfigService bpmGlobalConfigService = (BpmGlobalConfigService) wac.getBean(
                    "bpmGlobalConfigService", BpmGlobalConfigService.class);
            BpmTaskUtils bpmTaskUtils = new BpmTaskUtils(bpmGlobalConfigService.getFirstActConfig(), false,
                    request.getServletContext());
            HttpReturnStatus httpReturnStatus = bpmTaskUtils.getTaskDetails(request, taskId, true);
            bpmTaskUtils.closeClient(); // 任务查询结束后，显式关闭连接
            // 用户获取不到该任务详情时标记为非法
            illegitmacy = BpmClientUtils.isErrorResult(httpReturnStatus);
            request.setAttribute("_illegitmacy", illegitmacy);
            
            BpmTaskInfoService bpmTaskInfoService = (BpmTaskInfoService) wac.getBean(BpmTaskInfoService.class);
            List<BpmTaskInfo> taskInfos = bpmTaskInfoService.getTaskInfoByTaskId(taskId);
            // 根据任务信息查找当前环节
            if (!CollectionUtils.isEmpty(taskInfos)) {
                BpmTaskInfo tkinfo = taskInfos.get(0);
                this.snapshotId = tkinfo.getSnapshotBpdId();
                bpmActivityMeta = bpmActivityMetaService.getBpmActivityMeta(tkinfo.getNodeId(), tkinfo.getSnapshotBpdId());
            }
        } catch (Exception e) {
            LOG.error("获取当前环节异常", e);
        }
        return bpmActivityMeta;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getMode() {
        return mode;
    }

    /**
     * An explicit value wins over the per-activity configuration but can still be replaced by the
     * condition class, the history rule or the permission service.
     */
    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

}
