/*
 * Two form UI type codes, normform and vuiform; the class is final.
 */
package com.taldelor.smartforms.constant;

public final class FormUIType {
    //普通JSP表单
    public static final String NORMAL_FORM = "normform";

    //bootstrap-vue表单
    public static final String VUI_FORM = "vuiform";
}
