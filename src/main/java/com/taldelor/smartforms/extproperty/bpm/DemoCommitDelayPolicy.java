/*
 * Gives the number of minutes a task commit should be delayed for a document and task. It loads
 * the document and the task records through services from the current Spring web context, prints
 * the form name and task count, then returns 5.
 */
package com.taldelor.smartforms.extproperty.bpm;

import com.taldelor.smartforms.entity.DatDocument;
import com.taldelor.smartforms.entity.bpm.BpmTaskInfo;
import com.taldelor.smartforms.service.DatDocumentService;
import com.taldelor.smartforms.service.bpm.BpmTaskInfoService;

import java.util.List;

import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;

public class DemoCommitDelayPolicy implements ICommitTaskDelayPolicy {

	@Override
	public Integer execute(String documentId, String taskId) {
		// Zero means no delay; the fixed value below replaces it before return.
		Integer delayMins = new Integer(0); //默认为0，不延迟
		//提交任务之前，根据流程信息、表单数据等判断处理任务需要延迟的分钟数
		//以下是测试代码
		WebApplicationContext webctx = ContextLoader.getCurrentWebApplicationContext();
		
		DatDocumentService datDocumentService = webctx.getBean(DatDocumentService.class);
		DatDocument datdoc = datDocumentService.load(documentId);
		System.out.println("formname=" + datdoc.getFormName());
		
		BpmTaskInfoService bpmTaskInfoService = webctx.getBean(BpmTaskInfoService.class);
		List<BpmTaskInfo> tasks = bpmTaskInfoService.getTaskInfoByTaskId(taskId);
		System.out.println("tasks size=" + tasks.size());
		
		//以下是最终返回的延迟分钟数
		delayMins = 5;
		return delayMins;
	}

}
