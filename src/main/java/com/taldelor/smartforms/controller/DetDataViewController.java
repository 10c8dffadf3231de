/*
 * Serves the console pages and JSON endpoints for the data views of one application library:
 * listing, editing, creating, opening, querying, deleting, exporting and importing them. Handlers
 * hand storage and querying to DetDataViewService, and fill creator and updater display names from
 * OrgEmployeeService where a page shows them. Create, update and delete actions are logged through
 * sysOptrLogService with the caller's remote host. The current user number comes from the session
 * attribute "_currUserNum", or is an empty string when that is absent. Endpoints that change data
 * catch exceptions and answer with "success"/"msg" (or "state" for import), while the grid
 * endpoints return "total" and "rows".
 */
package com.taldelor.smartforms.controller;

import com.alibaba.fastjson.JSONArray;
import com.taldelor.smartforms.entity.DatApplication;
import com.taldelor.smartforms.entity.DetDataView;
import com.taldelor.smartforms.entity.DetViewColumn;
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
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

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
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping(value = "/console/detview")
public class DetDataViewController extends BaseWebController {
    private static final Logger LOG = LoggerFactory.getLogger(DetDataViewController.class);
    @Autowired
    private DatApplicationService datApplicationService;
    @Autowired
    private DetDataViewService detDataViewService;
    @Autowired
    private OrgEmployeeService orgEmployeeService;
    /**
     * 数据视图首页
     * 
     * @param datAppId
     * @return
     */
    @RequestMapping(value = "/index/{datAppId}")
    public ModelAndView index(@PathVariable String datAppId) {
        ModelAndView mav = new ModelAndView("/console/detdataview/index");
        // An unknown application id does not fail the page; the title simply shows an empty
        // application name.
        DatApplication datapp = datApplicationService.load(datAppId);
        String appName = (datapp == null ? "" : datapp.getAppName());
        mav.addObject("appid", datAppId);
        mav.addObject("appname", appName);
        return mav;
    }

    /**
     * 获取当前应用库下的所有视图信息
     * 
     * @param datAppId
     * @param page
     * @param rows
     * 
     * @return
     */
    @RequestMapping(value = "/getviews/{datAppId}")
    @ResponseBody
    public Map<String, Object> getAllView(@PathVariable String datAppId, Integer page, Integer rows) {
        Map<String, Object> retDataMap = new HashMap<String, Object>();
        
        // A missing page becomes 0 and a negative one is made positive, so -3 is requested as page
        // 3; rows is passed on unchecked, even when null.
        if (page == null) {
            page = 0;
        }
        else {
            page = Math.abs(page);
        }
        // The total is counted separately from the page query, so "total" covers the whole library
        // while "rows" holds only the requested slice.
        long ttlCount = detDataViewService.countAll(datAppId);
        retDataMap.put("total", ttlCount);
             
        List<DetDataView> viewList = detDataViewService.listAll(datAppId, page, rows);
        // Each view costs up to two employee lookups, one for the creator and one for the last
        // updater; blank or unknown ids leave the display names unset.
        for (DetDataView tmpView : viewList) {
        	String creator = tmpView.getCreator();
        	
            if (!StringUtils.isBlank(creator)) {
               OrgEmployee emp = orgEmployeeService.getUser(creator);
                if (emp != null) {
                	tmpView.setCreatorName(emp.getEmpName());
                }
            }
              
            String updBy = tmpView.getUpdateBy();
            if (!StringUtils.isBlank(updBy)) {
               OrgEmployee emp = orgEmployeeService.getUser(updBy);
                if (emp != null) {
                	tmpView.setUpdateByName(emp.getEmpName());
                }
            }
        } 

        retDataMap.put("rows", viewList);
        
        return retDataMap;
    }

    /**
     * 应用库视图编辑页面
     * 
     * @param datAppId
     * @param viewId
     * @return
     */
    @RequestMapping(value = "/modify/{datAppId}/{viewId}")
    public ModelAndView modify(@PathVariable String datAppId, @PathVariable String viewId) {
        ModelAndView mav = new ModelAndView("/console/detdataview/edit");
        // The creator and updater names are resolved the same way as in the list, so the edit form
        // shows names rather than employee numbers.
        DetDataView detView = detDataViewService.load(viewId);
         
        String creator = detView.getCreator();
    	
        if (!StringUtils.isBlank(creator)) {
           OrgEmployee emp = orgEmployeeService.getUser(creator);
            if (emp != null) {
            	detView.setCreatorName(emp.getEmpName());
            }
        }
          
        String updBy = detView.getUpdateBy();
        if (!StringUtils.isBlank(updBy)) {
           OrgEmployee emp = orgEmployeeService.getUser(updBy);
            if (emp != null) {
            	detView.setUpdateByName(emp.getEmpName());
            }
        }
        
        mav.addObject("appId", datAppId);
        mav.addObject("detView", detView);

        return mav;
    }
    
    @RequestMapping(value = "/createdetview/{datAppId}", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> createDetView(@PathVariable String datAppId, DetDataView detview,
            HttpServletRequest request) {
        Map<String, Object> retDataMap = new HashMap<String, Object>();
        try {
            // An absent session user is recorded as an empty string rather than rejecting the
            // request.
            String curUser = (getSession().getAttribute("_currUserNum") == null) ? ""
                    : getSession().getAttribute("_currUserNum").toString();
            detview.setCreator(curUser);
            detview.setUpdateBy(curUser);

            // The operation log is written only after create returns, so if logging throws, the
            // response reports failure even though the view already exists.
            String viewid = detDataViewService.create(detview);

            String ipAddr = HttpRequestUtils.getRemoteHost(request);
            String logmsg = new StringBuilder("添加数据视图，viewid=").append(viewid).append("，viewname=")
                    .append(detview.getViewName()).toString();
           sysOptrLogService.create("viewact", logmsg, ipAddr, curUser);

            retDataMap.put("success", true);
            retDataMap.put("msg", "");
        }
        catch (Exception ex) {
            LOG.error("创建数据视图失败！", ex);

            retDataMap.put("success", false);
            retDataMap.put("msg", ex.toString());
        }

        return retDataMap;
    }

    
    @RequestMapping(value = "/updatedetview/{datAppId}", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> updateDetView(@PathVariable String datAppId, DetDataView detview,
            HttpServletRequest request) {
        Map<String, Object> retDataMap = new HashMap<String, Object>();
        try {
            String curUser = (getSession().getAttribute("_currUserNum") == null) ? ""
                    : getSession().getAttribute("_currUserNum").toString();
            // Only the updater is overwritten; the creator field keeps whatever the submitted form
            // carried.
            detview.setUpdateBy(curUser);

            detDataViewService.update(detview);

            String ipAddr = HttpRequestUtils.getRemoteHost(request);
            String logmsg = new StringBuilder("更新数据视图，viewid=").append(detview.getViewId()).append("，viewname=")
                    .append(detview.getViewName()).toString();
           sysOptrLogService.create("viewact", logmsg, ipAddr, curUser);

            retDataMap.put("success", true);
            retDataMap.put("msg", "");
        }
        catch (Exception ex) {
            LOG.error("更新数据视图失败！", ex);

            retDataMap.put("success", false);
            retDataMap.put("msg", ex.toString());
        }

        return retDataMap;
    }

    /**
     * 视图展现界面
     * 
     * @param appId
     * @param viewId
     * @return
     */
    @RequestMapping(value = "/open/{appId}/{viewId}")
    public ModelAndView openView(@PathVariable String appId, @PathVariable String viewId) {
        ModelAndView mav = new ModelAndView("/console/detdataview/open");

        DetDataView detView = detDataViewService.load(viewId);
        // Columns are copied from the set into a list in the set's iteration order, and any column
        // without a width is given "50" before the page renders it.
        Set<DetViewColumn> dbcolumns = detView.getDetViewColumns();
        List<DetViewColumn> columnList = new ArrayList<DetViewColumn>();
        if (!dbcolumns.isEmpty()) {
            for (DetViewColumn tmpcol : dbcolumns) {
                if (StringUtils.isBlank(tmpcol.getColumnWidth())) {
                    tmpcol.setColumnWidth("50");
                }

                columnList.add(tmpcol);
            }
        }

        mav.addObject("viewColumns", columnList);
        mav.addObject("appId", appId);

        // A view without a page size gets "50", which is both shown on the page and used to pick
        // the initial page size below.
        if (StringUtils.isBlank(detView.getPageSize())) {
            detView.setPageSize("50");
        }

        mav.addObject("detView", detView);
        
        String pageSize = detView.getPageSize();
        String viewPageSize = "";
        try {

            if (StringUtils.isBlank(pageSize)) {
                viewPageSize = "50";
            }
            else {
                // The page size may be a comma-separated list of choices; the middle entry becomes
                // the initial size. For "10,20,50" the length is 3, 3/2.0 = 1.5 floors to 1,
                // giving "20"; for "10,20" it is 1.0, again giving "20"; a single value is used as
                // is.
                String pageList[] = pageSize.split(",");
                if (pageList.length == 1) {
                    viewPageSize = pageList[0];
                }
                else if (pageList.length < 0) {
                    viewPageSize = "50";
                }
                else {
                    double midnum = pageList.length/2.0;
                    int inum = (int)Math.floor(midnum);
                    viewPageSize = pageList[inum];
                }
            }
        }
        catch (Exception ex) {
            // Any failure while choosing the size falls back to "50" so the page still opens.
            LOG.error("页面大小计算转换出错！", ex);
            viewPageSize = "50";
        }

        mav.addObject("viewPageSize", viewPageSize);

        return mav;
    }

    /**
     * 获取当前视图的单据数据
     * 
     * @param datAppId
     * @param viewId
     * @param page
     * @param rows
     * 
     * @return
     */
    @RequestMapping(value = "/getviewdata/{datAppId}/{viewId}")
    @ResponseBody
    public Map<String, Object> getViewData(@PathVariable String datAppId, @PathVariable String viewId, Integer page,
            Integer rows, String sort, String order) {
        String curUser = (getSession().getAttribute("_currUserNum") == null) ? ""
                : getSession().getAttribute("_currUserNum").toString();
        // The AtomicLong serves as a holder handed to the query; whatever it contains afterwards
        // is returned as "total", and the holder object itself is put in the map.
        AtomicLong ttlCount = new AtomicLong(0);

        // 查询文档
        List<Map<String, Object>> queryList = null;
        // The sorted query is used only when both the sort column and the direction are non-blank;
        // otherwise the unsorted overload runs.
        if (!StringUtils.isBlank(sort) && !StringUtils.isBlank(order)) {
            queryList = detDataViewService.queryDatDocument(viewId, page, rows, ttlCount, sort, order);
        }
        else {
            queryList = detDataViewService.queryDatDocument(viewId, page, rows, ttlCount);
        }

        Map<String, Object> retDataMap = new HashMap<String, Object>();
        retDataMap.put("total", ttlCount);
        retDataMap.put("rows", queryList);

        return retDataMap;
    }

    /**
     * 删除视图
     * 
     * @param viewIds 待删除的视图id
     * @return
     */
    @RequestMapping(value = "/deleteview/{datappid}", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> deleteView(@PathVariable String datappid,
            @RequestParam(required = true, value = "viewIds[]") String[] viewIds, HttpServletRequest request) {
        Map<String, Object> retDataMap = new HashMap<String, Object>();
        // The service receives this builder, and whatever text it holds after deletion becomes
        // both the operation log entry and the success message.
        StringBuilder delmsg = new StringBuilder();
        String curUser = (getSession().getAttribute("_currUserNum") == null) ? ""
                : getSession().getAttribute("_currUserNum").toString();
        try {
            detDataViewService.delete(viewIds, delmsg);

            String ipAddr = HttpRequestUtils.getRemoteHost(request);
            String logmsg = new StringBuilder("删除视图，已删除视图：").append(delmsg.toString()).toString();
            sysOptrLogService.create("viewact", logmsg, ipAddr, curUser);

            retDataMap.put("success", true);
            retDataMap.put("msg", delmsg.toString());
        }
        catch (Exception ex) {
            LOG.error("删除视图失败！", ex);

            retDataMap.put("success", false);
            retDataMap.put("msg", ex.toString());
        }

        return retDataMap;
    }

    @RequestMapping(value = "/export")
    public String export(HttpServletRequest request, HttpServletResponse response, String viewIds) {
        try {
            JSONArray viewIdObj = JSONArray.parseArray(viewIds);

            // Files are staged under the web root's tmp folder, in a per-employee folder with ':'
            // replaced by '_', as a timestamped folder for the exported files and a sibling "_zip"
            // folder for the archive.
            String path = request.getSession().getServletContext().getRealPath("/") + "tmp";
            FileUtil.createDir(path);
            String userTmp = path + File.separatorChar + getEmployeeNum().replaceAll(":", "_");
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddhhmmss");
            String nowDate = dateFormat.format(new Date());
            String downloadPath = new StringBuilder(userTmp).append(File.separatorChar).append(nowDate).toString();
            String zipPath = new StringBuilder(userTmp).append(File.separatorChar).append(nowDate).append("_zip")
                    .toString();
            FileUtil.createDir(userTmp);
            FileUtil.createDir(downloadPath);
            FileUtil.createDir(zipPath);

            // The viewIds parameter must be a JSON array of view ids; a parse failure lands in the
            // catch and shows the error page.
            detDataViewService.exportDataView(downloadPath, viewIdObj);

            downLoadFile(request, response, downloadPath, zipPath, nowDate, userTmp);
            // The download has already been written to the response, so no view name is returned.
            return null;
        }
        catch (Exception e) {
            LOG.error("应用库视图异常", e);
            // On failure the exception is exposed to the error page as the request attribute
            // "error".
            request.setAttribute("error", e);
            return "/console/error";
        }
    }

    @RequestMapping(value = "/{datappid}/import")
    @ResponseBody
    public Map<String, Object> importZip(@PathVariable String datappid,
            @RequestParam("file") MultipartFile file, HttpServletRequest request)
            throws Exception {
        Map<String, Object> result = new HashMap<String, Object>();
        try {
            // The upload, the request, the current employee number and the target library are all
            // passed to the service; any exception becomes "state" false with its message instead
            // of an error response.
            detDataViewService.importFile(file, request, getEmployeeNum(), datappid);
            result.put("state", true);
        }
        catch (Exception e) {
            result.put("state", false);
            result.put("msg", e.getMessage());
            LOG.error("zip应用库视图文件导入异常", e);
        }
        return result;
    }
}
