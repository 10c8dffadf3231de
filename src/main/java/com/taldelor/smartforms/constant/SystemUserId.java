/*
 * One fixed user id string for the owner of BPM push messages.
 */
package com.taldelor.smartforms.constant;

public class SystemUserId {
    public static final String BPM_PUSH_MSG_OWNER = "BpmPushMsgOwner";
}
