/*
 * Gives two channel names and an enum of message types, each constant carrying the fixed
 * lower-case string returned by getMsgType.
 */
package com.taldelor.smartforms.constant;

public final class RedisPSubChannel {
    public static final String TEST_CHANNEL = "test_chat";

    public static final String BPM_PUSHMSG_CHANNEL = "bpm_pushmsg_chat";

    /**
     * BPM_PUSH_MSG.getMsgType() returns bpmpush-msg, while name() returns BPM_PUSH_MSG.
     */
    public enum PSubMsgType{
        BPM_PUSH_MSG("bpmpush-msg"),
        BPM_TRANSFER_MSG("bpmtransfer-msg"),
        BPM_OVERSIGN_MSG("bpmoversign-msg"),
        BPM_OVERSIGN_RETRUN_MSG("bpmoversignret-msg");

        private String msgType;
        public String getMsgType() {
            return msgType;
        }

        PSubMsgType(String msgType) {
            this.msgType = msgType;
        }
    }
}
