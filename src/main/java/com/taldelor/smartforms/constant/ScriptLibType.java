/*
 * Two script library types: plain script and nashorn.
 */
package com.taldelor.smartforms.constant;

public class ScriptLibType {
    public static final String JAVA_SCRIPT="script";

    public static final String NASHORN="nashorn";
}
