/*
 * Manages application libraries (DatApplication records) and their related database objects and
 * files. Search and paging go through the inherited gdao. Create and update also run Oracle DDL
 * built by OracleDdlSqlUtils, and delete drops the per-app views. Export writes a folder per app,
 * with _app_, _form_, _subform_ and _scriptLib_ subfolders that are filled by the form, subform
 * and script-lib services. Import reads those JSON records back, matching apps by appName.
 * Separate methods build a deployable service bundle with datapplist.xml, and static HTML form
 * pages listed in drafs.js.
 */
package com.taldelor.smartforms.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.taldelor.smartforms.dao.DatApplicationDao;
import com.taldelor.smartforms.dao.DetDataViewDao;
import com.taldelor.smartforms.entity.DatApplication;
import com.taldelor.smartforms.entity.DetDataView;
import com.taldelor.smartforms.entity.DetFormBizPanel;
import com.taldelor.smartforms.entity.DetFormDefine;
import com.taldelor.smartforms.entity.DetScriptLib;
import com.taldelor.smartforms.entity.DetSubformDefine;
import com.taldelor.smartforms.service.bpm.BpmGlobalConfigService;
import com.taldelor.smartforms.service.bpm.BpmProcessFormMapService;
import com.taldelor.smartforms.utils.FileUtil;
import com.taldelor.smartforms.utils.FreeMarkUtil;
import com.taldelor.smartforms.utils.OracleDdlSqlUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 应用库管理类
 */
@Service
public class DatApplicationService extends BaseDataService {

    private static final Logger LOG = LoggerFactory.getLogger(DatApplicationService.class);

    /**
     * Used here only to insert a new record in create, where it returns the generated id.
     */
    @Autowired
    private DatApplicationDao datApplicationDao;
    @Autowired
    private DetDataViewDao detDataViewDao;
    /**
     * Executes the raw DDL text that OracleDdlSqlUtils produces for an app in create and update.
     */
    @Autowired
    private NativeSqlService nativeSqlService;
    @Autowired
    private DetFormDefineService detFormDefineService;
    @Autowired
    private DetSubformDefineService detSubformDefineService;
    @Autowired
    private DetScriptLibService detScriptLibService;
    @Autowired
    private DetFormBizPanelService detFormBizPanelService;
    @Autowired
    private SysConfigurationService sysConfigurationService;
    @Autowired
    private BpmProcessFormMapService bpmProcessFormMapService;
    @Autowired
    private BpmGlobalConfigService bpmGlobalConfigService;

    /**
     * Counts every DatApplication row with no filter, unlike count(name, appTag).
     */
    public long countAll() {
        long count = this.gdao.countAll(DatApplication.class);
        return count;
    }

    /**
     * Builds the same WHERE clause as the paged listAll, so this total matches the pages it
     * returns. The "1=1" lets each optional filter begin with "and". The name is lowercased and
     * single quotes are doubled, then trimmed. For example, " O'Brien" becomes "o''brien" and
     * matches rows whose lowercased appName or appTitle contains it.
     */
    public long count(String name, String appTag) {
        String hql = "from DatApplication where 1=1";
        if (StringUtils.isNotBlank(name)) {
            // 转义单引号，防止HQL注入
            name = name.toLowerCase().replace("'", "''");
            hql += "  and  (lower(appName) like '%" + name.trim() + "%' or lower(appTitle) like '%" + name.trim() + "%') ";
        }
        if (StringUtils.isNotBlank(appTag)) {
            appTag = appTag.toLowerCase().replace("'", "''");
            hql += "  and  lower(appTag) like '%" + appTag.trim() + "%' ";
        }
        long count = this.gdao.count(hql);
        return count;
    }

    /**
     * Returns every app. An empty result is only logged, and the empty list is still returned.
     */
    public List<DatApplication> listAll() {
        List<DatApplication> applist = this.gdao.findAll(DatApplication.class);
        if (applist.isEmpty()) {
            LOG.warn("没有找到应用库");
        }
        return applist;
    }

    /**
     * Applies the same name/appTag filters as count, adds newest-first ordering by createTime, and
     * passes page and rows straight to queryHQLByPage with no bound parameters.
     */
    public List<DatApplication> listAll(int page, int rows, String name, String appTag) {
        String hql = "from DatApplication where 1=1";
        if (StringUtils.isNotBlank(name)) {
            // 转义单引号，防止HQL注入
            name = name.toLowerCase().replace("'", "''");
            hql += "  and  (lower(appName) like '%" + name.trim() + "%' or lower(appTitle) like '%" + name.trim() + "%') ";
        }
        if (StringUtils.isNotBlank(appTag)) {
            appTag = appTag.toLowerCase().replace("'", "''");
            hql += "  and  lower(appTag) like '%" + appTag.trim() + "%' ";
        }
        hql += "  order by createTime desc";
        List<DatApplication> applist = this.gdao.queryHQLByPage(hql, page, rows, null);
        if (applist.isEmpty()) {
            LOG.warn("没有找到应用库");
        }
        return applist;
    }

    /**
     * Returns null, after logging a warning, when no app has this id, so callers must check the
     * result.
     */
    public DatApplication load(String id) {
        DatApplication datapp = this.gdao.findById(DatApplication.class, id);
        if (datapp == null) {
            LOG.warn("没有找到应用库，应用库ID：" + id);
        }
        return datapp;
    }

    /**
     * The order matters: the DAO insert yields the id, that id and appName go into the DDL from
     * createAppSQL, and only then is the default view linked to the persisted app. The view is
     * named default_view, takes the app's creator as both creator and updater, and has an empty
     * filter and description.
     */
    public String create(DatApplication datapp) {
        String uid = this.datApplicationDao.create(datapp);

        // 创建该app应的数据库表结构
        String sql = OracleDdlSqlUtils.createAppSQL(uid, datapp.getAppName());
        this.nativeSqlService.execute(sql);

        // 创建APP下默认视图定义
        DetDataView detView = new DetDataView();
        detView.setCreator(datapp.getCreator());
        detView.setUpdateBy(datapp.getCreator());
        detView.setDatApplication(datapp);
        detView.setQueryFilter("");
        detView.setDescription("");
        detView.setViewName("default_view");
        detView.setViewTitle("缺省视图");
        this.detDataViewDao.create(detView);

        return uid;
    }

    /**
     * Copies only appTitle and appTag from the argument onto the loaded entity; appName and the
     * other fields keep their stored values. The DDL is then generated again from the stored id
     * and name. An unknown appId is only logged.
     */
    public void update(DatApplication datapp) {
        String appid = datapp.getAppId();
        DatApplication dbDatApp = this.gdao.findById(DatApplication.class, appid);
        if (dbDatApp != null) {
            dbDatApp.setAppTitle(datapp.getAppTitle());
            dbDatApp.setAppTag(datapp.getAppTag());
            this.gdao.update(dbDatApp);

            // 更新该app应的数据库表结构
            String sql = OracleDdlSqlUtils.createAppSQL(dbDatApp.getAppId(), dbDatApp.getAppName());
            this.nativeSqlService.execute(sql);

        } else {
            LOG.warn("找不到应用库对象，无法更新！");
        }
    }

    /**
     * For each id that resolves to an app, drops one view per form and one app-level view, and
     * deletes the app's script libraries. Unknown ids are skipped. For app "hr" with form "leave",
     * the views are VIEW_hr_leave and SMF_APPVIEW_hr.
     */
    public void delete(String[] ids, StringBuilder retmsg) throws Exception {

        List<DatApplication> datapps = new ArrayList<DatApplication>();
        for (int i = 0; i < ids.length; i++) {
            DatApplication app = this.gdao.findById(DatApplication.class, ids[i]);
            if (app != null) {
                datapps.add(app);
                // Forms are selected by the app entity itself as the HQL parameter, not by its id.
                List<DetFormDefine> detFormDefines = this.gdao.queryHQL("from DetFormDefine where datApplication=?", app);

                // Script libraries are looked up by the raw id from the array before the form
                // views are dropped, and deleted after the app view.
                List<DetScriptLib> detScriptLibs = this.detScriptLibService.getAppDetScriptLibs(ids[i]);
                for (DetFormDefine detFormDefine : detFormDefines) {
                    // 删除对应视图
                    String formViewName = new StringBuilder("VIEW_").append(app.getAppName()).append("_").append(detFormDefine.getFormName()).toString();
                    String deleteFormViewSql = OracleDdlSqlUtils.removeViewSQL(formViewName);
                    this.gdao.executeJDBCSql(deleteFormViewSql);
                }
                // 删除对应视图
                String appViewName = new StringBuilder("SMF_APPVIEW_").append(app.getAppName()).toString();
                String deleteAppViewSql = OracleDdlSqlUtils.removeViewSQL(appViewName);
                this.gdao.executeJDBCSql(deleteAppViewSql);

                this.gdao.delete(detScriptLibs);
            }
        }
        // All found apps are deleted in one call after the loop, so an exception in any earlier
        // step stops this call from being reached.
        this.gdao.delete(datapps);
    }

    /**
     * DatApplication导出到文件
     *
     * @param appIds 应用库Id
     * @param path   输出路径
     */
    public void writeDatApplicationToFile(JSONArray appIds, String path) throws Exception {
        // The instance is needed for writeMessageToFile, while createDir is called statically.
        FileUtil fileUtil = new FileUtil();
        for (Object appId : appIds) {
            DatApplication app = this.gdao.findById(DatApplication.class, appId.toString());
            if (app != null) {
                // With path "/tmp/exp" and app "hr", the record goes to
                // /tmp/exp/hr/_app_/hr.datApplication, and the form, subform and script-lib
                // exports create siblings of _app_ under /tmp/exp/hr.
                String basePath = path + File.separatorChar + app.getAppName();
                FileUtil.createDir(basePath);
                String appPath = basePath + File.separatorChar + "_app_";
                FileUtil.createDir(appPath);
                appPath = appPath + File.separatorChar + app.getAppName() + ".datApplication";
                // A fresh object carrying only id, name and title is serialized, so the other
                // fields of the stored entity stay unset in the JSON.
                DatApplication datApplication = new DatApplication();
                datApplication.setAppId(app.getAppId());
                datApplication.setAppName(app.getAppName());
                datApplication.setAppTitle(app.getAppTitle());
                String datApplicationJson = JSON.toJSONString(datApplication);
                fileUtil.writeMessageToFile(appPath, datApplicationJson);

                // All three exports receive the same basePath, and each creates its own subfolder
                // beneath it.
                exportDatApplicationForms(datApplication.getAppId(), basePath);
                exportSubformDefines(datApplication.getAppId(), basePath);
                exportDetScriptLibs(datApplication.getAppId(), basePath);
            }
        }
    }

    /**
     * 根据应用库导出应用库下所有表单为json
     *
     * @param datAppId 应用库Id
     * @param basePath 导出文件根路径
     */
    public void exportDatApplicationForms(String datAppId, String basePath) throws Exception {
        // Forms go to <basePath>/_form_, one write per form delegated to the form service.
        String formPath = basePath + File.separatorChar + "_form_";
        FileUtil.createDir(formPath);
        List<DetFormDefine> detFormDefines = detFormDefineService.listAll(datAppId);
        for (DetFormDefine detFormDefine : detFormDefines) {
            // The form's business panels are attached before writing, so the exported form file
            // can include them.
            List<DetFormBizPanel> detFormBizPanel = this.detFormBizPanelService.listAll(detFormDefine.getFormId());
            detFormDefine.setDetFormBizPanel(detFormBizPanel);
            detFormDefineService.writeDetFormDefineToFile(detFormDefine, formPath);
        }
    }

    /**
     * 根据应用库Id导出该应用库下所有子表单
     *
     * @param datAppId 应用库Id
     * @param basePath 导出文件根路径
     */
    public void exportSubformDefines(String datAppId, String basePath) throws Exception {
        // Subform definitions are listed by app id and written into <basePath>/_subform_.
        String formPath = basePath + File.separatorChar + "_subform_";
        FileUtil.createDir(formPath);
        List<DetSubformDefine> detSubformDefines = this.detSubformDefineService.listAll(datAppId);
        for (DetSubformDefine detSubformDefine : detSubformDefines) {
            detSubformDefineService.writeDetSubformDefineToFile(detSubformDefine, formPath);
        }
    }

    /**
     * 导出应用库下所有的引用类库 至 json文件
     *
     * @param datAppId 应用库Id
     * @param basePath basePath 导出文件根路径
     */
    public void exportDetScriptLibs(String datAppId, String basePath) throws Exception {
        // Script libraries are fetched with the same lookup that delete uses and written into
        // <basePath>/_scriptLib_.
        String formPath = basePath + File.separatorChar + "_scriptLib_";
        FileUtil.createDir(formPath);
        List<DetScriptLib> detScriptLibs = this.detScriptLibService.getAppDetScriptLibs(datAppId);
        for (DetScriptLib detScriptLib : detScriptLibs) {
            detScriptLibService.writeDetScriptLibToFile(detScriptLib, formPath);
        }
    }

    /**
     * 根据名称获取DatApplication
     *
     * @param appName 应用库名称
     * @return DatApplication
     */
    public DatApplication getDatApplicationByName(String appName) {
        // Matches appName exactly. It returns the first row if several match and null if none do;
        // importFile relies on this to choose between create and update.
        List<DatApplication> applist = this.gdao.queryHQL("from DatApplication where appName=?", appName);
        if (applist.isEmpty()) {
            return null;
        }
        return applist.get(0);
    }

    //------------------------------------------------------------------------数据导入---------------------------------------------
    public void importFile(List<String> contents, String userName, String userId, ServletContext servletContext) throws Exception {
        // Each string is one JSON DatApplication, such as the _app_ record written by
        // writeDatApplicationToFile. A new appName goes through create, which runs the DDL and
        // adds the default view. An existing appName changes only title, updater and update time
        // before calling update, which runs the DDL again.
        for (String content : contents) {
            DatApplication datApplication = JSON.parseObject(content, DatApplication.class);
            // The importing user becomes both creator and updater, replacing whatever the JSON
            // carried.
            datApplication.setUpdateBy(userId);
            datApplication.setCreator(userId);
            String appName = datApplication.getAppName();
            String appTitle = datApplication.getAppTitle();

            DatApplication application = getDatApplicationByName(appName);
            if (application == null) {
                create(datApplication);
            } else {
                // The import time is recorded as the update time of the existing app.
                Timestamp updateTime = new Timestamp(new Date().getTime());
                application.setAppTitle(appTitle);
                application.setUpdateBy(userId);
                application.setUpdateTime(updateTime);
                update(application);
            }
        }
    }

    // 导出服务
    public void exportService(JSONArray appIds, String downloadPath, String basePath) throws Exception{
        // 获取服务所需初始资源路径
        Map<String, Object> config = sysConfigurationService.getSysConfiguration("syscfg");
        // The "microservice" entry of the syscfg configuration names the base folder copied into
        // downloadPath; appending "" turns the value into a String.
        FileUtil.copyFolder(config.get("microservice") + "", downloadPath + File.separator);
        // basePath is joined directly to "WEB-INF", so it must already end with a separator.
        String templateMemuPath = basePath + "WEB-INF" + File.separator + "views" + File.separator + "console" + File.separator + "templates";
        String downMemuPath = downloadPath + File.separatorChar;

        // datapplist.xml文件存放内容
        Document document = DocumentHelper.createDocument();
        Element root = document.addElement("root");

        for (Object appId : appIds) {
            DatApplication app = load(String.valueOf(appId));

            // 把文件服制到导出目录下/应用名/模板
            FileUtil.copyFolder(templateMemuPath + File.separator + app.getAppName(), downMemuPath + File.separatorChar + "WEB-INF" + File.separatorChar + "views" + File.separatorChar + "console" + File.separatorChar + "templates" + File.separator + app.getAppName());

            // 附值datapplist.xml应用数据
            Element datapp = root.addElement("datapp");
            // Each datapp element gets name, title and appid children taken from the loaded app.
            Element name = datapp.addElement("name");
            Element title = datapp.addElement("title");
            Element appid = datapp.addElement("appid");

            name.setText(app.getAppName());
            title.setText(app.getAppTitle());
            appid.setText(app.getAppId());

            // Each form gets name, title (null becomes empty), formid and an open URL. For
            // example, app id A1 and form id F9 give /console/template/engine/openform/A1/F9.xsp.
            Element forms = datapp.addElement("forms");
            List<DetFormDefine> detFormDefines = detFormDefineService.listAll(app.getAppId());
            for (DetFormDefine detForm: detFormDefines) {
                // 附值datapplist.xml表单数据
                Element form = forms.addElement("form");
                Element formName = form.addElement("name");
                Element formTitle = form.addElement("title");
                Element formId = form.addElement("formid");
                Element url = form.addElement("url");

                formName.setText(detForm.getFormName());
                formTitle.setText(detForm.getFormTitle() == null ? "" : detForm.getFormTitle());
                formId.setText(detForm.getFormId());
                url.setText("/console/template/engine/openform/" + app.getAppId() + "/" + detForm.getFormId() + ".xsp");
            }
        }

        // datapplist.xml文件输出
        XMLWriter writer = new XMLWriter(new FileOutputStream(downMemuPath + File.separatorChar + "WEB-INF" + File.separatorChar + "classes" + File.separatorChar + "datapplist.xml"), OutputFormat.createPrettyPrint());
        // 设置XMLWriter输出字符串，不采用xml划分实体的格式
        writer.setEscapeText(false);
        // The file goes to <downloadPath>/WEB-INF/classes/datapplist.xml, and the writer is closed
        // right after the single write.
        writer.write(document);
        writer.close();

        // defined-sub-form文件系导出目录下
        String subFormPath = downMemuPath + File.separatorChar  + "WEB-INF" + File.separatorChar + "views" + File.separatorChar + "console" + File.separatorChar + "templates" + File.separatorChar + "defined-sub-form";
        // The shared defined-sub-form template folder is copied once, outside the per-app loop.
        FileUtil.createDir(subFormPath);
        FileUtil.copyFolder(templateMemuPath + File.separatorChar + "defined-sub-form", subFormPath);

        // 应用styles目录导出
        String cssTemplateMemuPath = basePath + "styles" + File.separator + "console" + File.separator + "apps";
        // The whole styles/console/apps folder is copied, not only the folders of the chosen apps.
        FileUtil.createDir(downMemuPath + File.separator + "styles" + File.separator + "console" + File.separator + "apps");
        FileUtil.copyFolder(cssTemplateMemuPath, downMemuPath + File.separator + "styles" + File.separator + "console" + File.separator + "apps");

        //模块脚本引用
        String jsTemplateMemuPath = basePath + "scripts" + File.separator + "console" + File.separator + "apps";
        // Likewise, the whole scripts/console/apps folder is copied regardless of appIds.
        FileUtil.createDir(downMemuPath + File.separator + "scripts" + File.separator + "console" + File.separator + "apps");
        FileUtil.copyFolder(jsTemplateMemuPath, downMemuPath + File.separator + "scripts" + File.separator + "console" + File.separator + "apps");
    }

    //导出静态vue文件
    public void exportVueStatic(String projectPath, String path) throws Exception{
        String jsPath = path;
        FileUtil.createDir(jsPath);
        projectPath += "static" + File.separatorChar + "vue";
        FileUtil.copyFolder(projectPath, jsPath);
    }

    /**
     * 导出App下表单数据到www下并生成对应js文件
     *
     * @param request
     * @param projectPath 项目路径
     * @param appIds      应用库ids
     * @param path        导出目录
     * @throws Exception
     */
    public void exportAppForm(HttpServletRequest request, String projectPath, JSONArray appIds, String path) throws Exception {

        exportVueStatic(projectPath, path); //导出vue项目资源

        FileUtil fileUtil = new FileUtil();
        List<Map<String, String>> drafs = new ArrayList<Map<String, String>>();

        // Only forms with a non-blank body header produce output; the rest get neither an HTML
        // file nor a drafs entry. Each header is wrapped by appTemplate.ftl and written to
        // path/www/<appName>_<formName>.html.
        for (Object appId : appIds) {
            DatApplication app = this.gdao.findById(DatApplication.class, appId.toString());

            if (app != null) {
                String appName = app.getAppName();
                List<DetFormDefine> detFormDefines = detFormDefineService.listAll(app.getAppId());
                for (DetFormDefine detFormDefine : detFormDefines) {
                    String formName = detFormDefine.getFormName();
                    String headBody = detFormDefine.getBodyHeader();
                    String formId = detFormDefine.getFormId();
                    if (StringUtils.isNotBlank(headBody)) {
                        Map<String, Object> dataMap = new HashMap<>();
                        dataMap.put("html", headBody == null ? "" : headBody);
                        headBody = new FreeMarkUtil().getHtml("appTemplate.ftl", dataMap);

                        // For app "hr" and form "leave", the page is written to
                        // path/www/hr_leave.html.
                        String filePath = path + File.separatorChar + "www" + File.separatorChar + appName + "_" + formName + ".html";

                        fileUtil.writeMessageToFile(filePath, headBody);

                        Map<String, String> draf = new HashMap<String, String>();
                        String url = app.getAppName() + "_" + formName + ".html";
                        // The workflow code is looked up by form id; a null code appears as the
                        // text "null" in the query string.
                        String workflowCode = bpmProcessFormMapService.getWorkflowCode(formId);
                        // For app "hr" and form "leave", the URL becomes
                        // hr_leave.html?formName=leave&appId=<id>&workflowCode=<code>&nowPage=hr_leave.html.
                        url += "?formName=" + formName + "&appId=" + app.getAppId() + "&workflowCode=" + workflowCode + "&nowPage=" + app.getAppName() + "_" + formName + ".html";
                        draf.put("url", url);
                        // Despite the key name, the display label stored here is the form title.
                        draf.put("formName", detFormDefine.getFormTitle());

                        drafs.add(draf);
                    }
                }
            }
        }

        // The list is wrapped as a JavaScript assignment; with no qualifying forms, drafs.js still
        // gets " var drafsData=[];".
        String drafsJson = JSON.toJSONString(drafs);
        drafsJson = " var drafsData=" + drafsJson + ";";
        fileUtil.writeMessageToFile(path + File.separatorChar + "www" + File.separatorChar + "drafs.js", drafsJson);
    }

    /**
     * 拼接回滚模板
     *
     * @param request     请求对象
     * @param rollBackUrl 回滚地址
     * @param path        项目资源路径
     */
    public String appRollbackTemplate(HttpServletRequest request, String rollBackUrl, String path, String callbackUrl, String formId) {

        // Rendering happens in two passes that share one map. The rollback fragment is rendered
        // first, then inserted as "html" into appTemplate.ftl together with the context path and
        // form id.
        FreeMarkUtil freeMarkUtil = new FreeMarkUtil();

        Map<String, Object> dataMap = new HashMap<>();
        // The value is the literal text "${name}", so the first pass outputs the placeholder
        // unchanged instead of resolving it.
        dataMap.put("name", "${name}");
        dataMap.put("rollBackUrl", rollBackUrl);
        dataMap.put("callbackUrl", callbackUrl);

        String html = freeMarkUtil.getHtml("appRollbackTemplate.ftl", dataMap);

        // A null first-pass result is replaced with an empty string before the second pass; the
        // earlier keys stay in the map for it.
        dataMap.put("html", html == null ? "" : html);
        dataMap.put("contextPath", path);
        dataMap.put("formId", formId);

        html = freeMarkUtil.getHtml("appTemplate.ftl", dataMap);

        return html;
    }

}
