/*
 * Serves the application library console under /console/datapp: two page views, JSON endpoints for
 * the list grid and for create, update and delete, a redirect into an application's first data
 * view, and three file exports. Each write endpoint reads the current user from the _currUserNum
 * session attribute, calls DatApplicationService, then records an appact entry in the inherited
 * operation log with the client host, and answers with a success and msg map. A caught exception
 * turns into success false with a fixed message. The exports build per-user folders under the web
 * root's tmp directory, let the service write files there for a JSON array of ids, then pass the
 * paths to an inherited download helper.
 */
package com.taldelor.smartforms.controller;

import com.alibaba.fastjson.JSONArray;
import com.taldelor.smartforms.entity.DatApplication;
import com.taldelor.smartforms.entity.DetDataView;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.service.DatApplicationService;
import com.taldelor.smartforms.service.DetDataViewService;
import com.taldelor.smartforms.service.OrgEmployeeService;
import com.taldelor.smartforms.utils.FileUtil;
import com.taldelor.smartforms.utils.HttpRequestUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping(value = {"/console/datapp"})
public class DatApplicationController extends BaseWebController {
    @Autowired
    private DatApplicationService datApplicationService;
    @Autowired
    private OrgEmployeeService orgEmployeeService;
    @Autowired
    private DetDataViewService detDataViewService;

    private static final Logger LOG = LoggerFactory.getLogger(DatApplicationController.class);

    @RequestMapping(value = {"/index"})
    public String index() {
        return "/console/datapplication/index";
    }

    @RequestMapping(value = {"/designer/{appId}"})
    public ModelAndView designer(@PathVariable String appId) {
        ModelAndView mav = new ModelAndView("/console/datapplication/designer");
        mav.addObject("appid", appId);
        DatApplication datapp = datApplicationService.load(appId);
        mav.addObject("appname", datapp.getAppName());
        mav.addObject("apptitle", datapp.getAppTitle());
        return mav;
    }

    @RequestMapping(value = {"/getalldatapps"})
    @ResponseBody
    public Map<String, Object> getAllDatApplication(Integer page, Integer rows, String name, String appTag) {
        Map<String, Object> retDataMap = new HashMap();

        List<DatApplication> datappList = new ArrayList<>();
        long ttlCount = datApplicationService.count(name, appTag);
        if(page != null && rows != null) {
            datappList = this.datApplicationService.listAll(page.intValue(), rows.intValue(), name, appTag);
        } else {
            datappList = this.datApplicationService.listAll();
        }
        // 获取创建者
        for(DatApplication app : datappList) {
            // Each listed application costs one employee lookup. A blank creator is skipped and an
            // unknown one leaves creatorName unset, so the client must accept a missing display
            // name.
            String creator = app.getCreator();
            if(!StringUtils.isBlank(creator)) {
                OrgEmployee emp = orgEmployeeService.getUser(creator);
                if(emp != null) {
                    app.setCreatorName(emp.getEmpName());
                }
            }
        }

        retDataMap.put("total", Long.valueOf(ttlCount));
        retDataMap.put("rows", datappList);

        return retDataMap;
    }

    @RequestMapping(value = {"/createdatapp"}, method = {RequestMethod.POST})
    @ResponseBody
    public Map<String, Object> createDatApp(DatApplication datapp, HttpServletRequest request) {
        Map<String, Object> retDataMap = new HashMap();
        try {
            // A missing session attribute becomes an empty string, so the creator and the log
            // entry carry "" rather than null.
            String curUser = getSession().getAttribute("_currUserNum") == null ? "" :
                    getSession().getAttribute("_currUserNum").toString();
            datapp.setCreator(curUser);

            // The operation log is written only after the service call returns, so a failed create
            // leaves no log entry and goes straight to the catch block.
            String appid = this.datApplicationService.create(datapp);

            String ipAddr = HttpRequestUtils.getRemoteHost(request);
            String appmsg = new StringBuilder("添加应用库，appid=").append(appid).append("，appname=").append(datapp.getAppName()).toString();
            this.sysOptrLogService.create("appact", appmsg, ipAddr, curUser);

            retDataMap.put("success", Boolean.valueOf(true));
            retDataMap.put("msg", "");
        } catch (Exception ex) {
            LOG.error("创建应用库失败！", ex);
            retDataMap.put("success", Boolean.valueOf(false));
            retDataMap.put("msg", "创建应用库失败！");
        }
        return retDataMap;
    }

    @RequestMapping(value = {"/updatedatapp"}, method = {RequestMethod.POST})
    @ResponseBody
    public Map<String, Object> updateDatApp(DatApplication datapp, HttpServletRequest request) {
        Map<String, Object> retDataMap = new HashMap();
        try {
            String curUser = getSession().getAttribute("_currUserNum") == null ? "" :
                    getSession().getAttribute("_currUserNum").toString();
            // Unlike create, the session user is not copied onto the record here; it is used only
            // for the log entry.
            this.datApplicationService.update(datapp);

            String ipAddr = HttpRequestUtils.getRemoteHost(request);
            String appmsg = new StringBuilder("更新应用库信息，appid=").append(datapp.getAppId()).append("，appname=").append(datapp.getAppName()).toString();
            this.sysOptrLogService.create("appact", appmsg, ipAddr, curUser);

            retDataMap.put("success", Boolean.valueOf(true));
            retDataMap.put("msg", "");
        } catch (Exception ex) {
            LOG.error("更新应用库信息失败！", ex);
            retDataMap.put("success", Boolean.valueOf(false));
            retDataMap.put("msg", "更新应用库信息失败！");
        }
        return retDataMap;
    }

    @RequestMapping(value = {"/deletedatapp"}, method = {RequestMethod.POST})
    @ResponseBody
    public Map<String, Object> deleteDatApp(@RequestParam(required = true, value = "appids[]") String[] appids, HttpServletRequest request) {
        Map<String, Object> retDataMap = new HashMap();
        try {
            String curUser = getSession().getAttribute("_currUserNum") == null ? "" :
                    getSession().getAttribute("_currUserNum").toString();
            StringBuilder delmsg = new StringBuilder();
            // delmsg is handed to the service, and whatever it holds afterwards becomes both the
            // log text and the msg sent back, so the client sees the same list of deleted
            // libraries that is logged.
            this.datApplicationService.delete(appids, delmsg);

            String ipAddr = HttpRequestUtils.getRemoteHost(request);
            String logmsg = new StringBuilder("删除表单应用库，已删除库：").append(delmsg.toString()).toString();
            this.sysOptrLogService.create("appact", logmsg, ipAddr, curUser);

            retDataMap.put("success", Boolean.valueOf(true));
            retDataMap.put("msg", delmsg.toString());
        } catch (Exception ex) {
            LOG.error("删除应用库失败！", ex);
            retDataMap.put("success", Boolean.valueOf(false));
            retDataMap.put("msg", "删除应用库失败！");
        }
        return retDataMap;
    }

    @RequestMapping(value = {"/open/{appId}"})
    public String openDatApp(@PathVariable String appId) {
        List<DetDataView> viewList = detDataViewService.listAll(appId);
        // The first view returned for the application is treated as its default. The list must
        // hold at least one view, since get(0) throws on an empty list and nothing here catches
        // it.
        DetDataView defView = viewList.get(0);
        // For appId A1 whose first view is V1 this yields
        // redirect:/console/detview/open/A1/V1.xsp.
        return new StringBuilder("redirect:/console/detview/open/").append(appId).append("/").append(defView.getViewId()).append(".xsp").toString();
    }

    /**
     * 导出应用库
     *
     * @param appId
     * @param request
     * @param response
     * @return
     */
    @RequestMapping("/export")
    public String export(String appId,HttpServletRequest request,HttpServletResponse response){
        try {
            // Working files live under the deployed web root's tmp folder, one subfolder per
            // employee number with colons changed to underscores, so user a:1 writes under
            // tmp/a_1.
            String path = request.getSession().getServletContext().getRealPath("/") + "tmp";
            String userTmp = path + File.separatorChar + getEmployeeNum().replaceAll(":","_");
            // The pattern gives 14 digits, so each export gets its own datApplication_ folder plus
            // a sibling folder with _zip appended.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddhhmmss");
            String nowDate = "datApplication_" + dateFormat.format(new Date());
            String downloadPath = userTmp + File.separatorChar + nowDate;//生成出来的文件路径
            String zipPath = userTmp + File.separatorChar + nowDate + "_zip";//生成导出zip包的路径
            FileUtil.createDir(userTmp);
            FileUtil.createDir(downloadPath);
            FileUtil.createDir(zipPath);
            // appId carries the ids as JSON array text, e.g. ["A1","A2"], parsed with fastjson;
            // malformed text throws and is only logged.
            JSONArray appIds = JSONArray.parseArray(appId);
            //导出文件
            datApplicationService.writeDatApplicationToFile(appIds, downloadPath);
            //导出窗口
            downLoadFile(request, response, downloadPath,zipPath,nowDate,userTmp);

        } catch (Exception e) {
            LOG.error("导出应用库信息异常！",e);
        }
        // The handler took the response as a parameter, so returning null leaves Spring MVC no
        // view to render and the download is the whole reply.
        return null;
    }

    /**
     * 导出为服务应用包
     *
     * @param appId
     * @param request
     * @param response
     * @return
     */
    @RequestMapping("/exportService")
    public String exportService(String appId,HttpServletRequest request,HttpServletResponse response){
        try {
            String path = request.getSession().getServletContext().getRealPath("/") + "tmp";
            String userTmp = path + File.separatorChar + getEmployeeNum().replaceAll(":","_");
            // The folder name is fixed, so repeated service exports by the same user reuse the
            // same smartforms and smartforms_zip folders instead of timestamped ones.
            String nowDate = "smartforms";
            String downloadPath = userTmp + File.separatorChar + nowDate;//生成出来的文件路径
            String zipPath = userTmp + File.separatorChar + nowDate + "_zip";//生成导出zip包的路径
            FileUtil.createDir(userTmp);
            FileUtil.createDir(downloadPath);
            FileUtil.createDir(zipPath);
            JSONArray appIds = JSONArray.parseArray(appId);
            //导出文件
            ServletContext servletContext = request.getServletContext();
            // 获取项目根路径
            String basePath = servletContext.getRealPath("/");
            // Appends a separator when the container's real path lacks one, so /srv/app becomes
            // /srv/app/ before the service joins names onto it.
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            datApplicationService.exportService(appIds, downloadPath, basePath);
            //导出窗口
            downLoadTypeFile(request, response, downloadPath+File.separator,zipPath,nowDate,userTmp, ".war");

        } catch (Exception e) {
            LOG.error("导出为服务应用包时发生异常！",e);
        }
        return null;
    }

    @RequestMapping("/exportAppForm")
    public String exportAppForm(String appId,HttpServletRequest request,HttpServletResponse response){
        try {
            String basePath = request.getSession().getServletContext().getRealPath("/");
            String path = basePath+ "tmp";
            String userTmp = path + File.separatorChar + getEmployeeNum().replaceAll(":","_");
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddhhmmss");
            String nowDate = "appForm_" + dateFormat.format(new Date());
            String downloadPath = userTmp + File.separatorChar + nowDate;//生成出来的文件路径
            String zipPath = userTmp + File.separatorChar + nowDate + "_zip";//生成导出zip包的路径
            FileUtil.createDir(userTmp);
            FileUtil.createDir(downloadPath);
            FileUtil.createDir(zipPath);
            JSONArray appIds = JSONArray.parseArray(appId);

            //导出文件
            datApplicationService.exportAppForm(request,basePath,appIds, downloadPath);
            //导出窗口
            downLoadFile(request, response, downloadPath,zipPath,nowDate,userTmp);

        } catch (Exception e) {
            LOG.error("导出应用库下移动表单信息异常！",e);
        }
        return null;
    }

}
