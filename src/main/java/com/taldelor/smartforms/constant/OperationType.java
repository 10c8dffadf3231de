/*
 * Defines short codes for operation log categories, one per area such as application, document,
 * organisation, form, view and process.
 */
package com.taldelor.smartforms.constant;

public class OperationType {

    /**
     * appacl and docacl below are the two access-control categories.
     */
    public static final String APPLICATION_ACL_OPTR = "appacl";

    //应用级别操作日志
    public static final String APPLICATION_OPTR = "appact";

    //文档级别操作日志
    public static final String DOCUMENT_ACTION_OPTR = "docact";
    
    //文档权限操作日志
    public static final String DOCUMENT_ACL_OPTR = "docacl";

    //组织机构级别操作日志
    public static final String ORGANIZE_ACTION_OPTR = "orgact";

    //表单级别操作日志
    public static final String DET_FORM_ACTION_OPTR = "formact";

    //登录注销级别操作日志
    public static final String LOGIN_ACTION_OPTR = "loginact";

    //视图级别操作日志
    public static final String DET_VIEW_ACTION_OPTR = "viewact";

    //子表级别操作日志,这里的子表是共享子表
    public static final String DET_SUBFORM_ACTION_OPTR = "subformact";

    //流程分类
    public static final String BPM_PROCESS_CATA_OPTR = "procatact";

    //流程
    public static final String BPM_PROCESS_META_OPTR = "procmetact";
    
    //流程快照
    public static final String BPM_PROCESS_SNAPSHOT = "procsnapshot";
    
    //活动
    public static final String BPM_ACTIVITY_CATA_OPTR = "actymetact";

    /**
     * detInternationalization and wfAuthorizationRule are camelCase codes, while the other codes
     * are lower-case.
     */
    public static final String DET_INTERNATIONALIZATION = "detInternationalization";

    /**
     * bpminstance and bpminstarchive begin with the same seven letters, but neither is a prefix of
     * the other.
     */
    public static final String BPM_INSTANCE_OPTR = "bpminstance" ;

    public static final String WF_AUTHORIZATION_RULE = "wfAuthorizationRule";

    public static final String BPM_ROUTING_OPTR = "bpmrouting" ;

    public static final String  ATTACHMENT_MIME_TYPE_OPTR = "mimeact";

    //归档日志记录
    public static final String BPM_INSTANCE_ARCHIVE="bpminstarchive";
}
