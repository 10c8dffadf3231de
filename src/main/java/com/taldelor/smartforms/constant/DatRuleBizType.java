/*
 * Four rule business types as camelCase codes; the workflow condition one is shortened to
 * wfCondCtrl, unlike the other three.
 */
package com.taldelor.smartforms.constant;

public class DatRuleBizType {
    //高级审核权限
    public static final String ADV_AUDIT_AUTH = "advAuditAuth";

    //业务面板控制
    public static final String BIZ_PANEL_CTRL = "bizPanelCtrl";

    //表单字段控制
    public static final String BIZ_FIELD_CTRL = "bizFieldCtrl";

    //流程条件控制
    public static final String WF_CONDITION_CTRL = "wfCondCtrl";
}
