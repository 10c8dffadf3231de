/*
 * Three theme names: two Bootstrap generations and none.
 */
package com.taldelor.smartforms.constant;

public class FormThemeName {
    public static final String BOOTSTRAP2 = "bootstrap2";
    
    public static final String BOOTSTRAP3 = "bootstrap3";

    public static final String NONE = "none";
}
