/*
 * One flag string for a global script library, _global_script.
 */
package com.taldelor.smartforms.constant;

public class ScriptLibFlag {
    public static final String GLOBAL_SCRIPT = "_global_script";
}
