/*
 * Appends a "ticket" query parameter to a target URL, then either renders the index view with it
 * or redirects to it. Each endpoint makes its ticket differently: an employee number encrypted
 * under a per-day key, a one-time ticket from TicketUtil, a platform ticket from the service
 * layer, or a JWT subject held in the session. Failures switch to the error view or come back as a
 * false state in a map.
 */
package com.taldelor.smartforms.controller;

import com.taldelor.smartforms.service.DatDocumentRightService;
import com.taldelor.smartforms.service.ThirdPartyJumpService;
import com.taldelor.smartforms.utils.AESUtil;
import com.taldelor.smartforms.utils.TicketUtil;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * 第三方跳转
 */
@Controller
@RequestMapping("/console/thirdParty")
public class ThirdPartyJumpController extends BaseWebController {
    private static final Logger LOG = LoggerFactory.getLogger(ThirdPartyJumpController.class);

    @Autowired
    private ThirdPartyJumpService thirdPartyJumpService;

    @Autowired
    private DatDocumentRightService datDocumentRightService;

    @RequestMapping("/index")
    public ModelAndView openForm(String service) throws Exception {
        ModelAndView mav = new ModelAndView();
        mav.setViewName("/console/thirdPartyJump/index");
        try {
            // The key is the date doubled and cut to 16 characters, "yyyy-MM-dd" plus "yyyy-", so
            // it changes daily in the server's default time zone.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String date = dateFormat.format(new Date());
            date = date + date;
            date = date.substring(0, 16);
            String empId = getEmployeeNum();
            empId = AESUtil.encrypt(empId, date);
            // Encoding lets the encrypted text travel as one query value even if it holds reserved
            // URL characters.
            empId = URLEncoder.encode(empId, "utf-8");
            if (service != null) {
                // "/a?x=1" becomes "/a?x=1&ticket=..." and "/a" becomes "/a?ticket=..."; a null
                // service reaches the view unchanged.
                if (service.contains("?")) {
                    service += "&ticket=" + empId;
                } else {
                    service += "?ticket=" + empId;
                }
            }
            mav.addObject("service", service);
        } catch (Exception e) {
            LOG.error("渲染表单页面失败！", e);
            mav.addObject("error", "渲染表单页面失败！<br>" + e.getMessage());
            mav.setViewName("/console/error");
        }
        return mav;
    }

    /**
     * 获取平台ticket
     */
    @RequestMapping("/getPlatformTicket")
    @ResponseBody
    public Map<String, Object> getPlatformTicket() {
        // The body is either state true with the ticket, or state false with the exception
        // message.
        Map<String, Object> results = new HashMap<>();
        try {
            String ticket = thirdPartyJumpService.platformTicket();
            results.put("state", true);
            results.put("ticket", ticket);
        } catch (Exception e) {
            results.put("state", false);
            results.put("msg", e.getMessage());
            LOG.error("获取平台ticket异常", e);
        }
        return results;
    }

    @RequestMapping("/special/permissions")
    public String specialPermissions(HttpServletRequest request, String service, RedirectAttributes attr) throws Exception {
        boolean approved = true; // 默认是允许阅读 如果 不允许 改为 false
        // With approved set to true, the error view below is reached only when service is null.
        if (service!=null && approved) {

            String ticket = TicketUtil.getOneTimePartialTicket(getEmployeeNum());
            if (service.contains("?")) {
                service += "&ticket=" + ticket;
            } else {
                service += "?ticket=" + ticket;
            }
            return "redirect:" + service;
        }
        request.setAttribute("error", "您无权限阅读");
        return "/console/error";
    }

    @RequestMapping("/opendocument/{appId}/{documentId}")
    public String specialOpendocument(HttpServletRequest request, @PathVariable(value = "appId") String appId, @PathVariable(value = "documentId") String documentId, RedirectAttributes attr) throws Exception {

        // The current employee fills both the first and third arguments; if saving throws, no
        // ticket is made and no redirect is issued.
        datDocumentRightService.saveNextOwnersRight(getEmployeeNum(), documentId, getEmployeeNum());

        String ticket = TicketUtil.getOneTimeFullTicket();
        // The path already holds "?mode=edit", so the ticket is joined with "&" without the check
        // used elsewhere.
        String service = "/console/template/engine/opendocument/" + appId + "/" + documentId + ".xsp?mode=edit";
        service += "&ticket=" + ticket;
        return "redirect:" + service;
    }


    /**
     * 跳转jwt session
     *
     * @param service 跳转地址
     */
    @RequestMapping(value = "/redirectByJwt")
    public ModelAndView redirectByJwt(String service) throws Exception {
        ModelAndView mav = new ModelAndView();
        mav.setViewName("/console/thirdPartyJump/index");
        try {
            // Without this session attribute jwt is null, and string concatenation appends the
            // text "null" as the ticket.
            String jwt = (String) getSession().getAttribute("_smart_jwtSubject");
            if (service != null) {
                if (service.contains("?")) {
                    service += "&ticket=" + jwt;
                } else {
                    service += "?ticket=" + jwt;
                }
            }
            mav.addObject("service", service);
        } catch (Exception e) {
            LOG.error("渲染表单页面失败！", e);
            mav.addObject("error", "渲染表单页面失败！<br>" + e.getMessage());
            mav.setViewName("/console/error");
        }
        return mav;

    }

}
