/*
 * Renders the approval-opinion input through the BpmSubmitNote.ftl template. doTag fills a data
 * map from the tag attributes and applies defaults for blank ones. It can load canned opinions
 * from a system-metadata resource, and it decides from the document and the request's mode
 * parameter whether the input appears at all. Errors are logged, and the template is then not
 * rendered.
 */
package com.taldelor.smartforms.taglib.lombardi;

import com.taldelor.smartforms.entity.DatDocument;
import com.taldelor.smartforms.entity.DatSystemMeta;
import com.taldelor.smartforms.service.DatDocumentService;
import com.taldelor.smartforms.service.DatSystemMetaResourceService;
import com.opensymphony.xwork2.util.logging.Logger;
import com.opensymphony.xwork2.util.logging.LoggerFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.JspException;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;

public class BpmSubmitNoteTag extends AbstractBpmComponent {
    
    private static final Logger LOG = LoggerFactory.getLogger(BpmSubmitNoteTag.class);

    /**
     * Element id passed to the template; doTag replaces a blank value with bpmsubmitnote_01 and
     * writes that default back into this field.
     */
    private String id;
    
    /**
     * A blank value means horizontal, and any other value is passed through unchecked. The
     * template also receives both literals as dirH and dirV to compare against.
     */
    private String direction;
    private String noteLabel;
    
    /**
     * Each style and class pair defaults the class name but leaves the inline style null unless it
     * is set.
     */
    private String outerPanelStyle;
    private String outerPanelClass = "bpmToolPanel";

    private String innerPanelStyle;
    private String innerPanelClass = "bpmInfoPanel";

    private String infoTableStyle;
    private String infoTableClass = "bpmInfoTable";
    
    private String textareaStyle = "width:95%; height:5em";
    private String textareaClass = "graybox";
    
    /**
     * Only a case-insensitive enabled turns on canned opinions; doTag rewrites blank or any other
     * value to disabled.
     */
    private String showCommonNote = "disabled";
    /**
     * Resource name whose system metadata supplies the canned opinions as name-to-value pairs.
     */
    private String bindingResource;
    

    @Override
    public void doTag() throws JspException, IOException {
        
        // 以下初始化过程是固定的
        this.initCmp();
        
        try {
        
            // 以下填充自定义面板所需数据
            Map<String, Object> dataMap = new HashMap<String, Object>();
            
            dataMap.put("ctxPath", this.request.getContextPath());
            id = (StringUtils.isBlank(id) ? "bpmsubmitnote_01" : id);
            dataMap.put("id", id);
            dataMap.put("direction", (StringUtils.isBlank(direction) ? "horizontal" : direction));
            dataMap.put("dirH", "horizontal");
            dataMap.put("dirV", "vertical");
            dataMap.put("noteLabel", (StringUtils.isBlank(noteLabel) ? "您的意见：" : noteLabel));
            dataMap.put("outerPanelStyle", outerPanelStyle);
            dataMap.put("outerPanelClass", outerPanelClass);
            dataMap.put("innerPanelStyle", innerPanelStyle);
            dataMap.put("innerPanelClass", innerPanelClass);
            dataMap.put("infoTableStyle", infoTableStyle);
            dataMap.put("infoTableClass", infoTableClass);
            dataMap.put("textareaStyle", textareaStyle);
            dataMap.put("textareaClass", textareaClass);
            
            // After this step the template sees either disabled or an enabled value in its
            // original case.
            if (StringUtils.isBlank(showCommonNote)) {
                showCommonNote = "disabled";
            } else if (!"enabled".equalsIgnoreCase(showCommonNote)) {
                showCommonNote = "disabled";
            }
            dataMap.put("showCommonNote", showCommonNote);
            
            Map<String ,String> notesMap = new HashMap<String, String>();
            // Both conditions are required; otherwise commonNotes is an empty map rather than
            // absent. A repeated meta name keeps the value of its last entry.
            if ("enabled".equalsIgnoreCase(showCommonNote)
                    && StringUtils.isNotBlank(bindingResource)) {
                DatSystemMetaResourceService resourceService = (DatSystemMetaResourceService) wac.getBean("datSystemMetaResourceService", DatSystemMetaResourceService.class);
                List<DatSystemMeta> systemMetas = resourceService.getSystemMeta(bindingResource);
                
                for (DatSystemMeta sysmeta : systemMetas) {
                	notesMap.put(sysmeta.getMetaName(), sysmeta.getMetaValue());
                }
                
            }
            dataMap.put("commonNotes", notesMap);
            
            // Three random letters or digits, in the form x7Q, giving each rendering its own
            // control number.
            dataMap.put("ctrlNum", RandomStringUtils.random(3, true, true));
            
            dataMap.put("submitNoteField", "__yourNote");

            // A missing docUid becomes an empty string before the document lookup.
            String docUid = (String) request.getAttribute("docUid");
            docUid = (docUid == null ? "" : docUid);
            DatDocumentService datDocumentService = (DatDocumentService) wac.getBean("datDocumentService", DatDocumentService.class);
            DatDocument ctxdoc = datDocumentService.load(docUid);
            
            boolean showme = false;
            // For an existing document the input is shown only when the request's mode parameter
            // is edit, in any letter case. When no document is found, the input is always shown.
            if (ctxdoc != null) {
            	// 必须是editMode才需要显示审批意见输入框，否则没有流程操作，直接读取即可
            	String mode = request.getParameter("mode");
            	if("edit".equalsIgnoreCase(mode)) {
					showme = true;
				}
            } else {
            	showme = true;
            }
            dataMap.put("showme", showme);

            this.renderHtml("BpmSubmitNote.ftl", dataMap);
            
        } catch (Exception ex) {
            LOG.error("渲染审批意见控件出错！", ex);
        }
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public String getNoteLabel() {
        return noteLabel;
    }

    public void setNoteLabel(String noteLabel) {
        this.noteLabel = noteLabel;
    }

    public String getOuterPanelStyle() {
        return outerPanelStyle;
    }

    public void setOuterPanelStyle(String outerPanelStyle) {
        this.outerPanelStyle = outerPanelStyle;
    }

    public String getOuterPanelClass() {
        return outerPanelClass;
    }

    public void setOuterPanelClass(String outerPanelClass) {
        this.outerPanelClass = outerPanelClass;
    }

    public String getInnerPanelStyle() {
        return innerPanelStyle;
    }

    public void setInnerPanelStyle(String innerPanelStyle) {
        this.innerPanelStyle = innerPanelStyle;
    }

    public String getInnerPanelClass() {
        return innerPanelClass;
    }

    public void setInnerPanelClass(String innerPanelClass) {
        this.innerPanelClass = innerPanelClass;
    }

    public String getInfoTableStyle() {
        return infoTableStyle;
    }

    public void setInfoTableStyle(String infoTableStyle) {
        this.infoTableStyle = infoTableStyle;
    }

    public String getInfoTableClass() {
        return infoTableClass;
    }

    public void setInfoTableClass(String infoTableClass) {
        this.infoTableClass = infoTableClass;
    }

    public String getTextareaStyle() {
        return textareaStyle;
    }

    public void setTextareaStyle(String textareaStyle) {
        this.textareaStyle = textareaStyle;
    }

    public String getTextareaClass() {
        return textareaClass;
    }

    public void setTextareaClass(String textareaClass) {
        this.textareaClass = textareaClass;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getShowCommonNote() {
        return showCommonNote;
    }

    public void setShowCommonNote(String showCommonNote) {
        this.showCommonNote = showCommonNote;
    }

    public String getBindingResource() {
        return bindingResource;
    }

    /**
     * Has no effect unless showCommonNote is enabled.
     */
    public void setBindingResource(String bindingResource) {
        this.bindingResource = bindingResource;
    }

}
