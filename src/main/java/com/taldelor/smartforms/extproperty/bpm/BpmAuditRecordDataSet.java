/*
 * Builds the rows of a document's approval-history list. For each audit record of the listed
 * action types, it fills in the acting user's nickname, replaces the raw result type with a
 * display label (with an HTML suffix naming target or agent users), and HTML-escapes the note. It
 * then copies selected fields into a map per row. The record objects are changed in place through
 * their setters before being read back into the map. Records with no acting user produce no row,
 * and any exception is logged, leaving the rows built so far.
 */
package com.taldelor.smartforms.extproperty.bpm;

import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.entity.bpm.BpmActivityMeta;
import com.taldelor.smartforms.entity.bpm.BpmAuditRecord;
import com.taldelor.smartforms.entity.bpm.BpmInstanceExchangeRecord;
import com.taldelor.smartforms.service.OrgEmployeeService;
import com.taldelor.smartforms.service.bpm.BpmActivityMetaService;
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

public class BpmAuditRecordDataSet implements IBpmAuditRecordDataSet {
	
	private static final Logger LOG = LoggerFactory.getLogger(BpmAuditRecordDataSet.class);

	@Override
	public List<Map<String, Object>> render(WebApplicationContext wac, HttpServletRequest request, String documentId) {
		// Returned in every case: a blank documentId gives an empty list, and an exception part
		// way through gives only the rows added before it.
		List<Map<String, Object>> resultDataSet = new ArrayList<Map<String,Object>>();
		if(StringUtils.isNotBlank(documentId)){
			try{
				BpmAuditRecordService bpmAuditRecordService = wac.getBean("bpmAuditRecordService", BpmAuditRecordService.class);
				OrgEmployeeService orgEmployeeService = wac.getBean("orgEmployeeService",OrgEmployeeService.class);
				BpmInstanceExchangeRecordService bpmInstanceExchangeRecordService = wac.getBean("bpmInstanceExchangeRecordService",BpmInstanceExchangeRecordService.class);
				// Looked up by type, while the other three services are looked up by bean name; a
				// failed lookup throws and is caught at the end.
				BpmActivityMetaService bpmActivityMetaService = wac.getBean(BpmActivityMetaService.class);
				
				//过滤出需要列表展示的eRecordType类型
				List<String> recordTypes = new ArrayList<String>();
				// Passed to listAll as the set of action types to fetch; each entry has its own
				// label branch below.
				recordTypes.add("submit");
				recordTypes.add("reject");
				recordTypes.add("transfer");
				recordTypes.add("oversign");
				recordTypes.add("oversignreturn");
				recordTypes.add("retake");
				recordTypes.add("reroute");
				recordTypes.add("agentsubmit");
				recordTypes.add("cancel");
				recordTypes.add("admintransfer");
				recordTypes.add("authtransfer");
				List<BpmAuditRecord> recordList = bpmAuditRecordService.listAll(documentId,recordTypes);
				for(BpmAuditRecord record : recordList){
					// Loaded for every record, including ones skipped later; when it returns null,
					// toUserId becomes "" and no target-user suffix is added.
					BpmInstanceExchangeRecord exchRecord = bpmInstanceExchangeRecordService.load(record.getInstanceExchnageRecordId());
					String toUserId = exchRecord==null?"":exchRecord.getToUserId();
					//设置用户名
					if(StringUtils.isNotBlank(record.getActionUserId())){
						// The nickname is set only when the employee is found; otherwise
						// actionUserName keeps whatever the record already held.
						OrgEmployee employee = orgEmployeeService.getUser(record.getActionUserId());
						if(employee!=null){
							record.setActionUserName(employee.getNickName());
						}
						//设置结果
						String resultType = record.getResultType();
						String resultTypeName = "";
						// Matching ignores case, so "Submit" gets the same label as "submit".
						if("submit".equalsIgnoreCase(resultType)){
							resultTypeName = "提交";
						}else if("reject".equalsIgnoreCase(resultType)){
							resultTypeName = "退回";
						}else if("transfer".equalsIgnoreCase(resultType)){
							resultTypeName = "转签";
							// The target suffix needs both an exchange record id and a non-blank
							// toUserId; the result is the label, a line break, an escaped arrow
							// and the resolved users.
							if(StringUtils.isNotBlank(record.getInstanceExchnageRecordId())){
								String targetUserInfo = "";
								if(StringUtils.isNotBlank(toUserId)){
									targetUserInfo = UserDialogTagUtils.splitUserIdStr(orgEmployeeService, toUserId);
								}
								if(!targetUserInfo.isEmpty()){
									resultTypeName += "<br/> --&gt;" + targetUserInfo;
								}
							}
						}else if("oversign".equalsIgnoreCase(resultType)){
							resultTypeName = "加签";
							if(StringUtils.isNotBlank(record.getInstanceExchnageRecordId())){
								String targetUserInfo = "";
								if(StringUtils.isNotBlank(toUserId)){
									targetUserInfo = UserDialogTagUtils.splitUserIdStr(orgEmployeeService, toUserId);
								}
								if(!targetUserInfo.isEmpty()){
									resultTypeName += "<br/> --&gt;" + targetUserInfo;
								}
							}
						}else if("oversignreturn".equalsIgnoreCase(resultType)){
							resultTypeName = "加签返回";
							if(StringUtils.isNotBlank(record.getInstanceExchnageRecordId())){
								String targetUserInfo = "";
								if(StringUtils.isNotBlank(toUserId)){
									targetUserInfo = UserDialogTagUtils.splitUserIdStr(orgEmployeeService, toUserId);
								}
								if(!targetUserInfo.isEmpty()){
									resultTypeName += "<br/> --&gt;" + targetUserInfo;
								}
							}
						}else if("retake".equalsIgnoreCase(resultType)){
							resultTypeName = "取回";
						}else if("reroute".equalsIgnoreCase(resultType)){
							resultTypeName = "重新路由";
						}else if("agentsubmit".equalsIgnoreCase(resultType)){
							resultTypeName = "授权提交";
							if(StringUtils.isNotBlank(record.getInstanceExchnageRecordId())){
								String authorizeUserInfo = "";
								// The agent comes from the record itself, not the exchange record,
								// and the arrow is placed after the agent's name rather than
								// before.
								String empNum = record.getAgentUserId();
								if(StringUtils.isNotBlank(empNum)){
									OrgEmployee authorizeUser = orgEmployeeService.getUser(empNum);
									if(authorizeUser != null){
										// Nickname and employee name are joined as nick(name) and
										// escaped together before being placed into HTML.
										authorizeUserInfo = HtmlUtils.htmlEscape(authorizeUser.getNickName()+"("+authorizeUser.getEmpName()+")");
									}
								}
								if(!authorizeUserInfo.isEmpty()){
									resultTypeName += "<br/> "+authorizeUserInfo + "--&gt;";
								}
							}
						}else if("cancel".equalsIgnoreCase(resultType)){
							resultTypeName = "取消";
						}else if("admintransfer".equalsIgnoreCase(resultType)){
							resultTypeName = "管理员代转签";
							if(StringUtils.isNotBlank(record.getInstanceExchnageRecordId())){
								String targetUserInfo = "";
								if(StringUtils.isNotBlank(toUserId)){
									targetUserInfo = UserDialogTagUtils.splitUserIdStr(orgEmployeeService, toUserId);
								}
								if(!targetUserInfo.isEmpty()){
									resultTypeName += "<br/> --&gt;" + targetUserInfo;
								}
							}
						}else if("authtransfer".equalsIgnoreCase(resultType)){
							resultTypeName = "授权转签";
							if(StringUtils.isNotBlank(record.getInstanceExchnageRecordId())){
								String targetUserInfo = "";
								if(StringUtils.isNotBlank(toUserId)){
									targetUserInfo = UserDialogTagUtils.splitUserIdStr(orgEmployeeService, toUserId);
								}
								if(!targetUserInfo.isEmpty()){
									resultTypeName += "<br/> --&gt;" + targetUserInfo;
								}
							}
						}else{
							// Types with no branch show their raw value.
							resultTypeName = resultType;
						}
						// resultTypeName can be blank only when the raw type was blank itself, so
						// in that case the raw value is written back unchanged.
						record.setResultType(StringUtils.isNotBlank(resultTypeName)?resultTypeName:resultType);
						String note = record.getNote();
						if(StringUtils.isNotBlank(note)){
							note = HtmlUtils.htmlEscape(note);
							// Escaping runs first so that only the inserted line breaks stay as
							// tags; for example "a<b\nc" becomes "a&lt;b<br/>c". Swapping the two
							// steps would escape the new tags as well.
							note = note.replace("\n", "<br/>");
							record.setNote(note);
						}
					}else{
						// A record with no acting user produces no row.
						continue; //无人工处理过，跳过
					}
					//封装数据
					Map<String,Object> dataMap = new HashMap<String,Object>();
					// The record's own task name is the default; it is replaced only by a
					// non-blank alternate name from the activity metadata.
					dataMap.put("taskName", record.getTaskName()); //默认为自动节点名称
					//根据任务的节点id查找节点对应的名称
					BpmActivityMeta taskActyMeta = bpmActivityMetaService.getActivityByTaskId(record.getTaskId(),record.getDocumentId());
					if(taskActyMeta !=null && StringUtils.isNotBlank(taskActyMeta.getActivityAltName())){
						dataMap.put("taskName", taskActyMeta.getActivityAltName());
					}
					// Read back after the setters above, so the map carries the nickname, the
					// display label and the escaped note.
					dataMap.put("actionUserName", record.getActionUserName());
					dataMap.put("submitTime", record.getSubmitTime());
					dataMap.put("resultType", record.getResultType());
					dataMap.put("note", record.getNote());
					//加入列表
					resultDataSet.add(dataMap);
					
				}
			}catch(Exception ex){
				// The catch wraps the whole loop, so one failing record stops all later records
				// from being processed.
				LOG.error("获取审批意见列表数据集失败！", ex, new String[] {});
			}
		}
		return resultDataSet;
	}

}
