/*
 * Serves the console pages and JSON endpoints for managing BPM process snapshots: paging, create
 * or update, delete, activity-metadata and diagram sync, admin checks, copying, and zip export and
 * import. Most JSON endpoints share one shape. They start with an empty map and delegate to
 * BpmProcessSnapshotService. On success they put state true; if the service throws, they log the
 * exception and put state false with its message. Paging, save and delete also write an audit
 * entry through writeLog after the work, whether it succeeded or not. The current user's number
 * from getEmployeeNum is stamped onto saved entities and handed to the service for admin paging,
 * copy and import.
 */
package com.taldelor.smartforms.controller.bpm;

import com.alibaba.fastjson.JSON;
import com.taldelor.smartforms.controller.BaseWebController;
import com.taldelor.smartforms.entity.bpm.BpmProcessSnapshot;
import com.taldelor.smartforms.service.bpm.BpmProcessSnapshotService;
import com.taldelor.smartforms.service.bpm.ProcessDiagramService;
import com.taldelor.smartforms.utils.FileUtil;

import java.io.File;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.ModelAndView;

/**
 * writeLog with three arguments and getEmployeeNum are not declared here, so they come from
 * BaseWebController; getEmployeeNum is the source of every user identity this controller uses.
 */
@Controller
@RequestMapping("/console/bpm/processSnapshot")
public class BpmProcessSnapshotController extends BaseWebController {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(BpmProcessSnapshotController.class);

    @Autowired
    private BpmProcessSnapshotService bpmProcessSnapshotService;

    @Autowired
    private ProcessDiagramService processDiagramService;

    @RequestMapping("/index")
    public String index(HttpServletRequest request, Model model) {
        writeLog(request, "进入流程快照管理界面");
        // The page always gets the Chinese message bundle name, whatever the request locale.
        model.addAttribute("defaultLanguage", "messages_zh_CN");
        return "/console/bpm/processSnapshot/index";
    }

    @RequestMapping("/admin/index")
    public String adminIndex(HttpServletRequest request) {
        writeLog(request, "进入流程快照管理界面");
        return "/console/bpm/processSnapshot/admin/index";
    }

    @RequestMapping("/findByPage")
    @ResponseBody
    public Map<String, Object> findByPage(Integer page, Integer rows, String snapshotName, HttpServletRequest request, String workflowCode, String bpdName, String cataName) {
        // This map is returned only when the service throws; on success it is replaced by the
        // service's own map, returned as-is with no state flag added here.
        Map<String, Object> results = new HashMap<String, Object>();
        try {
            results = bpmProcessSnapshotService.findByPage(page, rows, snapshotName, workflowCode, bpdName, cataName);
        } catch (Exception e) {
            LOGGER.error("分页获取流程快照信息时发生异常！", e);
            results.put("state", false);
            results.put("msg", e.getMessage());
        }
        // Only page, rows and snapshotName are recorded; the workflowCode, bpdName and cataName
        // filters do not appear in the audit text.
        writeLog(request,
                new StringBuilder()
                        .append("分页获取流程快照信息:")
                        .append("page=")
                        .append(page)
                        .append(",")
                        .append("rows=")
                        .append(rows)
                        .append(",")
                        .append("snapshotName=")
                        .append(snapshotName).toString());
        return results;
    }

    @RequestMapping("/processAdmin")
    @ResponseBody
    public Map<String, Object> processAdmin(Integer page, Integer rows, String snapshotName, HttpServletRequest request) {
        Map<String, Object> results = new HashMap<String, Object>();
        try {
            // Takes the current employee number in place of the workflow, BPD and category filters
            // that findByPage passes.
            results = bpmProcessSnapshotService.processAdmin(page, rows, snapshotName, getEmployeeNum());
        } catch (Exception e) {
            LOGGER.error("分页获取流程快照信息时发生异常！", e);
            results.put("state", false);
            results.put("msg", e.getMessage());
        }
        writeLog(request,
                new StringBuilder()
                        .append("分页获取流程快照信息:")
                        .append("page=")
                        .append(page)
                        .append(",")
                        .append("rows=")
                        .append(rows)
                        .append(",")
                        .append("snapshotName=")
                        .append(snapshotName).toString());
        return results;
    }


    @RequestMapping("/createOrUpdate")
    @ResponseBody
    public Map<String, Object> saveOrUpdate(BpmProcessSnapshot bpmProcessSnapshot, HttpServletRequest request) {
        Map<String, Object> results = new HashMap<String, Object>();
        try {
            // Both timestamps get the current time and both user fields get the caller before
            // branching, so create and update receive an entity stamped the same way.
            bpmProcessSnapshot.setUpdateTime(new Timestamp(System.currentTimeMillis()));
            bpmProcessSnapshot.setCreateTime(new Timestamp(System.currentTimeMillis()));
            bpmProcessSnapshot.setCreator(getEmployeeNum());
            bpmProcessSnapshot.setUpdateBy(getEmployeeNum());
            // A null, empty or whitespace-only snapshotId means a new record; for example " " goes
            // to create, and "abc" goes to update.
            if (StringUtils.isBlank(bpmProcessSnapshot.getSnapshotId())) {
                bpmProcessSnapshotService.create(bpmProcessSnapshot);
            } else {
                bpmProcessSnapshotService.update(bpmProcessSnapshot);
            }
            results.put("state", true);
        } catch (Exception e) {
            LOGGER.error("创建或更新流程快照信息发生异常！", e);
            results.put("state", false);
            results.put("msg", e.getMessage());
        }
        // Logged after the save, so the JSON includes the stamps set above; it is written on
        // failure too.
        writeLog(request,
                new StringBuilder()
                        .append("创建或更新流程快照信息:")
                        .append("bpmProcessSnapshot=")
                        .append(JSON.toJSONString(bpmProcessSnapshot)).toString());
        return results;
    }

    @RequestMapping("/delete")
    @ResponseBody
    public Map<String, Object> delete(@RequestParam("snapshotIds[]") List<String> snapshotIds, HttpServletRequest request) {
        Map<String, Object> results = new HashMap<String, Object>();
        try {
            bpmProcessSnapshotService.delete(snapshotIds);
            results.put("state", true);
        } catch (Exception e) {
            LOGGER.error("批量删除流程快照信息发生异常！", e);
            results.put("state", false);
            results.put("msg", e.getMessage());
        }
        writeLog(request,
                new StringBuilder()
                        .append("删除流程快照信息:")
                        .append("snapshotIds=")
                        .append(JSON.toJSONString(snapshotIds)).toString());
        return results;
    }

    @RequestMapping("/sysncActivityMeta")
    @ResponseBody
    public Map<String, Object> sysncActivityMeta(@RequestParam("snapshotIds[]") List<String> snapshotIds, HttpServletRequest request) {
        Map<String, Object> results = new HashMap<String, Object>();
        try {
            // The request itself is passed on to the service; unlike save and delete, no audit
            // entry is written here.
            bpmProcessSnapshotService.startSysncActivityMeta(request, snapshotIds);
            results.put("state", true);
        } catch (Exception e) {
            LOGGER.error("同步BPM环节信息时发生异常！", e);
            results.put("state", false);
            results.put("msg", e.getMessage());
        }
        return results;
    }

    @RequestMapping("/syncVisualProcessModel")
    @ResponseBody
    public Map<String, Object> syncVisualProcessModel(@RequestParam("snapshotIds[]") List<String> snapshotIds, HttpServletRequest request) {
        Map<String, Object> results = new HashMap<String, Object>();
        try {
            // Existing diagrams are removed one snapshot at a time before the whole list is
            // regenerated in one call; ids with no snapshot or a blank stored id are skipped here
            // but still passed to saveVisualProcessModel. If a later lookup or the save throws,
            // diagrams already deleted are not restored by this method.
            for (String snapshotId : snapshotIds) {
                BpmProcessSnapshot snapshot = bpmProcessSnapshotService.getSnapshotById(snapshotId);
                if (snapshot != null && StringUtils.isNotBlank(snapshot.getSnapshotId())) {
                    // 先删除快照已有的流程图
                    processDiagramService.deleteAllDiagram(snapshot);
                }
            }
            bpmProcessSnapshotService.saveVisualProcessModel(request, snapshotIds);
            results.put("state", true);
        } catch (Exception e) {
            LOGGER.error("同步快照流程图时发生异常！", e);
            results.put("state", false);
            results.put("msg", e.getMessage());
        }
        return results;
    }

    @RequestMapping("/workflow/isAdmin")
    @ResponseBody
    public Map<String, Object> isWorkflowAdmin(String workflowCode, String empId, String snapshotBpdId) {
        Map<String, Object> results = new HashMap<String, Object>();
        try {
            boolean isAdmin = bpmProcessSnapshotService.isWorkflowAdmin(workflowCode, empId, snapshotBpdId);
            results.put("state", true);
            // The queried empId is echoed back next to the isAdmin flag.
            results.put("empId", empId);
            results.put("isAdmin", isAdmin);
        } catch (Exception e) {
            LOGGER.error("判断是否流程管理时发生异常！", e);
            results.put("state", false);
            results.put("msg", e.getMessage());
        }
        return results;
    }

    @RequestMapping("/copy")
    @ResponseBody
    public Map<String, Object> copy(String sourceSnapshotId, String targetSnapshotBpdId) {
        Map<String, Object> results = new HashMap<String, Object>();
        try {
            // Only the target BPD id is checked here; a blank sourceSnapshotId goes on to the
            // service.
            if (StringUtils.isBlank(targetSnapshotBpdId)) {
                results.put("state", false);
                results.put("msg", "快照 BPD ID 不能为空");
            } else {
                bpmProcessSnapshotService.saveCopySnapshot(sourceSnapshotId, targetSnapshotBpdId, getEmployeeNum());
                results.put("state", true);
            }
        } catch (Exception e) {
            LOGGER.error("判断是否流程管理时发生异常！", e);
            results.put("state", false);
            results.put("msg", e.getMessage());
        }
        return results;
    }

    /**
     * Fixes the module tag to "procsnapshot" so every audit entry from this controller is grouped
     * under it.
     */
    public void writeLog(HttpServletRequest request, String logmsg) {
        writeLog(request, "procsnapshot", logmsg);
    }

    @Deprecated
    public ModelAndView showSnapshot(String branchId, Boolean namedSnapshot, Integer snapshotNum) {
        ModelAndView mav = new ModelAndView();
        mav.setViewName("/console/bpm/processSnapshot/showSnapshotBpd");
        return mav;
    }

    @RequestMapping("/export")
    public String export(HttpServletRequest request, HttpServletResponse response, String snapshotId) {
        try {
            //临时文件夹路径
            String path = request.getSession().getServletContext().getRealPath("/") + "tmp";
            FileUtil.createDir(path);
            // Colons in the employee number become underscores, e.g. "ad:1234" gives folder
            // "ad_1234", because some file systems reject colons in names.
            String userTmp = path + File.separatorChar + getEmployeeNum().replaceAll(":", "_");
            // The second-resolution stamp gives each export its own folder names inside the user's
            // folder.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddhhmmss");
            String nowDate = "processSnapshot_" + dateFormat.format(new Date());
            //文件夹路径
            String downloadPath = userTmp + File.separatorChar + nowDate;
            String zipPath = userTmp + File.separatorChar + nowDate + "_zip";
            // Parents are created before children, so tmp, the user folder, then the two export
            // folders exist in that order.
            FileUtil.createDir(userTmp);
            FileUtil.createDir(downloadPath);
            FileUtil.createDir(zipPath);
            //生成导出的快照文件
            bpmProcessSnapshotService.export(downloadPath, snapshotId);
            //以zip方式下载
            downLoadFile(request, response, downloadPath, zipPath, nowDate, userTmp);
        } catch (Exception e) {
            LOGGER.error("导出流程快照信息异常", e);
            request.setAttribute("error", e);
            return "/console/error";
        }
        // On success the download is written straight to the response by downLoadFile; only the
        // failure path names a view, /console/error, with the exception under the request
        // attribute "error".
        return null;
    }

    @RequestMapping("/importSnapshot")
    @ResponseBody
    public Map<String, Object> importSnapshot(
            @RequestParam("file") MultipartFile file,
            HttpServletRequest request) throws Exception {
        Map<String, Object> result = new HashMap<String, Object>();
        try {
            // The uploaded file, the request and the caller's employee number go to the service;
            // any exception becomes state false with its message.
            bpmProcessSnapshotService.saveImportFile(file, request, getEmployeeNum());
            result.put("state", true);
        } catch (Exception e) {
            result.put("state", false);
            result.put("msg", e.getMessage());
            LOGGER.error("zip导入流程快照文件导入异常", e);
        }
        return result;
    }
}
