/*
 * Holds string names for six document states, a save-error marker and three write actions. Java
 * string equality is case-sensitive, so SAVE_ERROR, unlike the rest, has to be compared in its
 * camelCase form docSaveError.
 */
package com.taldelor.smartforms.constant;

public class DatDocumentMode {
    public static final String NEW = "new";

    public static final String OPEN = "open";

    public static final String EDIT = "edit";

    public static final String READ = "read";

    public static final String HIDDEN = "hidden";

    public static final String DELETED = "deleted";

    public static final String SAVE_ERROR = "docSaveError";

    public static final String SAVE = "save";

    public static final String UPDATE = "update";

    public static final String DELETE = "delete";
}
