/*
 * Lists four kinds of access-control subject as lowercase strings: employee, department, role and
 * a default entry.
 */
package com.taldelor.smartforms.constant;

public class AppAclObjectType {
    public static final String EMPLOYEE = "employee";

    public static final String DEPARTMENT = "department";

    public static final String DEFAULT = "default";

    public static final String ROLE = "role";
}
