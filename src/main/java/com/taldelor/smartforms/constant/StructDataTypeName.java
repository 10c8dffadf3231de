/*
 * Two structured data type names, xml and json.
 */
package com.taldelor.smartforms.constant;

public class StructDataTypeName {
    public static final String XML="xml";

    public static final String JSON="json";
}
