/*
 * Two storage formats, xml and json, and two table versions, v1 and v2; the first two repeat
 * StructDataTypeName's values.
 */
package com.taldelor.smartforms.constant;

public class SotTableSaveFormat {
    public static final String XML="xml";

    public static final String JSON="json";

    public static final String TABLE_V1="v1";

    public static final String TABLE_V2="v2";
}
