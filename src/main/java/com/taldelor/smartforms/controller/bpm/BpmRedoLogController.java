/*
 * Reads a process instance's redo log from the BPM server for the console page. Given an instance
 * ID, or a document ID whose instance record supplies one, it fetches the instance through
 * BpmInstanceUtils. It then turns each entry of the returned comments array into a BpmRedoLog row.
 * Each comment's message field holds a nested JSON string that fills most of the row, and the
 * creator ID in it is resolved to a display name through OrgEmployeeService.
 */
package com.taldelor.smartforms.controller.bpm;

import com.taldelor.smartforms.controller.BaseWebController;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.entity.bpm.BpmGlobalConfig;
import com.taldelor.smartforms.entity.bpm.BpmInstanceInfo;
import com.taldelor.smartforms.exentity.BpmRedoLog;
import com.taldelor.smartforms.exentity.HttpReturnStatus;
import com.taldelor.smartforms.service.OrgEmployeeService;
import com.taldelor.smartforms.service.bpm.BpmGlobalConfigService;
import com.taldelor.smartforms.service.bpm.BpmInstanceInfoService;
import com.taldelor.smartforms.utils.bpm.BpmClientUtils;
import com.taldelor.smartforms.utils.bpm.BpmInstanceUtils;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 流程实例重做日志
 */
@Controller
@RequestMapping("/console/bpm/redolog")
public class BpmRedoLogController extends BaseWebController {
	private static final Logger LOG = LoggerFactory.getLogger(BpmRedoLogController.class);

	@Autowired
	private BpmInstanceInfoService bpmInstanceInfoService;

	@Autowired
	private BpmGlobalConfigService bpmGlobalConfigService;

	@Autowired
	private OrgEmployeeService orgEmployeeService;

	@RequestMapping("/index")
	public String index() {
		return "/console/bpm/redoLog/index";
	}

	@RequestMapping("/getLogs")
	@ResponseBody
	public List<BpmRedoLog> getLogs(HttpServletRequest request, String instanceId, String documentId) {
		List<BpmRedoLog> redoLogs = new ArrayList<BpmRedoLog>();

		// With neither id given, an empty list is returned and no lookup or BPM call is made.
		if (StringUtils.isAllBlank(instanceId, documentId))
			return redoLogs;

		if (StringUtils.isBlank(instanceId)) {// instanceId为空时按文档ID查找
			// If no instance record exists for the document, instanceId stays blank and the check
			// below returns an empty list.
			BpmInstanceInfo instInfo = bpmInstanceInfoService.load(documentId);
			if (instInfo != null)
				instanceId = instInfo.getInstanceId();
		}

		// instanceId为空
		if (StringUtils.isBlank(instanceId))
			return redoLogs;

		// instanceId不为空的情况下，获取重做日志
		BpmGlobalConfig bpmcfg = bpmGlobalConfigService.getFirstActConfig();
		// The client is built from the first active global config and is released by closeClient
		// at the end; the early returns above happen before any client exists.
		BpmInstanceUtils instUtils = new BpmInstanceUtils(bpmcfg, true, request.getServletContext());
		HttpReturnStatus instStatus = instUtils.getInstance(request, instanceId);

		// An error result skips parsing, so the caller gets an empty list after the client is
		// closed.
		if (!BpmClientUtils.isErrorResult(instStatus)) {
			JSONObject jsoMsg = new JSONObject(instStatus.getMsg());
			// The response is expected as {"data":{"comments":[...]}}; getJSONObject and
			// getJSONArray throw JSONException when either key is absent.
			JSONArray jayComments = jsoMsg.getJSONObject("data").getJSONArray("comments");

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			for (int i = 0; i < jayComments.length(); i++) {
				JSONObject jsoComment = jayComments.getJSONObject(i);

				BpmRedoLog log = new BpmRedoLog();
				log.setInstanceId(instanceId);

				log.setBpmWho(jsoComment.optString("who", ""));
				log.setBpmCreateTime(jsoComment.optString("date", ""));

				// A comment without a message parses as "{}", so every field read from jsoMessage
				// falls back to its default.
				JSONObject jsoMessage = new JSONObject(jsoComment.optString("message", "{}"));

				log.setActionType(jsoMessage.optString("actionType", ""));
				log.setNote(jsoMessage.optString("note", ""));

				String creatorId = jsoMessage.optString("creator", "");

				OrgEmployee emp = orgEmployeeService.getUser(creatorId);
				String creator = "";
				if (emp != null) {// 找到对应员工
					// An employee with nickname "Tester" and id "E01" gives the creator text
					// "Tester(E01)"; an unknown id is shown bare.
					creator = emp.getNickName() + "(" + creatorId + ")";
				} else {// 未找到员工，直接使用创建者ID
					creator = creatorId;
				}
				log.setCreator(creator);

				// createTime is read as epoch milliseconds, so a missing value becomes 0 and shows
				// as the epoch in the JVM's default time zone.
				Timestamp ts = new Timestamp(jsoMessage.optLong("createTime", 0));
				log.setCreateTime(ts);
				log.setCreateTimeStr(sdf.format(ts));

				log.setDocumentId(jsoMessage.optString("documentId", ""));
				log.setTaskId(jsoMessage.optString("taskId", ""));

				// pubBo may be a nested object or a string; toString gives its JSON text or the
				// string itself, and absence gives an empty string.
				Object pubBo = jsoMessage.opt("pubBo");
				if (pubBo != null)
					log.setPubBo(pubBo.toString());
				else
					log.setPubBo("");

				redoLogs.add(log);
			}
		}

		// Runs after both the success and the error-result paths, so the client opened above is
		// closed before returning.
		instUtils.closeClient();
		return redoLogs;
	}

}
