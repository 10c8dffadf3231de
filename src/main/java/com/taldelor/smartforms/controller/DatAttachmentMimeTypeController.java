/*
 * Serves the attachment MIME type console under /console/filemime: a page view, a paged list for a
 * grid, and create, update and delete endpoints backed by DatAttachmentMimeTypeService. Each write
 * reads the current user from the _currUserNum session attribute by a String cast. After the
 * service call returns, it records a mimeact entry in the inherited operation log with the client
 * host and replies with a success and msg map. A caught exception becomes success false with a
 * fixed message.
 */
package com.taldelor.smartforms.controller;

import com.taldelor.smartforms.entity.DatAttachmentMimeType;
import com.taldelor.smartforms.service.DatAttachmentMimeTypeService;
import com.taldelor.smartforms.utils.HttpRequestUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 附件MIME类型控制器
 */
@Controller
@RequestMapping(value = {"/console/filemime"})
public class DatAttachmentMimeTypeController extends BaseWebController {

    private static final Logger LOG = LoggerFactory.getLogger(DatAttachmentMimeTypeController.class);

    @Autowired
    private DatAttachmentMimeTypeService datAttachmentMimeTypeService;

    @RequestMapping(value = {"/index"})
    public String index() {
        return "/console/filemime/index";
    }

    @RequestMapping(value = {"/getallmime"})
    @ResponseBody
    public Map<String, Object> getAllDatMime(Integer page, Integer rows) {
        Map<String, Object> retDataMap = new HashMap();

        List<DatAttachmentMimeType> list = new ArrayList<>();
        // The total counts every MIME type with no filter. Rows are paged only when both page and
        // rows are present; otherwise the full list is returned.
        long ttlCount = this.datAttachmentMimeTypeService.countAll(DatAttachmentMimeType.class);
        if(page != null && rows != null) {
            list = this.datAttachmentMimeTypeService.listAll(page.intValue(), rows.intValue());
        } else {
            list = this.datAttachmentMimeTypeService.listAll();
        }

        retDataMap.put("total", Long.valueOf(ttlCount));
        retDataMap.put("rows", list);

        return retDataMap;
    }

    @RequestMapping(value = {"/createdatmime"}, method = {RequestMethod.POST})
    @ResponseBody
    public Map<String, Object> createDatMime(DatAttachmentMimeType datmime, HttpServletRequest request) {
        Map<String, Object> retDataMap = new HashMap();
        try {
            String mimeId = this.datAttachmentMimeTypeService.create(datmime);

            // The attribute is cast rather than converted, so a missing attribute leaves the user
            // null in the log entry, unlike the empty string the application controller uses.
            String curUser = (String)this.getSession().getAttribute("_currUserNum");
            String ipAddr = HttpRequestUtils.getRemoteHost(request);
            String msg = new StringBuilder("添加附件MIME类型，mimeId=").append(mimeId).append("，fileExtName=").append(datmime.getFileExtName()).toString();
            this.sysOptrLogService.create("mimeact", msg, ipAddr, curUser);

            retDataMap.put("success", Boolean.valueOf(true));
            retDataMap.put("msg", "");
        } catch(Exception ex) {
            LOG.error("创建MIME类型失败！", ex);
            retDataMap.put("success", Boolean.valueOf(false));
            retDataMap.put("msg", "创建MIME类型失败！");
        }
        return retDataMap;
    }

    @RequestMapping(value = {"/updatemime"}, method = {RequestMethod.POST})
    @ResponseBody
    public Map<String, Object> updateDatMime(DatAttachmentMimeType datmime, HttpServletRequest request) {
        Map<String, Object> retDataMap = new HashMap();
        try {
            // The service reports an update failure by returning false rather than throwing. That
            // case logs an error without a stack trace and sends the same message an exception
            // would.
            boolean success = this.datAttachmentMimeTypeService.update(datmime);
            if(success) {
                String curUser = (String)this.getSession().getAttribute("_currUserNum");
                String ipAddr = HttpRequestUtils.getRemoteHost(request);
                String msg = new StringBuilder("更新附件MIME类型，mimeId=").append(datmime.getMimeId())
                        .append("，fileExtName=").append(datmime.getFileExtName()).toString();
                this.sysOptrLogService.create("mimeact", msg, ipAddr, curUser);

                retDataMap.put("success", Boolean.valueOf(true));
                retDataMap.put("msg", "");
            } else {
                LOG.error("更新MIME类型失败！");
                retDataMap.put("success", Boolean.valueOf(false));
                retDataMap.put("msg", "更新MIME类型失败！");
            }
        } catch(Exception ex) {
            LOG.error("更新MIME类型失败！", ex);
            retDataMap.put("success", Boolean.valueOf(false));
            retDataMap.put("msg", "更新MIME类型失败！");
        }
        return retDataMap;
    }

    @RequestMapping(value = {"/deletedatmime"}, method = {RequestMethod.POST})
    @ResponseBody
    public Map<String, Object> deleteDatMime(HttpServletRequest request,
                                             @RequestParam(required = true, value = "mimeIds[]") String[] mimeIds) {
        Map<String, Object> retDataMap = new HashMap();
        try {
            String curUser = (String)this.getSession().getAttribute("_currUserNum");
            // strbuf is passed to the service, and its contents afterwards become both the log
            // text and the msg returned, so the client sees what was recorded as deleted.
            StringBuffer strbuf = new StringBuffer();
            this.datAttachmentMimeTypeService.delete(mimeIds, strbuf);

            String ipAddr = HttpRequestUtils.getRemoteHost(request);
            String logmsg= new StringBuilder("删除MIME类型，已删除MIMEI类型包括：").append(strbuf.toString()).toString();
            this.sysOptrLogService.create("mimeact", logmsg, ipAddr, curUser);

            retDataMap.put("success", Boolean.valueOf(true));
            retDataMap.put("msg", strbuf.toString());
        } catch(Exception ex) {
            LOG.error("删除MIME类型失败！", ex);
            retDataMap.put("success", Boolean.valueOf(false));
            retDataMap.put("msg", "删除MIME类型失败！");
        }
        return retDataMap;
    }

}
