/*
 * Names the field access rights given to workflow participants on an approval document. Each value
 * starts with _bpm_ and pairs a role with read, write or full access.
 */
package com.taldelor.smartforms.constant.bpm;

/**
 * @description BPM审批单字段权限
 */
public class BpmDocumentRightName {

    public final static String TASK_0WNER_READ_RIGHT = "_bpm_task_owner_read";          //任务所有者且可读
    public final static String TASK_OWNER_WRITE_RIGHT = "_bpm_task_owner_write";        //任务所有者且可写
    public final static String INSTANCE_CREATOR_READ_RIGHT = "_bpm_inst_creator_read";  //流程实例创建者且可读
    public final static String INSTANCE_OWNER_READ_RIGHT = "_bpm_inst_owner_read";      //流程实例所有者且可读
    public final static String INSTANCE_OWNER_RIGHT = "_bpm_inst_owner";                //流程实例所有者所有权限
    public final static String INSTANCE_READER_RIGHT = "_bpm_inst_reader";              //流程实例可读者可读
    public final static String PASSBY_READ_RIGHT = "_bpm_passby_read";                  //知会（传阅）用户可读

    /**
     * The only key here without the _bpm_ prefix.
     */
    public final static String ALL_APPLY_RIGHT_FIELD = "allApplyRightField";            //全部适用权限字段
}
