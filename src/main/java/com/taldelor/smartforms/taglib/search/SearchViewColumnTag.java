/*
 * Generates a script that turns the items list into column definitions for a data grid and passes
 * them to a page-level datagrid function. The parent must be a SearchViewTag: its view type
 * chooses how the grid starts, and its index names the form used for query parameters.
 */
package com.taldelor.smartforms.taglib.search;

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

public class SearchViewColumnTag extends AbstractComponent
{
     private static final Logger LOG = LoggerFactory
            .getLogger(SearchViewColumnTag.class);
   
    
   /**
    * One map per column. The keys read are field, title, width, hiddens, format and banding.
    */
   private List<Map<String,Object>> items=new ArrayList<Map<String,Object>>();
    @Override
    public void doTag() throws JspException, IOException
    {
        this.pageContext = (PageContext) this.getJspContext();
        this.request = (HttpServletRequest) this.pageContext.getRequest();
        JspTag dp = this.getParent();
        JspWriter jw = this.pageContext.getOut();
        SearchViewTag panelTag = (SearchViewTag) dp;
        
        // The body runs before items is read, so any entries it adds are included in the generated
        // columns.
        if (this.getJspBody() != null) {
        	 getJspBody().invoke(null);
         }
         
       
        String html="<script type=\"text/javascript\">";
        html += " function _runDatagrid(){";
        html +=" var columns=[];var array =[];";
        // Placeholders are created to match items. The next loop fills them by index, so
        // columns[0][i] corresponds to items.get(i).
        for(int i=0;i<items.size();i++){
        	html +="  array.push({field:'',title:'',width:''});";
        }
        html +=" columns.push(array);";
        //生成列表数据
        html +=" var fields='';";
        for(int i=0;i<items.size();i++){
         	html +="columns[0]["+i+"]['field']='"+items.get(i).get("field")+"';";
         	html +="columns[0]["+i+"]['title']='"+items.get(i).get("title")+"';";
         	html +="columns[0]["+i+"]['width']='"+items.get(i).get("width")+"';";
         	// A missing hiddens value becomes the string "null", which parses as false, so hidden
         	// is written only for a true value.
         	if(Boolean.valueOf(String.valueOf(items.get(i).get("hiddens")))){
         		html +="columns[0]["+i+"]['hidden']="+items.get(i).get("hiddens")+";";
         	}
         	
         	
        	if(StringUtils.isNotBlank((String)items.get(i).get("format"))){
        		// format is inserted unquoted, so it must be JavaScript that evaluates to a
        		// formatter function.
        		html +="columns[0]["+i+"]['formatter']="+items.get(i).get("format")+";";
        	}
        	html +="columns[0]["+i+"]['align']='center';";
        	// Each banding value is followed by a comma, so bandings a and b give "a,b,", which is
        	// stored in the #columns element.
        	html +="fields+='"+items.get(i).get("banding")+",';";
        }
        html +=" $('#columns').val(fields);";
        html +=" return columns; ";
        html +="} ";
        //生成列装载事件和格式化事件
        if(panelTag.getViewType().equals("1")){
        	html +="$(function(){ var  col=_runDatagrid();   datagrid(col,''); });</script>";
        	jw.print(html);
        }else{
        	  html +="$(function(){ var  col=_runDatagrid();   datagrid(col[0]); }); function queryParams (params) { return form2Json('searchInfo"+panelTag.getIndex()+"',params);";
        	  html+="}";
        	  html+="</script>";
        	  jw.print(html);
        }
    }

	public List<Map<String,Object>> getItems() {
		return items;
	}

	public void setItems(List<Map<String,Object>> items) {
		this.items = items;
	}


 
}
