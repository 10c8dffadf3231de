/*
 * One configuration type code, syscfg, for system configuration.
 */
package com.taldelor.smartforms.constant;

public class SysConfigurationTypeName {
    public static final String SYSTEM_CONFIG = "syscfg";
}
