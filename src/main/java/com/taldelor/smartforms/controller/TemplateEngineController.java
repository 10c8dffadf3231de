/*
 * Renders form pages from stored form definitions, either blank with a newly generated document id
 * or filled with a saved document's data. Both entry points pick a template by application and
 * form name, switching to a __mui_ variant for mobile requests when the form enables it. They then
 * copy query parameters and localized labels into the model and afterwards run the form's
 * queryOpen handlers. queryOpen splits the configured handler list and dispatches each entry
 * either to the Groovy engine or to a class loaded by name and called reflectively. getLanguage
 * reports the language resolved from the cookie or the browser locale.
 */
package com.taldelor.smartforms.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taldelor.smartforms.entity.DatDocument;
import com.taldelor.smartforms.entity.DetFormDefine;
import com.taldelor.smartforms.entity.DetInternationalization;
import com.taldelor.smartforms.service.DatDocumentService;
import com.taldelor.smartforms.service.DetFormDefineService;
import com.taldelor.smartforms.service.DetInternationalizationService;
import com.taldelor.smartforms.service.GroovyEngineService;
import com.taldelor.smartforms.service.InternationContextService;
import com.taldelor.smartforms.utils.HttpRequestUtils;
import com.taldelor.smartforms.utils.XmlDataUtils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.json.XML;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.servlet.ModelAndView;

/**
 * template模版引擎(controller)
 */
@Controller
@RequestMapping("/console/template/engine")
public class TemplateEngineController extends BaseWebController {
	private static final Logger LOG = LoggerFactory.getLogger(TemplateEngineController.class);

    @Autowired
    private DetFormDefineService detFormDefineService;

    @Autowired
    private DatDocumentService datDocumentService;

    @Autowired
	private DetInternationalizationService detInternationalizationService;
    @Autowired
	private InternationContextService internationContextService;

    @Autowired
	private GroovyEngineService groovyEngineService;
	
	/**
	 * 根据表单定义打开新建表单
	 * @param formId 表单id
	 * @param appId 应用id
	 * @param request
	 */
    @RequestMapping(value = "/openform/{appId}/{formId}")
    public ModelAndView openForm(@PathVariable String formId, @PathVariable String appId, HttpServletRequest request) throws Exception {
        ModelAndView mav = new ModelAndView();
        // Declared outside the try so that queryOpen below still receives whatever was assigned
        // before a failure. If the definition never loads, both stay empty and queryOpen returns
        // at once.
        String queryOpenCls = "";
        String docId = "";
        try {
            //根据表单id加载表单信息
            DetFormDefine detFormDefine = detFormDefineService.load(formId);
            //表单queryOpen事件
            queryOpenCls = detFormDefine.getQueryOpenEventCls();
            //设置表单名称
            String formName = detFormDefine.getFormName();
            //设置模版根目录
            String viewName = "/console/templates/" + detFormDefine.getDatApplication().getAppName() + "/";
            //移动端且表单支持mui时使用mui模版
            boolean ismobile = HttpRequestUtils.isMobile(request);
            // Example: application hr and form leave give /console/templates/hr/leave, or
            // /console/templates/hr/__mui_leave when supportMui is exactly on and the request is
            // judged mobile.
            if ("on".equals(detFormDefine.getSupportMui()) && ismobile) {
                viewName += "__mui_" + formName;
            } else {
                viewName += formName;
            }
            mav.setViewName(viewName);
            mav.addObject("appId", appId);
            mav.addObject("formName", formName);
            mav.addObject("_form_Id", formId);
            mav.addObject("__mobile_flag", ismobile ? "yes" : "no");

            //打开到新建页面，docId为docid:guid
            docId = "docid:" + UUID.randomUUID().toString();
            // The same id is exposed under both docUid and __docuid.
            mav.addObject("docUid", docId);
            mav.addObject("__docuid", docId);

            //地址栏参数存在
            Map<String, String[]> qparams = request.getParameterMap();
            // Each query parameter is added as its String[] of values. Because these are added
            // after the fixed attributes, a parameter with the same name, such as appId, replaces
            // the earlier value.
            for (String key : qparams.keySet()) {
                if (StringUtils.isNotBlank(key)) {
                    mav.addObject(key, qparams.get(key));
                }
            }
            
            //根据语言加载表单的国际化资源
            String language = HttpRequestUtils.getSmartformsLanguage(request);
			String prefix = detFormDefine.getLangResPrefix();
			List<DetInternationalization> detInternationalizations = detInternationalizationService.getKeyValueByTypeAndLikeKey(prefix,language);
			Map<String,Object> map = new HashMap<String,Object>();
			// When several rows share a key, the last one wins. Round-tripping through JSON turns
			// the map into a fastjson JSONObject for the view.
			detInternationalizations.forEach(item->map.put(item.getKey(),item.getValue()));
            mav.addObject("showinternation",JSONObject.parseObject(JSON.toJSONString(map)));
        }catch (Exception e) {
            LOG.error("渲染表单页面失败！", e);
            mav.addObject("error", "渲染表单页面失败！" + e.toString());
            mav.setViewName("/console/error");
        }
        
        //queryOpen事件相关功能，如果为空直接退出，并打开表单
        queryOpen(queryOpenCls,docId,request);
        return mav;
    }

    /**
     * 渲染表单的数据，在表单打开的时候进行
     * @param docId 文档id
     * @param appId 应用id
     * @param request
     */
    @RequestMapping(value = "/opendocument/{appId}/{docId}")
    public ModelAndView openDocument(@PathVariable String docId, @PathVariable String appId, HttpServletRequest request) throws Exception {
        ModelAndView mav = new ModelAndView();
        String queryOpenCls = "";
        try {
        	//校验当前用户对文档的数据权限
            datDocumentService.valiateDataRight(docId);

            //1根据文档id加载数据，2根据表单名称加载表单定义
            DatDocument doc = datDocumentService.load(docId);
            // The definition is looked up by application id and the form name stored on the
            // document; if none is found, queryOpenCls stays empty.
            DetFormDefine form = detFormDefineService.loadByName(appId, doc.getFormName());
            if (form != null) {
                queryOpenCls = form.getQueryOpenEventCls();
            }
            String formName = form.getFormName();

            // The template folder comes from the document's application, not from appId.
            String viewName = "/console/templates/" + doc.getDatApplication().getAppName() + "/";

            boolean ismobile = HttpRequestUtils.isMobile(request);
            if ("on".equals(form.getSupportMui()) && ismobile) {
                viewName += "__mui_" + formName;
            } else {
                viewName += formName;
            }
            mav.setViewName(viewName);
            mav.addObject("appId", appId);
            mav.addObject("formName", formName);
            
            mav.addObject("docUid", docId);
            mav.addObject("__docuid", docId);

            //添加表单id
            mav.addObject("_form_Id", form.getFormId());
            mav.addObject("__mobile_flag", ismobile ? "yes" : "no");
            //格式化xml文档数据
            String xmldata = XmlDataUtils.toString(doc.getDocumentData());
            org.json.JSONObject jsoDocData = XML.toJSONObject(xmldata);
            mav.addObject("docData", jsoDocData);

            //地址栏参数存在
            Map<String, String[]> qparams = request.getParameterMap();
            for (String key : qparams.keySet()) {
                if (StringUtils.isNotBlank(key)) {
                    mav.addObject(key, qparams.get(key));
                }
            }
            
            //根据语言加载表单的国际化资源
            String language = HttpRequestUtils.getSmartformsLanguage(request);
			String prefix = form.getLangResPrefix();
			List<DetInternationalization> detInternationalizations = detInternationalizationService.getKeyValueByTypeAndLikeKey(prefix,language);
			Map<String,Object> map = new HashMap<String,Object>();
			detInternationalizations.forEach(item->map.put(item.getKey(),item.getValue()));
			mav.addObject("showinternation",JSONObject.parseObject(JSON.toJSONString(map)));
			
        } catch (Exception e) {
			LOG.error("渲染表单页面失败！", e);
			// Unlike openForm, the error page receives only the exception message.
			mav.addObject("error", e.getMessage());
			mav.setViewName("/console/error");
		}
        // Runs even after a failure; queryOpenCls is empty unless the definition was found, in
        // which case the handlers still run for this docId.
        queryOpen(queryOpenCls,docId,request);
        return mav;
    }
    
	@ResponseBody
	@RequestMapping(value ="/getLanguage")
	public Map<String, Object> getLanguage(HttpServletRequest request) {
		// Reports language details for the client, with languageA holding the cookie value. Only
		// when that value is blank is the internationalization context initialised from the
		// request and languageB set to messages_ plus the locale, e.g. messages_en_US for locale
		// en_US. languageC and languageD always hold the request locale's language code and the
		// Locale itself.
		Map<String, Object> map = new HashMap<String, Object>();
		String language = "";
		String smartformLanguage= HttpRequestUtils.getCookieLanguage(request);
		map.put("languageA", smartformLanguage);
		if(StringUtils.isBlank(smartformLanguage)) {
            //根据浏览器语言初始化国际化环境
			internationContextService.initContext(request, null, null, null);
			language = "messages_"+request.getLocale();
			map.put("languageB", language);
		}else {
			language = smartformLanguage;
		}
		map.put("languageC", request.getLocale().getLanguage());//en
		map.put("languageD", request.getLocale());//en_US
		return map;
	}
    /**
     * Runs, in order, each handler named in queryOpenCls and separated by semicolons; blank
     * entries are skipped and the others trimmed. Entries beginning with GroovyScript go whole to
     * groovyEngineService.execute, with null as the third argument. Any other entry must be a
     * class name with a no-argument constructor whose class itself declares
     * execute(WebApplicationContext, String, HttpServletRequest), since getDeclaredMethod ignores
     * inherited methods. The first exception is logged and stops the remaining handlers; the
     * caller's view is unaffected.
     */
    private void queryOpen(String queryOpenCls,String documentId,HttpServletRequest request) {
		try {
			if(StringUtils.isBlank(queryOpenCls)) {
				return ;
			}

			ServletContext servletContext = request.getServletContext();
	        // The web application context is resolved from the servlet context once and handed to
	        // every class-based handler.
	        WebApplicationContext wac = WebApplicationContextUtils.getWebApplicationContext(servletContext);
	        //queryOpen事件可以配置多个
	        String[] queryOpenArray = queryOpenCls.split(";");
	        for (String qo : queryOpenArray) {
	            if (StringUtils.isBlank(qo)) {
	                continue;
	            }
	            qo = qo.trim();
	            //如果是groovy脚本
                if(qo.startsWith("GroovyScript")) {
                    groovyEngineService.execute(qo, documentId, null, request);
                }else{
                    Class<?> clz = Class.forName(qo);

                    Object obj = clz.newInstance();
                    Method md = obj.getClass().getDeclaredMethod("execute", WebApplicationContext.class, String.class, HttpServletRequest.class);

                    //使用反射调用类和方法
                    md.invoke(obj, wac, documentId, request);
                }
	        }
		} catch (Exception ex) {
		    LOG.error("在触发表单的QueryOpen事件时出现异常！", ex);
		}
    }
}
