/*
 * Chooses whether a sub-process diagram shows the root process or the current one.
 */
package com.taldelor.smartforms.constant.bpm;

/**
 * @description 子流程图显示模式
 */
public class SubBpdShowType {

    public final static String ROOT = "root"; //显示根流程
    public final static String CURRENT = "current"; //显示当前流程
}
