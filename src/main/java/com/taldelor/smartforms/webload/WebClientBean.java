/*
 * Exposes two remote entry points through DWR (Direct Web Remoting, a library that lets browser
 * JavaScript call server Java methods) that run a server-side JavaScript function and return its
 * result to the caller. globalScript loads shared script source by library name through getjsFile,
 * while appScript loads script source tied to a form id. Both evaluate that source in a fresh
 * Nashorn engine and check that the requested name is defined. They then call the function with as
 * many of the seven string arguments as are non-null and return its result, or the exception
 * message on failure.
 */
package com.taldelor.smartforms.webload;

import com.taldelor.smartforms.service.TemplateEngineService;

import java.util.HashMap;

import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.servlet.http.HttpServletRequest;

import org.openjdk.nashorn.internal.runtime.ConsString;

import org.directwebremoting.annotations.RemoteProxy;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
@RemoteProxy
public class WebClientBean {

    /**
     * Supplies the script source: a file path and its content for shared libraries, and the script
     * text for a form.
     */
    @Autowired
    private TemplateEngineService templateEngineService;

    /**
     * Returns the last call's result, with a Nashorn ConsString turned into a Java String, or the
     * exception message if any step throws.
     */
    public Object globalScript(String scriptLibName, String method, String params1, String params2, String params3,
                               String params4, String params5, String params6, String params7, HttpServletRequest request) {
        HashMap<Object, Object> map = new HashMap<Object, Object>();
        Object tmp = null;
        try {
            ScriptEngineManager scriptEngineManager = new ScriptEngineManager();
            // A new engine is built on every request, so no functions or globals carry over from
            // one call to the next.
            ScriptEngine nashorn = scriptEngineManager.getEngineByName("nashorn");
            String js = getjsFile(scriptLibName, request);
            // Evaluating the source runs its top-level code and defines its functions in the
            // engine scope checked below.
            nashorn.eval(js);
            //只调用脚本中定义的函数
            if (!nashorn.getBindings(ScriptContext.ENGINE_SCOPE).keySet().contains(method)) {
                // Any top-level binding passes this check, including a plain variable, and
                // invoking a non-function still fails in invokeFunction.
                throw new NoSuchMethodException("No such function " + method);
            }
            //把引擎强制转型为Invocable
            Invocable invocable = (Invocable) nashorn;
            // The function always runs once with no arguments and then once more for each non-null
            // parameter, each time with all arguments up to that one. For example, with params1
            // "a", params2 null and params3 "c", it runs f(), f("a") and f("a", null, "c"), and
            // only the last result is kept.
            tmp = invocable.invokeFunction(method);
            if (params1 != null) {
                tmp = invocable.invokeFunction(method, params1);
            }
            if (params2 != null) {
                tmp = invocable.invokeFunction(method, params1, params2);
            }
            if (params3 != null) {
                tmp = invocable.invokeFunction(method, params1, params2, params3);
            }
            if (params4 != null) {
                tmp = invocable.invokeFunction(method, params1, params2, params3, params4);
            }
            if (params5 != null) {
                tmp = invocable.invokeFunction(method, params1, params2, params3, params4, params5);
            }
            if (params6 != null) {
                tmp = invocable.invokeFunction(method, params1, params2, params3, params4, params5, params6);
            }
            if (params7 != null) {
                tmp = invocable.invokeFunction(method, params1, params2, params3, params4, params5, params6, params7);
            }
            // Nashorn can return a concatenated string as this internal type, so it is converted
            // to an ordinary String before being returned.
            if (tmp instanceof ConsString) {
                ConsString t = (ConsString) tmp;
                tmp = t.toString();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // The caller gets the message in place of a result, and it can be null.
            tmp = ex.getMessage();
        }
        return tmp;
    }

    /**
     * Works like globalScript, except that the script is looked up by form id.
     */
    public Object appScript(String formId, String method, String params1, String params2, String params3,
                            String params4, String params5, String params6, String params7, HttpServletRequest request) {
        HashMap<Object, Object> map = new HashMap<Object, Object>();
        Object tmp = null;
        try {
            ScriptEngineManager scriptEngineManager = new ScriptEngineManager();
            ScriptEngine nashorn = scriptEngineManager.getEngineByName("nashorn");
            // The returned string is evaluated directly as script source.
            String js = templateEngineService.getAppJsFilePath(formId, request);
            System.out.println("取得的服务端脚本:" + js);
            nashorn.eval(js);
            //只调用脚本中定义的函数
            if (!nashorn.getBindings(ScriptContext.ENGINE_SCOPE).keySet().contains(method)) {
                throw new NoSuchMethodException("No such function " + method);
            }
            //把引擎强制转型为Invocable
            Invocable invocable = (Invocable) nashorn;
            tmp = invocable.invokeFunction(method);
            if (params1 != null) {
                tmp = invocable.invokeFunction(method, params1);
            }
            if (params2 != null) {
                tmp = invocable.invokeFunction(method, params1, params2);
            }
            if (params3 != null) {
                tmp = invocable.invokeFunction(method, params1, params2, params3);
            }
            if (params4 != null) {
                tmp = invocable.invokeFunction(method, params1, params2, params3, params4);
            }
            if (params5 != null) {
                tmp = invocable.invokeFunction(method, params1, params2, params3, params4, params5);
            }
            if (params6 != null) {
                tmp = invocable.invokeFunction(method, params1, params2, params3, params4, params5, params6);
            }
            if (params7 != null) {
                tmp = invocable.invokeFunction(method, params1, params2, params3, params4, params5, params6, params7);
            }
            if (tmp instanceof ConsString) {
                ConsString t = (ConsString) tmp;
                tmp = t.toString();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            tmp = ex.getMessage();
        }
        return tmp;
    }

    /**
     * Resolves the file path for the named script under "_global_script" and returns that file's
     * content.
     */
    public String getjsFile(String scriptName, HttpServletRequest request) throws Exception {
        String jsPath = templateEngineService.getJsFilePath(scriptName, "_global_script", request);//脚本物理路径
        String templateContent = templateEngineService.getJsContent(jsPath);//得到脚本
        return templateContent;
    }

}
