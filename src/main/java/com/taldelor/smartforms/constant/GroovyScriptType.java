/*
 * Names the kinds of Groovy script as codes; only form and agent are all lower-case, and the rest
 * use mixed case.
 */
package com.taldelor.smartforms.constant;

public class GroovyScriptType {
    public static final String FORM_EVENT = "form";

    public static final String NEXT_OWNER_RULE = "Owner";

    public static final String TASK_NOTIFY = "TaskEm";

    /**
     * InstEvent is the start of InstEventApi, so a startsWith test on INSTANCE_EVENT also matches
     * INSTANCE_EVENT_API; only equals tells them apart.
     */
    public static final String INSTANCE_EVENT = "InstEvent";

    public static final String INSTANCE_EVENT_API = "InstEventApi";

    public static final String BPM_PUSH_MSG_EVENT = "PushMsg";

    public static final String COMMIT_DELAY_STRATEGY = "CommitDelay";

    public static final String ROLLBACKABLE_LIST_STRATEGY = "Rollback";

    public static final String CUSTOM_TAG = "CustomTag";

    public static final String AGENT = "agent";

    public static final String BPM_AUDIT_RECORD_DATASET = "BpmAuditRecDataset";

    public static final String QUERY_COMMIT_TASK_EVENT = "QueryCommitTask";

    public static final String TABLE_V2_ROW_RENDERER = "TableV2RowRender";
}
