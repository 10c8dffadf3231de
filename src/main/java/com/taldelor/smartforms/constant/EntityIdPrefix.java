/*
 * Collects the text prefixes that mark which kind of entity an identifier string belongs to, plus
 * a few database object name prefixes. Most values end in a colon, which keeps one prefix from
 * being the start of another: subfrmid: is not a leading part of subfrmid_his:. The SQL name
 * prefixes end in an underscore instead, and the two right-type values read and write carry no
 * colon. Some values differ only by wording or case, such as bpm_passby: and passBy:, and Java
 * string comparison keeps them apart.
 */
package com.taldelor.smartforms.constant;

public class EntityIdPrefix {
    /**
     * For an id string appid:42, removing these six characters leaves 42.
     */
    public static final String DAT_APPLICATION = "appid:";

    public static final String DAT_APPLICATION_ACL = "aclid:";

    public static final String DET_FORM_DEFINE = "formid:";

    public static final String DET_FORM_FIELD = "fieldid:";

    /**
     * docid: also appears at the end of hisdocid: (HISTORY_DAT_DOCUMENT_ID), so a startsWith test
     * tells the two apart but an endsWith or contains test does not.
     */
    public static final String DAT_DOCUMENT = "docid:";

    public static final String DAT_DOCUMENT_RIGHT = "docrightid:";

    public static final String SYS_OPTR_LOG = "logid:";

    public static final String ORG_EMPLOYEE = "empid:";

    public static final String ORG_DEPARTMENT = "deptid:";

    public static final String DET_DATA_VIEW = "viewid:";

    public static final String DET_VIEW_COLUMN = "columnid:";

    public static final String ORG_ROLE = "roleid:";

    /**
     * Unlike most prefixes here, ldapSource: uses camelCase, so it has to be matched with that
     * exact capitalisation.
     */
    public static final String LDAP_SOURCE = "ldapSource:";

    public static final String COMPANYID = "companyid:";

    public static final String ROLE_MEMBER = "rmid:";

    //公共框架资源表ID前缀
    public static final String SCRIPT_LIB = "jslibid:";

    //公共框架资源表ID前缀
    public static final String CSS_LIB = "csslibid:";

    //视图在数据库中以SMF_APPVIEW_为前缀的表的视图名字
    public static final String SQL_APP_VIEW = "SMF_APPVIEW_";

    /**
     * Like ldapSource:, attachId: keeps an upper-case letter inside the prefix.
     */
    public static final String ATTACH_ID = "attachId:";

    public static final String DYNAMIC_TABLE_ROW = "dyrowid:";

    /**
     * This value, SQL_FORM_TABLE and SQL_APP_VIEW are upper-case name prefixes that end in an
     * underscore rather than a colon.
     */
    public static final String SQL_FORM_VIEW = "VIEW_";

    public static final String SQL_FORM_TABLE = "AF_";

    //共享子表ID前缀
    public static final String DET_SUBFORM_DEFINE = "subfrmid:";

    //共享子表历史版本ID前缀
    public static final String DET_SUBFORM_DEFINE_HISTORY = "subfrmid_his:";

    //流程相关ID前缀
    public static final String BPM_PROCESS_CATA = "bpm_procata:";

    public static final String BPM_PROCESS_META = "bpm_procmeta:";

    public static final String BPM_ACTIVITY_META = "bpm_actymeta:";

    public static final String BPM_AUDIT_RECORD = "bpm_audrec:";

    /**
     * bpm_passby: and the later PASS_BY value passBy: are distinct strings that differ in wording
     * and case.
     */
    public static final String BPM_PASS_BY = "bpm_passby:";

    public static final String BPM_ALLOW_REJECT_ACTIVITIES = "bpm_rejacty:";

    public static final String DET_INTERAL = "det_interal:";

    /**
     * bpm_task: and TASK_INFO's taskinfo: are distinct prefixes despite the similar names.
     */
    public static final String BPM_TASK_INFO = "bpm_task:";
    
    public static final String BPM_PROCESS_SNAPSHOT = "bpm_procsnap:";
    
    public static final String RULE_PROCESS =  "rule_process:" ;
    
    public static final String AUTHORIZATION_RULE = "authorization_rule:";
    
    public static final String AUTHORIZE_RECORD = "authorize_record:";

    public static final String AUTHORIZE_CONDITION = "authorize_condition:";
    
    public static final String BPM_GLOBAL_CONFIG = "bpm_gcfg:";

    public static final String DET_FORM_RIGHT_SET = "form_right:";

    public static final String BPM_INSTANCE_EXCHANGE_RECORD = "inst_exch_rec:";
    
    /**
     * bpm_sync_flag: and bpm_inst_info: keep underscores between words, while later prefixes such
     * as bpmsyncsignal: run the words together; each has to be written exactly.
     */
    public static final String BPM_SYNC_TASK_FLAG = "bpm_sync_flag:";

    public static final String BPM_INSTANCE_INFO = "bpm_inst_info:";

    /**
     * The four datDocumentRight prefixes share the text datDocumentRight and differ only in the
     * Employee, Role, Dept or Type part before the colon.
     */
    public static final String DATDOCUMENT_RIGHT_EMPLOYEE = "datDocumentRightEmployee:";

    public static final String DATDOCUMENT_RIGHT_ROLE = "datDocumentRightRole:";

    public static final String DATDOCUMENT_RIGHT_DEPT = "datDocumentRightDept:";

    public static final String DATDOCUMENT_RIGHT_TYPE = "datDocumentRightType:";

    /**
     * These two values carry no colon and hold the same text as AppAclLevel.TYPE_READ and
     * TYPE_WRITE.
     */
    public static final String DATDOCUMENT_RIGHT_TYPE_READ = "read";

    public static final String DATDOCUMENT_RIGHT_TYPE_WRITE = "write";

    public static final String PUSH_MSG = "pushmsg:" ;
    
    public static final String TASK_INFO = "taskinfo:";

    public static final String OVER_SIGN_RECORD = "oversignrec:";
    
    public static final String EMAIL_NOTIFICATION = "emailNotification:";

    public static final String EMAIL_RECORD = "emailRecord:" ;
    
    public static final String START_PERMISSION_ID = "startPermissionId:";

    public static final String SYS_ERROR_LOG = "errlogid:";

    public static final String HISTORY_DAT_DOCUMENT_ID= "hisdocid:";

    public static final String DAT_RULE = "datrule:";

    public static final String DAT_RULE_CONDITION = "rulecond:";

    //任务节点任务执行人
    public static final String NEXT_TASK_OWNER = "ntoid:";

    //会签
    public static final String PASS_BY = "passBy:";

    //流程相关ID前缀-新
    public static final String BPM_TWROLE = "twroleid:";

    //内容模板
    public static final String DAT_CONTENT_TEMPLATE = "ctpl:";
    //内容模板引用关系
    public static final String DAT_CTPL_REFERENCE = "ctplref:";
    //占位符定义
    public static final String DAT_CTPL_PLACE_HOLDER = "phder:";

    //身份验证Token
    public static final String IDENTITY_TOKEN = "idtoken:";

    //attachment的MimeType
    public static final String ATTACHMENT_MIME_TYPE = "mime:";

    //部门成员
    public static final String ORG_DEPARTMENT_MEMBER = "dept_member_id:";

    //process-formId mapping
    public static final String BPM_PROCESSFORM_MAP="pfm:";

    public static final String FORM_FIELD_BIZCTRL = "ffbizctrl:";

    //文件元数据分类
    public static final String DAT_SYS_META_CATA = "sysmetacata:";
    //业务面板ID
    public static final String BIZPANELID = "bizpanelId:";

    //系统元数据
    public static final String DAT_SYS_META = "sysmeta:";

    //业务元数据关联结果子信息
    public static final String DAT_SYS_META_OWNER = "sysmetaowner:";

    //活动节点关联业务面板
    public static final String ACTIVITY_BIZ_PANEL = "activityBizPanelId:";
    //流程网关规则设置信息
    public static final String DAT_BPM_GATEWAY_RULE = "gaterule:";
    //资源信息
    public static final String DAT_SYS_META_RES = "metaresid:";

    // 组织负责人
    public static final String BPM_PROC_ACTY_META_ORGANIZER = "metaOrgId:";

    //设计流程图
    public static final String BPM_PROCESS_USER_DIAGRAM = "procdiagid:";

    //编辑权限控制-数据权限绑定
    public static final String ENCRYPTION_CTRL_PERMIT_BINDING = "enctrlid:";

    //prototype表单的protoId
    public static final String DET_FORM_PROTOID = "protoId:";

    public static final String ORG_RELA = "orgrelaid:";

    //表单高级按钮Id
    public static final String DET_FORM_REFRESHID = "refreshId:";

    public static final String BPM_INSTANCE_SIGN_COUNT = "signcountid:" ;

    public static final String BPM_ROUTING_TIME = "bpmroutime:";

    public static final String BPM_PROCESS_FOLLOWED = "procfollow:";

    //历史表单id
    public static final String HISTORY_FORM_ID = "hisfromid:";

    //归档抽象
    public static final String BPM_ARCHIVE_STRATEGY = "bpmstrategy:";

    //归档分配抽象
    public static final String BPM_ARCHIVE_STRATEGY_ASSIGN = "stratassign:";

    //同步事件信息
    public static final String BPM_SYNC_SIGNAL = "bpmsyncsignal:";

    //同步事件失败邮件通知信息
    public static final String BPM_SYNC_ERRMAIL = "bpmsyncerrmail:";

    //代理设置id
    public static final String FORM_AGENT_ID = "fmagentId:";

    public static final String DMN_MSG_ID = "dmn:";

    /**
     * search: and searchform: share the text search, but the colon keeps search: from matching the
     * start of a searchform: id.
     */
    public static final String SERACH_ID = "search:";

    public static final String SERACH_FORM_ID = "searchform:";

    //自动提交配置
    public static final String BPM_AUTO_COMMIT_TASK = "bpmautocommit:";

    public static final String TENENT_CONFIG_ID = "tenentId:";

    public static final String ESB_ADAPTER_ID = "adapterId:";

    public static final String ESB_SERVICE_ID = "esbServiceId:";

    public static final String ORG_ADMINISTARATIVE_AREA = "district:";

    public static final String ORGANIZATION = "organization:";

    public static final String OPENAPIID = "openId:";

    /**
     * OEPNAPILOGID's apiLogId: and OEPNAPIErrLOGID's apiErrLogId: are camelCase and differ only by
     * the Err inside.
     */
    public static final String OEPNAPILOGID = "apiLogId:";

    public static final String OEPNAPIErrLOGID = "apiErrLogId:";

    public static final String BPM_OVER_SIGN_ROUND = "bpm_oversign_round:";

    /**
     * Shares its constant name with FormCtrlPrefix.GROOVY_SCRIPT but holds a different string,
     * groovy_script: against GroovyScript, so code that static-imports both has to qualify the
     * class.
     */
    public static final String GROOVY_SCRIPT = "groovy_script:";

    public static final String WEB_HOOK_ID = "hookId:";

    public static final String SYS_LOG_CFG = "logCfg:";

    public static final String REQ_EXTPROPERTY_ID = "extpropertyId:";

    public static final String BPM_ALLOW_RETAKE_ACTIVITIES = "bpm_retakeacty:";

    public static final String DET_FORM_TABLE_FIELD = "tabfieldid:";

    public static final String ORG_ROLE_AUTH = "roleauth:";

    public static final String RELEASE_ID = "releaseId:";
}
