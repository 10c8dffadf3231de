/*
 * Spring MVC controller under /console/systemMeta for the system metadata console: it returns page
 * views, answers JSON calls for paged queries, create/update, delete and owner management, and
 * moves metadata in and out as Excel sheets or zip archives. Each endpoint hands its work to
 * DatSystemMetaService, or to DatSystemMetaCataService for zip export and import. JSON replies are
 * maps with a boolean "state" and, on failure, the exception text under "msg". Before create or
 * update calls, the write paths stamp both timestamps with the current time and fill a blank
 * creator or updater with getEmployeeNum().
 */
package com.taldelor.smartforms.controller;

import com.taldelor.smartforms.entity.DatSystemMeta;
import com.taldelor.smartforms.exceptions.SmartformsException;
import com.taldelor.smartforms.service.DatSystemMetaCataService;
import com.taldelor.smartforms.service.DatSystemMetaService;
import com.taldelor.smartforms.utils.ExcelUtils;
import com.taldelor.smartforms.utils.FileUtil;

import java.io.File;
import java.io.InputStream;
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
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.ModelAndView;

/**
 * 〈p〉系统元数据-前端控制层〈/p〉
 * @Title: DatSystemMetaController
 * @ProjectName smartforms
 */
@Controller
@RequestMapping(value = "/console/systemMeta")
public class DatSystemMetaController extends BaseWebController {

    private static final Logger LOGGER = LoggerFactory.getLogger(DatSystemMetaController.class);

    @Autowired
    private DatSystemMetaService systemMetaService;
    @Autowired
    private DatSystemMetaCataService datSystemMetaCataService;


    @RequestMapping(value = "/index")
    public String index() {
        return "/console/datSystemMeta/index";
    }

    /**
     * Reads the uploaded sheet into rows of cells, lets the service turn those rows into entities
     * for importMetaCataId, then stamps and creates each entity in turn. Any exception, including
     * one thrown partway through the loop, is caught and reported as state false with the
     * exception message.
     */
    @RequestMapping(value = "/import")
    @ResponseBody
    public Map<String, Object> excelImport(MultipartFile file, String importMetaCataId) {
        Map<String, Object> results = new HashMap<>();
        try {
            // 获取文件类型.xlsx或xls
            String type = file.getOriginalFilename().substring(file.getOriginalFilename().indexOf(".") + 1);
            InputStream excel = file.getInputStream();
            // 获取excel数据
            List<List<Object>> excelData = ExcelUtils.readExcel(excel, type);
            List<DatSystemMeta> metas = systemMetaService.excelImport(excelData, importMetaCataId);
            // A single timestamp is taken before the loop, so every entity in one import has the
            // same create and update time.
            Timestamp timestamp = new Timestamp(System.currentTimeMillis());
            for (DatSystemMeta datSystemMeta : metas) {
                datSystemMeta.setUpdateTime(timestamp);
                datSystemMeta.setCreateTime(timestamp);
                // Only a blank creator or updater is filled in, so a value the service already set
                // on the entity is kept.
                if (StringUtils.isBlank(datSystemMeta.getCreator())) {
                    datSystemMeta.setCreator(getEmployeeNum());
                }
                if (StringUtils.isBlank(datSystemMeta.getUpdateBy())) {
                    datSystemMeta.setUpdateBy(getEmployeeNum());
                }
                // 创建系统元数据
                systemMetaService.create(datSystemMeta);
            }
            results.put("state", true);
            // The count is the size of the list the service returned; with 3 entities the message
            // reads "成功导入3条数据".
            results.put("msg", "成功导入" + metas.size() + "条数据");
            return results;
        } catch (Exception e) {
            results.put("state", false);
            results.put("msg", "导入出错：" + e.getMessage());
            LOGGER.error("导入文件时出错：", e);
        }
        // Reached only after the catch block, because the success path returns inside the try.
        return results;
    }

    /**
     * Streams the selected rows to the response as an Excel file; on failure the error is only
     * logged, so the client gets no error body.
     */
    @RequestMapping(value = "/export", method = RequestMethod.GET)
    public void excelExport(@RequestParam("metaIds[]") List<String> metaIds, String metaCataId,
                            HttpServletResponse response, HttpServletRequest request) {
        try {
            List<List<String>> data = systemMetaService.excelExportData(metaIds, metaCataId);

            // Ten header cells, in the order id, name, value, category id, create time, creator,
            // update time, updater, description and extension.
            String[] titles = new String[]{"元数据id", "元数据名称", "元数据值", "元数据分类id", "创建时间", "创建人", "更新时间",
                    "更新人", "元数据描述", "元数据扩展"};

            ExcelUtils.exportExcel(titles, "系统元数据", "系统元数据表格", data, response, request);
        } catch (Exception e) {
            LOGGER.error("导出文件时出错：", e);
        }
    }

    /**
     * Opens the metadata list page for one category, passing the category id and name through to
     * the view unchanged.
     */
    @RequestMapping(value = "/getSystemMetas")
    public ModelAndView getSystemMetas(String metaCataId, String cataName) {
        ModelAndView modelAndView = new ModelAndView();
        modelAndView.setViewName("/console/datSystemMeta/systemMeta");
        modelAndView.addObject("metaCataId", metaCataId);
        modelAndView.addObject("cataName", cataName);

        return modelAndView;
    }

    /**
     * The service builds the whole paging reply and it is returned as is; only SmartformsException
     * is caught here, and then the empty map made above is filled with the error.
     */
    @RequestMapping(value = "/findByPage")
    @ResponseBody
    public Map<String, Object> findByPage(Integer page, Integer rows, String metaName, String metaCataId) {
        Map<String, Object> results = new HashMap<>();
        try {
            results = systemMetaService.findByPage(page, rows, metaName, metaCataId, getEmployeeNum());
        } catch (SmartformsException e) {
            LOGGER.error("获取系统元数据分页信息时出现错误：", e);
            results.put("state", false);
            results.put("msg", e.getMessage());
        }
        return results;
    }

    /**
     * A blank metaId selects create and any other value selects update; both timestamps are set to
     * now on either path before the service call.
     */
    @RequestMapping(value = "/createOrUpdate")
    @ResponseBody
    public Map<String, Object> createOrUpdate(DatSystemMeta systemMeta) {
        Map<String, Object> results = new HashMap<>();

        try {
            Timestamp timestamp = new Timestamp(System.currentTimeMillis());
            systemMeta.setUpdateTime(timestamp);
            systemMeta.setCreateTime(timestamp);
            if (StringUtils.isBlank(systemMeta.getCreator())) {
                systemMeta.setCreator(getEmployeeNum());
            }
            if (StringUtils.isBlank(systemMeta.getUpdateBy())) {
                systemMeta.setUpdateBy(getEmployeeNum());
            }
            if (StringUtils.isBlank(systemMeta.getMetaId())) {
                systemMetaService.create(systemMeta);
            } else {
                systemMetaService.update(systemMeta);
            }
            results.put("state", true);
        } catch (SmartformsException e) {
            LOGGER.error("新建或更新系统元数据时出现错误：", e);

            results.put("state", false);
            results.put("msg", e.getMessage());
        }
        return results;
    }

    /**
     * The ids are bound from the repeated "metaIds[]" request parameter and passed as one list to
     * the service.
     */
    @RequestMapping(value = "/delete")
    @ResponseBody
    public Map<String, Object> delete(@RequestParam(value = "metaIds[]") List<String> metaIds, HttpServletRequest request) {
        Map<String, Object> results = new HashMap<>();

        try {
            systemMetaService.delete(metaIds);
            results.put("state", true);
        } catch (SmartformsException e) {
            LOGGER.error("删除系统元数据时出现错误：", e);

            results.put("state", false);
            results.put("msg", e.getMessage());
        }
        return results;
    }


    /**
     * Opens the owner-management page for a category; the "edit" flag shown to the page is the
     * result of verification for this category and the current employee.
     */
    @RequestMapping(value = "/getOwnerSystemMetas")
    public ModelAndView getOwnerSystemMetas(String metaCataId, String cataName) {
        ModelAndView modelAndView = new ModelAndView();
        modelAndView.setViewName("/console/datSystemMeta/ownerSystemMeta");
        modelAndView.addObject("metaCataId", metaCataId);
        modelAndView.addObject("cataName", cataName);
        boolean edit = systemMetaService.verification(metaCataId, getEmployeeNum());
        modelAndView.addObject("edit", edit);
        return modelAndView;
    }

    /**
     * Passes the current employee together with the submitted people and role values and the
     * category id to the service in one call.
     */
    @RequestMapping(value = "/createOrUpdateOwner")
    @ResponseBody
    public Map<String, Object> createOrUpdateOwner(String owners_people_value_num, String
            owners_role_value_num, String metaCataId) {
        Map<String, Object> results = new HashMap<>();

        try {
            systemMetaService.createOrUpdateOwner(getEmployeeNum(), owners_people_value_num, owners_role_value_num, metaCataId);
            results.put("state", true);
        } catch (SmartformsException e) {
            LOGGER.error("新建或更新系统元数据管理员时出现错误：", e);

            results.put("state", false);
            results.put("msg", e.getMessage());
        }
        return results;
    }

    /**
     * The service's map becomes the reply and "state" true is added to it; if the service throws,
     * the reply is the empty map made above, filled with state false and the message.
     */
    @RequestMapping(value = "/getOwnersData")
    @ResponseBody
    public Map<String, Object> getOwnersData(String cataId) {
        Map<String, Object> results = new HashMap<>();
        try {
            results = systemMetaService.getOwnersData(cataId);
            results.put("state", true);
        } catch (Exception e) {
            LOGGER.error("获取已授权的系统元数据时出现错误：", e);
            results.put("state", false);
            results.put("msg", e.getMessage());
        }
        return results;
    }

    /**
     * Same reply handling as findByPage, but the service call is ownerFindByPage with the current
     * employee.
     */
    @RequestMapping(value = "/ownerFindByPage")
    @ResponseBody
    public Map<String, Object> ownerFindByPage(Integer page, Integer rows, String metaName, String metaCataId) {
        Map<String, Object> results = new HashMap<>();
        try {
            results = systemMetaService.ownerFindByPage(page, rows, metaName, metaCataId, getEmployeeNum());
        } catch (SmartformsException e) {
            LOGGER.error("获取已授权的系统元数据分页信息时出现错误：", e);
            results.put("state", false);
            results.put("msg", e.getMessage());
        }
        return results;
    }


    @RequestMapping(value = "/ownerIndex")
    public String ownerIndex() {
        return "/console/datSystemMeta/ownerIndex";
    }

    /**
     * Builds a per-user work area under the web root's "tmp" folder, lets the category service
     * write the export files into a timestamped folder, then downLoadFile sends the result using
     * that folder and a sibling "_zip" folder. Returning null means no view is rendered after the
     * response has been written; any failure instead shows the error view with the exception
     * stored as the "error" request attribute.
     */
    @RequestMapping(value = "/export")
    public String export(HttpServletRequest request, HttpServletResponse response,
                         @RequestParam Map<String, Object> exportData) {
        try {
            String path = request.getSession().getServletContext().getRealPath("/") + "tmp";
            FileUtil.createDir(path);
            // 导出临时文件路径根据用户不同生成不同的文件夹
            String userTmp = path + File.separatorChar + getEmployeeNum().replaceAll(":", "_");
            // The 14-digit pattern names both this export's file folder and its zip folder,
            // keeping separate exports by one user apart when they run at different seconds.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddhhmmss");
            String nowDate = dateFormat.format(new Date());
            // 生成导出文件路径
            String downloadPath = userTmp + File.separatorChar + nowDate;
            // 生成zip文件路径
            String zipPath = userTmp + File.separatorChar + nowDate + "_zip";
            // 初始化文件
            FileUtil.createDir(userTmp);
            // Both folders are created before the service writes into downloadPath and before
            // downLoadFile uses zipPath.
            FileUtil.createDir(downloadPath);
            FileUtil.createDir(zipPath);
            datSystemMetaCataService.export(downloadPath, exportData);
            // Receives both folders, the timestamp and the user folder, and writes the download to
            // the response.
            downLoadFile(request, response, downloadPath, zipPath, nowDate, userTmp);
            return null;
        } catch (Exception e) {
            LOGGER.error("导出元数据异常", e);
            request.setAttribute("error", e);
            return "/console/error";
        }
    }

    /**
     * zip 导入系统元数据
     *
     * @param request
     * @param file    导入的文件
     * @throws Exception
     */
    @ResponseBody
    @RequestMapping("/importSysMeta")
    public Map<String, Object> importSysMeta(@RequestParam(value = "zipFile") MultipartFile file,
                                             HttpServletRequest request) throws Exception {
        // The archive, the request and the current employee go to the category service, which does
        // the unpacking and saving; any exception from it is caught and its message returned with
        // state false.
        Map<String, Object> result = new HashMap<>();
        try {
            datSystemMetaCataService.saveImportFile(file, request, getEmployeeNum());
            result.put("state", true);
            result.put("msg", "导入成功");
        } catch (Exception e) {
            result.put("state", false);
            result.put("msg", e.getMessage());
            LOGGER.error("zip导入元数据导入异常", e);
        }
        return result;
    }
}
