/*
 * Two rule edit modes as three-letter upper-case codes, STD for standard and ADV for advanced.
 */
package com.taldelor.smartforms.constant;

public class DatRuleEditMode {
    public static final String STANDARD = "STD";
    public static final String ADVANCE = "ADV";
}
