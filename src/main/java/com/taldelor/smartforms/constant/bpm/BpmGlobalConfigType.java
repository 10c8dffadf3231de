/*
 * Holds the two engine type keys for workflow configuration.
 */
package com.taldelor.smartforms.constant.bpm;

public final class BpmGlobalConfigType {

    public final static String IBM_BPM = "ibmbpm"; //ibmbpm流程配置

    public final static String ACTIVITI = "activiti"; //activiti流程配置
}
