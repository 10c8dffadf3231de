/*
 * Offers two administrator actions against the BPM server, both reading their BPM settings from
 * the first activity config. combineBpmToken collapses a process instance's parallel root tokens
 * so that each activity keeps one token: it deletes the rest and completes the survivor's first
 * task. adminInsteadTransfer moves a task from one user to another on an admin's behalf through
 * TransferTaskRouterService, passing the document's application id. Responses carry code/msg or
 * success/msg, and exceptions inside the main try blocks end up in those maps.
 */
package com.taldelor.smartforms.controller.bpm;

import com.taldelor.smartforms.controller.BaseWebController;
import com.taldelor.smartforms.entity.DatDocument;
import com.taldelor.smartforms.entity.bpm.BpmGlobalConfig;
import com.taldelor.smartforms.exentity.BpmInstanceToken;
import com.taldelor.smartforms.exentity.HttpReturnStatus;
import com.taldelor.smartforms.service.DatDocumentService;
import com.taldelor.smartforms.service.bpm.BpmGlobalConfigService;
import com.taldelor.smartforms.service.bpm.router.TransferTaskRouterService;
import com.taldelor.smartforms.utils.bpm.BpmClientUtils;
import com.taldelor.smartforms.utils.bpm.BpmInstanceTokenUtils;
import com.taldelor.smartforms.utils.bpm.BpmInstanceUtils;
import com.taldelor.smartforms.utils.bpm.BpmTaskUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/console/bpm/adminact")
public class BpmAdminActionController extends BaseWebController {
	private static final Logger LOG = LoggerFactory.getLogger(BpmAdminActionController.class);
	@Autowired
	private BpmGlobalConfigService bpmGlobalConfigService;
	@Autowired
	private TransferTaskRouterService transferTaskRouterService;
	@Autowired
	private DatDocumentService datDocumentService;
	/**
	 * Branches on the number of root tokens in the fetched instance. More than one triggers
	 * per-activity deduplication, exactly one just completes that token's first task, and none
	 * gives code -1. A failed getInstance also gives code -1 with the server's message.
	 */
	@RequestMapping(value="/combinetoken/{instanceId}")
	@ResponseBody
	public Map<String, Object> combineBpmToken(HttpServletRequest request, @PathVariable String instanceId) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		BpmGlobalConfig bpmcfg = bpmGlobalConfigService.getFirstActConfig();
		BpmInstanceUtils instUtils = new BpmInstanceUtils(bpmcfg, true);
		if(StringUtils.isNotBlank(instanceId)) {
			HttpReturnStatus httpStatus = instUtils.getInstance(request, instanceId, true);
			if(!BpmClientUtils.isErrorResult(httpStatus)) {
				try {
					List<BpmInstanceToken> instTokens = BpmInstanceTokenUtils.getAllRootTokens(httpStatus.getMsg());
					if(instTokens.size() > 1) {
						Map<String, List<BpmInstanceToken>> remainTokensMap = new HashMap<String, List<BpmInstanceToken>>();
						// Tokens are grouped by activity BPD id. The set collects the distinct ids
						// so each group gets one list, and each list is then filled by scanning
						// all tokens.
						Set<String> actyBpdIds = new HashSet<String>();
						for(BpmInstanceToken token : instTokens) {
							actyBpdIds.add(token.getActivityBpdId());
						}
						for(String bpdId : actyBpdIds) {
							remainTokensMap.put(bpdId, new ArrayList<BpmInstanceToken>());
						}
						for(String key : remainTokensMap.keySet()) {
							List<BpmInstanceToken> remainTokens = remainTokensMap.get(key);
							for(BpmInstanceToken token : instTokens) {
								if(key.equals(token.getActivityBpdId())) {
									remainTokens.add(token);
								}
							}
							Collections.sort(remainTokens, new Comparator<BpmInstanceToken>() {
								@Override
								public int compare(BpmInstanceToken token1, BpmInstanceToken token2) {
									// Sorts by numeric tokenId, highest first. If either id is not
									// an integer, both values stay 0 and the comparator returns 1;
									// equal ids also return 1.
									int itokenId = 0;
									int itokenId2 = 0;
									try {
										itokenId = Integer.parseInt(token1.getTokenId());
										itokenId2 = Integer.parseInt(token2.getTokenId());
									} catch(NumberFormatException ex) {
										LOG.error(new StringBuilder("对流程实例Token对象列表进行排序失败，原因是tokenId转换失败！")
											.append("taskId1=").append(token1.getTokenId())
											.append(", taskId2=").append(token2.getTokenId()).toString(), ex);
									}
									return itokenId > itokenId2 ? -1 : 1;
								}
					        });
						}
						Map<String, HttpReturnStatus> httpStatusMap = new HashMap<String, HttpReturnStatus>();
						for(String key : remainTokensMap.keySet()) {
							List<BpmInstanceToken> remainTokens = remainTokensMap.get(key);
							if(remainTokens.size() > 1) {
								// Example: tokens 5, 9 and 7 on one activity sort to 9, 7, 5.
								// Tokens 7 and 5 are deleted, and the first task of token 9 is
								// completed. A group with a single token is left untouched.
								List<BpmInstanceToken> delTokens = remainTokens.subList(1, remainTokens.size());
								for(BpmInstanceToken token : delTokens) {
									HttpReturnStatus tokenStatus = instUtils.deleteToken(request, token.getTokenId(), instanceId);
									// Statuses from all groups share one map, keyed
									// deleteTokenResult_<tokenId> and completeTask_<taskId>. An
									// error status from a deletion does not stop the completion.
									httpStatusMap.put(new StringBuilder("deleteTokenResult_").append(token.getTokenId()).toString(), tokenStatus);
								}
								BpmTaskUtils taskUtils = new BpmTaskUtils(bpmcfg, true, request.getServletContext());
								BpmInstanceToken token = remainTokens.get(0);
								String taskId = BpmInstanceTokenUtils.getTokenFirstTask(token);
								httpStatusMap.put(new StringBuilder("completeTask_").append(taskId).toString(), taskUtils.completeTask(request, taskId));
								resultMap.putAll(httpStatusMap);
								taskUtils.closeClient();
							}
						}
						// Code 200 only means the loop finished. Callers must inspect the per-call
						// statuses, which appear both merged at the top level and nested under
						// msg.
						resultMap.put("code", 200);
						resultMap.put("msg", httpStatusMap);
					}
					else if(instTokens.size() == 1) {
						BpmTaskUtils taskUtils = new BpmTaskUtils(bpmcfg, true, request.getServletContext());
						BpmInstanceToken token = instTokens.get(0);
						String taskId = BpmInstanceTokenUtils.getTokenFirstTask(token);
						// With a single token there is nothing to merge, so its first task is
						// completed directly and the code follows that call's result.
						HttpReturnStatus retstatus = taskUtils.completeTask(request, taskId);
						taskUtils.closeClient();
						resultMap.put("msg", retstatus.getMsg());
						if(BpmClientUtils.isErrorResult(retstatus)) {
							LOG.error(new StringBuilder("在完成任务的时候发生错误！详细信息：").append(retstatus.getMsg()).toString());
							resultMap.put("code", -1);
						}
						else {
							resultMap.put("code", 200);
						}
					}
					else {
						LOG.warn("在合并任务环节中没有找到Token！");
						resultMap.put("code", -1);
						resultMap.put("msg", "在合并任务环节中没有找到Token！");
					}
				} catch(Exception ex) {
					LOG.error("在合并流程实例Token的时候发生异常！", ex);
					resultMap.put("code", -1);
					resultMap.put("msg", ex.toString());
				}
			}
			else {
				resultMap.put("code", -1);
				resultMap.put("msg", httpStatus.getMsg());
			}
		}
		else {
			resultMap.put("code", -1);
			resultMap.put("msg", "实例ID不能为空！");
		}
		// The client created at the top is closed on every path that reaches here, including the
		// blank-id and error branches.
		instUtils.closeClient();
		return resultMap;
	}
	
	/**
	 * BPM管理员代转签
	 * @param taskId
	 * @param note
	 * @param documentId
	 * @param fromUserId
	 * @param targetUser 转签对象用户标识
	 * @param request
	 * @return
	 */
	@RequestMapping(value = "/insteadOfTransfer", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> adminInsteadTransfer(String taskId, String note, String documentId, String fromUserId, String targetUser, HttpServletRequest request) {
		Map<String, Object> retDataMap = new HashMap<String, Object>();
		// The if has no braces and governs the whole try statement, so the else below belongs to
		// this if and not to the try.
		if(StringUtils.isNotBlank(taskId) && StringUtils.isNotBlank(note) && StringUtils.isNotBlank(documentId) && StringUtils.isNotBlank(fromUserId) && StringUtils.isNotBlank(targetUser))
		try {
			BpmGlobalConfig bpmcfg = bpmGlobalConfigService.getFirstActConfig();
			DatDocument datdoc = datDocumentService.loadWithDatApp(documentId);
			// The document is loaded together with its application so that the application id can
			// go to the router along with the task, users and note.
			Map<String, HttpReturnStatus> resultMap = transferTaskRouterService.executeAdminTransfer(request, bpmcfg, targetUser, taskId, documentId, datdoc.getDatApplication().getAppId(), note, fromUserId);
			Map<String, HttpReturnStatus> errorResult = BpmClientUtils.findErrorResult(resultMap);
			//没有错误结果，说明处理成功
			if(errorResult.isEmpty()) {
				retDataMap.put("success", true);
				retDataMap.put("msg", "BPM管理员代转签成功！");
			}
			else {
				String msg = "BPM管理员代转签失败！\r\n";
				// The failure message is taken from the entry keyed errorResult in the filtered
				// map.
				String bpmmsg = errorResult.get("errorResult").getMsg();
				msg += (bpmmsg == null ? "" : bpmmsg);
				LOG.error(msg);
				retDataMap.put("success", false);
				retDataMap.put("msg", msg);
			}
		} catch(Exception ex) {
			// The exception is logged, but the caller gets only this fixed message, not the
			// exception text.
			String msg = "BPM管理员代转签发生异常！";
			LOG.error(msg, ex);
			retDataMap.put("success", false);
			retDataMap.put("msg", msg);
		}
		else {
			retDataMap.put("success", false);
			retDataMap.put("msg", "提交过来的参数都不能为空，包括：taskId, note, documentId, fromUserId, targetUser");
		}
		return retDataMap;
	}
	
}
