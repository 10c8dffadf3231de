/*
 * Spring MVC controller under /console/release that packages a form application's definitions into
 * export records and imports such packages back. saveReleaseInfo merges the JSON objects returned
 * by getDetFormDefine, getAppScriptLib, getAppSubForms, getShareLibs, getAppDataView and
 * getProcessSnapshot, and stores the result as the exportInfo string of a ReleaseExportRecord with
 * release type "0". export later reloads that record, nests the parsed exportInfo back into it,
 * encrypts the whole thing with AESUtil and streams it as an attachment. upload reverses this: it
 * decrypts and parses the file, passes the data to the record service, and saves a new record with
 * release type "1". Employee ids in editor, owner and reader fields are replaced with names
 * through parseEmpToName, and the other handlers only choose a view and pass request values into
 * it.
 */
package com.taldelor.smartforms.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.taldelor.smartforms.entity.DatApplication;
import com.taldelor.smartforms.entity.DatBpmGatewayRule;
import com.taldelor.smartforms.entity.DatContentTemplate;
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
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.entity.ReleaseExportRecord;
import com.taldelor.smartforms.entity.bpm.BpmActivityMeta;
import com.taldelor.smartforms.entity.bpm.BpmAllowRejectActivity;
import com.taldelor.smartforms.entity.bpm.BpmAllowRetakeActivity;
import com.taldelor.smartforms.entity.bpm.BpmProcessCata;
import com.taldelor.smartforms.entity.bpm.BpmProcessMeta;
import com.taldelor.smartforms.entity.bpm.BpmProcessSnapshot;
import com.taldelor.smartforms.service.DatApplicationService;
import com.taldelor.smartforms.service.DatBpmGatewayRuleService;
import com.taldelor.smartforms.service.DatContentTemplateService;
import com.taldelor.smartforms.service.DatRuleConditionService;
import com.taldelor.smartforms.service.DatRuleService;
import com.taldelor.smartforms.service.DetCSSLibService;
import com.taldelor.smartforms.service.DetDataViewService;
import com.taldelor.smartforms.service.DetFormBizPanelService;
import com.taldelor.smartforms.service.DetFormDefineService;
import com.taldelor.smartforms.service.DetFormFieldService;
import com.taldelor.smartforms.service.DetScriptLibService;
import com.taldelor.smartforms.service.DetShareSubformDefineService;
import com.taldelor.smartforms.service.DetSubformDefineService;
import com.taldelor.smartforms.service.DetViewColumnService;
import com.taldelor.smartforms.service.OrgEmployeeService;
import com.taldelor.smartforms.service.ReleaseExportRecordService;
import com.taldelor.smartforms.service.bpm.BpmActivityMetaService;
import com.taldelor.smartforms.service.bpm.BpmAllowRejectActivityService;
import com.taldelor.smartforms.service.bpm.BpmAllowRetakeActivityService;
import com.taldelor.smartforms.service.bpm.BpmProcActyMetaOrganizerService;
import com.taldelor.smartforms.service.bpm.BpmProcessCataService;
import com.taldelor.smartforms.service.bpm.BpmProcessMetaService;
import com.taldelor.smartforms.service.bpm.BpmProcessSnapshotService;
import com.taldelor.smartforms.utils.AESUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.ModelAndView;

/**
 * @ClassName: ReleaseController
 * @Description: 发布
 */
@Controller
@RequestMapping("/console/release")
public class ReleaseController {
    /**
     * Shared logger for the list, delete, export and import failures that the handlers catch.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ReleaseController.class);

    /**
     * Counts, lists, saves, loads, deletes and imports release records, and is the only service
     * that writes them.
     */
    @Autowired
    private ReleaseExportRecordService releaseExportRecordService;

    /**
     * Resolves employee numbers to employees so that creator and updater ids can be shown or
     * exported as names.
     */
    @Autowired
    private OrgEmployeeService orgEmployeeService;

    @Autowired
    private DatApplicationService datApplicationService;

    @Autowired
    private DetFormDefineService detFormDefineService;

    @Autowired
    private DetSubformDefineService detSubformDefineService;

    @Autowired
    private DetScriptLibService detScriptLibService;

    @Autowired
    private DetFormFieldService detFormFieldService;

    @Autowired
    private DetFormBizPanelService detFormBizPanelService;

    @Autowired
    private DetCSSLibService detCSSLibService;

    @Autowired
    private DetShareSubformDefineService detShareSubformDefineService;

    @Autowired
    private BpmProcessMetaService bpmProcessMetaService;

    @Autowired
    private DetDataViewService detDataViewService;

    @Autowired
    private DetViewColumnService detViewColumnService;

    /**
     * Used for more than snapshot lookup: parseEmpToName turns the id fields of every exported
     * object into names, and exportMeta prepares each activity meta.
     */
    @Autowired
    private BpmProcessSnapshotService bpmProcessSnapshotService;

    @Autowired
    private BpmProcessCataService bpmProcessCataService;

    /**
     * Gives the organizer maps stored under a snapshot id and a fixed key, which
     * setProcessSnapshot writes into the snapshot's notify-people fields.
     */
    @Autowired
    private BpmProcActyMetaOrganizerService bpmProcActyMetaOrganizerService;

    @Autowired
    private DatContentTemplateService datContentTemplateService;

    @Autowired
    private BpmActivityMetaService bpmActivityMetaService;

    @Autowired
    private BpmAllowRejectActivityService bpmAllowRejectActivityService;

    @Autowired
    private BpmAllowRetakeActivityService bpmAllowRetakeActivityService;

    @Autowired
    private DatBpmGatewayRuleService datBpmGatewayRuleService;

    @Autowired
    private DatRuleService datRuleService;

    @Autowired
    private DatRuleConditionService datRuleConditionService;

    /**
     * Serves the release management page with no model data.
     */
    @RequestMapping(value = "/index")
    public ModelAndView index() {
        ModelAndView modelAndView = new ModelAndView();
        modelAndView.setViewName("/console/release/index");
        return modelAndView;
    }

    /**
     * Paged list for the release grid. Both count and listAll get the same formName and releaseTag
     * filters, so "total" matches the filtered rows and not the whole table. Each record is
     * flattened into a property map and given a creatorName when it can be resolved. On any
     * exception the response becomes total 0, rows as an empty string instead of a list, and msg.
     */
    @RequestMapping(value = "/getExportRecord")
    @ResponseBody
    public Map<String, Object> getExportRecord(Integer page, Integer rows, String formName, String releaseTag) {
        Map<String, Object> retDataMap = new HashMap<>();
        try {
            List<ReleaseExportRecord> records = new ArrayList<>();
            long ttlCount = releaseExportRecordService.count(formName, releaseTag);
            records = releaseExportRecordService.listAll(page, rows, formName, releaseTag);
            List<Map<String, Object>> result = new ArrayList<>();
            for (ReleaseExportRecord record : records) {
                // BeanUtils.describe turns the record's readable properties into a name-to-value
                // map, so the grid gets plain values instead of the entity.
                Map<String, Object> properties = BeanUtils.describe(record);
                String creator = record.getCreator();
                // creatorName is added only when the creator is non-blank and the employee lookup
                // returns someone; otherwise the key is absent and the client must handle that.
                if (!StringUtils.isBlank(creator)) {
                    OrgEmployee emp = orgEmployeeService.getUser(creator);
                    if (emp != null) {
                        properties.put("creatorName",emp.getEmpName());
                    }
                }
                result.add(properties);
            }
            retDataMap.put("total", ttlCount);
            retDataMap.put("rows", result);
            return retDataMap;
        } catch (Exception e) {
            retDataMap.put("total", 0);
            retDataMap.put("rows", "");
            retDataMap.put("msg", e.getMessage());
        }
        return retDataMap;
    }

    /**
     * Forwards the beanId, reqPath and bandingPath values into the chosen page. pagePath is kept
     * only if it starts with /console/release/ and contains no "..". For example
     * "/console/release/appSubForm/index" is kept, while "/console/other" or
     * "/console/release/../x" falls back to the app index view.
     */
    @RequestMapping(value = "/setAppId")
    public ModelAndView setAppId(String beanId,String pagePath,String reqPath,String bandingPath) {
        ModelAndView mav = new ModelAndView();
        mav.addObject("beanId",beanId);
        mav.addObject("reqPath",reqPath);
        mav.addObject("bandingPath",bandingPath);
        if(StringUtils.isBlank(pagePath) || !pagePath.startsWith("/console/release/") || pagePath.contains("..")) {
            pagePath = "/console/release/app/index";
        }
        mav.setViewName(pagePath);
        return mav;
    }

    /**
     * Grid page for one application's objects, with the same pagePath guard as setAppId but
     * falling back to the dataGrid view. The application is loaded by appId only to put its name
     * in the model.
     */
    @RequestMapping(value = "/form/dataView")
    public ModelAndView dataView(String appId,String beanId,String pagePath) {
        if(StringUtils.isBlank(pagePath) || !pagePath.startsWith("/console/release/") || pagePath.contains("..")) {
            pagePath = "/console/release/app/dataGrid";
        }
        ModelAndView model = new ModelAndView(pagePath);
        DatApplication app =  datApplicationService.load(appId);
        model.addObject("appName",app.getAppName());
        model.addObject("appId",appId);
        model.addObject("beanId",beanId);
        return model;
    }

    /**
     * The handlers from here to saveReleaseInfo only choose a fixed view and pass along the ids
     * the client sent.
     */
    @RequestMapping(value = "/openAppSubForm")
    public ModelAndView openAppSubForm(String appId) {
        ModelAndView mav = new ModelAndView();
        mav.addObject("appId",appId);
        mav.setViewName("/console/release/appSubForm/index");
        return mav;
    }

    @RequestMapping(value = "/openAppScriptLib")
    public ModelAndView openAppScriptLib(String appId) {
        ModelAndView model = new ModelAndView("/console/release/appScriptLib/index");
        model.addObject("appId", appId);
        return model;
    }

    @RequestMapping(value = "/openAppDataView")
    public ModelAndView openAppDataView(String appId, String appName) {
        ModelAndView mav = new ModelAndView("/console/release/appDataView/index");
        mav.addObject("appId", appId);
        mav.addObject("appName", appName);
        return mav;
    }

    @RequestMapping(value = "/openProcessSnapshot")
    public ModelAndView openProcessSnapshot(String appId, String formName) {
        ModelAndView mav = new ModelAndView("/console/release/processSnapshot/index");
        mav.addObject("appId", appId);
        mav.addObject("formName", formName);
        return mav;
    }

    /**
     * This overload shares its Java name with the two-argument method above, but Spring routes by
     * the /openProcesscata path, so the two never compete.
     */
    @RequestMapping(value = "/openProcesscata")
    public ModelAndView openProcessSnapshot(String appId) {
        ModelAndView mav = new ModelAndView("/console/release/processmeta/index");
        mav.addObject("appId", appId);
        return mav;
    }

    /**
     * A second index overload, reached through /openProcessmeta; it passes the workflow catalog id
     * to the process meta detail view.
     */
    @RequestMapping(value = "/openProcessmeta")
    public ModelAndView index(String workflowCataId) {
        ModelAndView modelAndView = new ModelAndView();
        modelAndView.setViewName("/console/release/processmeta/show");
        modelAndView.addObject("workflowCataId", workflowCataId);
        return modelAndView;
    }

    @RequestMapping(value = "/openShareScriptLib")
    public ModelAndView openShareScriptLib() {
        ModelAndView mav = new ModelAndView("/console/release/shareScriptLib/index");
        return mav;
    }

    @RequestMapping(value = "/openShareStyleLib")
    public ModelAndView openShareStyleLib() {
        ModelAndView mav = new ModelAndView("/console/release/shareStyleLib/index");
        return mav;
    }

    @RequestMapping(value = "/openShareSubform")
    public ModelAndView openShareSubform() {
        ModelAndView mav = new ModelAndView("/console/release/shareSubform/index");
        return mav;
    }

    /**
     * Builds and saves an export record. It checks the required fields, fills in the id, audit
     * fields, file name and type, then gathers the form and every selected library, view and
     * snapshot into one JSON object. Replies use code 200 on success and code -1 with msg on
     * failure.
     */
    @RequestMapping(value = "/saveReleaseInfo")
    @ResponseBody
    public Map<String, Object> saveReleaseInfo(ReleaseExportRecord record) {
        Map<String, Object> result = new HashMap<>();
        try {
            // appId, formName, releaseTag and releaseDescribe must all be non-blank; otherwise the
            // record is rejected with "提交信息不全" (submitted information is incomplete) before
            // anything is looked up.
            if (StringUtils.isBlank(record.getAppId()) || StringUtils.isBlank(record.getFormName())
                    || StringUtils.isBlank(record.getReleaseTag()) || StringUtils.isBlank(record.getReleaseDescribe())) {
                result.put("code", -1);
                result.put("msg", "提交信息不全");
                return result;
            }
            // The "releaseId:" prefix plus a random UUID gives each saved record its own key.
            // upload builds the key the same way.
            record.setReleaseId("releaseId:" + UUID.randomUUID().toString());
            // The current user's number comes from the Shiro session attribute _currUserNum and is
            // stored as both creator and updater.
            String empNum = (String) SecurityUtils.getSubject().getSession().getAttribute("_currUserNum");
            record.setCreator(empNum);
            record.setUpdateBy(empNum);
            record.setUpdateTime(new Timestamp(System.currentTimeMillis()));
            record.setCreateTime(new Timestamp(System.currentTimeMillis()));

            // The download file name is the current time in milliseconds followed by ".zip";
            // export sends this name in Content-disposition.
            record.setReleaseName(System.currentTimeMillis() + ".zip");
            // Type "0" marks a record built here; records created by upload get "1".
            record.setReleaseType("0");
            //主表单
            JSONObject exportInfo = getDetFormDefine(record.getAppId(), record.getFormName());

            // getDetFormDefine puts nothing into its result until the form has been loaded and
            // copied, so an empty object means that step failed and was caught. The request is
            // then rejected like incomplete input.
            if (exportInfo.isEmpty()) {
                result.put("code", -1);
                result.put("msg", "提交信息不全");
                return result;
            }
            //应用级脚本
            exportInfo.putAll(getAppScriptLib(record.getAppScriptLib(), record.getAppId()));
            //应用级子表单
            exportInfo.putAll(getAppSubForms(record.getAppSubForm(), record.getAppId()));
            //公共脚本库,共享样式库,共享表单
            exportInfo.putAll(getShareLibs(record.getShareScriptLib(),record.getShareStyleLib(),record.getShareSubForm()));
            //列表
            exportInfo.putAll(getAppDataView(record.getAppDataView(),record.getAppId()));
            //流程快照---处理人ID转换成员工姓名
            exportInfo.putAll(getProcessSnapshot(record.getProcessSnapshotCode()));
            // The combined object is stored as one JSON string; export parses it again so that the
            // downloaded file holds nested JSON.
            record.setExportInfo(JSON.toJSONString(exportInfo));
            releaseExportRecordService.save(record);
            result.put("code", 200);
        } catch (Exception e) {
            result.put("code", -1);
            result.put("msg", e.getMessage());
        }
        return result;
    }

    /**
     * Deletes every record whose id arrives in the "releaseIds[]" request parameter, the name that
     * array-style form encoding gives a list. The reply carries success false and the exception
     * message on failure.
     */
    @RequestMapping(value = "/delete")
    @ResponseBody
    public Map<String, Object> delete(@RequestParam(value = "releaseIds[]") List<String> releaseIds) {
        Map<String, Object> results = new HashMap<String, Object>();
        try {
            releaseExportRecordService.delete(releaseIds);
            results.put("success", true);
        } catch (Exception e) {
            LOG.error("删除信息失败", e);
            results.put("success", false);
            results.put("msg", e.getMessage());
        }
        return results;
    }

    /**
     * Writes the record as an encrypted download. The record is turned into a JSONObject, and its
     * exportInfo string is replaced by the parsed object so that the file holds one nested
     * document. The text form of that object goes through AESUtil.encrypt, and the result is
     * written to the response as UTF-8 bytes.
     */
    @RequestMapping(value = "/export")
    public ModelAndView export(String releaseId, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            ReleaseExportRecord record = releaseExportRecordService.load(releaseId);
            JSONObject records = JSONObject.parseObject(JSON.toJSONString(record));
            records.put("exportInfo", JSONObject.parseObject(record.getExportInfo()));
            response.setContentType("text/plain");
            // The header asks the browser to save the body under the record's releaseName rather
            // than show it.
            response.setHeader("Content-disposition", "attachment; filename=" + record.getReleaseName());
            BufferedInputStream bis = null;
            BufferedOutputStream bos = null;
            try {
                bis = new BufferedInputStream(new ByteArrayInputStream(AESUtil.encrypt("" + records).getBytes("utf-8")));
                bos = new BufferedOutputStream(response.getOutputStream());
                // Copies in 2048-byte chunks until read returns -1. Closing the buffered output
                // stream flushes the last partial chunk to the response.
                byte[] buff = new byte[2048];
                int bytesRead;
                while (-1 != (bytesRead = bis.read(buff, 0, buff.length))) {
                    bos.write(buff, 0, bytesRead);
                }
                bis.close();
                bos.close();
                // Returning null after writing tells Spring the response is already complete, so
                // no view is rendered.
                return null;
            } catch (Exception e) {
                LOG.error("文件下载失败", e);
                // Stream failures give the error view with "非法请求" (illegal request). Failures
                // before that point, such as loading or parsing the record, are logged and
                // rethrown wrapped by the outer catch.
                final ModelAndView model = new ModelAndView("/console/error");
                model.addObject("error", "非法请求");
                return model;
            } finally {
                if (bis != null) {
                    bis.close();
                }
                if (bos != null) {
                    bos.close();
                }
            }
        } catch (Exception e) {
            LOG.error("导出信息异常！",e);
            throw new Exception(e);
        }
    }

    /**
     * Imports a file produced by export. An empty upload skips all processing and returns an empty
     * map with no state key. Otherwise the file is decrypted and parsed; a parse failure returns
     * state false with the parser message. The parsed data goes to
     * releaseExportRecordService.upload, and a new local record is then saved.
     */
    @RequestMapping(value = "/upload")
    @ResponseBody
    public Map<String, Object> upload(@RequestParam("file") MultipartFile file, HttpServletRequest request, String appId, String formId) throws Exception {
        Map<String, Object> result = new HashMap<>();
        try {
            if (!file.isEmpty()) {
                InputStream inputStream = file.getInputStream();
                // inputStream2String joins the file's lines without separators before decryption,
                // so only single-line content arrives unchanged.
                String data = AESUtil.decrypt(inputStream2String(inputStream));
                JSONObject datas = new JSONObject();
                try {
                    datas = JSONObject.parseObject(data);
                } catch (Exception e) {
                    LOG.error("数据文件导入格式不正确", e);
                    result.put("state", false);
                    result.put("msg", e.getMessage());
                    return result;
                }
                // The session's user name and number are captured once so that the imported data
                // and the new record carry the same actor.
                String empName = (String) SecurityUtils.getSubject().getSession().getAttribute("_currUserName");
                String empNum = (String) SecurityUtils.getSubject().getSession().getAttribute("_currUserNum");
                // One timestamp is shared by the service import and the record's create and update
                // times, so both carry the same moment.
                Timestamp newTime = new Timestamp(System.currentTimeMillis());
                //数据上传
                releaseExportRecordService.upload(datas, empName, empNum, newTime, request);
                // Because export serialized the record itself, the top-level keys of the file map
                // back onto ReleaseExportRecord properties. The id, audit fields and type are then
                // overwritten so the import becomes a new local record.
                ReleaseExportRecord record = JSON.parseObject(JSON.toJSONString(datas), new TypeReference<ReleaseExportRecord>() {
                });
                record.setReleaseId("releaseId:" + UUID.randomUUID().toString());
                record.setCreateTime(newTime);
                record.setCreator(empNum);
                record.setUpdateBy(empNum);
                record.setUpdateTime(newTime);
                // Type "1" separates imported records from the "0" records created by
                // saveReleaseInfo.
                record.setReleaseType("1");
                releaseExportRecordService.save(record);
                result.put("state", true);
                result.put("msg", "导入成功");
            }
        } catch (Exception e) {
            LOG.error("DMN数据文件导入失败", e);
            result.put("state", false);
            result.put("msg", e.getMessage());
        }
        return result;
    }

    /**
     * Reads the stream line by line with the platform default charset and appends the lines with
     * no separators, so "ab\ncd" becomes "abcd".
     */
    public String inputStream2String(InputStream is) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(is));
        StringBuffer buffer = new StringBuffer();
        String line = "";
        while ((line = in.readLine()) != null) {
            buffer.append(line);
        }
        return buffer.toString();
    }

    /**
     * 获取应用中主表单及表单相关数据
     * @param appId
     * @param formName
     */
    public JSONObject getDetFormDefine(String appId, String formName) throws Exception {
        JSONObject result = new JSONObject();
        try {
            DetFormDefine detFormDefine = detFormDefineService.loadByName(appId, formName);
            DetFormDefine detFormDefineTemp = new DetFormDefine();
            org.springframework.beans.BeanUtils.copyProperties(detFormDefine, detFormDefineTemp, new String[]{"datApplication", "detFormFields", "detFormRightSets", "detFormBizPanel"});
            if (StringUtils.isNotBlank(detFormDefine.getFormEditor())) {
                // formEditor holds employee ids; parseEmpToName rewrites them as names on the copy
                // only, leaving the loaded entity untouched.
                detFormDefineTemp.setFormEditor(bpmProcessSnapshotService.parseEmpToName(detFormDefine.getFormEditor()));
            }
            result.put("detFormDefine", detFormDefineTemp);
            // Past this point the result gains detFormField, detFormBizPanel and application next
            // to detFormDefine.
            if (detFormDefine != null) {
                List<DetFormField> detFormFields = detFormFieldService.listAll(detFormDefine.getFormId());//当前表单的表单字段
                JSONArray detFormField = new JSONArray();
                // Each field is copied without its detFormDefine back-reference, so the form is
                // not serialized again inside every field. A failing field is logged and left out
                // while the rest continue.
                detFormFields.forEach(item -> {
                    try {
                        DetFormField formDefine = new DetFormField();
                        org.springframework.beans.BeanUtils.copyProperties(item, formDefine, new String[]{"detFormDefine"});
                        detFormField.add(formDefine);
                    } catch (Exception e1) {
                        LOG.error("导出信息异常！", e1);
                    }
                });
                result.put("detFormField", detFormField);

                List<DetFormBizPanel> detFormBizPanels = detFormBizPanelService.listAll(detFormDefine.getFormId());//当前表单所有功能面板
                JSONArray detFormBizPanel = new JSONArray();
                // Business panels go into the array as loaded, with no copy or exclusion.
                detFormBizPanels.forEach(item -> {
                    try {
                        detFormBizPanel.add(item);
                    } catch (Exception e1) {
                        LOG.error("导出信息异常！", e1);
                    }
                });
                result.put("detFormBizPanel", detFormBizPanel);

                // The application is reloaded through the form's own association, and only title,
                // tag and name are copied, so no application id goes into the export.
                DatApplication app = datApplicationService.load(detFormDefine.getDatApplication().getAppId());
                DatApplication datApplication = new DatApplication();
                datApplication.setAppTitle(app.getAppTitle());
                datApplication.setAppTag(app.getAppTag());
                datApplication.setAppName(app.getAppName());
                result.put("application", datApplication);
            }
        } catch (Exception e) {
            LOG.error("导出信息异常！", e);
        }
        return result;
    }

    /**
     * 获取应用级脚本库
     * @param datScriptLib
     * @param appId
     */
    public JSONObject getAppScriptLib(String datScriptLib, String appId) throws Exception {
        JSONObject result = new JSONObject();
        JSONArray appScriptLib = new JSONArray();
        List<String> appScriptLibs = Arrays.asList(datScriptLib.split(","));
        appScriptLibs.forEach(item -> {
            try {
                if (StringUtils.isNotBlank(item)) {
                    DetScriptLib detScriptLibSub = detScriptLibService.loadByName(appId, item);
                    DetScriptLib detScriptLib = new DetScriptLib();
                    org.springframework.beans.BeanUtils.copyProperties(detScriptLibSub, detScriptLib);
                    if (StringUtils.isNotBlank(detScriptLibSub.getScriptEditor())) {
                        detScriptLib.setScriptEditor(bpmProcessSnapshotService.parseEmpToName(detScriptLibSub.getScriptEditor()));
                    }
                    appScriptLib.add(detScriptLib);
                }
            } catch (Exception e) {
                LOG.error("导出信息异常！", e);
            }
        });
        result.put("appScriptLib", appScriptLib);
        return result;
    }

    /**
     * 获取应用级子表单
     * @param datSubForm
     * @param appId
     */
    public JSONObject getAppSubForms(String datSubForm, String appId) throws Exception {
        JSONObject result = new JSONObject();
        List<String> appSubForms = Arrays.asList(datSubForm.split(","));
        JSONArray detSubformDefines = new JSONArray();
        appSubForms.forEach(item -> {
            try {
                // With a single argument, isNoneBlank behaves like isNotBlank: blank names from
                // doubled or trailing commas are ignored.
                if (StringUtils.isNoneBlank(item)) {
                    DetSubformDefine detSubformDefine = detSubformDefineService.loadByName(appId, item);
                    DetSubformDefine subformDefine = new DetSubformDefine();
                    org.springframework.beans.BeanUtils.copyProperties(detSubformDefine, subformDefine, new String[]{"datApplication"});
                    OrgEmployee orgemployee = orgEmployeeService.getUser(detSubformDefine.getCreator());
                    OrgEmployee updateEmployee = orgEmployeeService.getUser(detSubformDefine.getUpdateBy());
                    if (updateEmployee != null) {
                        subformDefine.setUpdateBy(updateEmployee.getEmpName());
                    }
                    if (orgemployee != null) {
                        subformDefine.setCreator(orgemployee.getEmpName());
                    }
                    if (StringUtils.isNotBlank(detSubformDefine.getSubformEditor())) {
                        subformDefine.setSubformEditor(bpmProcessSnapshotService.parseEmpToName(detSubformDefine.getSubformEditor()));
                    }
                    detSubformDefines.add(subformDefine);
                }
            } catch (Exception e) {
                LOG.error("导出信息异常！", e);
            }
        });
        result.put("appSubForms", detSubformDefines);
        return result;
    }

    /**
     * 获取共享库(公共脚本库 + 共享样式库 + 共享表单)
     * @param shareScriptName
     * @param shareStyleName
     * @param shareSubFormName
     */
    public JSONObject getShareLibs(String shareScriptName,String shareStyleName,String shareSubFormName) throws Exception {
        JSONObject result = new JSONObject();
        //公共脚本库
        List<String> shareScriptLibs = Arrays.asList(shareScriptName.split(","));
        JSONArray shareScriptLib = new JSONArray();
        shareScriptLibs.forEach(item -> {
            try {
                if (StringUtils.isNoneBlank(item)) {
                    DetScriptLib detScriptLibSub = detScriptLibService.loadByName("_global_script", item);
                    DetScriptLib detScriptLib = new DetScriptLib();
                    org.springframework.beans.BeanUtils.copyProperties(detScriptLibSub, detScriptLib);
                    if (StringUtils.isNotBlank(detScriptLibSub.getScriptEditor())) {
                        detScriptLib.setScriptEditor(bpmProcessSnapshotService.parseEmpToName(detScriptLibSub.getScriptEditor()));
                    }
                    shareScriptLib.add(detScriptLib);
                }
            } catch (Exception e) {
                LOG.error("导出信息异常！",e);
            }
        });
        result.put("shareScriptLib", shareScriptLib);
        //共享样式库
        List<String> shareStyleLibs = Arrays.asList(shareStyleName.split(","));
        JSONArray shareStyleLib = new JSONArray();
        shareStyleLibs.forEach(item -> {
            try {
                if (StringUtils.isNoneBlank(item)) {
                    // The variable is named like a script library, but it holds a CSS library;
                    // cssEditor is the field that gets converted.
                    DetCSSLib detScriptLibSub = detCSSLibService.loadByName(item);
                    DetCSSLib detCSSLib = new DetCSSLib();
                    org.springframework.beans.BeanUtils.copyProperties(detScriptLibSub, detCSSLib);
                    if (StringUtils.isNotBlank(detScriptLibSub.getCssEditor())) {
                        detCSSLib.setCssEditor(bpmProcessSnapshotService.parseEmpToName(detScriptLibSub.getCssEditor()));
                    }
                    shareStyleLib.add(detCSSLib);
                }
            } catch (Exception e) {
                LOG.error("导出信息异常！",e);
            }
        });
        result.put("shareStyleLib", shareStyleLib);
        //共享表单
        List<String> shareSubForm = Arrays.asList(shareSubFormName.split(","));
        JSONArray shareSubForms = new JSONArray();
        shareSubForm.forEach(item -> {
            try {
                if (StringUtils.isNoneBlank(item)) {
                    DetShareSubformDefine shareSubformDefineSub = detShareSubformDefineService.loadByName(item);
                    DetShareSubformDefine shareSubformDefine = new DetShareSubformDefine();
                    org.springframework.beans.BeanUtils.copyProperties(shareSubformDefineSub, shareSubformDefine);
                    if (StringUtils.isNotBlank(shareSubformDefineSub.getSubformEditor())) {
                        shareSubformDefine.setSubformEditor(bpmProcessSnapshotService.parseEmpToName(shareSubformDefineSub.getSubformEditor()));
                    }
                    shareSubForms.add(shareSubformDefine);
                }
            } catch (Exception e) {
                LOG.error("导出信息异常！",e);
            }
        });
        // The shared sub-form array goes under the singular key "shareSubForm", which must match
        // whatever reads the export.
        result.put("shareSubForm", shareSubForms);
        return result;
    }

    /**
     * 获取应用级列表相关数据
     * @param datViewName
     * @param appId
     */
    public JSONObject getAppDataView(String datViewName,String appId) throws Exception {
        JSONObject result = new JSONObject();
        List<String> appDataView = Arrays.asList(datViewName.split(","));
        List<JSONObject> appDataViews = new ArrayList<>();
        appDataView.forEach(item -> {
            try {
                if (StringUtils.isNoneBlank(item)) {
                    JSONObject temp = new JSONObject();
                    DetDataView detDataView = detDataViewService.loadByName(appId, item);
                    DetDataView detDataViewT = new DetDataView();
                    org.springframework.beans.BeanUtils.copyProperties(detDataView, detDataViewT, new String[]{"datApplication", "detViewColumns"});
                    temp.put("detDataView", detDataViewT);
                    List<DetViewColumn> detViewColumns = detViewColumnService.listAll(detDataView);
                    List<DetViewColumn> detViewColumnsT = new ArrayList<>();
                    for (int i = 0; i < detViewColumns.size(); i++) {
                        DetViewColumn detViewColumn = new DetViewColumn();
                        org.springframework.beans.BeanUtils.copyProperties(detViewColumns.get(i), detViewColumn, new String[]{"detDataView"});
                        detViewColumnsT.add(detViewColumn);
                    }
                    temp.put("detViewColumns", detViewColumnsT);
                    appDataViews.add(temp);
                }
            } catch (Exception e) {
                LOG.error("导出信息异常！",e);
            }
        });
        result.put("appDataViews", appDataViews);
        return result;
    }

    /**
     * 获取快照数据
     * @param processSnapshotId
     */
    public JSONObject getProcessSnapshot(String processSnapshotId) throws Exception {
        JSONObject result = new JSONObject();
        List<String> processSnapshotCode = Arrays.asList(processSnapshotId.split(","));
        JSONArray processSnapshotCodes = new JSONArray();
        //获取流程快照，处理人ID转化成员工姓名
        processSnapshotCode.forEach(item -> {
            try {
                if (StringUtils.isNoneBlank(item)) {
                    JSONObject temp = new JSONObject();
                    BpmProcessSnapshot bpmProcessSnapshot = bpmProcessSnapshotService.getSnapshotById(item);
                    BpmProcessSnapshot snapshot = new BpmProcessSnapshot();
                    org.springframework.beans.BeanUtils.copyProperties(bpmProcessSnapshot, snapshot);
                    //处理人转换
                    setProcessSnapshot(snapshot);
                    temp.put("bpmProcessSnapshot", snapshot);
                    //流程实体--没啥处理人，暂时不考虑转换
                    BpmProcessMeta bpmProcessMeta = bpmProcessMetaService.getBpmProcessMeta(bpmProcessSnapshot.getProcessAppId(), bpmProcessSnapshot.getBpdId());
                    temp.put("bpmProcessMeta", bpmProcessMeta);
                    //流程分类--没啥处理人，暂时不考虑转化
                    BpmProcessCata bpmProcessCata = bpmProcessCataService.getProcessCataById(bpmProcessMeta.getWorkflowCataId());
                    // A parent catalog id of "0" skips the parent lookup. Any other value loads
                    // the parent and copies its cataName into parentCataName on the loaded catalog
                    // before it is exported.
                    if (!"0".equals(bpmProcessCata.getParentCataId())) {
                        BpmProcessCata parentBpmProcessCata = bpmProcessCataService.getProcessCataById(bpmProcessCata.getParentCataId());
                        bpmProcessCata.setParentCataName(parentBpmProcessCata.getCataName());
                    }
                    temp.put("bpmProcessCata", bpmProcessCata);
                    //设置节点
                    temp.putAll(getActivityMetas(snapshot.getSnapshotId(), snapshot.getBpdId(), snapshot.getSnapshotBpdId()));
                    processSnapshotCodes.add(temp);
                }
            } catch (Exception e) {
                e.printStackTrace();
                LOG.error("导出信息异常！", e);
            }
        });
        result.put("processSnapshot", processSnapshotCodes);
        return result;
    }

    /**
     * Prepares a snapshot copy for export by replacing internal references with exportable values.
     * Owner and reader id lists become names. The two notify-people fields are replaced with the
     * JSON of the organizer maps stored under the snapshot id and the keys
     * "snap_overtimeNotifyPeople" and "snap_overtimeLoopNotifyPeople". The two template ids are
     * replaced with the matching template's ctplCode, or set to null when no template is found. It
     * changes and returns the same instance it was given.
     */
    public BpmProcessSnapshot setProcessSnapshot(BpmProcessSnapshot snapshot) throws Exception {
        String processOwner = snapshot.getProcessOwner();
        String processReader = snapshot.getProcessReader();
        if (StringUtils.isNotBlank(processOwner)) {
            processOwner = bpmProcessSnapshotService.parseEmpToName(processOwner);
            snapshot.setProcessOwner(processOwner);
        }
        if (StringUtils.isNotBlank(processReader)) {
            processReader = bpmProcessSnapshotService.parseEmpToName(processReader);
            snapshot.setProcessReader(processReader);
        }

        //流程快照--提醒人--snap_overtimeNotifyPeople
        Map<String, String> overtimeNotifyPeople = bpmProcActyMetaOrganizerService.getByProcActyMetaId(snapshot.getSnapshotId(), "snap_overtimeNotifyPeople");
        //流程快照--通知人--snap_overtimeLoopNotifyPeople
        Map<String, String> overtimeLoopNotifyPeople = bpmProcActyMetaOrganizerService.getByProcActyMetaId(snapshot.getSnapshotId(), "snap_overtimeLoopNotifyPeople");
        // The organizer maps are stored as JSON text because the snapshot fields are strings.
        String overtimeNotify = JSON.toJSON(overtimeNotifyPeople).toString();
        String overtimeLoopNotify = JSON.toJSON(overtimeLoopNotifyPeople).toString();
        snapshot.setOvertimeNotifyPeople(overtimeNotify);//提醒人
        snapshot.setOvertimeLoopNotifyPeople(overtimeLoopNotify);//通知人
        //模版 -- ctpl_id 各种转化
        String overtimeTemplateId = snapshot.getOvertimeTemplateId();
        String overtimeLoopTplId = snapshot.getOvertimeLoopTplId();
        // A blank template id is left as it is; only non-blank ids are looked up and rewritten as
        // a code or as null.
        if (StringUtils.isNotBlank(overtimeTemplateId)) {
            DatContentTemplate contentTmp = datContentTemplateService.load(overtimeTemplateId);
            if (contentTmp == null) {
                snapshot.setOvertimeTemplateId(null);
            } else {
                snapshot.setOvertimeTemplateId(contentTmp.getCtplCode());
            }
        }
        if (StringUtils.isNotBlank(overtimeLoopTplId)) {
            DatContentTemplate contentTmp = datContentTemplateService.load(overtimeLoopTplId);
            if (contentTmp == null) {
                snapshot.setOvertimeLoopTplId(null);
            } else {
                snapshot.setOvertimeLoopTplId(contentTmp.getCtplCode());
            }
        }
        return snapshot;
    }

    /**
     * Collects everything about a snapshot's activities that the export needs, returned as four
     * JSON strings rather than nested objects. For each activity it stores a copy passed through
     * exportMeta, reject and retake target ids keyed by activity id, and, for gateways, the
     * gateway rules with their rule definitions and conditions. Any exception is logged and
     * rethrown, so getProcessSnapshot drops the whole snapshot.
     */
    public JSONObject getActivityMetas(String snapshotId, String bpdId, String snapshotBpdId) throws Exception {
        JSONObject result = new JSONObject();
        try {
            List<BpmActivityMeta> bpmActivityMetas = bpmActivityMetaService.getAllActivityMeta(snapshotId,bpdId,snapshotBpdId);
            List<BpmActivityMeta> exportMetas = new ArrayList<>();
            List<Map<String, Object>> exportGatewayRules = new ArrayList<>();
            Map<String, List<String>> allowRejectActyDatas = new HashMap<>();
            Map<String, List<String>> allowRetakeActyDatas = new HashMap<>();
            for (BpmActivityMeta bpmActivityMeta : bpmActivityMetas) {
                BpmActivityMeta tmp = new BpmActivityMeta();
                org.springframework.beans.BeanUtils.copyProperties(bpmActivityMeta,tmp);
                tmp = bpmProcessSnapshotService.exportMeta(tmp);
                exportMetas.add(tmp);
                //允许驳回至的节点
                List<BpmAllowRejectActivity> tmpRejectActys = bpmAllowRejectActivityService.getAllowRejectActivity(bpmActivityMeta.getActivityId());
                // Only activities that have at least one allowed reject target get an entry, so a
                // missing key means none. For example, if activity A may be rejected to B and C,
                // the entry is A mapped to [B, C]. Retake targets below follow the same rule.
                if (!tmpRejectActys.isEmpty()) {
                    List<String> actyIds = new ArrayList<>();
                    tmpRejectActys.forEach(acty -> actyIds.add(acty.getRejectActivityId()));
                    allowRejectActyDatas.put(bpmActivityMeta.getActivityId(), actyIds);
                }
                //允许重新申请的节点
                List<BpmAllowRetakeActivity> tmpRetakeActys = bpmAllowRetakeActivityService.listAllByActivityId(bpmActivityMeta.getActivityId());
                if (!tmpRetakeActys.isEmpty()) {
                    List<String> actyIds = new ArrayList<>();
                    tmpRetakeActys.forEach(acty -> actyIds.add(acty.getRetakeActivityId()));
                    allowRetakeActyDatas.put(bpmActivityMeta.getActivityId(), actyIds);
                }
                //获取网关
                if ("gateway".equals(tmp.getType())) {
                    Map<String, Object> jsoGatewayRule = new HashMap<>();
                    jsoGatewayRule.put("ActivityId", tmp.getActivityId());
                    jsoGatewayRule.put("ActivityBpdId", tmp.getActivityBpdId());
                    jsoGatewayRule.put("ActivityName", tmp.getActivityName());
                    List<DatBpmGatewayRule> bpmGatewayRules = datBpmGatewayRuleService.listAll(tmp.getActivityId());
                    jsoGatewayRule.put("DatBpmGatewayRule", bpmGatewayRules);
                    // The HashSet removes repeated rule ids. If a gateway's rules point at r1, r1
                    // and r2, then DatRules holds r1 and r2 once each, and the conditions of each
                    // rule are added once. Ids that no longer resolve to a rule are skipped along
                    // with their conditions.
                    Set<String> datruleIds = new HashSet<>();
                    bpmGatewayRules.stream().forEach(gwrule -> datruleIds.add(gwrule.getDatRuleId()));
                    List<DatRule> datRules = new ArrayList<>();
                    List<DatRuleCondition> conditions = new ArrayList<>();
                    for (String ruleId : datruleIds) {
                        DatRule datrule = datRuleService.getDatRuleById(ruleId);
                        if (datrule != null) {
                            datRules.add(datrule);
                            List<DatRuleCondition> tmpConditions = datRuleConditionService.getRuleCondition(datrule.getRuleId());
                            if (!CollectionUtils.isEmpty(tmpConditions)) {
                                conditions.addAll(tmpConditions);
                            }
                        }
                    }
                    jsoGatewayRule.put("DatRules", datRules);
                    jsoGatewayRule.put("DatRuleConditions", conditions);
                    exportGatewayRules.add(jsoGatewayRule);
                }
            }
            // Each collection is serialized separately, so inside exportInfo these four values
            // appear as JSON text strings and must be parsed a second time when read.
            result.put("exportMetas",JSON.toJSONString(exportMetas));
            result.put("exportGatewayRules",JSON.toJSONString(exportGatewayRules));
            result.put("allowRejectActyDatas",JSON.toJSONString(allowRejectActyDatas));
            result.put("allowRetakeActyDatas",JSON.toJSONString(allowRetakeActyDatas));
        } catch (Exception e) {
            LOG.error("导出信息异常！", e);
            throw e;
        }
        return result;
    }
}
