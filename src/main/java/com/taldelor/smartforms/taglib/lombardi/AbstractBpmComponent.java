/*
 * Base class for JSP simple tags that render workflow widgets from FreeMarker templates. A
 * subclass's doTag is expected to call initCmp before rendering. initCmp fills the shared fields
 * from the page context, the Spring web context, request attributes and the Shiro session.
 * renderHtml and renderHtmlWithTplBody then copy those fields into the caller's data map through
 * putCommonData and print the rendered markup to the page output. The tag attributes taskId,
 * workflowCode and snapshotId arrive through the setters.
 */
package com.taldelor.smartforms.taglib.lombardi;

import com.taldelor.smartforms.service.DatApplicationService;
import com.taldelor.smartforms.service.DatDocumentService;
import com.taldelor.smartforms.utils.FreeMarkUtil;
import com.opensymphony.xwork2.util.logging.Logger;
import com.opensymphony.xwork2.util.logging.LoggerFactory;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public abstract class AbstractBpmComponent extends SimpleTagSupport {

    /**
     * Used only to log a failure inside initCmp.
     */
    private static final Logger LOG = LoggerFactory.getLogger(AbstractBpmComponent.class);

    protected String taskId;
    
    protected String workflowCode;
    
    //业务快照ID
    protected String snapshotId = "";
    
    protected WebApplicationContext wac;
    protected HttpServletRequest request;
    protected HttpServletResponse response;

    /**
     * Public, unlike the other context fields; initCmp sets it to the current JSP context, and
     * both render methods write through it.
     */
    public PageContext pageContext;
    
    protected DatDocumentService datDocumentService;
    protected DatApplicationService datApplicationService;
    
    protected String documentId;
    
    protected String appId;
    
    //当前用户id
    protected String currUserId;
    //当前用户name
    protected String currUserName;
    //当前用户昵称
    protected String currUserNickName;
    
    /**
     * 获取当前登录用户session
     * @return
     */
    public Session getSession() {
        // Shiro's no-argument getSession returns the subject's session, creating one if none
        // exists yet.
        Session session = SecurityUtils.getSubject().getSession();
        return session;
    }

    @Override
    public abstract void doTag() throws JspException, IOException;
    
    
    /**
     * Any exception is logged and swallowed, so the fields from the failing step onward stay
     * unset. For example, with no Spring context registered, wac is null and getBean throws, but
     * request and response have already been set.
     */
    public void initCmp(){
        try {
            ServletContext servletContext = ((PageContext) getJspContext())
                    .getServletContext();
            wac = WebApplicationContextUtils
                    .getWebApplicationContext(servletContext);
            pageContext = (PageContext) getJspContext();
            request = (HttpServletRequest) pageContext.getRequest();
            response = (HttpServletResponse) pageContext.getResponse();
            
            datDocumentService = wac.getBean("datDocumentService", DatDocumentService.class);
            datApplicationService = wac.getBean("datApplicationService", DatApplicationService.class);
            
            // A value that is not a String makes the cast throw, which skips the remaining
            // assignments through the catch block.
            this.documentId = (String) request.getAttribute("docUid");
            this.appId = (String) request.getAttribute("appId");
            this.currUserId = (String) this.getSession().getAttribute("_currUserNum");
            this.currUserName = (String) this.getSession().getAttribute("_currUserName");
            this.currUserNickName = (String) this.getSession().getAttribute("_currUserNickName");
            
        } catch (Exception ex) {
            LOG.error("初始化BPM基类部件失败！", ex);
        }
    }
    
    protected void renderHtml(String tplName, Map<String, Object> dataMap) throws IOException {
        putCommonData(dataMap);
        // A new FreeMarkUtil is built on the bpm template path on every call, and tplName is
        // looked up through it.
        String html = new FreeMarkUtil("/com/taldelor/smartforms/templates/bpm").getHtml(tplName, dataMap);
        JspWriter out = pageContext.getOut();
        out.println(html);
    }
    
    /**
     * Unlike renderHtml, this takes the template source text itself rather than a template name.
     */
    protected void renderHtmlWithTplBody(String tplContent, Map<String, Object> dataMap) throws IOException {
        putCommonData(dataMap);
        String html = FreeMarkUtil.renderTplBody(tplContent, dataMap);
        JspWriter out = pageContext.getOut();
        out.println(html);
    }
    
    /**
     * Final, so every subclass exposes the same keys. It writes into the caller's map and replaces
     * any existing entries with these names. The *Field entries give templates the session
     * attribute names behind the user values.
     */
    public final void putCommonData(Map<String, Object> dataMap){
        // Throws NullPointerException if initCmp never set request.
        dataMap.put("ctxPath", request.getContextPath());
        dataMap.put("taskId", taskId);
        dataMap.put("currentUserName", currUserName);
        dataMap.put("currUserNameField", "_currUserName");
        dataMap.put("currentUserId", currUserId);
        dataMap.put("currUserIdField", "_currUserNum");
        dataMap.put("currUserNickName", currUserNickName);
        dataMap.put("currUserNickNameField", "_currUserNickName");
        dataMap.put("workflowCode", workflowCode);
        dataMap.put("documentId", documentId);
        dataMap.put("appId", appId);
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getWorkflowCode() {
        return workflowCode;
    }

    public void setWorkflowCode(String workflowCode) {
        this.workflowCode = workflowCode;
    }

    public String getSnapshotId() {
        return snapshotId;
    }

    /**
     * Without a call to this setter the field keeps its initial empty string, not null.
     */
    public void setSnapshotId(String snapshotId) {
        this.snapshotId = snapshotId;
    }
}
