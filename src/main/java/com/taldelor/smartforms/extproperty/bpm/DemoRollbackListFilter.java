/*
 * Adjusts the list of steps a task may be sent back to. It copies the list, drops the first entry
 * when there is one, loads the document to print its form name, and returns the copy.
 */
package com.taldelor.smartforms.extproperty.bpm;

import com.taldelor.smartforms.entity.DatDocument;
import com.taldelor.smartforms.service.DatDocumentService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;

/**
 * 提供给用户调整退回列表数据
 *
 */
public class DemoRollbackListFilter implements IRollbackListFilter {

	@Override
	public List<Map<String, Object>> execute(String taskId, String documentId,
			List<Map<String, Object>> rollbackList) {
		List<Map<String, Object>> newRollbackList = new ArrayList<Map<String, Object>>();
		// Working on a copy leaves the caller's list unchanged; [A, B, C] becomes [B, C], and an
		// empty list stays empty.
		newRollbackList.addAll(rollbackList);
		//假设需要去掉第一个，默认为上一个节点
		if(newRollbackList.isEmpty() == false){
			newRollbackList.remove(0);
		}
		WebApplicationContext webctx = ContextLoader.getCurrentWebApplicationContext();
		DatDocumentService datDocumentService = webctx.getBean(DatDocumentService.class);
		DatDocument datdoc = datDocumentService.load(documentId);
		System.out.println("formname=" + datdoc.getFormName());
		return newRollbackList;
	}

}
