/*
 * Holds the string keys that form templates and document data use to name their fields. System and
 * workflow fields start with two underscores, while ordinary fields have no prefix or a single
 * one. Each member is a public static final String, so its value is a compile-time constant copied
 * into the code that uses it, and a changed value only takes effect once that code is recompiled.
 */
package com.taldelor.smartforms.constant;

/**
 * 表单模板常量定义
 */
public class TemplateFieldName {
    /**
     * 系统字段(双下划线)
     */
    public static final String APPID_FIELD = "__appid";
    /**
     * The double-underscore prefix sets these keys apart from the ordinary fields further down,
     * and APPID_FIELD above follows the same rule.
     */
    public static final String FORMID_FIELD = "__formid";
    public static final String FORMNAME_FIELD = "__formname";
    public static final String DOCUMENTID_FIELD = "__docuid";
    public static final String RETURN_PATH_FIELD = "__returnpath";
    public static final String CLEAR_EMPTY_FIELD = "__clearfield";
    public static final String BPM_ROUTING_FIELD = "__bpmrouting";
    public static final String QUERY_STRING = "__queryString";

    /**
     * 普通字段
     */
    public static final String DOCUMENT_TITLE_FIELD = "docTitle";
    public static final String TOTAL_AMOUNT_FIELD = "ttlAmount";
    /**
     * Ordinary fields have either no prefix, like docTitle and ttlAmount, or a single underscore,
     * like the BPM-params and save-as keys here.
     */
    public static final String BPM_PARAMS_FIELD = "_bpmparams";
    public static final String DOCUMENT_SAVE_AS_FIELD = "_docsaveas";

    /**
     * 工作流信息等(双下划线)
     */
    public static final String BPM_TASK_ID_FIELD = "__taskId";
    public static final String BPM_TASK_NAME_FIELD = "__taskName";
    public static final String BPM_TASK_STATUS_FIELD = "__taskStatus";
    public static final String BPM_INSTANCE_ID_FIELD = "__instanceId";
    public static final String BPM_INSTANCE_NAME_FIELD = "__instanceName";
    public static final String BPM_INSTANCE_STATUS_FIELD = "__instanceStatus";
    public static final String WORKFLOW_CATA_NAME_FIELD = "__wfcataName";
    public static final String WORKFLOW_CATA_ID_FIELD = "__wfcataId";
    public static final String BPM_STEP_ID = "__stepId";
    public static final String CURRENT_TASK_NODE_FIELD = "__taskNodeId";
    public static final String PROCESS_APP_ID_FIELD = "__procAppId";
    public static final String BPD_ID_FIELD = "__bpdId";
    public static final String SNAPSHOT_ID_FIELD = "__snapshotId";
    public static final String WORKFLOW_CODE_FIELD = "__wfcode";
    public static final String BPM_BPD_NAME_FIELD = "__bpdName";
    public static final String SUBMIT_NOTE_FIELD = "__yourNote"; //任务批复意见
    public static final String NEXT_NODE_ID_FIELD = "__nextNodeId";
    public static final String NEXT_NODE_NAME_FIELD = "__nextNodeName";
    /**
     * The owner pair shares one stem: the id key is the name key plus the suffix _num, so
     * __nextOwner holds the name and __nextOwner_num the id.
     */
    public static final String NEXT_OWNER_ID_FIELD = "__nextOwner_num";
    public static final String NEXT_OWNER_NAME_FIELD = "__nextOwner";
    public static final String TARGET_USER_ID_FIELD = "__targetUserId"; //目标用户
    public static final String TARGET_ACTIVITY_ID_FIELD = "__targetNodeId"; //目标节点
    public static final String ROLLBACK_STATUS_FIELD = "__rollbackStatus";
    public static final String TRANSFER_STATUS_FIELD = "__transferStatus";
    public static final String OVER_SIGN_STATUS_FIELD = "__oversignStatus";
    public static final String RETAKE_STATUS_FIELD = "__retakeStatus";
    public static final String OVERSIGNING_USERS_FIELD = "__overSigningUsers";
    public static final String WORKFLOW_ID_FIELD = "__workflowId";
    /**
     * Unlike its neighbours, this is a plain value rather than a double-underscore field key, and
     * the key with the matching name is SMARTFORMS_BPM_PLATFORM_FIELD on the next line.
     */
    public static final String SMARTFORMS_BPM_PLATFORM = "sotbpmflag_v1";
    public static final String SMARTFORMS_BPM_PLATFORM_FIELD = "__solartechBpmFlag";
    public static final String CANCEL_STATUS_FIELD = "__cancelStatus";
    public static final String BPM_TASK_OWNER_FIELD = "__taskOwner";

    public static final String BPM_INSTANCE_TASKS_FIELD = "__instanceTasks";

    public static final String BPM_ROLLBACK_GROUP_TYPE_FIELD = "__rollbackGroupType"; //活动回滚组限制方式

    public static final String BPM_USER_REMIND_EXTRA_DATA = "__bpmUserRemindExtraData"; //审批单催办提供的额外数据(json)

    /**
     * Keys are case-sensitive strings, so __currenTaskNodeId and __taskNodeId above are separate
     * fields even though both describe a task node.
     */
    public static final String CURREN_TASK_NODE_ID = "__currenTaskNodeId"; //当前任务节点ID

    public static final String CURREN_SNAPSHOT_ID = "__currenSnapshotId"; //当前版本ID
}
