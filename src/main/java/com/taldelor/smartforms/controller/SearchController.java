/*
 * Serves the console search pages and answers their AJAX searches by building Elasticsearch query
 * JSON, posting it to the search server whose base URL is the "searchCfg" entry of the "syscfg"
 * system configuration, and reshaping the returned hits. Request parameters or a keyword become
 * must clauses. Unless a search opts out, an access filter is added as should clauses with
 * minimum_should_match 1. That filter is built from the Shiro session attribute "_currUserNum" and
 * that user's roles, so a hit must match one of the user's role numbers, the user's own number, or
 * carry none of the acl fields. Hits are flattened into rows by the static getSource(Map), or
 * returned raw in a page-shaped map. The page handlers only choose a view and pass their
 * parameters into the model.
 */
package com.taldelor.smartforms.controller;

import com.alibaba.fastjson.JSONArray;
import com.taldelor.smartforms.entity.DetFormField;
import com.taldelor.smartforms.entity.OrgRole;
import com.taldelor.smartforms.exentity.HttpReturnStatus;
import com.taldelor.smartforms.service.DetFormFieldService;
import com.taldelor.smartforms.service.OrgRoleService;
import com.taldelor.smartforms.service.SysConfigurationService;
import com.taldelor.smartforms.utils.FormatStr;
import com.taldelor.smartforms.utils.HttpClientUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/console/search")
public class SearchController {

    private static final Logger LOG = LoggerFactory.getLogger(SearchController.class);

    /**
     * Supplies the form's field list that the index page renders as search inputs.
     */
    @Autowired
    private DetFormFieldService detFormFieldService;

    /**
     * Looks up the current user's roles; each role number becomes one acl term in the access
     * filter.
     */
    @Autowired
    private OrgRoleService orgRoleService;

    /**
     * Read on every search call; the "searchCfg" entry of the "syscfg" map is the base URL that
     * index paths and "/_search" are appended to.
     */
    @Autowired
    private SysConfigurationService sysConfigurationService;

    /**
     * Puts the five request values into the model unchanged, together with the fields of formId
     * from detFormFieldService.listAll. Any exception switches the view to /console/error with the
     * exception in the model.
     */
    @RequestMapping("/index")
    public ModelAndView subordinatePage(String formId, String appId, String wfcode, String formName,String querytype) {

        ModelAndView modelAndView = new ModelAndView();

        try{
            modelAndView.addObject("formId", formId);
            modelAndView.addObject("appId", appId);
            modelAndView.addObject("wfcode", wfcode);
            modelAndView.addObject("formName", formName);
            modelAndView.addObject("querytype", querytype);
            List<DetFormField> fields = detFormFieldService.listAll(formId);
            modelAndView.addObject("fields", fields);
            modelAndView.setViewName("/console/search/index");
        } catch (Exception ex) {
            LOG.error("进入搜索页面失败", ex);
            modelAndView.addObject("error", ex);
            modelAndView.setViewName("/console/error");
        }

        return modelAndView;
    }

    /**
     * Passes formName and searchIndex to the formName view; getSearchContent takes parameters of
     * the same names, using searchIndex as the index path segment.
     */
    @RequestMapping("/indexForformName")
    public ModelAndView indexV2(String formName,String searchIndex) {

        ModelAndView modelAndView = new ModelAndView();

        try{
            modelAndView.addObject("formName", formName);
            modelAndView.addObject("searchIndex", searchIndex);
            modelAndView.setViewName("/console/search/formName");
        } catch (Exception ex) {
            LOG.error("进入搜索页面失败", ex);
            modelAndView.addObject("error", ex);
            modelAndView.setViewName("/console/error");
        }

        return modelAndView;
    }
    /**
     * Turns each non-empty request parameter into a must clause against the idxdatdocid index,
     * adds the access filter, and returns the hit count as "total" and the flattened hits as
     * "rows".
     */
    @RequestMapping("/getSearchInfo")
    @ResponseBody
    public Map<String, Object> getSearchInfo(HttpServletRequest req){
        Map<String,Object> results = new HashMap<String,Object>();
        try {
            Map<String,String[]> params = req.getParameterMap();
            Map<String,Object> queryMap = new HashMap<String,Object>();
            Map<String,Object> query = new HashMap<String,Object>();
            Map<String,Object> bool = new HashMap<String,Object>();
            List<JSONObject> must = new ArrayList<JSONObject>();
            Map<String,Object> query_string =  new HashMap<String,Object>();
            Map<String,Object> query_result =  new HashMap<String,Object>();
            // When page or rows is missing, both default to "0", so from is (0-1)*0 = 0 and size
            // is 0.
            String page = "0";
            String rows = "0";
            // Set to 1 only when a non-empty parameter other than __appid and __formname is
            // present; while it stays 0 the method returns an empty result without contacting the
            // search server.
            int queryInfo = 0;
            String querytype = null;
            for(Map.Entry<String,String[]> entry : params.entrySet()){
                // Only the first value of each parameter is read. Paging keys, querytype and
                // empty-valued parameters never become criteria.
                if(entry.getKey().equals("page") || entry.getKey().equals("rows") || entry.getKey().equals("querytype") || entry.getValue()[0].equals("")){
                    if(entry.getKey().equals("page")){
                        page = entry.getValue()[0];
                    }else if(entry.getKey().equals("rows")){
                        rows = entry.getValue()[0];
                    }else if(entry.getKey().equals("querytype")){
                        querytype = entry.getValue()[0];
                    }
                }else if(!entry.getValue()[0].equals("")){
                    // "attachment" is matched against attachment text with its value used as
                    // given. Any other key targets root.<key>.content.keyword, with the value
                    // wrapped in * wildcards.
                    if(entry.getKey().equals("attachment")){
                        query_string.put("default_field","attachments.fileContext.content");
                        query_string.put("query",entry.getValue()[0].toString());
                    }else{
                        query_string.put("default_field","root."+entry.getKey()+".content.keyword");
                        // Removes every "appid:" occurrence before wrapping, so "appid:abc"
                        // becomes the query "*abc*".
                        String value = entry.getValue()[0].toString().replaceAll("appid:", "");
                        query_string.put("query","*"+value+"*");
                    }
                    query_result.put("query_string",query_string);
                    JSONObject jsonObject = JSONObject.fromObject(query_result);
                    must.add(jsonObject);
                    // An app id or form name alone does not count as a search, but it still adds
                    // its must clause when other criteria are present.
                    if(!entry.getKey().equals("__appid") && !entry.getKey().equals("__formname")){
                        queryInfo =1;
                    }
                }
            }
            // An empty result uses an empty string for "rows" rather than an empty list.
            if(queryInfo == 0){
                results.put("total",0);
                results.put("rows","");
                return results;
            }else{
                // Only querytype "2" skips the access filter; an absent or any other value applies
                // it.
                if(!"2".equals(querytype)){ //按当前用户的角色和工号过滤
                    List<Object> should = new ArrayList<Object>();//用来存放or的json对象
                    // Matches documents that have none of acls.roleId, acls.depId and acls.empId,
                    // so unrestricted documents stay visible.
                    JSONObject jsonObject = JSONObject.fromObject("{ \"bool\": { \"must_not\": [{ \"exists\": {\"field\": \"acls.roleId\" } },{ \"exists\": { \"field\": \"acls.depId\" }},{\"exists\": {\"field\": \"acls.empId\" } }]}}");
                    // Quoted '{' and '}}' are literal braces and {0} is replaced by the session
                    // user number, so user U1 yields {"term": {"acls.empId.keyword": "U1"}}.
                    JSONObject empId = JSONObject.fromObject(MessageFormat.format("'{'\"term\": '{'\"acls.empId.keyword\": \"{0}\"'}}'",(String) SecurityUtils.getSubject().getSession().getAttribute("_currUserNum")));
                    Map<String,Object> roleId = new HashMap<String,Object>();
                    Map<String,Object> roleId_term = new HashMap<String,Object>();
                    Map<String,Object> roleId_temp = new HashMap<String,Object>();
                    List<OrgRole> role = this.orgRoleService.getUserRoles((String) SecurityUtils.getSubject().getSession().getAttribute("_currUserNum"));
                    // Adds one term clause on acls.roleId.keyword for each role returned for the
                    // session user.
                    for(int i =0;i<role.size();i++){
                        roleId.put("acls.roleId.keyword",role.get(i).getRoleNum());
                        roleId_term.put("term",roleId);
                        roleId_temp.put("temp",roleId_term);
                        JSONObject roleIds = JSONObject.fromObject(roleId_temp.get("temp"));
                        should.add(roleIds);
                    }
                    // The should list holds the role terms, then the no-acl clause, then the
                    // user-number term; minimum_should_match 1 lets a hit pass on any one of them.
                    should.add(jsonObject);
                    should.add(empId);
                    bool.put("should",should);
                    bool.put("minimum_should_match",1);
                }
                // The must clauses apply whether or not the access filter was added.
                bool.put("must",must);
                query.put("bool",bool);
                // Restricts returned fields to those getSource(Map) reads, which looks up
                // root.__appid.content in every hit.
                List<String> _source = new ArrayList<String>();
                _source.add("documentId");
                _source.add("formName");
                _source.add("createTime");
                _source.add("updateBy");
                _source.add("creator");
                _source.add("root.__appid.content");
                _source.add("root.docTitle.content");
                _source.add("root.empName.content");

                queryMap.put("_source",_source);
                queryMap.put("query",query);

                // Pages are 1-based here: page 3 with rows 20 gives from 40 and size 20.
                queryMap.put("from",(Integer.valueOf(page) - 1) * Integer.valueOf(rows));
                queryMap.put("size",Integer.valueOf(rows));
            }
            //向es服务器发送搜索请求
            Map<String, Object> config = this.sysConfigurationService.getSysConfiguration("syscfg");
            List<Exception> exceptions = new ArrayList<Exception>();
            System.out.println(queryMap);
            // Posts the serialized query to <searchCfg>/idxdatdocid/_search with JSON headers.
            HttpReturnStatus queryResult = HttpClientUtils
                    .doPost(config.get("searchCfg").toString() + "/idxdatdocid/_search", JSONObject.fromObject(queryMap).toString(), HttpClientUtils.getCommonHttpHeaders("json"), exceptions);
            // Parses the response body, then the inner "hits" object; its "total" is returned as a
            // string, and its hit array goes to getSource(Map).
            com.alibaba.fastjson.JSONObject jsStr = com.alibaba.fastjson.JSONObject.parseObject(queryResult.getMsg());
            queryMap = jsStr;
            queryMap = com.alibaba.fastjson.JSONObject.parseObject(queryMap.get("hits").toString());
            String total = queryMap.get("total").toString();

            results.put("total",total);
            results.put("rows",getSource(queryMap));
        }catch(Exception e){
            LOG.error("搜索失败",e);
            results.put("state",false);
            results.put("msg",e.getMessage());
        }
        return results;
    }

    /**
     * Builds the same kind of query as getSearchInfo against idxdatdocid, with four more returned
     * fields (orderNum, code, appldate, buyfax) and a different test for which parameters are
     * treated as non-criteria.
     */
    @RequestMapping("/getSearchInfov2")
    @ResponseBody
    public Map<String, Object> getSearchInfov2(HttpServletRequest req){
        Map<String,Object> results = new HashMap<String,Object>();
        try {
            Map<String,String[]> params = req.getParameterMap();
            Map<String,Object> queryMap = new HashMap<String,Object>();
            Map<String,Object> query = new HashMap<String,Object>();
            Map<String,Object> bool = new HashMap<String,Object>();
            List<JSONObject> must = new ArrayList<JSONObject>();
            Map<String,Object> query_string =  new HashMap<String,Object>();
            Map<String,Object> query_result =  new HashMap<String,Object>();
            String page = "0";
            String rows = "0";
            int queryInfo = 0;
            String querytype = null;
            for(Map.Entry<String,String[]> entry : params.entrySet()){
                // This branch is entered for page, rows, querytype, or a null first value. Any key
                // here other than page or rows has its value stored as querytype.
                if(entry.getKey().equals("page") || entry.getKey().equals("rows") || entry.getKey().equals("querytype") || entry.getValue()[0] == null){
                    if(entry.getKey().equals("page")){
                        page = entry.getValue()[0];
                    }else if(entry.getKey().equals("rows")){
                        rows = entry.getValue()[0];
                    }else{
                        querytype = entry.getValue()[0];
                    }
                }else if(!entry.getValue()[0].equals("")){
                    if(entry.getKey().equals("attachment")){
                        query_string.put("default_field","attachments.fileContext.content");
                        query_string.put("query",entry.getValue()[0].toString());
                    }else{
                        query_string.put("default_field","root."+entry.getKey()+".content.keyword");
                        String value = entry.getValue()[0].toString().replaceAll("appid:", "");
                        query_string.put("query","*"+value+"*");
                    }
                    query_result.put("query_string",query_string);
                    JSONObject jsonObject = JSONObject.fromObject(query_result);
                    must.add(jsonObject);
                    if(!entry.getKey().equals("__appid") && !entry.getKey().equals("__formname")){
                        queryInfo =1;
                    }
                }
            }
            if(queryInfo == 0){
                results.put("total",0);
                results.put("rows","");
                return results;
            }else{
                if(!"2".equals(querytype)){ //按当前用户的角色和工号过滤
                    List<Object> should = new ArrayList<Object>();//用来存放or的json对象
                    JSONObject jsonObject = JSONObject.fromObject("{ \"bool\": { \"must_not\": [{ \"exists\": {\"field\": \"acls.roleId\" } },{ \"exists\": { \"field\": \"acls.depId\" }},{\"exists\": {\"field\": \"acls.empId\" } }]}}");
                    JSONObject empId = JSONObject.fromObject(MessageFormat.format("'{'\"term\": '{'\"acls.empId.keyword\": \"{0}\"'}}'",(String) SecurityUtils.getSubject().getSession().getAttribute("_currUserNum")));
                    Map<String,Object> roleId = new HashMap<String,Object>();
                    Map<String,Object> roleId_term = new HashMap<String,Object>();
                    Map<String,Object> roleId_temp = new HashMap<String,Object>();
                    List<OrgRole> role = this.orgRoleService.getUserRoles((String) SecurityUtils.getSubject().getSession().getAttribute("_currUserNum"));
                    for(int i =0;i<role.size();i++){
                        roleId.put("acls.roleId.keyword",role.get(i).getRoleNum());
                        roleId_term.put("term",roleId);
                        roleId_temp.put("temp",roleId_term);
                        JSONObject roleIds = JSONObject.fromObject(roleId_temp.get("temp"));
                        should.add(roleIds);
                    }
                    should.add(jsonObject);
                    should.add(empId);
                    bool.put("should",should);
                    bool.put("minimum_should_match",1);
                }
                bool.put("must",must);
                query.put("bool",bool);
                List<String> _source = new ArrayList<String>();
                _source.add("documentId");
                _source.add("formName");
                _source.add("createTime");
                _source.add("updateBy");
                _source.add("creator");
                _source.add("root.__appid.content");
                _source.add("root.docTitle.content");
                _source.add("root.empName.content");
                // getSource(Map) lifts the content of these extra fields to the top-level keys
                // orderNum, code, appldate and buyfax, using "" when a field is absent.
                _source.add("root.orderNum.content");
                _source.add("root.code.content");
                _source.add("root.appldate.content");
                _source.add("root.buyfax.content");

                queryMap.put("_source",_source);
                queryMap.put("query",query);

                // Uses the same 1-based paging arithmetic as getSearchInfo.
                queryMap.put("from",(Integer.valueOf(page) - 1) * Integer.valueOf(rows));
                queryMap.put("size",Integer.valueOf(rows));
            }
            //向es服务器发送搜索请求
            Map<String, Object> config = this.sysConfigurationService.getSysConfiguration("syscfg");
            List<Exception> exceptions = new ArrayList<Exception>();
            HttpReturnStatus queryResult = HttpClientUtils
                    .doPost(config.get("searchCfg").toString() + "/idxdatdocid/_search", JSONObject.fromObject(queryMap).toString(), HttpClientUtils.getCommonHttpHeaders("json"), exceptions);
            com.alibaba.fastjson.JSONObject jsStr = com.alibaba.fastjson.JSONObject.parseObject(queryResult.getMsg());
            queryMap = jsStr;
            queryMap = com.alibaba.fastjson.JSONObject.parseObject(queryMap.get("hits").toString());
            String total = queryMap.get("total").toString();

            results.put("total",total);
            results.put("rows",getSource(queryMap));
        }catch(Exception e){
            LOG.error("aac样例搜索失败",e);
            results.put("state",false);
            results.put("msg",e.getMessage());
        }
        return results;
    }

    /**
     * Searches the index named by searchIndex for documents of formName that match keyword. The
     * access filter is always applied, and results are sorted newest first. A blank keyword or
     * formName returns total 0 without a request.
     */
    @RequestMapping("/getSearchContent")
    @ResponseBody
    public Map<String, Object> getSearchContent(HttpServletRequest req,Integer page,Integer rows,String keyword,String formName,String searchIndex){
        Map<String,Object> results = new HashMap<String,Object>();
        try {
            if(!StringUtils.isBlank(keyword) && !StringUtils.isBlank(formName)){
                Map<String, Object> queryMap = new HashMap<String, Object>();
                Map<String, Object> query = new HashMap<String, Object>();
                Map<String, Object> bool = new HashMap<String, Object>();
                // Converts page to a 0-based index for from = page * rows: page 3 with rows 10
                // gives from 20. A null page becomes 1 and a null rows becomes 1, so both null
                // give from 1, size 1.
                page = (page == null ? 1 : page - 1);
                rows = (rows == null ? 1 : rows);
                // The must array is assembled as JSON text and parsed by fastjson's
                // JSONArray.parse when it is put into bool.
                String must = "[ ";
                // A keyword containing a CJK ideograph uses multi_match over _all; any other
                // keyword is wrapped in * and run as query_string over _all. Both forms also
                // require formName.keyword to equal formName, and both values pass through
                // FormatStr.escapeJson first.
                if(isContainChinese(keyword)){
                    must += MessageFormat.format("'{' \"multi_match\": '{'\"query\": \"{0}\"," +
                            "\"fields\": [ \"_all\"]'}}" +
                            ",'{'\"term\": '{'\"formName.keyword\": \"{1}\"'}}']",FormatStr.escapeJson(keyword),FormatStr.escapeJson(formName));
                }else{
                    keyword = "*" + keyword + "*";
                    must += MessageFormat.format("'{'\"term\": '{'\"formName.keyword\": \"{0}\"'}}'," +
                            "'{'\"query_string\": '{'" +
                            "\"default_field\": \"_all\"," +
                            "\"query\": \"{1}\" " +
                            "'} }']",FormatStr.escapeJson(formName),FormatStr.escapeJson(keyword));
                }
                // The access filter is rebuilt inline exactly as in getSearchInfo, without the
                // querytype opt-out.
                List<Object> should = new ArrayList<Object>();//用来存放or的json对象
                JSONObject jsonObject = JSONObject.fromObject("{ \"bool\": { \"must_not\": [{ \"exists\": {\"field\": \"acls.roleId\" } },{ \"exists\": { \"field\": \"acls.depId\" }},{\"exists\": {\"field\": \"acls.empId\" } }]}}");
                JSONObject empId = JSONObject.fromObject(MessageFormat.format("'{'\"term\": '{'\"acls.empId.keyword\": \"{0}\"'}}'",(String) SecurityUtils.getSubject().getSession().getAttribute("_currUserNum")));
                Map<String,Object> roleId = new HashMap<String,Object>();
                Map<String,Object> roleId_term = new HashMap<String,Object>();
                Map<String,Object> roleId_temp = new HashMap<String,Object>();
                List<OrgRole> role = this.orgRoleService.getUserRoles((String) SecurityUtils.getSubject().getSession().getAttribute("_currUserNum"));
                for(int i =0;i<role.size();i++){
                    roleId.put("acls.roleId.keyword",role.get(i).getRoleNum());
                    roleId_term.put("term",roleId);
                    roleId_temp.put("temp",roleId_term);
                    JSONObject roleIds = JSONObject.fromObject(roleId_temp.get("temp"));
                    should.add(roleIds);
                }
                should.add(jsonObject);
                should.add(empId);
                bool.put("should",should);
                bool.put("minimum_should_match",1);
                bool.put("must",JSONArray.parse(must));
                query.put("bool",bool);
                // The no-argument getSource supplies the returned fields, ending with
                // root.orderNum.content.
                List<String> _source = getSource();
                queryMap.put("_source",_source);
                queryMap.put("query",query);
                queryMap.put("from",page * rows);
                queryMap.put("size",rows);
                // Sort is given as JSON text: CREATE_TIME descending, then relevance score.
                queryMap.put("sort","[{\"CREATE_TIME\": \"desc\"},\"_score\"]");
                Map<String, Object> config = this.sysConfigurationService.getSysConfiguration("syscfg");
                List<Exception> exceptions = new ArrayList<Exception>();
                // The index name comes straight from the request, so the URL is
                // <searchCfg>/<searchIndex>/_search.
                HttpReturnStatus queryResult = HttpClientUtils
                        .doPost(config.get("searchCfg").toString() + "/"+searchIndex+"/_search", JSONObject.fromObject(queryMap).toString(), HttpClientUtils.getCommonHttpHeaders("json"), exceptions);
                com.alibaba.fastjson.JSONObject jsStr = com.alibaba.fastjson.JSONObject.parseObject(queryResult.getMsg());
                queryMap = jsStr;
                queryMap = com.alibaba.fastjson.JSONObject.parseObject(queryMap.get("hits").toString());
                String total = queryMap.get("total").toString();

                results.put("total",total);
                results.put("rows",getSource(queryMap));
            }else{
                results.put("total",0);
                results.put("rows","");
            }
        }catch(Exception e){
            LOG.error("通用搜索样例搜索失败",e);
            results.put("state",false);
            results.put("msg",e.getMessage());
        }
        return results;
    }

    /**
     * Returns the access filter as JSON array text for splicing into the string-formatted queries
     * of findSearchInfo and openEditPage. The user number is escaped with FormatStr.escapeJson,
     * and fresh maps are built for each role. A user with roles R1 and R2 yields two role terms,
     * the no-acl clause and the user-number term, in that order.
     */
    private String aclShould(){
        List<Object> should = new ArrayList<Object>();
        String userNum = (String) SecurityUtils.getSubject().getSession().getAttribute("_currUserNum");
        List<OrgRole> role = this.orgRoleService.getUserRoles(userNum);
        for(int i =0;i<role.size();i++){
            Map<String,Object> roleId = new HashMap<String,Object>();
            roleId.put("acls.roleId.keyword",role.get(i).getRoleNum());
            Map<String,Object> roleId_term = new HashMap<String,Object>();
            roleId_term.put("term",roleId);
            should.add(JSONObject.fromObject(roleId_term));
        }
        should.add(JSONObject.fromObject("{ \"bool\": { \"must_not\": [{ \"exists\": {\"field\": \"acls.roleId\" } },{ \"exists\": { \"field\": \"acls.depId\" }},{\"exists\": {\"field\": \"acls.empId\" } }]}}"));
        should.add(JSONObject.fromObject(MessageFormat.format("'{'\"term\": '{'\"acls.empId.keyword\": \"{0}\"'}}'",FormatStr.escapeJson(userNum))));
        return net.sf.json.JSONArray.fromObject(should).toString();
    }

    /**
     * Field list used by getSearchContent; it matches getSearchInfo's list plus
     * root.orderNum.content.
     */
    private List<String> getSource(){
        List<String> _source = new ArrayList<String>();
        _source.add("documentId");
        _source.add("formName");
        _source.add("createTime");
        _source.add("updateBy");
        _source.add("creator");
        _source.add("root.__appid.content");
        _source.add("root.docTitle.content");
        _source.add("root.empName.content");
        _source.add("root.orderNum.content");
        return _source;
    }

    /**
     * Takes the parsed "hits" object and returns one map per entry of its "hits" array: that hit's
     * _source, with the content of selected root fields copied to top-level keys. For example,
     * root {"empName":{"content":"A"}} adds "empName":"A". The nested root object stays in the row
     * as well.
     */
    public static List<Map<String,Object>> getSource(Map<String,Object> json){
        org.json.JSONArray JsonArray = new org.json.JSONArray(json.get("hits").toString());
        List<Map<String,Object>> _source = new ArrayList<Map<String,Object>>();
        Map<String,Object> temp = new HashMap<String,Object>();
        for(int i=0;i<JsonArray.length();i++){
            // The parameter is reused first for the whole hit and then for its _source, which is
            // the map added to the result.
            json = com.alibaba.fastjson.JSONObject.parseObject(JsonArray.get(i).toString());
            json = com.alibaba.fastjson.JSONObject.parseObject(json.get("_source").toString());
            // empName, orderNum, code, appldate and buyfax fall back to "" when missing from root;
            // __appid has no fallback, so each hit is expected to carry root.__appid.
            temp = com.alibaba.fastjson.JSONObject.parseObject(json.get("root").toString());
            json.put("empName",temp.get("empName") == null ? "" : JSONObject.fromObject(temp.get("empName")).get("content"));
            json.put("__appid",JSONObject.fromObject(temp.get("__appid")).get("content"));
            json.put("orderNum",temp.get("orderNum") == null ? "" : JSONObject.fromObject(temp.get("orderNum")).get("content"));
            json.put("code",temp.get("code") == null ? "" : JSONObject.fromObject(temp.get("code")).get("content"));
            json.put("appldate",temp.get("appldate") == null ? "" : JSONObject.fromObject(temp.get("appldate")).get("content"));
            json.put("buyfax",temp.get("buyfax") == null ? "" : JSONObject.fromObject(temp.get("buyfax")).get("content"));
            _source.add(json);
        }
        return _source;
    }

    /**
     * Returns true as soon as any character lies in U+4E00 to U+9FA5; the search methods use this
     * to choose between phrase matching and * wildcard wrapping.
     */
    public static boolean isContainChinese(String str) {
        Pattern p=Pattern.compile("[\u4e00-\u9fa5]");
        Matcher m=p.matcher(str);
        if(m.find()){
            return true;
        }
        return false;
    }

    /**
     * Only selects the searchInfo view; neither parameter is put into the model.
     */
    @RequestMapping("/homepage")
    public ModelAndView homepage(String formName,String searchIndex) {

        ModelAndView modelAndView = new ModelAndView();

        try{
            modelAndView.setViewName("/console/search/searchInfo");
        } catch (Exception ex) {
            LOG.error("进入搜索页面失败", ex);
            modelAndView.addObject("error", ex);
            modelAndView.setViewName("/console/error");
        }

        return modelAndView;
    }

    /**
     * Runs a keyword search across all indices on the search server, with highlighting and the
     * access filter. The response is shaped as a page: the raw hits as "content", "totalElements",
     * "totalPages", a 0-based "number", "numberOfElements", "size", "first", "last" and "sort".
     */
    @RequestMapping("/findSearchInfo")
    @ResponseBody
    public Map<String, Object> findSearchInfo(HttpServletRequest req,Integer page,Integer rows,String keyword){
        Map<String,Object> results = new HashMap<String,Object>();
        try {
            // An empty keyword returns an empty page without a request. A null page or rows still
            // fails on unboxing here, and the catch then returns "state" false.
            if(StringUtils.isEmpty(keyword)){
                results.put("content",new com.alibaba.fastjson.JSONArray());
                results.put("totalElements",0);
                results.put("totalPages",0);
                results.put("number",page-1);
                results.put("numberOfElements",0);
                results.put("size",rows);
                // Both flags are derived from rows, not page: "first" is true when rows is 1, and
                // "last" is true when rows is 0.
                results.put("first",rows == 1 ? true : false);
                results.put("last",rows == 0 ? true : false);
                results.put("sort",null);
            }else{
                // Only keywords without CJK ideographs are wrapped in * wildcards; CJK keywords
                // are sent unchanged.
                if(!isContainChinese(keyword)){
                    keyword = "*" + keyword + "*";
                }
                Map<String,Object> queryMap = new HashMap<String,Object>();
                // The query text has one must query_string on the escaped keyword, the aclShould
                // array as should with minimum_should_match 1, and highlighting on every field
                // with require_field_match false. It ends with from (page-1)*rows and size rows,
                // so page 2 with rows 10 gives from 10, size 10.
                String qurey = MessageFormat.format("'{'\"query\":'{'\"bool\":'{'\"must\":[" +
                        "'{'\"query_string\": '{'\"query\":\"{0}\"'}' '}'],\"should\":{3},\"minimum_should_match\":1'}}'," +
                        "\"highlight\":'{' \"require_field_match\": false,\"fields\": '{'\"*\": '{}' " +
                        "'}}'" +
                        ",\"from\":{1},\"size\":{2}'}'",
                        FormatStr.escapeJson(keyword),
                        (Integer.valueOf(page) - 1) * Integer.valueOf(rows),
                        Integer.valueOf(rows),
                        aclShould()
                );
                Map<String, Object> config = this.sysConfigurationService.getSysConfiguration("syscfg");
                List<Exception> exceptions = new ArrayList<Exception>();
                // No index segment is appended, so the search covers every index the server
                // exposes.
                HttpReturnStatus queryResult = HttpClientUtils
                        .doPost(config.get("searchCfg").toString() + "/_search", qurey, HttpClientUtils.getCommonHttpHeaders("json"), exceptions);
                com.alibaba.fastjson.JSONObject jsStr = com.alibaba.fastjson.JSONObject.parseObject(queryResult.getMsg());
                queryMap = jsStr;
                // Reads hits.total as a string and returns the hits array unchanged, including any
                // highlight sections.
                com.alibaba.fastjson.JSONObject obj = com.alibaba.fastjson.JSONObject.parseObject(queryMap.get("hits").toString());
                String total = obj.getString("total");
                JSONArray JsonArray = obj.getJSONArray("hits");
                // With a remainder, the quotient is integer-divided, so Math.ceil changes nothing
                // and 1 is added: total 25, rows 10 gives 2 + 1 = 3. Total 20 gives 20 / 10 = 2.
                // Rows 0 throws ArithmeticException, which the catch reports.
                Integer totalpage = Integer.valueOf(total) % rows > 0 ? (int) (Math.ceil(Integer.valueOf(total) / rows)+1) : Integer.valueOf(total) / rows;
                results.put("content",JsonArray);
                results.put("totalElements",Integer.valueOf(total));
                results.put("totalPages",totalpage);
                results.put("number",page-1);
                results.put("numberOfElements",JsonArray.size());
                results.put("size",rows);
                results.put("first",rows == 1 ? true : false);
                // "last" compares rows, not page, with the computed page count.
                results.put("last",rows == totalpage ? true : false);
                results.put("sort",null);
            }
        }catch(Exception e){
            LOG.error("搜索失败",e);
            results.put("state",false);
            results.put("msg",e.getMessage());
        }
        return results;
    }

    /**
     * Fetches one document by its _id across all indices, subject to the access filter. It returns
     * the search server's response as parsed, with no catch, so failures propagate to the caller.
     */
    @RequestMapping("/openPage")
    @ResponseBody
    public com.alibaba.fastjson.JSONObject openEditPage(String id) {
        // Id "abc" gives
        // {"query":{"bool":{"must":[{"term":{"_id":"abc"}}],"should":<aclShould>,"minimum_should_match":1}}};
        // the text is reparsed by json-lib before being posted.
        String query = MessageFormat.format("'{'\"query\": '{'\"bool\": '{'\"must\": ['{'\"term\": '{'\"_id\": \"{0}\"'}}'],\"should\":{1},\"minimum_should_match\":1'}}}'",FormatStr.escapeJson(id),aclShould());
        Map<String, Object> config = this.sysConfigurationService.getSysConfiguration("syscfg");
        List<Exception> exceptions = new ArrayList<Exception>();
        HttpReturnStatus queryResult = HttpClientUtils
                .doPost(config.get("searchCfg").toString() + "/_search", JSONObject.fromObject(query).toString(), HttpClientUtils.getCommonHttpHeaders("json"), exceptions);
        return com.alibaba.fastjson.JSONObject.parseObject(queryResult.getMsg());
    }
}
