/*
 * Writes the query toolbar of a SQL data view and must be nested directly inside SqlDataViewTag,
 * which it casts its parent to and reads the uuid, view type, css class and style from. Before
 * rendering, it passes its conditions list to that parent. A view type of "2" emits Bootstrap
 * markup: the form, the body, the reset and search buttons, and an empty table. Any other value
 * emits an EasyUI datagrid container, then a toolbar with the form, the body and the buttons.
 * Every id and onclick handler carries the parent's uuid, which ties this markup to the per-view
 * scripts.
 */
package com.taldelor.smartforms.taglib.sqlView;

import com.taldelor.smartforms.taglib.AbstractComponent;
import com.opensymphony.xwork2.util.logging.Logger;
import com.opensymphony.xwork2.util.logging.LoggerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.JspTag;

import org.apache.commons.lang3.StringUtils;

public class SqlQueryTag extends AbstractComponent
{
    private static final Logger LOG = LoggerFactory
            .getLogger(SqlQueryTag.class);
    /**
     * 查询条件
     */
    private List<Map<String, String>> conditions = new ArrayList<Map<String, String>>();

    /**
     * Button labels; a blank value is replaced with a default when doTag runs.
     */
    private String searchValue;
    private String resetValue;
    private String viewType;
    /**
     * Rendering uses the parent's uuid, not this field.
     */
    private String uuid;
    private String cssclass;
    

    @Override
    public void doTag() throws JspException, IOException
    {

        this.pageContext = (PageContext) this.getJspContext();

        this.request = (HttpServletRequest) this.pageContext.getRequest();

        JspTag dp = this.getParent();

        // The direct parent must be a SqlDataViewTag, otherwise the cast throws
        // ClassCastException; with no parent, the later calls on panelTag throw
        // NullPointerException.
        SqlDataViewTag panelTag = (SqlDataViewTag) dp;

        JspWriter jw = this.pageContext.getOut();

        // Null, empty and whitespace-only labels become "重置" (reset) and "查询" (query).
        if (StringUtils.isBlank(resetValue))
        {
            resetValue = "重置";
        }
        if (StringUtils.isBlank(searchValue))
        {
            searchValue = "查询";
        }
        // The parent's view type overwrites any value set through setViewType, so only the
        // parent's value decides the markup.
        this.viewType = panelTag.getViewType();
        // The list is handed over before the body runs, so the parent already holds it while
        // nested tags execute.
        panelTag.setConditions(this.conditions);
         // Only "2" selects Bootstrap; "1" and every other non-null value fall to the EasyUI
         // branch.
         if(viewType.equals("2")){
        	 //bootstrap
        	
        	    String html="  <div class=\"fixed-table-toolbar\" ><div class=\"pull-right search\" class=\""+this.cssclass+"\">"
        	    		+ "<form  class=\"form-inline\"  id='query" + panelTag.getUuid() + "'>";
        	    jw.print(html);
        	    // The body is printed between the form's opening tag and the buttons, so nested
        	    // field tags end up inside the form.
        	    this.getJspBody().invoke(null);
        	    // With uuid "a1", the buttons call resetValuea1() and searchInfoa1(), the form id
        	    // is "querya1" and the table id is "table_lista1".
        	    html =" <button class=\"btn btn-white\" type=\"button\" onclick=\"resetValue"+panelTag.getUuid()+"()\">"+this.resetValue+"</button>" + 
        	    		" <button class=\"btn btn-white\" type=\"button\" onclick=\"searchInfo"+panelTag.getUuid()+"()\">"+this.searchValue+"</button>";
        	    html += "</form></div></div>";
        	    html = html + "<table id=\"table_list" + panelTag.getUuid() + "\" class=\"table table-hover table-striped\" style=\""+panelTag.getCssstyle()+"\"></table>";
        	    jw.print(html);
        }else{
        	 // The EasyUI datagrid container comes before the toolbar, gets the id "datagrid" plus
        	 // the uuid, and fills 100% of its parent's width and height.
        	 String html = "<div    class=\""+panelTag.getCssclass()+"\"" + " id=\"datagrid" + panelTag.getUuid()
                     + "\" style=\"width: 100%; height: 100%\"></div>";
             html += "<div id=\"toolbar\"  class=\""+this.cssclass+"\">";
             html += "<form action=\"#\" method=\"post\"   id='query" + panelTag.getUuid() + "'>";
             jw.print(html);
             this.getJspBody().invoke(null);
             html =" <button class=\"easyui-linkbutton \" type=\"button\" onclick=\"resetValue"+panelTag.getUuid()+"()\">"+this.resetValue+"</button>" + 
     		" <button class=\"easyui-linkbutton \" iconcls=\"icon-search\" type=\"button\" onclick=\"searchInfo"+panelTag.getUuid()+"()\">"+this.searchValue+"</button>";
             html += "</form></div></div>";
             jw.print(html);
        }
       
        
    }

  

    public List<Map<String, String>> getConditions()
    {
        return conditions;
    }

    public void setConditions(List<Map<String, String>> conditions)
    {
        this.conditions = conditions;
    }

    public String getUuid()
    {
        return uuid;
    }

    public void setUuid(String uuid)
    {
        this.uuid = uuid;
    }

    public String getSearchValue()
    {
        return searchValue;
    }

    public void setSearchValue(String searchValue)
    {
        this.searchValue = searchValue;
    }

    public String getResetValue()
    {
        return resetValue;
    }

    public void setResetValue(String resetValue)
    {
        this.resetValue = resetValue;
    }

    public String getViewType()
    {
        return viewType;
    }

    public void setViewType(String viewType)
    {
        this.viewType = viewType;
    }

   
}
