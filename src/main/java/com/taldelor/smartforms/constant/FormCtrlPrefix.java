/*
 * Holds the marker strings for form controls: dynamic-table prefixes in a v1 and a v2 form,
 * separators for multi-value, text and list content, and a few fixed names.
 */
package com.taldelor.smartforms.constant;

public class FormCtrlPrefix {
    public static final String DYNAMIC_TABLE_PRE = "__dynamicTable__";

    public static final String DYNAMIC_TABLE_PRE_V2 = "__dyntab_v2__";

    public static final String DYNAMIC_TABLE_V2_DATA = "__dyntab_v2_data__";

    public static final String DYNAMIC_TABLE_V2_SAVE_FMT = "__dyntab_v2_savefmt__";

    /**
     * Joining a and b with it gives a###@@@@###b. String.split can use it without escaping,
     * because # and @ are not regex metacharacters.
     */
    public static final String MULTI_VALUE_SEPARATOR = "###@@@@###";

    public static final String TEXT_VALUE = "_##_";

    public static final String LIST_ITEM_SEPARATOR = "_###_#_###_";

    public static final String SHARESUBFORM_AAP_NAME = "detShareSubformDefine";

    //公用子表关联key name（在内存公用子表关联key中使用）
    public static final String DYNAMIC_TABLE_V2_ROW_GROUP_IDKEY = "__rowgrpId";

    public static final String FORM_HIDDEN_RIGHT = "_All_ApplyRight";

    public static final String GROOVY_SCRIPT = "GroovyScript";

    /**
     * Ends with a dot and matches the start of this package name,
     * com.taldelor.smartforms.constant.
     */
    public static final String SOLARTECH_NAMESPACE = "com.taldelor.";

}
