/*
 * Two rule types as upper-case codes; CONDITION is shortened to COND, while PARAMS is kept whole.
 */
package com.taldelor.smartforms.constant;

public class DatRuleType {
    public static final String PARAMS = "PARAMS";
    public static final String CONDITION = "COND";
}
