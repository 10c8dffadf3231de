/*
 * Holds the single authorization rule type value, advanced.
 */
package com.taldelor.smartforms.constant.bpm;

/**
 * @description 流程授权规则类型
 */
public class BpmAuthorizationRuleType {

    public final static String ADVANCED = "advanced";            //高级模式

}
