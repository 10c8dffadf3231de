/*
 * Implements the BPM instance event callback with two overloads: the request-based one prints its
 * arguments to standard output and returns true, while the cookie-based one does nothing and
 * returns false.
 */
package com.taldelor.smartforms.extproperty;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.cookie.Cookie;
import org.springframework.web.context.WebApplicationContext;

import com.taldelor.smartforms.extproperty.bpm.IBpmInstanceEvent;

public class TestInstanceEvent implements IBpmInstanceEvent {

    @Override
    public boolean execute(WebApplicationContext wac, String documentId, HttpServletRequest request, String instanceId, String taskId) {
        // Calling toString directly means a null wac or request throws NullPointerException.
        // taskId is accepted but never printed.
        System.out.println("wac: " + wac.toString());
        System.out.println("documentId: " + documentId);
        System.out.println("request: " + request.toString());
        System.out.println("instanceId: " + instanceId);
        System.out.println("instance start event...........");
        return true;
    }

    @Override
    public boolean execute(Cookie cookie, String documentId, String instanceId, String taskId) {
      return false;
    }
}
