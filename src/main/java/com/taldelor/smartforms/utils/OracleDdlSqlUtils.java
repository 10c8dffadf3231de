/*
 * Builds Oracle DDL text for per-application and per-form views over DAT_DOCUMENT; nothing here
 * executes it. createAppSQL defines SMF_APPVIEW_<appName> filtered by APP_ID. createFormViewSQL
 * selects from that view, so the app view must exist before a form view is created. Form fields
 * are pulled from the document_data XML column with XMLTABLE, one column per field. removeViewSQL
 * returns a PL/SQL block that drops a view only when user_views lists it.
 */
package com.taldelor.smartforms.utils;

import com.taldelor.smartforms.entity.DetDataView;
import com.taldelor.smartforms.entity.DetFormField;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Oracle Ddl语句工具类
 */
public class OracleDdlSqlUtils {

    /**
     * 创建应用视图的SQL语句
     * @param appId 应用程序值标识
     * @param appName 应用程序名称（大写英文名称）
     * @return SQL语句
     */
    public static String createAppSQL(String appId,String appName){
        // appName is used as given, so its letter case is kept in the view name.
        String viewName = "SMF_APPVIEW_"+appName;
        String sql = "create or replace view "+viewName+" as select * from DAT_DOCUMENT " +
                " where APP_ID='"+appId+"' WITH READ ONLY";
        return sql;
    }

    /**
     * 创建表单视图的SQL语句
     * @param appName 应用程序名称（大写英文名称）
     * @param formName 表单名称（大写英文名称）
     * @param fields 表单字段列表
     * @return SQL语句
     */
    public static String createFormViewSQL(String appName,String formName, List<DetFormField> fields){
        String appViewName = "SMF_APPVIEW_"+appName;
        String formViewName = getFormViewName(appName,formName);
        String fieldSql = "";
        //初始化默认数据
        for(int i=0; i< DetDataView.DEFAULT_FIELDS.length; i++){
            fieldSql = fieldSql + DetDataView.DEFAULT_FIELDS[i];
            if(i< DetDataView.DEFAULT_FIELDS.length-1){
                fieldSql = fieldSql + ",";
            }
        }
        //初始化表单字段
        String detFormFields = " XMLTABLE ('/root' PASSING t.document_data COLUMNS ";
        for(int i=0; i<fields.size();i++){
            DetFormField fd = fields.get(i);
            String fdname = fd.getFieldName();
            // Each field becomes a column with the same name and path, e.g. AGE gives "AGE  PATH
            // 'AGE', ".
            detFormFields +=  fdname +"  PATH '"+ fdname +"', ";
        }
        // The fixed formname column ends the list, so the comma after the last form field is
        // always followed by a column; x is the alias selected as x.*.
        detFormFields += "formname  PATH '__formname' ) x" ;
        // With no default fields, the select list starts with "*" instead.
        fieldSql = StringUtils.isBlank(fieldSql) ? "*" : fieldSql;
        String sql = "create or replace view "+formViewName+" as select "+fieldSql+",x.* from "+appViewName+" t ," + detFormFields +
                " where FORM_NAME='"+formName+"' ";
        return sql;
    }

    /**
     * 删除视图SQL语句
     * @param viewName 视图名称
     * @return
     */
    public static String removeViewSQL(String viewName){
        StringBuffer sbuf = new StringBuffer();
        sbuf.append("declare viewExist number; ");
        sbuf.append("begin ");
        // Names are uppercased to match how user_views stores unquoted names, so the count is 0 or
        // 1.
        sbuf.append("select count(*) into viewExist from user_views where VIEW_NAME='"+viewName.toUpperCase()+"'; ");
        sbuf.append("if viewExist=1 then ");
        sbuf.append("execute immediate ");
        sbuf.append("'DROP  VIEW "+viewName.toUpperCase()+"'; ");
        sbuf.append("end if;");
        sbuf.append("end;");
        return sbuf.toString();
    }

    /**
     * 获取表单视图名称
     * @param appName
     * @param formName
     * @return
     */
    public static String getFormViewName(String appName,String formName){
        // Blank parts become empty, e.g. ("HR", null) gives "VIEW_HR_".
        String fappName = StringUtils.isBlank(appName) ? "" : appName.trim();
        String fformName = StringUtils.isBlank(formName) ? "" : formName.trim();
        return "VIEW_"+fappName+"_"+fformName;
    }
}
