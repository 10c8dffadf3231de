/*
 * Two job types: XML extraction and custom.
 */
package com.taldelor.smartforms.constant;

public class SysJobType {
    public static final String XML_EXTRACT_JOB = "xmlext";

    public static final String CUSTOM_JOB = "custom";

}
