/*
 * Gives absolute paths to four elements directly under a root element; the form name and wf code
 * elements carry a double-underscore prefix.
 */
package com.taldelor.smartforms.constant;

public class DatDocumentXmlPath {
    public static final String ROOT_FORMNAME = "/root/__formname";

    public static final String ROOT_DOCTITLE = "/root/docTitle";

    public static final String ROOT_ORDERNUM = "/root/orderNum";

    public static final String ROOT_WFCODE = "/root/__wfcode";
}
