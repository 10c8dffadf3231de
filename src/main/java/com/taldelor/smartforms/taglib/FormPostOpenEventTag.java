/*
 * JSP tag that, after common initialisation, runs each handler named in the postOpenCls attribute
 * for the document whose id is in the request attribute docUid. A handler is either a script
 * passed to the Spring-managed GroovyEngineService or a Java class created and called by
 * reflection, and each one gets the web application context, the document id and the request.
 */
package com.taldelor.smartforms.taglib;

import com.taldelor.smartforms.exceptions.SmartformsException;
import com.taldelor.smartforms.service.GroovyEngineService;

import java.io.IOException;
import java.lang.reflect.Method;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * PostOpen事件
 *
 */
public class FormPostOpenEventTag extends AbstractDynamicAttrsComponent {
    
    private static final Logger LOG = LoggerFactory.getLogger(FormPostOpenEventTag.class);

    @Override
    public void doTag() throws JspException, IOException {
        // 公共方法，务必调用
        try {
            this.init();
        } catch (SmartformsException e) {
            LOG.error("表单打开后事件控件渲染时发生异常！", e);
            // Rendering stops here, so no handler runs when initialisation fails.
            return;
        }
        String documentId = (String) request.getAttribute("docUid");
        /**
         * 资源标识
         */
        Object objPostOpenCls = this.attributes.get("postOpenCls");
        // A missing attribute becomes an empty string, which the blank check below treats as
        // nothing to run.
        String postOpenEventCls = objPostOpenCls == null ? "" : objPostOpenCls.toString().trim();
        if (StringUtils.isNotBlank(postOpenEventCls)) {
            try {
                ServletContext servletContext = request.getServletContext();
                WebApplicationContext wac = WebApplicationContextUtils.getWebApplicationContext(servletContext);

                GroovyEngineService groovyEngineService = wac.getBean(GroovyEngineService.class);
                // Entries are separated by semicolons. For example, "a.B; GroovyScriptX;" yields
                // "a.B" and " GroovyScriptX", because split drops the trailing empty piece, and
                // each entry is trimmed before use.
                String[] postOpenArray = postOpenEventCls.split(";");
                for (String po : postOpenArray) {
                    if (StringUtils.isNotBlank(po)) {
                        String clzName = po.trim();
                        // Names with the GroovyScript prefix go to the script engine, and any
                        // other name must be a class that can be loaded.
                        if (clzName.startsWith("GroovyScript")) {
                            groovyEngineService.execute(clzName, wac, documentId, request);
                        } else {
                            // 直接反射实例化对象，Java代码需要在后端有编译JAR包
                            Class<?> clz = Class.forName(clzName);
                            // The class needs an accessible no-argument constructor.
                            Object obj = clz.newInstance();
                            // getDeclaredMethod finds only an execute method declared on the class
                            // itself, not one inherited from a superclass.
                            Method md = obj.getClass().getDeclaredMethod("execute", WebApplicationContext.class, String.class, HttpServletRequest.class);
                            Boolean b = (Boolean) md.invoke(obj, wac, documentId, request);
                        }
                    }
                }
            } catch (Exception ex) {
                // A failing handler ends the loop, so later handlers in the list do not run, and
                // the tag still completes without rethrowing.
                LOG.error("在触发表单的PostOpen事件时发生异常！", ex);
            }
        }
    }
   

}
