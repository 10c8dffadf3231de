/*
 * Renders an upload button for one document from the FreeMarker template FileUploadTag.ftl. doTag
 * runs the inherited init, rewrites the folder and download-list attributes into JavaScript
 * snippets, resolves the button label and fills a data map with sizes, styles, allowed suffixes
 * and the chunked and encrypt switches. A request attribute makes sure only the first upload tag
 * in a request asks the template to add the Flash scripts. The HTML then goes to the inherited
 * renderHTML.
 */
package com.taldelor.smartforms.taglib;

import com.taldelor.smartforms.entity.DatDocument;
import com.taldelor.smartforms.exceptions.SmartformsException;
import com.taldelor.smartforms.utils.FreeMarkUtil;
import com.opensymphony.xwork2.util.logging.Logger;
import com.opensymphony.xwork2.util.logging.LoggerFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.JspException;

import org.apache.commons.lang3.StringUtils;

public class FileUploadTag extends AbstractComponent {

    private static final Logger logger = LoggerFactory.getLogger(FileUploadTag.class);

    private String downloadid;//上传的话对应的下载控件id
    private String width;
    private String height;
    private String callback;
    private String folder;
    private String suffixes;
    private String encrypt = "disabled";
    private String key;// 多语言key
    private String 	chunked = "disabled";//是否开启本地分块上传
    @Override
    public void doTag() throws JspException, IOException {

        try {
            init();
        } catch (SmartformsException e) {
            logger.error("列表控件渲染时发生异常！", e);
            return;
        }

        // The folder follows the same rules as the download tag: name to 'name', #id to
        // $('#id').val(), blank to ''.
        if (folder != null && !folder.startsWith("#") && StringUtils.isNotBlank(folder)) {
            folder = "'" + folder + "'";
        }
        if (folder != null && folder.startsWith("#")) {
            folder = "$('" + folder + "').val()";
        }
        if (StringUtils.isBlank(folder)) {
            folder = "''";
        }
        // A non-blank id becomes a call snippet, so files becomes " displayAttachment_files();"; a
        // blank id becomes an empty string.
        if(StringUtils.isNotBlank(downloadid)){
        	downloadid =" displayAttachment_"+downloadid +"();" ;
        }else{
        	downloadid = "";
        }
        
        // Only a non-blank key overrides value with its resolved text; otherwise the tag's own
        // value is used, falling back to 上传 below.
        if (StringUtils.isNotBlank(key)) {
            value = getBindingKeyData(key);
        }
        Map<String, Object> dataMap = new HashMap<>();
        // Each unset attribute gets a fixed default: id userId, name __uploadify, a dark button
        // style, and a 60 by 30 size.
        dataMap.put("id", id == null ? "userId" : id);
        dataMap.put("name", name == null ? "__uploadify" : name);
        dataMap.put("cssstyle", cssstyle == null ? "background:#353737;color: #FFFFFF;" : cssstyle);
        dataMap.put("cssclass", cssclass == null ? "btn btn-inverse" : cssclass);
        dataMap.put("value", value == null ? "上传" : value);

        dataMap.put("width", width == null ? "60" : width);
        dataMap.put("height", height == null ? "30" : height);
        dataMap.put("callback", callback == null ? "" : callback);
        dataMap.put("contextPath", request.getContextPath());
        dataMap.put("downloadid", downloadid);
        dataMap.put("folder", folder);
        dataMap.put("documentId", documentId);
        // suffixes goes in twice: as a generated accept fragment and as plain tip text, which is a
        // single space when unset.
        dataMap.put("suffixes", suffixesTemplate());
        dataMap.put("suffixesTip", suffixes == null ? " " : suffixes);
        dataMap.put("chunked", chunked);
        dataMap.put("encrypt", encrypt);
        
        // The first upload tag in a request sets the attribute and gets "true"; every later one in
        // that request sees it set and gets "false".
        String tableScripts = (String) request.getAttribute("__loadedFlashScripts");
        if(StringUtils.isBlank(tableScripts)){
        	dataMap.put("addFlashScripts", "true");
        	request.setAttribute("__loadedFlashScripts", "true");
        }else{
        	dataMap.put("addFlashScripts", "false");
        }

        String html = new FreeMarkUtil().getHtml("FileUploadTag.ftl", dataMap);
        // checkedValue is set to fileUpload only when the document already exists.
        DatDocument datDocument = datDocumentService.load(documentId);
        if (null != datDocument) {
            checkedValue = "fileUpload";
        }
        renderHTML(wac, documentId, html, request, checkedValue, "", pageContext);
    }

    public String getDownloadid() {
        return downloadid;
    }

    public void setDownloadid(String downloadid) {
        this.downloadid = downloadid;
    }

    public String getCallback() {
        return callback;
    }

    public void setCallback(String callback) {
        this.callback = callback;
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getSuffixes() {
        return suffixes;
    }

    public void setSuffixes(String suffixes) {
        this.suffixes = suffixes;
    }

    /**
     * A blank suffixes value gives an empty string. Otherwise it builds one fragment that uses the
     * same text for the title, extensions and mimeTypes; for jpg,png this is ,accept: { title:
     * "...jpg,png...", extensions: 'jpg,png', mimeTypes: 'jpg,png' }. The leading comma lets it
     * follow earlier entries.
     */
    public String suffixesTemplate() {
        String template = "";
        if (StringUtils.isNotBlank(suffixes)) {
            template = ",accept: { title: \"只允许上传后缀名为" + suffixes + "的文件\", extensions: '" + suffixes + "', mimeTypes: '" + suffixes + "' }";
        }
        return template;
    }

    public String getEncrypt() {
        return encrypt;
    }

    public void setEncrypt(String encrypt) {
        this.encrypt = encrypt;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

	public String getChunked() {
		return chunked;
	}

	public void setChunked(String chunked) {
		this.chunked = chunked;
	}
    
    
}
