/*
 * Prepares workflow parameters when a task commit is queried. It loads the document and reads the
 * item type and the current step id from the incoming map. It then writes into that same map a
 * fixed item type, a named next owner for step 0 with its employee-id form, and a JSON copy of the
 * item type. Finally it prints the form name and task count and returns an empty string; the
 * caller reads the changed map.
 */
package com.taldelor.smartforms.extproperty.bpm;

import com.taldelor.smartforms.entity.DatDocument;
import com.taldelor.smartforms.entity.bpm.BpmTaskInfo;
import com.taldelor.smartforms.service.DatDocumentService;
import com.taldelor.smartforms.service.bpm.BpmTaskInfoService;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.util.MultiValueMap;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;

public class DemoQueryCommitTaskEvent implements IQueryCommitTaskEvent {

	@Override
	public String execute(HttpServletRequest request, String appId,
			String documentId, String instanceId, String taskId,
			MultiValueMap<String, String> parameters) {
		//以下只是demo，实际项目不要使用
		WebApplicationContext webctx = ContextLoader.getCurrentWebApplicationContext();
		DatDocumentService datDocumentService = webctx.getBean(DatDocumentService.class);
		DatDocument datdoc = datDocumentService.load(documentId);
		//传参(前台技术方案的地址后面加上参数：?a=1&b=2&c=3)
		String itemtype = parameters.getFirst("itemtype");
		String stepId = parameters.getFirst("__stepId"); //注为2个英文前缀的“_”，为内部属性__stepId，是当前节点的stepId
		if(StringUtils.isNotBlank(stepId)) {
		}
		//以下是匹配工作流的增加的参数
		parameters.set("itemtype", "SA");
		
		//动态分配传参案例：指定下一步的处理人
		parameters.set("__nextOwner_0", "张三;"); //分配人（已指派人，附属传值格式是<步骤id>加_<序号>加_num）
		parameters.set("__nextOwner_0_num", "张三(empid:075e11fa-a08f-4a4d-8274-0ec8334d01e4);"); //指定分配人员工Id
		
		//扩参数案例
		JSONObject jsoParm = new JSONObject();
		jsoParm.put("itemtype", "SA");
		// The JSON object serializes as {"itemtype":"SA"}, so _bpmparams repeats the item type set
		// above.
		parameters.set("_bpmparams",jsoParm.toString()); //扩展参数统一传到隐藏字段：_bpmparams
		
		if(datdoc != null) {
			System.out.println("formname=" + datdoc.getFormName());
		}
		
		BpmTaskInfoService bpmTaskInfoService = webctx.getBean(BpmTaskInfoService.class);
		List<BpmTaskInfo> tasks = bpmTaskInfoService.getTaskInfoByTaskId(taskId);
		System.out.println("tasks size=" + tasks.size());
		
		//返回值的一般格式（跳转为主）
		JSONObject jsoResult = new JSONObject();
		jsoResult.put("redirectUrl", "redirect:/bpmportal/center/todolist.xsp");
		return "";
	}

}
