/*
 * Form hook that prints the itemname and itemtype request attributes to standard output and
 * returns true.
 */
package com.taldelor.smartforms.extproperty;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

/**
 * 演示服务 - 输出请求中的 itemname、itemtype 属性
 */
public class Form1PostOpen implements  ISmartCtrlExtProperty{
    private static final Logger LOG = LoggerFactory.getLogger(Form1OpenAgent.class);
    @Override
    public Object execute(WebApplicationContext wac,String documentId,HttpServletRequest request)
    {
        // A missing attribute prints as null rather than failing.
        System.out.println("itemname:" + request.getAttribute("itemname"));
        System.out.println("itemname:" + request.getAttribute("itemtype"));
        return true;
    }
}
