/*
 * Names five access levels, from manager down to noaccess, and two access types, read and write,
 * all as lowercase strings.
 */
package com.taldelor.smartforms.constant;

public class AppAclLevel {
    public static final String MANAGER = "manager";

    public static final String EDITOR = "editor";

    public static final String AUTHOR = "author";

    public static final String READER = "reader";

    public static final String NO_ACCESS = "noaccess";

    public static final String TYPE_READ = "read";

    public static final String TYPE_WRITE = "write";

}
