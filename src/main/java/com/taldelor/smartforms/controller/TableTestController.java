/*
 * Serves two console pages. The index handler puts a localized "name" message into its view and
 * also submits a BPM email notification built from fixed identifiers. The code handler only
 * returns a view name.
 */
package com.taldelor.smartforms.controller;

import com.taldelor.smartforms.service.bpm.BpmEmailNotificationService;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.support.RequestContext;

@Controller
@RequestMapping("/console/testable")
public class TableTestController extends BaseWebController {
    @Autowired
    private BpmEmailNotificationService bpmEmailNotificationService;

    @RequestMapping("/index")
    public ModelAndView index(HttpServletRequest request) throws Exception {
        ModelAndView mav = new ModelAndView();
        RequestContext requestContext = new RequestContext(request);
        // RequestContext resolves the message key against the request's locale, so the view
        // receives text in the user's language.
        mav.addObject("name", requestContext.getMessage("name"));
        mav.setViewName("/portal/testable/test");
        String bpdid = "bpdid:f2b759efe8461a7c:-45515efb:15a7d3dd39e:-7f90";
        String catalogid = "2064.deb16e07-bf92-4af4-b202-9801425298a0";
        String sendto = "docid:6fa83465-5957-401e-b26a-46ece23f16e1";
        String instanceid = "9102";
        // The notification is sent on every request to the index page, before the view is
        // returned, and any exception from the service fails the whole request.
        bpmEmailNotificationService.submitEmailNotification(bpdid,catalogid,sendto,instanceid);
        return mav;
    }

    @RequestMapping("/code")
    public ModelAndView code() throws Exception {
        ModelAndView mav = new ModelAndView();
        mav.setViewName("/portal/codeMirror/index");
        return mav;
    }
}
