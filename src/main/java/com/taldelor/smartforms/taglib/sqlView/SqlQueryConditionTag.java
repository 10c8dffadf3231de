/*
 * Renders one search input inside a SqlQueryTag and registers the matching query conditions on
 * that parent. doTag fills in a default label, input type and match type, then copies the parent's
 * view type. execute then derives the parameter names, builds the HTML and adds one condition map
 * per name to the parent's list. A range match produces two names, so it yields two inputs and two
 * conditions, linked by a pair of random ids. View type "2" produces form-group markup, other
 * values produce plain or EasyUI date inputs, and view type "1" also prefixes a labelled span.
 */
package com.taldelor.smartforms.taglib.sqlView;

import com.taldelor.smartforms.taglib.AbstractComponent;
import com.taldelor.smartforms.utils.AESUtil;
import com.opensymphony.xwork2.util.logging.Logger;
import com.opensymphony.xwork2.util.logging.LoggerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.JspTag;

import org.apache.commons.lang3.StringUtils;

/**
 * 查询条件项
 */
public class SqlQueryConditionTag extends AbstractComponent
{
    private static final Logger LOG = LoggerFactory
            .getLogger(SqlQueryConditionTag.class);

    /**
     * Used as the label or placeholder. It falls back to a generic label when blank.
     */
    private String text;// 名称
    /**
     * "select" and "date" have their own renderers. Any other value renders a text input.
     */
    private String inputType;// 输入项;页面类型
    /**
     * "like" and "range" change the parameter name pattern. Any other value is treated as an exact
     * match.
     */
    private String dataType;// 数据类型(模糊匹配,范围,精确匹配)
    protected String data; // 数据
    // 静态数据源，格式如 value|text,value|text
    protected String staticvalue;
    /**
     * Encrypted with AESUtil before being stored in each condition map.
     */
    protected String binding;
    /** bindingResource 字段值绑定的资源 */
    public String bindingResource;
    private String viewType;
    /**
     * Assigned in execute before rendering. getInputDateHtml reads it to decide whether to add the
     * second range input.
     */
    private List<String> names; // 查询字段名，范围查询时为两个

    @Override
    public void doTag() throws JspException, IOException
    {
        if (StringUtils.isBlank(this.text))
        {
            this.text = "选项";
        }
        if (StringUtils.isBlank(this.inputType))
        {
            this.inputType = "text";
        }
        if (StringUtils.isBlank(this.dataType))
        {
            this.dataType = "equal";
        }

        this.pageContext = (PageContext) this.getJspContext();
        JspWriter jw = this.pageContext.getOut();

        this.request = (HttpServletRequest) this.pageContext.getRequest();
        // 获取父级标签对象
        JspTag dp = this.getParent();
        SqlQueryTag panelTag = (SqlQueryTag) dp;
        // Copied before execute because every renderer calls equals on viewType.
        this.viewType = panelTag.getViewType();
        String html = "";
        html = this.execute(panelTag);
        jw.print(html);
    }

    private String execute(SqlQueryTag panelTag)
    {
        // Must be assigned first, because the date renderer reads this field instead of receiving
        // it as a parameter.
        names=getNameByDataType();
        // uuid identifies the first input and uuidTmp the second range input. Both ids go into the
        // HTML and into the condition maps, so each condition points at its field.
        String uuid = UUID.randomUUID().toString();
       
        String html = "";
        if ("1".equals(panelTag.getViewType()))
        {
            html = "<span class=\"search_item\"><span class=\"item_text\">"
                    + text + ": </span>";
        }
        Map<String, String> parms = new HashMap<String, String>();
       
        String uuidTmp=UUID.randomUUID().toString();
        html += this.getInputHtml(names.get(0), uuid,uuidTmp);

        parms.put("name", names.get(0));
        parms.put("id", uuid);
        parms.put("binding", AESUtil.encrypt(binding));
        // The value is the JavaScript literal for an empty string.
        parms.put("value", "''");
        if ("date".equals(inputType)) {
        	parms.put("inputType", "date");
        }
        panelTag.getConditions().add(parms);
        
        
        // Only a range match yields two names, so only then is a second condition added, with the
        // same binding and the second id.
        if(names.size()==2){
            parms = new HashMap<String, String>();
            parms.put("name", names.get(1));
            parms.put("id", uuidTmp);
            parms.put("binding", AESUtil.encrypt(binding));
            parms.put("value", "''");
            if ("date".equals(inputType)) {
            	parms.put("inputType", "date");
            }
            panelTag.getConditions().add(parms);
        }
        return html;
    }

    public String getInputHtml(String name, String id,String tmpId)
    {
        if ("select".equals(inputType))
        {
            return getInputSelectHtml(name, id);
        }
        else if ("date".equals(inputType))
        {
            return getInputDateHtml(name, id,tmpId);
        }
        else
        {
            return getInputTextHtml(name, id);
        }
    }

    public String getInputTextHtml(String name, String id)
    {
        String html = "";
        // In view type "2" the label appears as a placeholder inside a form-group div. Otherwise
        // the label comes only from the span that execute adds for view type "1".
        if (viewType.equals("2"))
        {

            html = "   <div class=\"form-group\"><input type=\"text\"  "
                    + getHtmlStyle() + " " + " placeholder=\"" + text
                    + "\" id=\"" + id + "\"  name=\"" + name
                    + "\"  class=\"form-control " + this.cssclass
                    + "\"></div>";
        }
        else
        {
            html = "<input " + getHtmlStyle() + "   name=\"" + name
                    + "\" id=\"" + id + "\" type=\"text\"   class=\""
                    + this.cssclass + "\" />";
        }
        return html;
    }

    /**
     * In view type "2" both dates share an input-daterange group, wrapped in a div with its own
     * random id so the datepicker script targets only this block. Otherwise EasyUI datebox inputs
     * are joined by "~". In both branches the second input appears only when names has two
     * entries.
     */
    public String getInputDateHtml(String name, String id,String tmpId)
    {
        String html = "";
        if (viewType.equals("2"))
        {
         
        	String uuidTmp=UUID.randomUUID().toString();
        	
            html = " <div class=\"form-group\" id=\""+uuidTmp+"\">"
            		+ "<label class=\"font-noraml\">"+text+"</label>"
                    + " <div class=\"input-daterange input-group " + this.cssclass
                    + "\">"
                    + "<input type=\"text\" class=\"input-sm form-control\" name=\""+name+"\""
                    + "   id=\""+id+"\"     value=\"\" />"
                    + (names.size() > 1 ? " <span class=\"input-group-addon\">到</span>"
                    + " <input type=\"text\" class=\"input-sm form-control\""
                    + " name=\""+names.get(1)+"\"  id=\""+tmpId+"\""
                    + "      value=\"\" />" : "") + "</div></div>";
            
            html +=" <script >$('#"+uuidTmp+" .input-daterange').datepicker({keyboardNavigation: false, forceParse: false, autoclose: true});</script>";
        }
        else
        {
            
            html = "<input " + getHtmlStyle() + " name=\"" + name + "\" id=\"" + id
                    + "\" class=\"easyui-datebox " + this.cssclass + "\" />"+(names.size() > 1 ? "~"+"<input " + getHtmlStyle() + " name=\"" + names.get(1) + "\" id=\"" + tmpId
                    + "\" class=\"easyui-datebox " + this.cssclass + "\" />" : "");
        }
        return html;
    }

    /**
     * 按单行入口查询条件
     */
    public List<String> getNameByDataType()
    {
    	// Each name has the form prefix[marker_name_marker], using the inherited name. A date
    	// input switches the prefix from params to date. For name age, range gives
    	// params[start_age_start] and params[end_age_end], like gives params[*_age_*], and
    	// anything else gives params[_age_].
    	List<String> names=new ArrayList<String>();
    	String prefix="params";
    	if ("date".equals(inputType)) {
    		prefix="date";
        }
        if ("like".equals(this.dataType))
        { // 模糊查询
        	names.add(prefix + "[*_" + this.name + "_*]");
        }
        else if ("range".equals(this.dataType))
        {
        	names.add(prefix + "[start_" + this.name + "_start]");
        	names.add(prefix + "[end_" + this.name + "_end]");
        }
        else
        {
        	names.add(prefix + "[_" + this.name + "_]");
        }
        return names;
    }

    /**
     * 获取下拉列表
     */
    public String getInputSelectHtml(String name, String id)
    {
        String html = "<select id=\"" + id + "\"  " + this.getHtmlStyle() + " > ";
        if (StringUtils.isNotBlank(this.staticvalue))
        {
            // Entries are comma-separated value|text pairs, so "1|Yes,2|No" gives two options. In
            // "1|Yes,2", the entry "2" throws on textValue[1] and the empty catch skips it,
            // leaving one option.
            String[] staticValues = this.staticvalue.split(",");
            for (String staticValue : staticValues)
            {
                try
                {
                    String[] textValue = staticValue.split("\\|");
                    html += "<option value='" + textValue[0] + "'>"
                            + textValue[1] + "</option>";
                }
                catch (Exception e)
                {
                }
            }
        }
        html += "</select>";
        return html;
    }

    public String getHtmlStyle()
    {
        // A non-blank cssclass takes precedence. Only when it is blank does view type "2" add
        // form-control. cssstyle is appended in either case.
        String style = " ";
        if (StringUtils.isNotBlank(this.cssclass))
        {
            style += " class=\"" + this.cssclass + "\"  ";
        }
        else
        {
            if(viewType.equals("2")){
            	style+= " class=\"form-control\"  ";
            }
        }
        if (StringUtils.isNotBlank(this.cssstyle))
        {
            style += " style=\"" + this.cssstyle + "\"  ";
        }
        return style;
    }

    public String getCssclass()
    {
        return cssclass;
    }

    public void setCssclass(String cssclass)
    {
        this.cssclass = cssclass;
    }

    public String getText()
    {
        return text;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    public String getInputType()
    {
        return inputType;
    }

    public void setInputType(String inputType)
    {
        this.inputType = inputType;
    }

    public String getDataType()
    {
        return dataType;
    }

    public void setDataType(String dataType)
    {
        this.dataType = dataType;
    }

    public String getData()
    {
        return data;
    }

    public void setData(String data)
    {
        this.data = data;
    }

    public String getStaticvalue()
    {
        return staticvalue;
    }

    public void setStaticvalue(String staticvalue)
    {
        this.staticvalue = staticvalue;
    }

    public String getBinding()
    {
        return binding;
    }

    public void setBinding(String binding)
    {
        this.binding = binding;
    }

    public String getBindingResource()
    {
        return bindingResource;
    }

    public void setBindingResource(String bindingResource)
    {
        this.bindingResource = bindingResource;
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
