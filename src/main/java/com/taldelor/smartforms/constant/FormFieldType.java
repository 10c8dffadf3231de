/*
 * Four field type names and one numeric limit, VALUE_MAX_LENGTH, which is 3500.
 */
package com.taldelor.smartforms.constant;

public class FormFieldType {
    public static final String TEXT="text";

    public static final String DATE="date";

    public static final String INT = "int";

    public static final String DOUBLE = "double";

    public static final int VALUE_MAX_LENGTH = 3500;
}
