/*
 * Context listener that prepares the application once at start-up. It points log4j at the WEB-INF
 * directory and reconfigures log4j from the system properties. It then fetches two Spring beans,
 * loads the templates and creates the super admin user. Any exception is printed and swallowed, so
 * the remaining steps are skipped but start-up carries on.
 */
package com.taldelor.smartforms.webload;

import com.taldelor.smartforms.service.OrgEmployeeService;
import com.taldelor.smartforms.service.TemplateEngineService;

import java.io.File;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.PropertyConfigurator;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class SystemInitServlet implements ServletContextListener {

    @Override
    public void contextInitialized(ServletContextEvent event) {
        try {
            // getWebApplicationContext returns null when the Spring root context has not been
            // started yet, so this listener has to run after the Spring context loader; otherwise
            // getBean fails and the failure is swallowed below.
            ApplicationContext applicationContext = WebApplicationContextUtils.getWebApplicationContext(event.getServletContext());
            ServletContext servletContext = event.getServletContext();
            String basePath = servletContext.getRealPath("/");
            // Example: a real path "/opt/app" becomes "/opt/app/WEB-INF" on Unix; a path already
            // ending in the separator is not doubled.
            if (!basePath.endsWith(File.separator)) basePath += File.separator;
            basePath += "WEB-INF";
            // Set before configure so that the value is part of the properties passed to it.
            System.setProperty("log4jdir", basePath);
            PropertyConfigurator.configure(System.getProperties());//加载log4j的配置
            
            TemplateEngineService templateEngineService = (TemplateEngineService) applicationContext.getBean("templateEngineService");
            OrgEmployeeService orgEmployeeService = (OrgEmployeeService) applicationContext.getBean("orgEmployeeService");
            // Templates load before the super admin is created; an exception from templates skips
            // createSuperAdmin entirely.
            templateEngineService.templates(servletContext);//用于初始化template模板
            orgEmployeeService.createSuperAdmin();//建立super admin用户
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
    }
}
