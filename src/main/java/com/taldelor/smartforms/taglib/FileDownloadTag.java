/*
 * Renders the attachment list for one document as page markup, with columns and delete, download,
 * open and preview options. doTag runs the inherited init and panelInit, then turns the folder
 * attribute into a JavaScript expression and loads attachments through the datDocAttachmentService
 * bean. It then resolves the button labels, maps the requested columns to header titles and fills
 * a FreeMarker data map for FileDownLoadTag.ftl. The resulting HTML goes to the overridden
 * renderHTML, which writes it to the page and then clears several inherited fields.
 */
package com.taldelor.smartforms.taglib;

import com.taldelor.smartforms.entity.DatDocAttachment;
import com.taldelor.smartforms.entity.DatDocument;
import com.taldelor.smartforms.exceptions.SmartformsException;
import com.taldelor.smartforms.service.DatDocAttachmentService;
import com.taldelor.smartforms.utils.FreeMarkUtil;
import com.opensymphony.xwork2.util.logging.Logger;
import com.opensymphony.xwork2.util.logging.LoggerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.context.WebApplicationContext;

public class FileDownloadTag extends AbstractComponent {

    private static final Logger logger = LoggerFactory.getLogger(FileDownloadTag.class);

    private String columns;
    private String folder;
    private String optrcolumn;
    private String delbtn;
    private String downbtn;
    private String downopenbtn;
    private String delCallBack;
    /**
     * Defaults to "disabled" and reaches the template unchanged unless the tag sets it.
     */
    private String officeView = "disabled";
    // 多语言 key: delbtnkey downbtnkey downopenbtnkey officeViewKey
    private String delbtnkey;
    private String downbtnkey;
    private String downopenbtnkey;
    private String officeViewKey;

    @Override
    public void doTag() throws JspException, IOException {

        // If init throws SmartformsException, the error is logged and nothing is written to the
        // page.
        try {
            init();
        } catch (SmartformsException e) {
            logger.error("列表控件渲染时发生异常！", e);
            return;
        }
        panelInit();
        // A plain folder name becomes a quoted JavaScript literal, so contracts becomes
        // 'contracts'.
        if (folder != null && !folder.startsWith("#") && StringUtils.isNotBlank(folder)) {
            folder = "'" + folder + "'";
        }
        // Only an original value starting with '#' reaches here, because a value quoted above
        // starts with a quote; #folderInput becomes $('#folderInput').val().
        if (folder != null && folder.startsWith("#")) {
            folder = "$('" + folder + "').val()";
        }
        // A null or blank folder ends up as the empty JavaScript literal ''.
        if (StringUtils.isBlank(folder)) {
            folder = "''";
        }

        DatDocAttachmentService datDocAttachmentService =
                (DatDocAttachmentService) wac.getBean("datDocAttachmentService", DatDocAttachmentService.class);
        // The list is only checked for emptiness when setting the delete flag below; its entries
        // are not put in the data map.
        List<DatDocAttachment> datDocAttachments = datDocAttachmentService.getDownloadAttachment(documentId, folder);

        // 多语言
        if (StringUtils.isNotBlank(delbtnkey)) {
            // bindingKey is set to each key before it is resolved, so after these four blocks it
            // holds the last non-blank key. getBindingKeyData replaces the key field with its
            // resolved text, so the getter then returns a label, not a key.
            bindingKey = delbtnkey;
            delbtnkey = getBindingKeyData(delbtnkey);
        } else {
        	// A blank key falls back to a fixed label.
        	delbtnkey = "删除";
        }
        if (StringUtils.isNotBlank(downbtnkey)) {
            bindingKey = downbtnkey;
            downbtnkey = getBindingKeyData(downbtnkey);
        } else {
            downbtnkey = "下载";
        }
        if (StringUtils.isNotBlank(downopenbtnkey)) {
            bindingKey = downopenbtnkey;
            downopenbtnkey = getBindingKeyData(downopenbtnkey);
        } else {
            downopenbtnkey = "打开";
        }
        if (StringUtils.isNotBlank(officeViewKey)) {
            bindingKey = officeViewKey;
            officeViewKey = getBindingKeyData(officeViewKey);
        } else {
            officeViewKey = "预览";
        }

        // Only these property names get a header title; any other requested column still renders
        // but with an empty title.
        Map<String, String> defaultColumns = new HashMap<>();
        defaultColumns.put("fileName", "文件名");
        defaultColumns.put("fileExt", "附件类型");
        defaultColumns.put("fileSizeView", "文件大小");
        defaultColumns.put("fileCreated", "文件创建时间");
        defaultColumns.put("fileModified", "文件修改时间");
        defaultColumns.put("creator", "创建者ID");
        defaultColumns.put("creatorName", "创建者名称");
        defaultColumns.put("createTime", "创建时间");
        defaultColumns.put("updateBy", "更新者ID");
        defaultColumns.put("updateByName", "更新者名称");
        defaultColumns.put("updateTime", "更新时间");
        defaultColumns.put("filePath", "附件路径");
        defaultColumns.put("documentId", "文档id");
        defaultColumns.put("attachmentVersion", "版本");
        defaultColumns.put("attachmentStatus", "状态");
        defaultColumns.put("attachmentFolder", "附件分类");
        defaultColumns.put("attachmentId", "附件id");

        if (StringUtils.isBlank(columns)) {
            columns = "fileName,attachmentFolder,fileSizeView,attachmentVersion";
        }
        // Names are split on commas without trimming, so "fileName, fileExt" yields " fileExt",
        // which is not a map key and gets an empty title.
        String[] columnsArray = columns.split(",");
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < columnsArray.length; i++) {
            String columns = columnsArray[i];
            // The fileSize alias is rewritten in the array as well, so the template sees
            // fileSizeView for both the column and its title.
            if ("fileSize".equals(columns)) {
                columns = "fileSizeView";
                columnsArray[i] = "fileSizeView";
            }
            // titles stays index-aligned with columnsArray: entry i is the header for column i.
            titles.add(defaultColumns.get(columns) == null ? "" : defaultColumns.get(columns));
        }

        // A blank or "enabled" delbtn is switched to "disabled" when the document already exists
        // and the mode is not "edit". A document that load does not find keeps the button, and any
        // other explicit value is left as given.
        if ((StringUtils.isBlank(delbtn) || "enabled".equals(delbtn))) {
            DatDocument datDocument = datDocumentService.load(documentId);
            if (null != datDocument && !"edit".equals(modeValue)) {
                delbtn = "disabled";
            }
        }
        Map<String, Object> dataMap = new HashMap<>();
        // Missing id and name both fall back to __downloadify, so two untagged lists on one page
        // share that id.
        dataMap.put("id", id == null ? "__downloadify" : id);
        dataMap.put("name", name == null ? "__downloadify" : name);
        dataMap.put("cssstyle", cssstyle == null ? "" : cssstyle);
        dataMap.put("cssclass", cssclass == null ? "" : cssclass);

        dataMap.put("contextPath", request.getContextPath());
        dataMap.put("folder", folder);
        dataMap.put("documentId", documentId);
        dataMap.put("columnsArray", columnsArray);
        dataMap.put("titles", titles);
        dataMap.put("delCallBack", delCallBack == null ? "" : delCallBack);
        dataMap.put("optrcolumn", optrcolumn == null ? "" : optrcolumn);
        dataMap.put("delbtn", delbtn == null ? "" : delbtn);
        dataMap.put("downbtn", downbtn == null ? "" : downbtn);
        // Unlike delbtn and downbtn, which default to empty, the open button defaults to
        // "enabled".
        dataMap.put("downopenbtn", downopenbtn == null ? "enabled" : downopenbtn);

        dataMap.put("officeView", officeView);

        dataMap.put("delbtnkey", delbtnkey);
        dataMap.put("officeViewKey", officeViewKey);
        dataMap.put("downopenbtnkey", downopenbtnkey);
        dataMap.put("downbtnkey", downbtnkey);


        dataMap.put("attachmentName","文件名");


        // The condition reduces to "list not empty and mode not edit", since a blank mode is never
        // "edit". For example, three attachments in mode view give "false", while an empty list or
        // edit mode gives "true".
        if (!(datDocAttachments.isEmpty()) && (!StringUtils.isNotBlank(modeValue) || !"edit".equals(modeValue))) {
            dataMap.put("delete", "false");
        } else {
            dataMap.put("delete", "true");
        }

        String html = new FreeMarkUtil().getHtml("FileDownLoadTag.ftl", dataMap);
        // 控件渲染
        renderHTML(wac, documentId, html, request, checkedValue, html, pageContext);
    }

    public String getColumns() {
        return columns;
    }

    public void setColumns(String columns) {
        this.columns = columns;
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public String getOptrcolumn() {
        return optrcolumn;
    }

    public void setOptrcolumn(String optrcolumn) {
        this.optrcolumn = optrcolumn;
    }

    public String getDelbtn() {
        return delbtn;
    }

    public void setDelbtn(String delbtn) {
        this.delbtn = delbtn;
    }

    public String getDownbtn() {
        return downbtn;
    }

    public void setDownbtn(String downbtn) {
        this.downbtn = downbtn;
    }

    public String getDownopenbtn() {
        return downopenbtn;
    }

    public void setDownopenbtn(String downopenbtn) {
        this.downopenbtn = downopenbtn;
    }

    /**
     * Overrides the inherited rendering to write the markup directly, printing it only when
     * visible is true.
     */
    @Override
    public void renderHTML(WebApplicationContext wac, String documentId, String renderHtml,
                           HttpServletRequest request, String checkedValue, String renderText, PageContext pageContext)
            throws IOException {
        // renderText is only null-guarded here and not used further.
        if (renderText == null) {
            renderText = "";
        }
        // panelInit runs again here even though doTag already called it before rendering.
        panelInit();

        JspWriter out = pageContext.getOut();

        // 将占位符 ###@@@@### 还原为分号
        renderHtml = renderHtml.replaceAll("###@@@@###", ";");
        if (visible) {
            out.println(renderHtml);
        }
        // These inherited fields are cleared after output, so code reading them later on this
        // object sees them unset.
        docExist = false;
        modeValue = null;
        readonly = null;
        vtype = null;
    }

    public String getDelCallBack() {
        return delCallBack;
    }

    public void setDelCallBack(String delCallBack) {
        this.delCallBack = delCallBack;
    }

   
    public String getOfficeView() {
        return officeView;
    }

   
    public void setOfficeView(String officeView) {
        this.officeView = officeView;
    }

	public String getDelbtnkey() {
		return delbtnkey;
	}

	public void setDelbtnkey(String delbtnkey) {
		this.delbtnkey = delbtnkey;
	}

	public String getDownbtnkey() {
		return downbtnkey;
	}

	public void setDownbtnkey(String downbtnkey) {
		this.downbtnkey = downbtnkey;
	}

	public String getDownopenbtnkey() {
		return downopenbtnkey;
	}

	public void setDownopenbtnkey(String downopenbtnkey) {
		this.downopenbtnkey = downopenbtnkey;
	}

	public String getOfficeViewKey() {
		return officeViewKey;
	}

	public void setOfficeViewKey(String officeViewKey) {
		this.officeViewKey = officeViewKey;
	}
    
    
}
