/*
 * Holds Chinese label strings for the source of an open API request, and two error-type prefixes
 * in full-width brackets that end in a colon.
 */
package com.taldelor.smartforms.constant;

public class OpenApiReqSource {
    public static final String REQSOURCESOT = "来自表单控件的请求";

    public static final String REQSOURCEJQ = "来自js req的请求";

    public static final String REQSOURCESERVICE = "来自service的请求";

    public static final String ERRTYPE_PARAM = "【参数异常】:";

    public static final String ERRTYPE_XML = "【响应结果转换异常】:";
}
