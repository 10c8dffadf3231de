/*
 * Renders the approval-opinion list for one document as HTML through a JSP simple tag whose
 * attributes arrive through the setters below. doTag takes one of two paths. With no templateCode,
 * it loads audit records for the document, rewrites each record's result type into a display label
 * (with target or agent user info) and escapes its note, then renders the named built-in template.
 * With a templateCode, it loads that stored template's text and fills its record list from a
 * Groovy script or a reflectively loaded class. Both paths pass a shared data map holding the
 * table attributes and "recordList".
 */
package com.taldelor.smartforms.taglib.lombardi;

import com.taldelor.smartforms.entity.DatContentTemplate;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.entity.bpm.BpmAuditRecord;
import com.taldelor.smartforms.entity.bpm.BpmInstanceExchangeRecord;
import com.taldelor.smartforms.service.DatContentTemplateService;
import com.taldelor.smartforms.service.GroovyEngineService;
import com.taldelor.smartforms.service.OrgEmployeeService;
import com.taldelor.smartforms.service.bpm.BpmAuditRecordService;
import com.taldelor.smartforms.service.bpm.BpmInstanceExchangeRecordService;
import com.taldelor.smartforms.utils.UserDialogTagUtils;
import com.opensymphony.xwork2.util.logging.Logger;
import com.opensymphony.xwork2.util.logging.LoggerFactory;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.util.HtmlUtils;

/**
 * 列出文档对应的审批意见记录
 */
public class BpmAuditRecordListTag extends AbstractBpmComponent {

    /**
     * Used only to log failures of the custom audit data set in the templateCode path.
     */
    private static final Logger LOG = LoggerFactory.getLogger(BpmAuditRecordListTag.class);
    
    private String documentId;

    private String tableStyle;

    /**
     * Defaults to "auditTable" when the page sets no class; unlike tableId, a null set later is
     * put into the data map as is.
     */
    private String tableClass = "auditTable";

    private String tableId;
    
    /**
     * A non-blank value switches doTag from the built-in template to the stored template with this
     * code.
     */
    private String templateCode;
    
    /**
     * Read only when templateCode is non-blank and its template exists; a "GroovyScript" prefix
     * selects the Groovy engine, anything else is treated as a class name.
     */
    private String auditDataSetClsName;

    /**
     * 渲染审批意见列表
     *
     * @throws JspException
     * @throws IOException
     */
    @Override
    public void doTag() throws JspException, IOException {
        // Runs before anything else, ahead of every bean lookup through wac and the render calls.
        initCmp();
        Map<String, Object> dataMap = new HashMap<>();
        
        dataMap.put("tableStyle", this.tableStyle);
        dataMap.put("tableClass", this.tableClass);
        // A null tableId becomes "", while a null tableStyle is passed through unchanged.
        dataMap.put("tableId", this.tableId == null ? "" : this.tableId);
        
        if (StringUtils.isBlank(this.templateCode)) {
            List<BpmAuditRecord> recordList = new ArrayList<>();
            // With a blank documentId nothing is queried and the template receives an empty list.
            if (StringUtils.isNotBlank(this.documentId)) {
                BpmAuditRecordService bpmAuditRecordService
                        = wac.getBean("bpmAuditRecordService", BpmAuditRecordService.class);
                OrgEmployeeService orgEmployeeService = wac.getBean("orgEmployeeService", OrgEmployeeService.class);
                BpmInstanceExchangeRecordService bpmInstanceExchangeRecordService = wac.getBean("bpmInstanceExchangeRecordService", BpmInstanceExchangeRecordService.class);
                // These eleven type codes match the eleven named branches of the label mapping
                // below and are passed to listAll with the document id.
                List<String> recordTypes = new ArrayList<>();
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

                recordList = bpmAuditRecordService.listAll(this.documentId, recordTypes);
                
                for (BpmAuditRecord record : recordList) {
                    // Loaded for every record, even ones skipped below; when no exchange record
                    // exists the target user id becomes "".
                    BpmInstanceExchangeRecord exchRecord = bpmInstanceExchangeRecordService.load(record.getInstanceExchnageRecordId());
                    String toUserId =  exchRecord == null ? "" : exchRecord.getToUserId();
                    

                    // Records with a blank action user are left exactly as loaded, so their result
                    // type stays a raw code and their note stays unescaped.
                    if (StringUtils.isNotBlank(record.getActionUserId())) {
                        OrgEmployee employee = orgEmployeeService.getUser(record.getActionUserId());
                        // An unknown employee leaves actionUserName as loaded.
                        if (employee != null) {
                            record.setActionUserName(employee.getNickName());
                        }
                        String resultType = record.getResultType();
                        String resultTypeName = "";
                        
                        // equalsIgnoreCase is false for a null resultType, so a null type falls
                        // through to the final else and stays null.
                        if ("submit".equalsIgnoreCase(resultType)) {
                            resultTypeName = "提交";
                        } else if ("reject".equalsIgnoreCase(resultType)) {
                            resultTypeName = "退回";
                        } else if ("transfer".equalsIgnoreCase(resultType)) {
                            resultTypeName = "转签";
                            
                            // The target suffix is added only when the record links to an exchange
                            // record and splitUserIdStr returns non-empty text. For example, a
                            // transfer to a known user yields the label, then "<br/> --&gt;", then
                            // that user's info.
                            if (StringUtils.isNotBlank(record.getInstanceExchnageRecordId())) {
                                String targetUserInfo = "";
                                
                                if (StringUtils.isNotBlank(toUserId)) {
                                    targetUserInfo = UserDialogTagUtils.splitUserIdStr(orgEmployeeService, toUserId);
                                }
                                if (!targetUserInfo.isEmpty()) {
                                    resultTypeName = resultTypeName + "<br/> --&gt;" + targetUserInfo;
                                }
                            }
                        } else if ("oversign".equalsIgnoreCase(resultType)) {
                            resultTypeName = "加签";
                            
                            if (StringUtils.isNotBlank(record.getInstanceExchnageRecordId())) {
                                String targetUserInfo = "";
                                
                                if (StringUtils.isNotBlank(toUserId)) {
                                    targetUserInfo = UserDialogTagUtils.splitUserIdStr(orgEmployeeService, toUserId);
                                }
                                if (!targetUserInfo.isEmpty()) {
                                    resultTypeName = resultTypeName + "<br/> --&gt;" + targetUserInfo;
                                }
                            }
                        } else if ("oversignreturn".equalsIgnoreCase(resultType)) {
                            resultTypeName = "加签返回";
                            
                            if (StringUtils.isNotBlank(record.getInstanceExchnageRecordId())) {
                                String targetUserInfo = "";
                                
                                if (StringUtils.isNotBlank(toUserId)) {
                                    targetUserInfo = UserDialogTagUtils.splitUserIdStr(orgEmployeeService, toUserId);
                                }
                                if (!targetUserInfo.isEmpty()) {
                                    resultTypeName = resultTypeName + "<br/> --&gt;" + targetUserInfo;
                                }
                            }
                        } else if ("retake".equalsIgnoreCase(resultType)) {
                            resultTypeName = "取回";
                        } else if ("reroute".equalsIgnoreCase(resultType)) {
                            resultTypeName = "重新路由";
                        } else if ("agentsubmit".equalsIgnoreCase(resultType)) {
                            // Unlike the transfer-style branches, this one describes the agent
                            // from the record's own agentUserId rather than the exchange record's
                            // target user.
                            resultTypeName = "授权提交";
                            
                            if (StringUtils.isNotBlank(record.getInstanceExchnageRecordId())) {
                                String authorizeUserInfo = "";
                                String empNum = record.getAgentUserId();                                
                                if (StringUtils.isNotBlank(empNum)) {
                                    OrgEmployee authorizeUser = orgEmployeeService.getUser(empNum);
                                    if (authorizeUser != null) {
                                        // The name is HTML-escaped here because the result is
                                        // later shown as markup next to literal "<br/>" tags.
                                        authorizeUserInfo = HtmlUtils.htmlEscape(authorizeUser.getNickName() + "(" + authorizeUser.getEmpName() + ")");
                                    }
                                }
                                
                                if (!authorizeUserInfo.isEmpty()) {
                                    // The arrow follows the agent's name, so the label reads as
                                    // "agent --> ..." rather than pointing at a target.
                                    resultTypeName = resultTypeName + "<br/> " + authorizeUserInfo + "--&gt;";
                                }
                            }
                        } else if ("cancel".equalsIgnoreCase(resultType)) {
                            resultTypeName = "取消";
                        } else if ("admintransfer".equalsIgnoreCase(resultType)) {
                            resultTypeName = "管理员代转签";
                            
                            if (StringUtils.isNotBlank(record.getInstanceExchnageRecordId())) {
                                String targetUserInfo = "";
                                
                                if (StringUtils.isNotBlank(toUserId)) {
                                    targetUserInfo = UserDialogTagUtils.splitUserIdStr(orgEmployeeService, toUserId);
                                }
                                if (!targetUserInfo.isEmpty()) {
                                    resultTypeName = resultTypeName + "<br/> --&gt;" + targetUserInfo;
                                }
                            }
                        } else if ("authtransfer".equalsIgnoreCase(resultType)) {
                            resultTypeName = "授权转签";
                            
                            if (StringUtils.isNotBlank(record.getInstanceExchnageRecordId())) {
                                String targetUserInfo = "";
                                
                                if (StringUtils.isNotBlank(toUserId)) {
                                    targetUserInfo = UserDialogTagUtils.splitUserIdStr(orgEmployeeService, toUserId);
                                }
                                if (!targetUserInfo.isEmpty()) {
                                    resultTypeName = resultTypeName + "<br/> --&gt;" + targetUserInfo;
                                }
                            }
                        } else {
                            // Unrecognised types keep their raw code as the label.
                            resultTypeName = resultType;
                        }
                        // resultTypeName is blank only when the else branch copied a blank type,
                        // and then the original value is kept.
                        record.setResultType(StringUtils.isNotBlank(resultTypeName) ? resultTypeName : resultType);
                        
                        String note = record.getNote();
                        if(StringUtils.isNotBlank(note)){    
                        	// Escaping must come before the newline replacement; reversed, the
                        	// inserted "<br/>" would itself be escaped. For example, "a<b\nc"
                        	// becomes "a&lt;b<br/>c".
                        	note = HtmlUtils.htmlEscape(note);
                        	note = note.replace("\n", "<br/>");
                        	record.setNote(note);
                        }
                    }
                }
            }
            // Records are rendered in the order listAll returned them.
            dataMap.put("recordList", recordList);
            renderHtml("BpmAuditRecordListTag.ftl", dataMap);
        }else{
            List<Map<String, Object>> recordList = new ArrayList<>();
            DatContentTemplateService datContentTemplateService = wac.getBean("datContentTemplateService", DatContentTemplateService.class);
            // A missing template leaves tplContent as "" and recordList empty, and that empty body
            // is still rendered.
            DatContentTemplate ctpl = datContentTemplateService.loadByCode(this.templateCode);
            String tplContent = "";
            if(ctpl != null){
                tplContent = ctpl.getTextContent();
                
                // With no data-set name, the stored template is rendered with an empty list.
                if(StringUtils.isNotBlank(this.auditDataSetClsName)){
                    try {
                        // The prefix is tested on the untrimmed name, so a name with leading
                        // spaces takes the reflection path instead.
                        if(this.auditDataSetClsName.startsWith("GroovyScript")){
                            GroovyEngineService groovyEngineService = wac.getBean(GroovyEngineService.class);
                
                            // The script receives the application context, the current request and
                            // the document id, which may be blank. Its result is cast without
                            // checking element types.
                            recordList = (List<Map<String, Object>>)groovyEngineService.execute(this.auditDataSetClsName, this.wac, this.request, this.documentId);
                        }else{
                            // The class must have a public no-argument constructor for newInstance
                            // to succeed.
                            Class<?> clz = Class.forName(this.auditDataSetClsName.trim());
                            Object obj = clz.newInstance();
                            // getDeclaredMethod finds only a render method declared on that exact
                            // class with exactly these three parameter types; an inherited one is
                            // not found.
                            Method m = obj.getClass().getDeclaredMethod("render", WebApplicationContext.class, HttpServletRequest.class, String.class);
                            // If render returns null, a null recordList is placed in the data map.
                            recordList = (List<Map<String, Object>>) m.invoke(obj, this.wac, this.request, this.documentId);
                        }
                        
                    } catch (Exception ex){
                        LOG.error("在调用审批意见数据集类的时候发生错误，无法获取审批意见数据！", ex);
                    }
                }
            }
            
            dataMap.put("recordList", recordList);
            // The stored template text itself is the template body here, not a template file name.
            renderHtmlWithTplBody(tplContent, dataMap);
        }
    }

    public String getDocumentId() {
        return documentId;
    }

    /**
     * May be blank; the built-in path then shows no records, while the custom data set still
     * receives the blank value.
     */
    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    public String getTableStyle() {
        return tableStyle;
    }

    public void setTableStyle(String tableStyle) {
        this.tableStyle = tableStyle;
    }

    public String getTableClass() {
        return tableClass;
    }

    public void setTableClass(String tableClass) {
        this.tableClass = tableClass;
    }

    public String getTableId() {
        return tableId;
    }

    /**
     * A null id is rendered as an empty string, so the template always receives a tableId value.
     */
    public void setTableId(String tableId) {
        this.tableId = tableId;
    }
    
    public String getTemplateCode() {
		return templateCode;
	}
    
    /**
     * Setting this to a blank value keeps the built-in rendering path.
     */
    public void setTemplateCode(String templateCode) {
		this.templateCode = templateCode;
	}

    public String getAuditDataSetClsName() {
        return auditDataSetClsName;
    }

    /**
     * Ignored whenever templateCode is blank.
     */
    public void setAuditDataSetClsName(String auditDataSetClsName) {
        this.auditDataSetClsName = auditDataSetClsName;
    }
}
