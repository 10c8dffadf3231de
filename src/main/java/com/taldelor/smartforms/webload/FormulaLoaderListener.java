/*
 * Context listener that registers formula parsers when the web application starts. It binds the
 * keys "@xmlitem" and "@xmlitemvalue" to their formula classes in AbstractFormula's static
 * registry, so they are in place before requests are served.
 */
package com.taldelor.smartforms.webload;

import com.taldelor.smartforms.formula.AbstractFormula;
import com.taldelor.smartforms.formula.XmlItemFormula;
import com.taldelor.smartforms.formula.XmlItemValueFormula;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * 公式解析器加载类
 */
public class FormulaLoaderListener implements ServletContextListener {

    @Override
    public void contextDestroyed(ServletContextEvent event) {
    }

    /**
     * 装载公式解析器
     */
    @Override
    public void contextInitialized(ServletContextEvent event) {
        AbstractFormula.registerFormula("@xmlitem", XmlItemFormula.class);
        AbstractFormula.registerFormula("@xmlitemvalue", XmlItemValueFormula.class);
    }

}
