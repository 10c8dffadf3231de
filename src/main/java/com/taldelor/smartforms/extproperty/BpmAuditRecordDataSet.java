/*
 * Builds the approval-history rows for one document: it asks the audit service for records of
 * eleven listed action types, then turns each record that has an acting user into one map. Each
 * row gets the actor's nickname, a Chinese label for the action type, and an HTML-escaped note.
 * Transfer and add-sign style actions append a line naming the target users from the linked
 * exchange record. Agent submits instead append the authorizing employee. Any exception is logged
 * and the rows built so far are returned, so callers get a possibly partial list rather than an
 * error.
 */
package com.taldelor.smartforms.extproperty;

import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.entity.bpm.BpmAuditRecord;
import com.taldelor.smartforms.entity.bpm.BpmInstanceExchangeRecord;
import com.taldelor.smartforms.service.OrgEmployeeService;
import com.taldelor.smartforms.service.bpm.BpmAuditRecordService;
import com.taldelor.smartforms.service.bpm.BpmInstanceExchangeRecordService;
import com.taldelor.smartforms.utils.UserDialogTagUtils;
import com.opensymphony.xwork2.util.logging.Logger;
import com.opensymphony.xwork2.util.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.util.HtmlUtils;

/**
 * BpmAuditRecordDataSet
 * 描述:审批历史记录数据
 */
public class BpmAuditRecordDataSet implements IBpmAuditRecordDataSet {

    /**
     * Used only by the catch block to log a failed build.
     */
    private static final Logger LOG = LoggerFactory.getLogger(BpmAuditRecordDataSet.class);

    @Override
    public List<Map<String, Object>> render(WebApplicationContext wac, HttpServletRequest request, String documentId) {
        // Returned as an empty list when documentId is blank, and holds any rows already added if
        // an exception stops the loop.
        List<Map<String, Object>> resultDataSet = new ArrayList<>();

        // A blank or null documentId skips every service lookup and yields an empty list.
        if (StringUtils.isNotBlank(documentId)) {
            try {
                // The three services are looked up from the passed context by bean name and type
                // on every call.
                BpmAuditRecordService bpmAuditRecordService = (BpmAuditRecordService) wac.getBean("bpmAuditRecordService", BpmAuditRecordService.class);
                OrgEmployeeService orgEmployeeService = (OrgEmployeeService) wac.getBean("orgEmployeeService", OrgEmployeeService.class);
                BpmInstanceExchangeRecordService bpmInstanceExchangeRecordService = (BpmInstanceExchangeRecordService) wac.getBean("bpmInstanceExchangeRecordService", BpmInstanceExchangeRecordService.class);


                // Exactly these eleven types are requested, and each one has its own labelled
                // branch below, so the raw-type fallback only sees values the service returns
                // beyond this list.
                List<String> recordTypes = new ArrayList<String>();
                recordTypes.add("submit"); // 提交
                recordTypes.add("reject"); // 退回
                recordTypes.add("transfer"); // 转签
                recordTypes.add("oversign"); // 加签
                recordTypes.add("oversignreturn"); // 加签返回
                recordTypes.add("retake"); // 取回
                recordTypes.add("reroute"); // 重新路由
                recordTypes.add("agentsubmit"); // 授权提交
                recordTypes.add("cancel"); // 取消
                recordTypes.add("admintransfer"); // 管理员代转签
                recordTypes.add("authtransfer"); // 授权转签
                List<BpmAuditRecord> recordList = bpmAuditRecordService.listAll(documentId, recordTypes);

                for (BpmAuditRecord record : recordList) {
                    // The exchange record is loaded for every record, even types that never use
                    // it. A missing record gives an empty toUserId, which later suppresses the
                    // target-user suffix.
                    BpmInstanceExchangeRecord exchRecord = bpmInstanceExchangeRecordService.load(record.getInstanceExchnageRecordId());
                    String toUserId = exchRecord == null ? "" : exchRecord.getToUserId();
                    // A record with a blank actionUserId produces no row at all, so the output can
                    // be shorter than recordList.
                    if (StringUtils.isNotBlank(record.getActionUserId())) {
                        OrgEmployee employee = orgEmployeeService.getUser(record.getActionUserId());
                        // If no employee is found, the record keeps whatever action user name it
                        // already had.
                        if (employee != null)
                            record.setActionUserName(employee.getNickName());

                        // Matching is case-insensitive, so "TRANSFER" and "transfer" both take the
                        // transfer branch.
                        String resultType = record.getResultType();
                        String resultTypeName = "";
                        if ("submit".equalsIgnoreCase(resultType)) {
                            resultTypeName = "提交";
                        }
                        else if ("reject".equalsIgnoreCase(resultType)) {
                            resultTypeName = "退回";
                        }
                        else if ("transfer".equalsIgnoreCase(resultType)) {
                            resultTypeName = "转签";
                            // The suffix is added only when the record references an exchange
                            // record and that record names target users with non-empty display
                            // text. For example, the label "转签" becomes "转签<br/> --&gt;" plus that
                            // text, so the page shows an arrow on a new line.
                            if (StringUtils.isNotBlank(record.getInstanceExchnageRecordId())) {
                                String targetUserInfo = "";
                                if (StringUtils.isNotBlank(toUserId)) {
                                    targetUserInfo = UserDialogTagUtils.splitUserIdStr(orgEmployeeService, toUserId);
                                }
                                if (!targetUserInfo.isEmpty())
                                    resultTypeName += "<br/> --&gt;" + targetUserInfo;
                            }
                        }
                        else if ("oversign".equalsIgnoreCase(resultType)) {
                            resultTypeName = "加签";
                            if (StringUtils.isNotBlank(record.getInstanceExchnageRecordId())) {
                                String targetUserInfo = "";
                                if (StringUtils.isNotBlank(toUserId)) {
                                    targetUserInfo = UserDialogTagUtils.splitUserIdStr(orgEmployeeService, toUserId);
                                }
                                if (!targetUserInfo.isEmpty())
                                    resultTypeName += "<br/> --&gt;" + targetUserInfo;
                            }
                        }
                        else if ("oversignreturn".equalsIgnoreCase(resultType)) {
                            resultTypeName = "加签返回";
                            if (StringUtils.isNotBlank(record.getInstanceExchnageRecordId())) {
                                String targetUserInfo = "";
                                if (StringUtils.isNotBlank(toUserId)) {
                                    targetUserInfo = UserDialogTagUtils.splitUserIdStr(orgEmployeeService, toUserId);
                                }
                                if (!targetUserInfo.isEmpty())
                                    resultTypeName += "<br/> --&gt;" + targetUserInfo;
                            }
                        }
                        else if ("retake".equalsIgnoreCase(resultType)) {
                            resultTypeName = "取回";
                        }
                        else if ("reroute".equalsIgnoreCase(resultType)) {
                            resultTypeName = "重新路由";
                        }
                        else if ("agentsubmit".equalsIgnoreCase(resultType)) {
                            resultTypeName = "授权提交";
                            if (StringUtils.isNotBlank(record.getInstanceExchnageRecordId())) {
                                String authorizeUserInfo = "";
                                // For agent submits the suffix names the agent user taken from the
                                // audit record, not the exchange record. It is escaped and
                                // formatted as "nickname(empName)" followed by the arrow.
                                String empNum = record.getAgentUserId();
                                if (StringUtils.isNotBlank(empNum)) {
                                    OrgEmployee authorizeUser = orgEmployeeService.getUser(empNum);
                                    if (authorizeUser != null)
                                        authorizeUserInfo = HtmlUtils.htmlEscape(authorizeUser.getNickName() + "(" + authorizeUser.getEmpName() + ")");
                                }
                                if (!authorizeUserInfo.isEmpty())
                                    resultTypeName += "<br/> " + authorizeUserInfo + "--&gt;";
                            }
                        }
                        else if ("cancel".equalsIgnoreCase(resultType)) {
                            resultTypeName = "取消";
                        }
                        else if ("admintransfer".equalsIgnoreCase(resultType)) {
                            resultTypeName = "管理员代转签";
                            if (StringUtils.isNotBlank(record.getInstanceExchnageRecordId())) {
                                String targetUserInfo = "";
                                if (StringUtils.isNotBlank(toUserId)) {
                                    targetUserInfo = UserDialogTagUtils.splitUserIdStr(orgEmployeeService, toUserId);
                                }
                                if (!targetUserInfo.isEmpty())
                                    resultTypeName += "<br/> --&gt;" + targetUserInfo;
                            }
                        }
                        else if ("authtransfer".equalsIgnoreCase(resultType)) {
                            resultTypeName = "授权转签";
                            if (StringUtils.isNotBlank(record.getInstanceExchnageRecordId())) {
                                String targetUserInfo = "";
                                if (StringUtils.isNotBlank(toUserId)) {
                                    targetUserInfo = UserDialogTagUtils.splitUserIdStr(orgEmployeeService, toUserId);
                                }
                                if (!targetUserInfo.isEmpty())
                                    resultTypeName += "<br/> --&gt;" + targetUserInfo;
                            }
                        }
                        else {
                            // Unrecognised types keep their raw value as the label.
                            resultTypeName = resultType;
                        }

                        // resultTypeName is blank only when resultType itself was blank or null,
                        // in which case the original value is written back unchanged.
                        record.setResultType(StringUtils.isNotBlank(resultTypeName) ? resultTypeName : resultType);

                        String note = record.getNote();
                        // Escaping has to happen before the newline replacement; escaping
                        // afterwards would turn the inserted <br/> tags into literal text.
                        if (StringUtils.isNotBlank(note)) {
                            // 特殊字符转义，防止XSS漏洞
                            note = HtmlUtils.htmlEscape(note);
                            // 重写处理换行符，将所有的"\n"替换为"<br/>"
                            note = note.replace("\n", "<br/>");
                            record.setNote(note);
                        }

                        // Each row carries five keys, and resultType and note may contain HTML
                        // markup built above.
                        Map<String, Object> dataMap = new HashMap<>();
                        dataMap.put("taskName", record.getTaskName());
                        // The nickname was stored raw by setActionUserName, so it is escaped here;
                        // a null name stays null.
                        dataMap.put("actionUserName", record.getActionUserName() == null ? null : HtmlUtils.htmlEscape(record.getActionUserName()));
                        dataMap.put("submitTime", record.getSubmitTime());
                        dataMap.put("resultType", record.getResultType());
                        dataMap.put("note", record.getNote()); // 审批意见

                        resultDataSet.add(dataMap);
                    }
                }

                return resultDataSet;
            }
            catch (Exception ex) {
                // After logging, control falls through to the final return, so rows added before
                // the failure are still returned.
                LOG.error("获取审批意见列表数据集失败！", ex);
            }
        }
        return resultDataSet;
    }
}
