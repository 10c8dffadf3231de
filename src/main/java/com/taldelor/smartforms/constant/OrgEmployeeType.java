/*
 * Two employee source types, ldap and platform.
 */
package com.taldelor.smartforms.constant;

public class OrgEmployeeType {
    public static final String LDAP = "ldap";

    public static final String PLATFORM = "platform";
}
