/*
 * Renders FreeMarker templates into a string or a file. An instance holds one Configuration that
 * loads templates from the classpath under a base path. It rethrows template errors so they reach
 * the catch blocks, which log them. renderTplBody instead builds a throwaway Configuration with a
 * string loader to render template text passed in directly. No method throws: getHtml returns
 * whatever was written before a failure, createFile may leave a partial file, and renderTplBody
 * returns an empty string.
 */
package com.taldelor.smartforms.utils;

import com.opensymphony.xwork2.util.logging.Logger;
import com.opensymphony.xwork2.util.logging.LoggerFactory;

import freemarker.cache.StringTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateExceptionHandler;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

/**
 * ftl文件工具类，文件编码，必须统一为UTF-8编码
 */
public class FreeMarkUtil {
    private static final Logger LOG = LoggerFactory.getLogger(FreeMarkUtil.class);
    private Configuration cfg;

    public FreeMarkUtil(){
        this("/com/taldelor/smartforms/templates");
    }

    public FreeMarkUtil(String tplPath){
        // The version constant fixes which template-language behaviour this configuration follows.
        cfg = new Configuration(Configuration.VERSION_2_3_23);
        //抛出错误
        cfg.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
        // The path is resolved through this class's class loader, so templates must sit on the
        // classpath under it.
        cfg.setClassForTemplateLoading(this.getClass(), tplPath);
        //设置模板编码为UTF-8
        cfg.setDefaultEncoding("UTF-8");
    }

    public Configuration getCfg() {
        return cfg;
    }

    /**
     * 渲染内容获取渲染后的html或xml代码
     * @param templateName
     * @param data
     * @return
     */
    public String getHtml(String templateName, Map<String, Object> data){
        StringWriter writer = new StringWriter();
        try {
            // The explicit encoding overrides the default set in the constructor for this lookup.
            Template template = cfg.getTemplate(templateName, "utf-8");
            template.process(data, writer);
        }catch (Exception e){
            LOG.error("渲染模版内容时发生异常！templateName="+templateName,e);
        }
        // After a failure, this holds whatever output was produced before it.
        String html = writer.toString();
        return html;
    }

    public void createFile(String templateName, Map<String, Object> data,String filePath){
        try{
            Template tpl = cfg.getTemplate(templateName,"utf-8");
            // getFullPath keeps the trailing separator, e.g. "/out/a/b.html" gives "/out/a/".
            String dirpath = FilenameUtils.getFullPath(filePath);
            //创建目录
            FileUtil.createDir(dirpath);
            // The directory must exist before the stream is opened, or opening the file fails.
            OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(filePath),"UTF-8");
            tpl.process(data, writer);
            writer.flush();
            writer.close();
        }catch (Exception e){
            LOG.error("FTL模板输出文件出错！",e);
        }
    }

    /**
     * 渲染数据并返回
     * @param tplContent
     * @param data
     * @return
     */
    public static String renderTplBody(String tplContent, Map<String, Object> data){
        StringWriter writer = new StringWriter();
        String dataContent = "";
        try{
            Configuration tmpcfg = new Configuration(Configuration.VERSION_2_3_23);
            //抛出错误
            tmpcfg.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
            StringTemplateLoader strLoader = new StringTemplateLoader();
            // Each call registers the text under one fixed name in a new loader, so calls share no
            // cached templates.
            strLoader.putTemplate("strTpl",tplContent.toString());
            tmpcfg.setTemplateLoader(strLoader);
            Template template = tmpcfg.getTemplate("strTpl",  "utf-8");
            template.process(data, writer);
            writer.flush();
            //渲染后的内容
            dataContent = writer.toString();
        }catch (Exception e){
            LOG.error("内容模板渲染数据时发生错误！",e);
        }finally {
            try {
                writer.close();
            } catch (IOException e) {
                LOG.error("关闭字符串输出器发生异常！",e);
            }
        }
        return dataContent;
    }
}
