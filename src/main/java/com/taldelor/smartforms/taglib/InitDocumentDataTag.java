/*
 * JSP tag that, after common initialisation, loads the current document's data map and copies each
 * field into a request attribute for use later in the page.
 */
package com.taldelor.smartforms.taglib;

import com.taldelor.smartforms.exceptions.SmartformsException;
import com.opensymphony.xwork2.util.logging.Logger;
import com.opensymphony.xwork2.util.logging.LoggerFactory;

import java.io.IOException;
import java.util.Map;

import javax.servlet.jsp.JspException;

public class InitDocumentDataTag extends AbstractComponent {  	
    
    private static final Logger logger = LoggerFactory.getLogger(InitDocumentDataTag.class);    
    
    @Override
    public void doTag() throws JspException, IOException {
        // 公共方法，务必调用
        try {
            this.init();
        } catch (SmartformsException e) {
            logger.error("初始化文档数据控件渲染时发生异常！", e);
            // No attributes are set when initialisation fails.
            return;
        }
        Map<String, Object> data = datDocumentService.getDocumentById(documentId);
        // A null map leaves the request unchanged.
        if(data != null) {
        	for(Map.Entry<String, Object> entry : data.entrySet()) {
        		String entryKey = entry.getKey();
        		// Keys with the __dynamicTable__ prefix are skipped, and a copied field overwrites
        		// any existing request attribute with the same name.
        		if(!entryKey.startsWith("__dynamicTable__")) {
        		    request.setAttribute(entryKey, entry.getValue()); 
        		}
        	}
        }
    }
   

}
