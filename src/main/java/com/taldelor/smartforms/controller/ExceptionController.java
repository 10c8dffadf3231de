/*
 * Serves the console error pages: a plain 403 view, and a 500 view that HTML-escapes the optional
 * errorMsg parameter and shows it as "error".
 */
package com.taldelor.smartforms.controller;

import java.util.Map;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.util.HtmlUtils;

@Controller
@RequestMapping(value = "/console/error")
public class ExceptionController {
	
	@RequestMapping("/403")
    public String index(Map<String, Object> map) {
        return "/console/403";
    }
	
	@RequestMapping("/500")
    public ModelAndView error(String errorMsg) {
		ModelAndView mav = new ModelAndView("/console/error");
		errorMsg = (errorMsg == null ? "":errorMsg);
		// Escaping runs before the newline swap, so the added <br/> tags stay as markup while the
		// message's own markup shows as text; for example "a<b\nc" becomes "a&lt;b<br/>c".
		errorMsg = HtmlUtils.htmlEscape(errorMsg).replace("\n", "<br/>");
		mav.addObject("error", errorMsg);
        return mav;
    }
	
}
