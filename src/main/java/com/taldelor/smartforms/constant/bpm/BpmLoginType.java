/*
 * Names the two ways of logging in to the workflow server.
 */
package com.taldelor.smartforms.constant.bpm;

public final class BpmLoginType {

    public final static String TAI = "tai"; //tai登录
    public final static String BASIC = "basic"; //basic登录
}
