/*
 * Extension property that always returns Boolean true without reading the context, document id or
 * request.
 */
package com.taldelor.smartforms.extproperty;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.WebApplicationContext;

public class CtrlExtPropertyTrue implements ISmartCtrlExtProperty {
    @Override
    public Object execute(WebApplicationContext wac, String documentId, HttpServletRequest request) {
        return true;
    }
}
