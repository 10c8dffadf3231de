/*
 * Keeps a table of release-package records and imports an uploaded release package into the form,
 * library and workflow tables. upload unpacks the "exportInfo" object and hands each section to a
 * setter. The application goes first because its id scopes the form, views, subforms and scripts.
 * The form goes next because its id scopes the fields and business panels. Most setters look each
 * item up by a name and copy the incoming values onto a match, leaving out identity fields, or
 * create a new row. setProcessSnapshot runs last and passes each saved snapshot to
 * setActivityMetaAndGatewayRules, which swaps out the gateway branch rules.
 */
package com.taldelor.smartforms.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.taldelor.smartforms.entity.DatApplication;
import com.taldelor.smartforms.entity.DatBpmGatewayRule;
import com.taldelor.smartforms.entity.DatRule;
import com.taldelor.smartforms.entity.DatRuleCondition;
import com.taldelor.smartforms.entity.DetCSSLib;
import com.taldelor.smartforms.entity.DetDataView;
import com.taldelor.smartforms.entity.DetFormBizPanel;
import com.taldelor.smartforms.entity.DetFormDefine;
import com.taldelor.smartforms.entity.DetFormField;
import com.taldelor.smartforms.entity.DetScriptLib;
import com.taldelor.smartforms.entity.DetShareSubformDefine;
import com.taldelor.smartforms.entity.DetSubformDefine;
import com.taldelor.smartforms.entity.DetViewColumn;
import com.taldelor.smartforms.entity.ReleaseExportRecord;
import com.taldelor.smartforms.entity.bpm.BpmActivityMeta;
import com.taldelor.smartforms.entity.bpm.BpmProcessCata;
import com.taldelor.smartforms.entity.bpm.BpmProcessMeta;
import com.taldelor.smartforms.entity.bpm.BpmProcessSnapshot;
import com.taldelor.smartforms.service.bpm.BpmActivityMetaService;
import com.taldelor.smartforms.service.bpm.BpmAllowRejectActivityService;
import com.taldelor.smartforms.service.bpm.BpmAllowRetakeActivityService;
import com.taldelor.smartforms.service.bpm.BpmProcessCataService;
import com.taldelor.smartforms.service.bpm.BpmProcessMetaService;
import com.taldelor.smartforms.service.bpm.BpmProcessSnapshotService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Every import setter is public and takes its context as parameters, so it holds no state between
 * calls; the only shared state is the persistence session inherited from BaseDataService through
 * gdao.
 */
@Service
public class ReleaseExportRecordService extends BaseDataService{
    private static final Logger LOG = LoggerFactory.getLogger(ReleaseExportRecordService.class);

    @Autowired
    private DatApplicationService datApplicationService;

    @Autowired
    private DetFormDefineService detFormDefineService;

    @Autowired
    private NativeSqlService nativeSqlService;

    @Autowired
    private DetFormFieldService detFormFieldService;

    @Autowired
    private DetFormBizPanelService detFormBizPanelService;

    @Autowired
    private DetDataViewService detDataViewService;

    @Autowired
    private DetSubformDefineService detSubformDefineService;

    @Autowired
    private DetViewColumnService detViewColumnService;

    @Autowired
    private BpmProcessMetaService bpmProcessMetaService;

    @Autowired
    private DetScriptLibService detScriptLibService;

    @Autowired
    private DetCSSLibService detCSSLibService;

    @Autowired
    private DetShareSubformDefineService detShareSubformDefineService;

    @Autowired
    private BpmProcessCataService bpmProcessCataService;
    
    @Autowired
    private BpmProcessSnapshotService bpmProcessSnapshotService;

    @Autowired
    private OrgEmployeeService orgEmployeeService;

    @Autowired
    private BpmActivityMetaService bpmActivityMetaService;

    @Autowired
    private BpmAllowRejectActivityService bpmAllowRejectActivityService;

    @Autowired
    private BpmAllowRetakeActivityService bpmAllowRetakeActivityService;

    /**
     * 发布包列表总数
     * @return
     */
    public long count(String releaseDescribe,String releaseTag){
        // The "where 1=1" base lets each optional filter be added with a leading "and", whichever
        // filters are present.
        String hql = "from ReleaseExportRecord where 1=1";
        if(StringUtils.isNotBlank(releaseDescribe)){
            // The description filter matches the formName column. Single quotes are doubled to
            // escape them inside the HQL literal, so "O'Neil" becomes "%O''Neil%". Unlike listAll,
            // this method does not trim the text first.
            hql += "  and  (formName like '%"+releaseDescribe.replace("'", "''")+"%') ";
        }
        if(StringUtils.isNotBlank(releaseTag)){
            hql += "  and  ( releaseTag like '%"+releaseTag.replace("'", "''")+"%') ";
        }
        // The count uses the same filters as listAll (apart from trimming), so a pager built from
        // both lines up with the same rows.
        long count = gdao.count(hql);
        return count;
    }


    /**
     * 分页获取发布包记录列表
     * @param page
     * @param rows
     * @return
     */
    public List<ReleaseExportRecord> listAll(int page, int rows,String releaseDescribe,String releaseTag) {
        // Builds the same filter string as count, but trims each input before escaping its quotes,
        // so " v1 " is matched as "%v1%".
        String hql = "from ReleaseExportRecord where 1=1";
        if(StringUtils.isNotBlank(releaseDescribe)){
            hql += "  and  (formName like '%"+releaseDescribe.trim().replace("'", "''")+"%') ";
        }
        if(StringUtils.isNotBlank(releaseTag)){
            hql += "  and  releaseTag like '%"+releaseTag.trim().replace("'", "''")+"%' ";
        }
        // Newest records come first. The ordering is applied before paging, so each page is a
        // slice of that order.
        hql += "  order by createTime desc";
        // page and rows go straight to gdao.queryHQLByPage, which sets the page numbering. The
        // last argument, null, means no named parameters, since the values are built into the
        // string.
        List<ReleaseExportRecord> record = gdao.queryHQLByPage(hql, page, rows, null);
        // An empty page is only logged as a warning, and the empty list is still returned to the
        // caller.
        if (record.isEmpty()) {
            LOG.warn("没有找到应用库");
        }
        return record;
    }

    /**
     * 添加发布包记录
     * @param record
     */
    public void save(ReleaseExportRecord record) {
        gdao.save(record);
    }

    /**
     * 删除发布包记录
     * @param releaseIds
     */
    public void delete(List<String> releaseIds) {
        // Ids with no matching record are skipped, so unknown or duplicate-free missing ids do not
        // stop the rest from being deleted.
        List<ReleaseExportRecord> records = new ArrayList<>();
        for (String id : releaseIds) {
            ReleaseExportRecord record = gdao.findById(ReleaseExportRecord.class, id);
            if (record != null) {
                records.add(record);
            }
        }
        // The collected records are deleted in one call. If none of the ids matched, the list
        // passed is empty.
        gdao.delete(records);
    }

    /**
     * Returns whatever gdao.findById gives for the id, with no null check here.
     */
    public ReleaseExportRecord load(String recordId) {
        ReleaseExportRecord record = gdao.findById(ReleaseExportRecord.class, recordId);
        return record;
    }

    /**
     * 获取发布包中所有数据信息并写入到数据库中
     * @param datas
     * @param empName
     * @param empNum
     * @param newTime
     * @param request
     */
    public void upload(JSONObject datas, String empName, String empNum, Timestamp newTime, HttpServletRequest request)  {
        // Any failure in the steps below, checked or unchecked, is logged and rethrown as a
        // RuntimeException that keeps the original as its cause.
        try{
            // The package JSON nests all sections under "exportInfo". A missing section key leads
            // to a null being passed to the matching setter.
            JSONObject data = datas.getJSONObject("exportInfo");
            JSONObject app = data.getJSONObject("application");
            // The application is saved or updated first because its id and entity scope everything
            // imported after it.
            DatApplication dbDatApp = setDbDatApp(empNum, newTime, app);
            String appId = dbDatApp.getAppId();
            // The servlet context is passed to the form and subform services, which take it on
            // create and update.
            ServletContext servletContext = request.getServletContext();
            JSONObject detFormDefine = data.getJSONObject("detFormDefine");
            // The form section, app id and user number are bundled into one JSONObject, which
            // setDetFormDefine unpacks.
            JSONObject detFormInfo = new JSONObject();
            detFormInfo.put("appId",appId);
            detFormInfo.put("empNum",empNum);
            detFormInfo.put("detFormDefine",detFormDefine);
            // The id returned here is either the matched form's existing id or the newly created
            // one. Fields and business panels below are tied to it.
            String detFormDefineId = setDetFormDefine(newTime, dbDatApp, servletContext, detFormInfo);
            JSONArray detFormFields = data.getJSONArray("detFormField");
            // Fields take the user's name, not the number, because detFormFieldService.create and
            // update take empName.
            setDetFormFields(detFormFields, detFormDefineId,empName,appId);
            JSONArray detFormBizPanels = data.getJSONArray("detFormBizPanel");
            setDetFormBizPanels(detFormBizPanels, detFormDefineId,empNum);
            JSONArray appDataViews = data.getJSONArray("appDataViews");
            // Data views and their columns are upserted per application, using dbDatApp for new
            // views and updated views alike.
            setAppDataViews(appDataViews,appId,dbDatApp,empNum,newTime);
            JSONArray appSubForms = data.getJSONArray("appSubForms");
            // Subforms are scoped by appId and linked to dbDatApp when created.
            setAppSubForms(appSubForms, appId, servletContext, dbDatApp, empNum, newTime);
            JSONArray appScriptLib = data.getJSONArray("appScriptLib");
            setAppScriptLib(appScriptLib, appId, empNum, empName, newTime, request);
            JSONArray shareScriptLib = data.getJSONArray("shareScriptLib");
            JSONArray shareStyleLib = data.getJSONArray("shareStyleLib");
            JSONArray shareSubForm = data.getJSONArray("shareSubForm");
            // The three shared-library arrays and the user identity are packed into one object,
            // which setShareLib unpacks again.
            JSONObject shareLib = new JSONObject();
            shareLib.put("shareScriptLib",shareScriptLib);
            shareLib.put("shareStyleLib",shareStyleLib);
            shareLib.put("shareSubForm",shareSubForm);
            shareLib.put("empNum",empNum);
            shareLib.put("empName",empName);
            // Failures in shared libraries are only logged inside setShareLib, so unlike the other
            // steps they do not stop the import.
            setShareLib(shareLib, newTime, request, servletContext);
            JSONArray processSnapshot = data.getJSONArray("processSnapshot");
            // Process snapshots come last. They do not read any id produced by the earlier steps.
            setProcessSnapshot(processSnapshot, newTime,empNum);
        }catch (Exception e){
            LOG.error("流程配置信息导入失败",e);
            // The message repeats the cause's message after the colon, for example "流程配置信息导入失败:"
            // followed by the setter's own message.
            throw new RuntimeException("流程配置信息导入失败:"+e.getMessage(), e);
        }
    }

    /**
     * 保存应用库
     * @param empNum 当前用户编号
     * @param newTime 当前时间戳
     * @param app 应用信息
     * @return 应用库
     */
    public DatApplication setDbDatApp(String empNum, Timestamp newTime, JSONObject app) {
        // appId is filled from either branch and then used to reload the application, so the
        // caller always gets the stored row.
        String appId = "";
        String appName = app.getString("appName");
        // Applications are matched by appName alone. A package naming an existing application
        // updates it instead of adding a second one.
        DatApplication dbDatApp = datApplicationService.getDatApplicationByName(appName);
        // On a match only the tag, title and updater fields come from the package. The name and
        // creator stay as stored.
        if(dbDatApp!=null){
            appId = dbDatApp.getAppId();
            dbDatApp.setAppTag(app.getString("appTag"));
            dbDatApp.setAppTitle(app.getString("appTitle"));
            dbDatApp.setUpdateBy(empNum);
            dbDatApp.setUpdateTime(newTime);
            datApplicationService.update(dbDatApp);
        }else{
            dbDatApp = new DatApplication();
            dbDatApp.setAppTag(app.getString("appTag"));
            dbDatApp.setAppTitle(app.getString("appTitle"));
            dbDatApp.setAppName(app.getString("appName"));
            dbDatApp.setCreator(empNum);
            dbDatApp.setCreateTime(newTime);
            dbDatApp.setUpdateBy(empNum);
            dbDatApp.setUpdateTime(newTime);
            // create returns the new id, which the reload below uses.
            appId = datApplicationService.create(dbDatApp);
        }
        // Reloading by id returns the same persisted view in both branches, with any values set by
        // the service on save.
        dbDatApp = datApplicationService.load(appId);
        return dbDatApp;
    }

    /**
     * 保存上传部署文件中表单信息
     * @param newTime 当前时间戳
     * @param dbDatApp 当前应用库
     * @param servletContext 上下文对象
     * @param detFormInfo 上传部署文件中表单信息
     * @return 表单ID
     */
    public String setDetFormDefine(Timestamp newTime, DatApplication dbDatApp, ServletContext servletContext, JSONObject detFormInfo) {
        // detFormInfo is the bundle built by upload: appId, empNum and the raw detFormDefine
        // section.
        String appId = detFormInfo.getString("appId");
        String empNum = detFormInfo.getString("empNum");
        JSONObject detFormDefine = detFormInfo.getJSONObject("detFormDefine");
        String detFormDefineId = "";
        try {
            String formName = detFormDefine.getString("formName");
            // Forms are matched by name within the application. A null result means a new form is
            // created below.
            DetFormDefine detFormDefineBean = detFormDefineService.loadByName(appId, formName);
            // Serializing to a string and parsing it back with a TypeReference turns the generic
            // JSONObject into a DetFormDefine entity.
            DetFormDefine detFormDefineSub = JSON.parseObject(JSON.toJSONString(detFormDefine), new TypeReference<DetFormDefine>() {
            });
            if(StringUtils.isNotBlank(detFormDefineSub.getFormEditor())){
                //按姓名解析表单负责人
                String formEditor = bpmProcessSnapshotService.parseNameToEmp(detFormDefineSub.getFormEditor());
                detFormDefineSub.setFormEditor(formEditor);
            }
            if (detFormDefineBean != null) {
                // formId, datApplication and creator are left out of the copy, so the matched form
                // keeps its identity, owner application and original creator. Every other
                // property, including ones null in the package, is overwritten.
                BeanUtils.copyProperties(detFormDefineSub,detFormDefineBean,new String[]{"formId","datApplication","creator"});
                detFormDefineBean.setUpdateBy(empNum);
                detFormDefineBean.setUpdateTime(newTime);
                detFormDefineService.update(detFormDefineBean,servletContext);
                detFormDefineId = detFormDefineBean.getFormId();
            } else {
                // New forms are linked to the application entity from setDbDatApp, not to any
                // application data carried in the package.
                detFormDefineSub.setDatApplication(dbDatApp);
                detFormDefineSub.setUpdateBy(empNum);
                detFormDefineSub.setCreator(empNum);
                // create returns the new form id, which becomes this method's result.
                detFormDefineId = detFormDefineService.create(detFormDefineSub,servletContext);
            }
        } catch (Exception e) {
            LOG.error("获取上传部署文件中表单信息并导入失败",e);
            // The wrapped exception keeps the original as its cause, so the stack trace reaches
            // the failing service call.
            throw new RuntimeException("获取上传部署文件中表单信息并导入失败:"+e.getMessage(), e);
        }
        return detFormDefineId;
    }

    /**
     * 保存上传部署文件中获取表单信息中的所有表单字段
     * @param detFormFields 上传部署文件中获取表单信息中的所有表单字段
     * @param detFormDefineId 表单ID
     * @param empName 当前用户姓名
     * @param appId 应用库ID
     * @throws Exception
     */
    public void setDetFormFields(JSONArray detFormFields, String detFormDefineId, String empName, String appId) throws Exception {
        try {
            // An empty array imports nothing. A missing "detFormField" section makes detFormFields
            // null, and the failure is rewrapped by the catch below.
            for (int i = 0; i < detFormFields.size(); i++) {
                DetFormField detFormFieldSub = JSON.parseObject(JSON.toJSONString(detFormFields.get(i)), new TypeReference<DetFormField>() {
                });
                // Fields are matched by fieldName within the form whose id came from
                // setDetFormDefine.
                DetFormField detFormField = detFormFieldService.loadByName(detFormDefineId, detFormFields.getJSONObject(i).getString("fieldName"));
                if (detFormField != null) {
                    // The matched field keeps its form link, fieldId and creator. All other
                    // properties come from the package.
                    BeanUtils.copyProperties(detFormFieldSub, detFormField, new String[]{"detFormDefine","fieldId","creator"});
                    detFormFieldService.update(detFormField,empName,appId);
                } else {
                    // New fields are attached to the form loaded by id, not to any form reference
                    // in the exported JSON.
                    detFormFieldSub.setDetFormDefine(detFormDefineService.load(detFormDefineId));
                    detFormFieldService.create(detFormFieldSub,empName,appId);
                }
            }
        } catch (Exception e) {
            LOG.error("获取上传部署文件中表单信息中的所有表单字段并导入失败",e);
            // Unlike setDetFormDefine, the rethrown checked Exception carries only the message
            // text, not the original exception as cause.
            throw new Exception("获取上传部署文件中表单信息中的所有表单字段并导入失败:"+e.getMessage());
        }
    }

    /**
     * 保存上传部署文件中获取表单信息中的业务区块
     * @param detFormBizPanels 业务区块
     * @param detFormDefineId 表单ID
     * @param empNum 当前用户编号
     * @throws Exception
     */
    public void setDetFormBizPanels(JSONArray detFormBizPanels, String detFormDefineId, String empNum) throws Exception {
        try {
            for (int i = 0; i < detFormBizPanels.size(); i++) {
                DetFormBizPanel detFormBizPanelSub = JSON.parseObject(JSON.toJSONString(detFormBizPanels.get(i)), new TypeReference<DetFormBizPanel>() {
                });
                // Business panels are matched by "name" within the form.
                DetFormBizPanel detFormBizPanel = detFormBizPanelService.getByName(detFormBizPanels.getJSONObject(i).getString("name"), detFormDefineId);
                if (detFormBizPanel != null) {
                    // bizpanelId, creator, formId and appId are kept on a match, so the panel
                    // stays attached to its current form and application.
                    BeanUtils.copyProperties(detFormBizPanelSub, detFormBizPanel, new String[]{"bizpanelId","creator","formId","appId"});
                    detFormBizPanel.setUpdateBy(empNum);
                    detFormBizPanelService.update(detFormBizPanel);
                } else {
                    detFormBizPanelSub.setFormId(detFormDefineId);
                    // A new panel's appId is read from the owning form's application, which ties
                    // it to the form imported earlier.
                    detFormBizPanelSub.setAppId(detFormDefineService.load(detFormDefineId).getDatApplication().getAppId());
                    detFormBizPanelSub.setCreator(empNum);
                    detFormBizPanelSub.setUpdateBy(empNum);
                    detFormBizPanelService.create(detFormBizPanelSub);
                }
            }
        } catch (Exception e) {
            LOG.error("获取上传部署文件中表单信息中的业务区块并导入失败",e);
            throw new Exception("获取上传部署文件中表单信息中的业务区块并导入失败:"+e.getMessage());
        }
    }

    /**
     * 保存上传部署文件中获取应用库信息中的表单视图
     * @param appDataViews 表单视图
     * @param appId 应用库ID
     * @param dbDatApp 应用库
     * @param empNum 当前用户编号
     * @param newTime 当前时间戳
     * @throws Exception
     */
    public void setAppDataViews(JSONArray appDataViews, String appId, DatApplication dbDatApp, String empNum, Timestamp newTime) throws Exception {
        try {
            // viewId holds the id of the view being processed, so its columns can be linked to it
            // whether the view was matched or created.
            String viewId = "";
            for (int i = 0; i < appDataViews.size(); i++) {
                // Each appDataViews element has a "detDataView" object for the view and a
                // "detViewColumns" array for its columns.
                DetDataView detDataViewSub = JSON.parseObject(JSON.toJSONString(appDataViews.getJSONObject(i).getJSONObject("detDataView")), new TypeReference<DetDataView>() {
                });
                DetDataView detDataView = detDataViewService.loadByName(appId, appDataViews.getJSONObject(i).getJSONObject("detDataView").getString("viewName"));
                if (detDataView != null) {
                    // Only viewId and datApplication are left out of the copy. The application is
                    // then set again to dbDatApp below.
                    BeanUtils.copyProperties(detDataViewSub, detDataView,new String[]{"viewId","datApplication"});
                    detDataView.setUpdateBy(empNum);
                    detDataView.setUpdateTime(newTime);
                    detDataView.setDatApplication(dbDatApp);
                    detDataViewService.update(detDataView);
                    viewId = detDataView.getViewId();
                } else {
                    detDataViewSub.setUpdateBy(empNum);
                    detDataViewSub.setCreator(empNum);
                    detDataViewSub.setUpdateTime(newTime);
                    detDataViewSub.setCreateTime(newTime);
                    detDataViewSub.setDatApplication(dbDatApp);
                    viewId = detDataViewService.create(detDataViewSub);
                    // The session is flushed after creating a view so the new row is written
                    // before the column lookups below query by it.
                    gdao.getSession().flush();
                }
                // Columns are processed right after their own view, inside the same loop step.
                JSONArray detViewColumns = appDataViews.getJSONObject(i).getJSONArray("detViewColumns");
                for (int j = 0; j < detViewColumns.size(); j++) {
                    DetViewColumn detViewColumnSub = JSON.parseObject(JSON.toJSONString(detViewColumns.get(j)), new TypeReference<DetViewColumn>() {
                    });
                    // Columns are matched by columnName within the view loaded by viewId.
                    DetViewColumn detViewColumn = detViewColumnService.loadByName(detViewColumns.getJSONObject(j).getString("columnName"), detDataViewService.load(viewId));
                    if (detViewColumn != null) {
                        // viewId, columnId, detDataView and creator are kept. The view link is
                        // then set to the loaded view on the next line.
                        BeanUtils.copyProperties(detViewColumnSub, detViewColumn,new String[]{"viewId","columnId","detDataView","creator"});
                        detViewColumn.setDetDataView(detDataViewService.load(viewId));
                        detViewColumn.setUpdateBy(empNum);
                        // Columns are written through gdao directly, not through
                        // detViewColumnService.
                        gdao.update(detViewColumn);
                    } else {
                        detViewColumnSub.setUpdateBy(empNum);
                        detViewColumnSub.setCreator(empNum);
                        detViewColumnSub.setDetDataView(detDataViewService.load(viewId));
                        gdao.save(detViewColumnSub);
                    }
                }
            }
        } catch (Exception e) {
            LOG.error("获取上传部署文件中应用库信息中的表单视图并导入失败",e);
            throw new Exception("获取上传部署文件中应用库信息中的表单视图并导入失败:"+e.getMessage());
        }
    }
    /**
     * 保存上传部署文件中获取应用库信息中的子表单
     * @param appSubForms 子表单
     * @param appId 应用库ID
     * @param servletContext 上下文对象
     * @param dbDatApp 应用库
     * @param empNum 当前用户编号
     * @param newTime 当前时间戳
     * @throws Exception
     */
    public void setAppSubForms(JSONArray appSubForms, String appId, ServletContext servletContext, DatApplication dbDatApp, String empNum, Timestamp newTime) throws Exception {
        try {
            for (int i = 0; i < appSubForms.size(); i++) {
                DetSubformDefine appSubFormSub = JSON.parseObject(JSON.toJSONString(appSubForms.get(i)), new TypeReference<DetSubformDefine>() {
                });
                // Subforms are matched by subformName within the application.
                DetSubformDefine detSubformDefine = detSubformDefineService.loadByName(appId, appSubForms.getJSONObject(i).getString("subformName"));
                if(StringUtils.isNotBlank(appSubFormSub.getSubformEditor())){
                    //按姓名解析子表单负责人
                    String subformEditor = bpmProcessSnapshotService.parseNameToEmp(appSubFormSub.getSubformEditor());
                    appSubFormSub.setSubformEditor(subformEditor);
                }
                if (detSubformDefine != null) {
                    // subformId and datApplication are kept on a match.
                    BeanUtils.copyProperties(appSubFormSub, detSubformDefine,new String[]{"subformId","datApplication"});
                    // The updated subform's creator is also set to the importing user, unlike
                    // forms and fields, where the stored creator is kept.
                    detSubformDefine.setCreator(empNum);
                    detSubformDefine.setUpdateBy(empNum);
                    detSubformDefine.setUpdateTime(newTime);
                    detSubformDefineService.update(detSubformDefine,servletContext);
                } else {
                    appSubFormSub.setCreator(empNum);
                    appSubFormSub.setUpdateBy(empNum);
                    appSubFormSub.setDatApplication(dbDatApp);
                    // New subforms are linked to dbDatApp and saved together with the servlet
                    // context.
                    detSubformDefineService.create(appSubFormSub,servletContext);
                }
            }
        } catch (Exception e) {
            LOG.error("获取上传部署文件中应用库信息中的子表单并导入失败",e);
            throw new Exception("获取上传部署文件中应用库信息中的子表单并导入失败:"+e.getMessage());
        }
    }
    /**
     * 保存上传部署文件中获取应用库信息中的脚本
     * @param appScriptLib 脚本
     * @param appId 应用库ID
     * @param empNum 当前用户编号
     * @param empName 当前用户姓名
     * @param newTime 当前时间戳
     * @param request 请求对象
     * @throws Exception
     */
    public void setAppScriptLib(JSONArray appScriptLib, String appId, String empNum, String empName, Timestamp newTime, HttpServletRequest request) throws Exception {
        try {
            for (int i = 0; i < appScriptLib.size(); i++) {
                DetScriptLib appScriptLibSub = JSON.parseObject(JSON.toJSONString(appScriptLib.get(i)), new TypeReference<DetScriptLib>() {
                });
                // Scripts are looked up by scriptName within the application. The branch below
                // tests the result's scriptId, not whether the result is null.
                DetScriptLib scriptLib = detScriptLibService.loadByName(appId, appScriptLibSub.getScriptName());
                if(StringUtils.isNotBlank(appScriptLibSub.getScriptEditor())){
                    //按姓名解析脚本负责人
                    String scriptEditor = bpmProcessSnapshotService.parseNameToEmp(appScriptLibSub.getScriptEditor());
                    appScriptLibSub.setScriptEditor(scriptEditor);
                }
                // A non-blank scriptId on the loaded object marks an existing script to update.
                if (StringUtils.isNotBlank(scriptLib.getScriptId())) {
                    // scriptId and appId are kept, so the stored script stays under its current id
                    // and application.
                    BeanUtils.copyProperties(appScriptLibSub, scriptLib,new String[]{"scriptId","appId"});
                    scriptLib.setUpdateBy(empNum);
                    scriptLib.setUpdateTime(newTime);
                    detScriptLibService.update(scriptLib, request, empName, empNum);
                } else {
                    // The id from the package is cleared so create treats the script as new, and
                    // the script is placed under this application.
                    appScriptLibSub.setScriptId(null);
                    appScriptLibSub.setAppId(appId);
                    detScriptLibService.create(appScriptLibSub, empName, request, empNum);
                }
            }
        } catch (Exception e) {
            LOG.error("获取上传部署文件中应用库信息中的脚本并导入失败",e);
            throw new Exception("获取上传部署文件中应用库信息中的脚本并导入失败:"+e.getMessage());
        }
    }
    /**
     * 保存上传部署文件中获取共享库信息中的脚本、样式和子表单
     * @param shareLib 共享库信息
     * @param newTime 当前时间戳
     * @param request 请求对象
     * @param servletContext 上下文对象
     */
    public void setShareLib(JSONObject shareLib,Timestamp newTime, HttpServletRequest request, ServletContext servletContext){
        // Each of the three arrays is walked in turn. Any null array would fail before the items
        // after it are processed.
        JSONArray shareScriptLib = shareLib.getJSONArray("shareScriptLib");
        JSONArray shareStyleLib = shareLib.getJSONArray("shareStyleLib");
        JSONArray shareSubForm = shareLib.getJSONArray("shareSubForm");
        String empNum = shareLib.getString("empNum");
        String empName = shareLib.getString("empName");
        // Within each forEach, failures from the service update or create are caught and logged
        // per item, so the remaining items still import.
        shareScriptLib.forEach(item->{
            DetScriptLib detScriptLibSub = JSON.parseObject(JSON.toJSONString(item), new TypeReference<DetScriptLib>() {
            });
            // Shared scripts are looked up under the fixed application key "_global_script"
            // instead of an app id.
            DetScriptLib detScriptLib = detScriptLibService.loadByName("_global_script", detScriptLibSub.getScriptName());
            if(StringUtils.isNotBlank(detScriptLib.getScriptId())){
                // Only creator is kept on a match. Every other property, including the id, is
                // taken from the package.
                BeanUtils.copyProperties(detScriptLibSub, detScriptLib,new String[]{"creator"});
                detScriptLib.setUpdateBy(empNum);
                detScriptLib.setUpdateTime(newTime);
                // A failed update is wrapped in a new Exception that is thrown and caught at once.
                // Only the original exception reaches the log, and the loop continues.
                try {
                    detScriptLibService.update(detScriptLib, request, empName, empNum);
                } catch (Exception e) {
                    try {
                        throw new Exception("获取上传部署文件中共享脚本库并导入更新失败:"+e.getMessage());
                    } catch (Exception exception) {
                        LOG.error("获取上传部署文件中共享脚本库并导入更新失败",e);
                    }
                }
            }else{
                // For a new shared script the exported id is cleared, and both creator and updater
                // are set to the importing user.
                detScriptLibSub.setScriptId(null);
                detScriptLibSub.setCreator(empNum);
                detScriptLibSub.setUpdateBy(empNum);
                try {
                    detScriptLibService.create(detScriptLibSub, empName, request, empNum);
                } catch (Exception e) {
                    try {
                        throw new Exception("获取上传部署文件中共享脚本库并导入创建失败:"+e.getMessage());
                    } catch (Exception exception) {
                        LOG.error("获取上传部署文件中共享脚本库并导入创建失败",e);
                    }
                }
            }
        });
        shareStyleLib.forEach(item->{
            DetCSSLib detCSSLibSub = JSON.parseObject(JSON.toJSONString(item), new TypeReference<DetCSSLib>() {
            });
            // Shared styles are matched by cssName alone, with no application scope.
            DetCSSLib detCSSLib = detCSSLibService.loadByName(detCSSLibSub.getCssName());
            if(detCSSLib!=null){
                // cssId and creator are kept on a match. The rest comes from the package.
                BeanUtils.copyProperties(detCSSLibSub, detCSSLib,new String[]{"cssId","creator"});
                detCSSLib.setUpdateBy(empNum);
                detCSSLib.setUpdateTime(newTime);
                try {
                    detCSSLibService.update(detCSSLib, request, empName);
                } catch (Exception e) {
                    try {
                        throw new Exception("获取上传部署文件中共享样式库并导入更新失败:"+e.getMessage());
                    } catch (Exception exception) {
                        LOG.error("获取上传部署文件中共享样式库并导入更新失败",e);
                    }
                }
            }else{
                // Clearing the id makes create add the style as a new row.
                detCSSLibSub.setCssId(null);
                try {
                    detCSSLibService.create(detCSSLibSub, empName, request, empNum);
                } catch (Exception e) {
                    try {
                        throw new Exception("获取上传部署文件中共享样式库并导入创建失败:"+e.getMessage());
                    } catch (Exception exception) {
                        LOG.error("获取上传部署文件中共享样式库并导入创建失败",e);
                    }
                }
            }
        });
        shareSubForm.forEach(item->{
            DetShareSubformDefine subformDefineSub = JSON.parseObject(JSON.toJSONString(item), new TypeReference<DetShareSubformDefine>() {
            });
            // Shared subforms are matched by subformName alone.
            DetShareSubformDefine subformDef = detShareSubformDefineService.loadByName(subformDefineSub.getSubformName());
            if(subformDef!=null){
                // Only subformId is kept on a match, so creator and all other properties come from
                // the package.
                BeanUtils.copyProperties(subformDefineSub, subformDef,new String[]{"subformId"});
                subformDef.setUpdateBy(empNum);
                subformDef.setUpdateTime(newTime);
                try {
                    detShareSubformDefineService.update(subformDef, servletContext);
                } catch (Exception e) {
                    try {
                        throw new Exception("获取上传部署文件中共享子表单并导入更新失败:"+e.getMessage());
                    } catch (Exception exception) {
                        LOG.error("获取上传部署文件中共享子表单并导入更新失败",e);
                    }
                }
            }else{
                // A new shared subform gets no exported id and is credited to the importing user.
                subformDefineSub.setSubformId(null);
                subformDefineSub.setUpdateBy(empNum);
                subformDefineSub.setCreator(empNum);
                try {
                    detShareSubformDefineService.create(subformDefineSub, servletContext);
                } catch (Exception e) {
                    try {
                        throw new Exception("获取上传部署文件中共享子表单并导入创建失败:"+e.getMessage());
                    } catch (Exception exception) {
                        LOG.error("获取上传部署文件中共享子表单并导入创建失败",e);
                    }
                }
            }
        });
    }

    /**
     * 保存上传部署文件中获取流程库信息中的配置快照
     * @param processSnapshot 流程库信息中的配置快照
     * @param newTime 当前时间戳
     * @param empNum 当前用户编号
     * @throws Exception
     */
    public void setProcessSnapshot(JSONArray processSnapshot,Timestamp newTime,String empNum) throws Exception {
        try{
            // Each element holds "bpmProcessCata", "bpmProcessMeta" and "bpmProcessSnapshot"
            // objects, plus the string-valued activity, allow-list and gateway-rule data used at
            // the end of the step.
            for (int i = 0; i < processSnapshot.size(); i++) {
                BpmProcessCata bpmProcessCataSub = JSON.parseObject(JSON.toJSONString(processSnapshot.getJSONObject(i).getJSONObject("bpmProcessCata")), new TypeReference<BpmProcessCata>() {
                });
                // Catalogs are matched by their own name together with their parent's name.
                BpmProcessCata bpmProcessCata = bpmProcessCataService.isExit(bpmProcessCataSub.getCataName(), bpmProcessCataSub.getParentCataName());
                String workflowCataId = "";
                if (bpmProcessCata != null) {
                    // cataId and parentCataId are kept, so a matched catalog stays at its place in
                    // the tree.
                    BeanUtils.copyProperties(bpmProcessCataSub,bpmProcessCata,new String[]{"cataId","parentCataId"});
                    bpmProcessCata.setUpdateBy(empNum);
                    bpmProcessCata.setUpdateTime(newTime);
                    bpmProcessCataService.update(bpmProcessCata);
                    workflowCataId = bpmProcessCata.getCataId();
                }else{
                    // A catalog with no parent name becomes a top-level node, which this code
                    // marks with parentCataId "0".
                    if(StringUtils.isBlank(bpmProcessCataSub.getParentCataName())){
                        bpmProcessCataSub.setCreator(empNum);
                        bpmProcessCataSub.setUpdateBy(empNum);
                        bpmProcessCataSub.setParentCataId("0");
                        bpmProcessCataService.create(bpmProcessCataSub);
                    }else{
                        BpmProcessCata parentBpmProcessCata = bpmProcessCataService.getBpmProcessCataByName(bpmProcessCataSub.getParentCataName());
                        // A missing parent is created as a top-level catalog and then read back by
                        // name to get its id.
                        if(parentBpmProcessCata==null){
                            parentBpmProcessCata = new BpmProcessCata();
                            parentBpmProcessCata.setCreator(empNum);
                            parentBpmProcessCata.setUpdateBy(empNum);
                            parentBpmProcessCata.setParentCataId("0");
                            parentBpmProcessCata.setCataName(bpmProcessCataSub.getParentCataName());
                            bpmProcessCataService.create(parentBpmProcessCata);
                            parentBpmProcessCata =  bpmProcessCataService.getBpmProcessCataByName(bpmProcessCataSub.getParentCataName());
                        }
                        bpmProcessCataSub.setCreator(empNum);
                        bpmProcessCataSub.setUpdateBy(empNum);
                        bpmProcessCataSub.setParentCataId(parentBpmProcessCata.getCataId());
                        bpmProcessCataService.create(bpmProcessCataSub);
                    }
                    // The new catalog's id is read from the object passed to create. This id is
                    // given to the process meta below.
                    workflowCataId = bpmProcessCataSub.getCataId();
                }
                BpmProcessMeta bpmProcessMetaSub = JSON.parseObject(JSON.toJSONString(processSnapshot.getJSONObject(i).getJSONObject("bpmProcessMeta")), new TypeReference<BpmProcessMeta>() {
                });
                // Process metadata is matched by workflowCode.
                BpmProcessMeta bpmProcessMeta = bpmProcessMetaService.getBpmProcessMetaByCode(bpmProcessMetaSub.getWorkflowCode());
                BpmProcessMeta meta=new BpmProcessMeta();
                if(bpmProcessMeta!=null){
                    // The identifier property name is read from Hibernate's class metadata, so the
                    // copy below leaves the primary key out whatever the property is called.
                    String metaIdName = gdao.getSession().getSessionFactory().getClassMetadata(BpmProcessMeta.class).getIdentifierPropertyName();
                    // The matched meta keeps its id and subformId, and then gets the catalog id
                    // resolved above.
                    BeanUtils.copyProperties(bpmProcessMetaSub, bpmProcessMeta,new String[]{"subformId", metaIdName});
                    bpmProcessMeta.setUpdateBy(empNum);
                    bpmProcessMeta.setUpdateTime(newTime);
                    bpmProcessMeta.setWorkflowCataId(workflowCataId);
                    // meta holds what update or create returns, and it is the meta passed on to
                    // the activity import.
                    meta = bpmProcessMetaService.update(bpmProcessMeta);
                }else{
                    bpmProcessMetaSub.setUpdateBy(empNum);
                    bpmProcessMetaSub.setUpdateTime(newTime);
                    bpmProcessMetaSub.setWorkflowCataId(workflowCataId);
                    meta = bpmProcessMetaService.create(bpmProcessMetaSub);
                }
                BpmProcessSnapshot processSnapshotSub = JSON.parseObject(JSON.toJSONString(processSnapshot.getJSONObject(i).getJSONObject("bpmProcessSnapshot")), new TypeReference<BpmProcessSnapshot>() {
                });
                // The latest stored snapshot for the same processAppId and bpdId is the one
                // updated.
                BpmProcessSnapshot bpmProcessSnapshot = bpmProcessSnapshotService.getLastProcessSnapshot(processSnapshotSub.getProcessAppId(), processSnapshotSub.getBpdId());
                BpmProcessSnapshot snapshot = new BpmProcessSnapshot();
                if(bpmProcessSnapshot!=null){
                    // snapshotId, creator and createTime are kept, so the stored snapshot keeps
                    // its identity and creation record.
                    BeanUtils.copyProperties(processSnapshotSub, bpmProcessSnapshot,new String[]{"snapshotId","creator","createTime"});
                    bpmProcessSnapshot.setUpdateTime(newTime);
                    bpmProcessSnapshot.setUpdateBy(empNum);
                    // The merged values are copied into the new snapshot object, and that object,
                    // not the loaded entity, is saved below.
                    BeanUtils.copyProperties(bpmProcessSnapshot, snapshot);
                }else{
                    // A first-time import clears the exported snapshotBpdId before saving.
                    processSnapshotSub.setSnapshotBpdId(null);
                    processSnapshotSub.setUpdateTime(newTime);
                    processSnapshotSub.setUpdateBy(empNum);
                    processSnapshotSub.setCreator(empNum);
                    processSnapshotSub.setCreateTime(newTime);
                    BeanUtils.copyProperties(processSnapshotSub, snapshot);
                }
                // The returned snapshot supplies the snapshotBpdId and bpdId used to find and
                // replace the activity configuration.
                BpmProcessSnapshot prosnapshot = bpmProcessSnapshotService.saveImportSnapshop(snapshot);
                // The four string fields are raw JSON text and are parsed inside
                // setActivityMetaAndGatewayRules.
                setActivityMetaAndGatewayRules(prosnapshot, meta, processSnapshot.getJSONObject(i).getString("exportMetas"), processSnapshot.getJSONObject(i).getString("allowRejectActyDatas"), processSnapshot.getJSONObject(i).getString("allowRetakeActyDatas"), processSnapshot.getJSONObject(i).getString("exportGatewayRules"),  newTime, empNum);
            }
        }catch (Exception e){
            LOG.error("导入流程分类、流程元数据、流程快照配置、环节配置、环节网关、可退回环节异常",e);
            // The message is appended directly after the fixed text with no separator, and the
            // original is not attached as cause.
            throw new Exception("导入流程分类、流程元数据、流程快照配置、环节配置、环节网关、可退回环节异常"+e.getMessage());
        }
    }

    /**
     * 导入环节配置、环节网关、可退回环节
     * @param snapshotSave
     * @param procmeta
     * @param exportMetas
     * @param allowRejectActyDatas
     * @param allowRetakeActyDatas
     * @param exportGatewayRules
     * @param tsnow
     * @param creatorId
     */
    public  void setActivityMetaAndGatewayRules(BpmProcessSnapshot snapshotSave,BpmProcessMeta procmeta,String exportMetas,String allowRejectActyDatas,String allowRetakeActyDatas,String exportGatewayRules,Timestamp tsnow,String creatorId) {
        // snapshotBpdId and bpdId select the activity metas that belong to this saved snapshot.
        String snapshotBpdId = snapshotSave.getSnapshotBpdId();
        String bpdId = snapshotSave.getBpdId();
        //删除已存在的网关环节分支规则及其关联的规则组、规则条件
        List<BpmActivityMeta> ametas = bpmActivityMetaService.getBpmActivityMetasLimitSnapshot(snapshotBpdId,bpdId);
        // Only metas whose type is "gateway" own branch rules, so only their ids are used to find
        // rules to delete.
        List<BpmActivityMeta> gwmetas = ametas.stream().filter(mt->"gateway".equals(mt.getType())).collect(Collectors.toList());
        // This collects the gateway activity ids into a list. It is the same as mapping to
        // getActivityId and collecting.
        List<String> gwActyIds = gwmetas.stream().collect(()->new ArrayList<>(), (list,item)->list.add(item.getActivityId()), (list1,list2)->list1.addAll(list2) );
        List<DatBpmGatewayRule> gwrules = new ArrayList<>();
        // The query runs only when there are gateway ids, since an "in" clause needs at least one
        // value.
        if(!CollectionUtils.isEmpty(gwActyIds)) {
            // 获取所有网关环节的分支规则
            String hql = "from DatBpmGatewayRule where gatewayActivityId in (:ids)";
            Query q = gdao.getSession().createQuery(hql);
            q.setParameterList("ids", gwActyIds);
            gwrules = q.list();
        }
        // 获取所有规则组
        List<String> datRuleIds = new ArrayList<>();
        // 获取所有规则条件组
        List<String> datRuleCondIds =  new ArrayList<>();
        // Rule-group and condition ids are collected without duplicates, so a group shared by two
        // rules appears once. For example, rules pointing at groups R1, R1 and R2 give [R1, R2].
        for (DatBpmGatewayRule tmpgwrule : gwrules) {
            String ruleId = tmpgwrule.getDatRuleId();
            if (StringUtils.isNotBlank(ruleId) && !datRuleIds.contains(ruleId)) {
                datRuleIds.add(ruleId);
            }
            String condId = tmpgwrule.getRuleConditionId();
            if (StringUtils.isNotBlank(condId) && !datRuleCondIds.contains(condId)) {
                datRuleCondIds.add(condId);
            }
        }
        // 删除网关关联的所有分支规则
        if (!gwrules.isEmpty()) {
            gdao.delete(gwrules);
        }
        // 删除所有规则组
        if (!datRuleIds.isEmpty()) {
            String hql = "from DatRule where ruleId in (:ids)";
            Query tmpq = gdao.getSession().createQuery(hql);
            tmpq.setParameterList("ids", datRuleIds);
            List<DatRule> datrules = tmpq.list();
            if (!datrules.isEmpty()) {
                gdao.delete(datrules);
            }
        }
        // 删除所有规则条件
        if (!datRuleCondIds.isEmpty()) {
            String hql = "from DatRuleCondition where conditionId in (:ids)";
            Query tmpq = gdao.getSession().createQuery(hql);
            tmpq.setParameterList("ids", datRuleCondIds);
            List<DatRuleCondition> conds = tmpq.list();
            if (!conds.isEmpty()) {
                gdao.delete(conds);
            }
        }
        // Flushing writes the deletes before the re-import. Clearing then detaches every loaded
        // entity, so the saves below start from an empty session.
        gdao.getSession().flush();
        gdao.getSession().clear();
        // Maps each activity id in the package to the id the activity received on save. The
        // allow-lists and gateway rules below use it. It stays empty when there are no exported
        // metas.
        Map<String, String> activityIdKeyMap = new HashMap<String, String>();
        if(StringUtils.isNotBlank(exportMetas) && snapshotSave != null) {
            List<BpmActivityMeta> activityMetas = JSON.parseArray(exportMetas,BpmActivityMeta.class);
            try {
                //保存环节配置
                activityIdKeyMap = bpmProcessSnapshotService.saveImportActivityMeta(snapshotSave,activityMetas,procmeta);
            } catch (Exception e) {
                throw new RuntimeException("保存环节配置失败:"+e.getMessage(), e);
            }
        }
        // getAllowActivities turns the exported allow-reject data into new activity id → list of
        // allowed ids, using the map. Each list is stored comma-joined, so ["a1","a2"] becomes
        // "a1,a2".
        if (StringUtils.isNotBlank(allowRejectActyDatas)) {
            Map<String, List<String>> allowDataMap = bpmProcessSnapshotService.getAllowActivities(allowRejectActyDatas,activityIdKeyMap);
            allowDataMap.forEach((newActyId,list)->bpmAllowRejectActivityService.update(newActyId, StringUtils.join(list, ",")));
        }
        if (StringUtils.isNotBlank(allowRetakeActyDatas)) {
            Map<String, List<String>> allowDataMap = bpmProcessSnapshotService.getAllowActivities(allowRetakeActyDatas,activityIdKeyMap);
            // Retake allow-lists use the same conversion but are saved as a list, not a joined
            // string.
            allowDataMap.forEach((newActyId,list)->bpmAllowRetakeActivityService.save(newActyId, list));
        }
        if (StringUtils.isNotBlank(exportGatewayRules)){
            JSONArray jayRuleList = JSONArray.parseArray(exportGatewayRules);
            for (int i = 0; i < jayRuleList.size(); i++) {
                JSONObject jsoData = jayRuleList.getJSONObject(i);
                if (jsoData != null) {
                    String activityId = jsoData.getString("ActivityId");
                    // The exported gateway activity id is turned into its new id. A blank id, or
                    // one missing from the map, leaves newactyId blank or null, and load then
                    // finds no gateway.
                    String newactyId = StringUtils.isNotBlank(activityId) ? activityIdKeyMap.get(activityId) : "";
                    BpmActivityMeta gwmeta = bpmActivityMetaService.load(newactyId);
                    // Rules are imported only when the gateway activity exists. Otherwise the
                    // whole entry, including its rule groups and conditions, is skipped.
                    if (gwmeta != null) {
                        // 导入分支规则
                        JSONArray jayGwrules = jsoData.getJSONArray("DatBpmGatewayRule");
                        if (jayGwrules != null && jayGwrules.size() > 0) {
                            for (int x = 0; x < jayGwrules.size(); x++) {
                                JSONObject jsoGwrule = jayGwrules.getJSONObject(x);
                                if (jsoGwrule != null) {
                                    // Branch rules keep their exported gateRuleId, and that id is
                                    // used to decide between insert and update.
                                    DatBpmGatewayRule gwrule = JSON.parseObject(jsoGwrule.toJSONString(), DatBpmGatewayRule.class);
                                    DatBpmGatewayRule dbgwrule = gdao.findById(DatBpmGatewayRule.class, gwrule.getGateRuleId());
                                    // The rule is pointed at the gateway's new activity id, not
                                    // the exported one.
                                    gwrule.setGatewayActivityId(gwmeta.getActivityId());
                                    if (dbgwrule == null) {
                                        gwrule.setCreator(creatorId);
                                        gwrule.setCreateTime(tsnow);
                                        gwrule.setUpdateBy(creatorId);
                                        gwrule.setUpdateTime(tsnow);
                                        gdao.save(gwrule);
                                    } else {
                                        gwrule.setUpdateBy(creatorId);
                                        gwrule.setUpdateTime(tsnow);
                                        // On update every property, including creator and
                                        // createTime, is copied from the package object onto the
                                        // stored row.
                                        BeanUtils.copyProperties(gwrule,dbgwrule);
                                        gdao.update(dbgwrule);
                                    }
                                }
                            }
                        }
                        // 导入所有规则组
                        JSONArray jayRules = jsoData.getJSONArray("DatRules");
                        if (jayRules != null && jayRules.size() > 0) {
                            for (int x = 0; x < jayRules.size(); x++) {
                                JSONObject jsoRule = jayRules.getJSONObject(x);
                                if (jsoRule != null) {
                                    DatRule rule = JSON.parseObject(jsoRule.toJSONString(), DatRule.class);
                                    // Rule groups keep their exported ruleId. A group already
                                    // present under that id is overwritten with the package
                                    // values.
                                    DatRule dbrule = gdao.findById(DatRule.class, rule.getRuleId());
                                    if (dbrule == null) {
                                        rule.setCreator(creatorId);
                                        rule.setCreateTime(tsnow);
                                        gdao.save(rule);
                                    } else {
                                        // Only new rule groups get creator and createTime set
                                        // here. An updated group takes whatever the package holds
                                        // for those fields.
                                        BeanUtils.copyProperties(rule,dbrule);
                                        gdao.update(dbrule);
                                    }
                                }
                            }
                        }
                        // 导入所有规则条件
                        JSONArray jayConds = jsoData.getJSONArray("DatRuleConditions");
                        if (jayConds != null && jayConds.size() > 0) {
                            for (int x = 0; x < jayConds.size(); x++) {
                                JSONObject jsoCond = jayConds.getJSONObject(x);
                                if (jsoCond != null) {
                                    DatRuleCondition cond = JSON.parseObject(jsoCond.toJSONString(), DatRuleCondition.class);
                                    // Conditions follow the same rule as groups: insert under the
                                    // exported conditionId, or overwrite the row with that id.
                                    DatRuleCondition dbcond = gdao.findById(DatRuleCondition.class, cond.getConditionId());
                                    if (dbcond == null) {
                                        cond.setCreator(creatorId);
                                        cond.setCreateTime(tsnow);
                                        gdao.save(cond);
                                    } else {
                                        BeanUtils.copyProperties(cond,dbcond);
                                        gdao.update(dbcond);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
