/*
 * Holds the relative paths of the workflow server's portal pages and REST endpoints, some with
 * numbered placeholders like {0} that must be filled before a request is sent.
 */
package com.taldelor.smartforms.constant.bpm;

/**
 * @description bpm常用上下文
 */
public class BpmCommonContext {

    public final static String PORTAL = "ProcessPortal"; //BPM服务器【进程门户】应用名

    /**
     * Concatenation with PORTAL is resolved at compile time as a constant expression, so
     * JSEC_CHECK is ProcessPortal/j_security_check.
     */
    public final static String JSEC_CHECK = PORTAL+"/j_security_check";
    public final static String JSEC_CHECKOUT = PORTAL+"/ibm_security_logout?logout=Logout";
    public final static String PROCESS_MODEL = "rest/bpm/wle/v1/processModel";
    /**
     * {0} fills a path segment, and {1} fills the whole query string after the question mark.
     */
    public final static String PROCESS_MODEL_SEARCH = "rest/bpm/wle/v1/processModel/{0}?{1}";
    public final static String VISUAL_PROCESSMODEL = "rest/bpm/wle/v1/visual/processModel/{0}?{1}";
    public final static String EXPOSED_PROCESS = "rest/bpm/wle/v1/exposed/process";
    public final static String BPM_TASK = "rest/bpm/wle/v1/task";
    public final static String BPM_TOOLKIT = "rest/bpm/wle/v1/toolkit";
    public final static String BPM_PROCESS = "rest/bpm/wle/v1/process";
    public final static String BPM_INSTANCE = "rest/bpm/wle/v1/process/{0}"; //流程实例查询
    public final static String BPM_SEARCH = "rest/bpm/wle/v1/search/query";
    /**
     * Ends with a slash so that a group name or id can be appended directly.
     */
    public final static String ORGANIZE_GROUP = "rest/bpm/wle/v1/group/";
    public final static String INSTANCE_DIAGRAM = "teamworks/executeServiceByName?processApp={0}&serviceName={1}&tw.local.instanceId={2}";
    public final static String BPM_SERVICE = "rest/bpm/wle/v1/service/{0}";
    public final static String INSTANCE_SEARCH = "rest/bpm/wle/v1/processes/search";
    public final static String CURRENT_USER = "rest/bpm/wle/v1/user/current";
    /**
     * Unlike the REST paths, this one points at a separate login web app, where {0} fills the
     * j_username parameter and {1} the service parameter.
     */
    public final static String TAI_CHECK = "smartformsTaiWeb/tai/login?j_username={0}&service={1}";

    /*BPM教练任务跳转路径*/
    public final static String BPM_COACH_TASK_URL = PORTAL+ "/launchTaskCompletion?taskId={0}";
}
