/*
 * Three lowercase mode names for a field limit policy: exception, cutoff and ignore.
 */
package com.taldelor.smartforms.constant;

public class DetFormFieldLimitPolicyMode {
    public static final String EXCEPTION = "exception";

    public static final String CUTOFF = "cutoff";

    public static final String IGNORE = "ignore";

}
