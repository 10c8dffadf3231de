/*
 * Holds the token type names root and task, and the option key nullTokenGetParent.
 */
package com.taldelor.smartforms.constant.bpm;

public class InstanceTokenType {

    public final static String ROOT = "root";

    public final static String TASK = "task";

    /**
     * 流程Token节点pId为空时，获取节点还是获取父节点
     */
    public final static String NULL_TOKEN_GET_PARENT = "nullTokenGetParent"; //获取父节点

}
