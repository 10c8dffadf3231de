/*
 * Five short file-extension words written without a leading dot. Two constant names repeat names
 * in EntityIdPrefix but hold different values, for example snapshot against bpm_procsnap:.
 */
package com.taldelor.smartforms.constant;

public final class ExportFileExtName {
    public static final String BPM_PROCESS_SNAPSHOT = "snapshot";

    public static final String BPM_ACTIVITY_META = "meta";

    public static final String BPM_GATEWAY_RULE = "gwrule";

    public static final String BPM_ALLOW_REJECT_ACTIVITY_METAS = "allowrejects";

    public static final String BPM_ALLOW_RETAKE_ACTIVITY_METAS = "allowretakes";
}
