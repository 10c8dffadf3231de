/*
 * Runs before a workflow task is committed. The request-based overload prints the document,
 * instance and task ids, then loads the document through the passed-in Spring context and prints
 * its XML data if found. It returns true either way. The cookie-based overload does nothing and
 * returns false.
 */
package com.taldelor.smartforms.extproperty.bpm;

import com.taldelor.smartforms.entity.DatDocument;
import com.taldelor.smartforms.service.DatDocumentService;
import com.taldelor.smartforms.utils.XmlDataUtils;

import java.text.MessageFormat;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.cookie.Cookie;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

/**
 * 流程提交之前扩展事件
 */
public class DemoCommitTaskEvent implements IBpmInstanceEvent {
	private static final Logger LOG = LoggerFactory.getLogger(DemoCEORoutingRule.class);

	@Override
	public boolean execute(WebApplicationContext wac, String documentId,
			HttpServletRequest request, String instanceId, String taskId) {
		System.out.println("触发了流程任务提交事件(DemoCommitTaskEvent)！");
		
		//请求参数
		String outfmt = "documentId={0}, instanceId={1}, taskId={2}";
		// The three ids fill {0}, {1} and {2} in order, giving for example documentId=d1,
		// instanceId=i1, taskId=t1.
		System.out.println(MessageFormat.format(outfmt, documentId, instanceId, taskId));
		
		DatDocumentService datDocumentService = wac.getBean(DatDocumentService.class);
		DatDocument datdoc = datDocumentService.load(documentId);
		if(datdoc != null) {
			System.out.println(XmlDataUtils.toString(datdoc.getDocumentData()));
		}
		
		return true;
	}

	@Override
	public boolean execute(Cookie cookie, String documentId, String instanceId, String taskId) {
		return false;
	}

}
