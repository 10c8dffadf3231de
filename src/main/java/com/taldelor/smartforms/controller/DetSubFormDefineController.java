/*
 * Console controller for subform definitions inside an app. It serves list, create and modify
 * pages, JSON endpoints to list, create, update and delete, and endpoints that export chosen
 * subforms as a download package. Create, update and delete read the current user number from the
 * session attribute "_currUserNum" (empty string when absent). They call the subform service with
 * the servlet context, then write an operation log entry of type "subformact" with the client
 * address, and report "success" and "msg". Each export builds a per-user temp folder under the web
 * root's "tmp", has the service write files into it, then calls downLoadFile to package and stream
 * the files. Stored employee numbers are shown as employee names or nicknames.
 */
package com.taldelor.smartforms.controller;

import com.alibaba.fastjson.JSONArray;
import com.taldelor.smartforms.entity.DetSubformDefine;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.service.DetFormDefineService;
import com.taldelor.smartforms.service.DetSubformDefineService;
import com.taldelor.smartforms.service.OrgEmployeeService;
import com.taldelor.smartforms.utils.FileUtil;
import com.taldelor.smartforms.utils.HttpRequestUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping(value="/console/detsubform")
public class DetSubFormDefineController extends BaseWebController{
    private static final Logger LOG = LoggerFactory.getLogger(DetSubFormDefineController.class);
    @Autowired private OrgEmployeeService					orgEmployeeService;
    @Autowired private DetSubformDefineService              detSubformDefineService;
    @Autowired private DetFormDefineService                  detFormDefineService;

    @RequestMapping(value="/index/{datappid}")
    public ModelAndView index(@PathVariable String datappid) {
        ModelAndView mav = new ModelAndView("/console/detsubformdefine/index");
        // The path variable is passed to the view under the key "appid".
        mav.addObject("appid", datappid);
        return mav;
    }

    @RequestMapping(value="/create/{datappid}")
    public ModelAndView create(@PathVariable String datappid) {
        ModelAndView mav = new ModelAndView("/console/detsubformdefine/create");
        mav.addObject("appid", datappid);
        return mav;
    }

    @RequestMapping(value="/modify/{datappid}/{formid}")
    public ModelAndView modify(@PathVariable String datappid,
                               @PathVariable String formid) {
        ModelAndView mav = new ModelAndView("/console/detsubformdefine/modify");


        DetSubformDefine formDef = detSubformDefineService.load(formid);
        // Creator and updater numbers are replaced by employee names (getEmpName), but only when
        // the number is non-blank and matches an employee.
        String creator = formDef.getCreator();
        if(!StringUtils.isBlank(creator)){
            OrgEmployee emp =orgEmployeeService.getUser(creator);
            if(emp!=null) formDef.setCreatorName(emp.getEmpName());
        }
        String updBy = formDef.getUpdateBy();
        if(!StringUtils.isBlank(updBy)){
            OrgEmployee emp =orgEmployeeService.getUser(updBy);
            if(emp!=null) formDef.setUpdateByName(emp.getEmpName());
        }

        // The editor field holds a list of "name(number);" entries, which parseEmpToNickName turns
        // into a ";"-separated nickname list.
        String formEditor = formDef.getSubformEditor();
        if(StringUtils.isNotBlank(formEditor)){
            String formEditorName = parseEmpToNickName(formEditor);
            formDef.setSubformEditorName(formEditorName);
        }

        mav.addObject("subformDef",formDef);
        return mav;
    }

    @ResponseBody
    @RequestMapping(value = "/createform/{datappid}", method = RequestMethod.POST)
    public Map<String, Object> createForm(@PathVariable String datappid,
                                                      DetSubformDefine subformDef, HttpServletRequest request){
        Map<String,Object> retDataMap =new HashMap<>();
        String curUser = getSession().getAttribute("_currUserNum")==null?"":getSession().getAttribute("_currUserNum").toString();
        try{
            // Creator and updater are both forced to the session user, overriding any values bound
            // from the request.
            subformDef.setCreator(curUser);
            subformDef.setUpdateBy(curUser);

            ServletContext servletContext = request.getServletContext();

            // The service returns the new subform id, which is used here only in the log message.
            String formId = detSubformDefineService.create(subformDef,servletContext);

            String ipAddr = HttpRequestUtils.getRemoteHost(request);
            String logmsg="添加子表单，subformid="+formId+"，formname="+subformDef.getSubformName();
            // This call is inside the same try, so if the log write fails the response reports
            // failure even though create has already returned.
            sysOptrLogService.create("subformact",logmsg,ipAddr,curUser);

            retDataMap.put("success",true);
            retDataMap.put("msg","");
        }catch(Exception ex){
            LOG.error("创建子表单失败！",ex);
            retDataMap.put("success",false);
            retDataMap.put("msg","创建子表单失败！原因："+ex.toString());
        }

        return retDataMap;
    }

    @ResponseBody
    @RequestMapping(value = "/updateform/{datappid}", method = RequestMethod.POST)
    public Map<String, Object> updateForm(@PathVariable String datappid,
                                          DetSubformDefine subformDef,HttpServletRequest request){
        Map<String,Object> retDataMap =new HashMap<>();
        String curUser = getSession().getAttribute("_currUserNum")==null?"":getSession().getAttribute("_currUserNum").toString();
        try{
            // Only the updater is stamped; the creator comes from whatever the request bound.
            subformDef.setUpdateBy(curUser);

            ServletContext servletContext = request.getServletContext();
            detSubformDefineService.update(subformDef,servletContext);


            String ipAddr = HttpRequestUtils.getRemoteHost(request);
            String logmsg="更新子表单，subformid="+subformDef.getSubformId()+"，subformname="+subformDef.getSubformName();
            sysOptrLogService.create("subformact",logmsg,ipAddr,curUser);

            retDataMap.put("success",true);
            retDataMap.put("msg","");
        }catch(Exception ex){
            LOG.error("更新子表单失败！",ex);
            retDataMap.put("success",false);
            retDataMap.put("msg","更新子表单失败！原因："+ex.toString());
        }
        return retDataMap;
    }

    @ResponseBody
    @RequestMapping(value="/getforms/{datappid}")
    public Map<String,Object> getAllForm(@PathVariable String datappid,
                                         Integer page, Integer rows, String name) {
        Map<String,Object> retDataMap =new HashMap<>();
        List<DetSubformDefine> formList = new ArrayList<>();
        // The count uses the name filter and is taken first, so a zero count skips both list
        // queries and returns an empty "rows" list.
        long ttlCount = detSubformDefineService.countAll(datappid,name);
        if(ttlCount>0){
            // Without page or rows, the unpaged listAll(datappid) is used, which takes no name
            // filter, so "rows" can hold more entries than "total" counts.
            if(page==null||rows==null){
                formList = detSubformDefineService.listAll(datappid);
            }
            else
                formList = detSubformDefineService.listAll(datappid,page,rows,name);
        }

        List<DetSubformDefine> dataList = new ArrayList<>();
        for(DetSubformDefine tmpForm:formList){
            DetSubformDefine formData = new DetSubformDefine();
            // The large content fields are left out of each copy, so the list response carries
            // only the descriptive data.
            BeanUtils.copyProperties(tmpForm,formData,new String[]{"subformContent","htmlHead","importPack","refScript"});

            String formEditor =tmpForm.getSubformEditor();
            if(StringUtils.isNotBlank(formEditor)){
                String formEditorName = parseEmpToNickName(formEditor);
                formData.setSubformEditorName(formEditorName);
            }

            String creator = tmpForm.getCreator();
            if(!StringUtils.isBlank(creator)){
                OrgEmployee emp =orgEmployeeService.getUser(creator);
                // The list shows nicknames (getNickName), whereas the modify page uses full
                // employee names (getEmpName).
                if(emp!=null) formData.setCreatorName(emp.getNickName());
            }
            String updBy = tmpForm.getUpdateBy();
            if(!StringUtils.isBlank(updBy)){
                OrgEmployee emp=orgEmployeeService.getUser(updBy);
                if(emp!=null) formData.setUpdateByName(emp.getNickName());
            }

            dataList.add(formData);
        }

        retDataMap.put("total",ttlCount);
        retDataMap.put("rows",dataList);

        return retDataMap;
    }

    @ResponseBody
    @RequestMapping(value = "/deleteform/{datappid}", method = RequestMethod.POST)
    public Map<String, Object> deleteForm(@PathVariable String datappid,
                                          @RequestParam(required = true, value = "formIds[]") String[] formIds, HttpServletRequest request){
        Map<String,Object> retDataMap =new HashMap<>();
        StringBuilder delmsg=new StringBuilder();

        String curUser = getSession().getAttribute("_currUserNum")==null?"":getSession().getAttribute("_currUserNum").toString();
        try{
            ServletContext servletContext = request.getServletContext();
            // The service appends a description of what it deleted to delmsg, and that text feeds
            // both the log entry and the response "msg". The deleter passed here comes from
            // getEmployeeNum(), while the log uses the session user number.
            detSubformDefineService.delete(formIds,delmsg,servletContext,getEmployeeNum());

            String ipAddr = HttpRequestUtils.getRemoteHost(request);
            String logmsg="删除表单，已删除子表单："+delmsg.toString();
            sysOptrLogService.create("subformact",logmsg,ipAddr,curUser);

            retDataMap.put("success",true);
            retDataMap.put("msg",delmsg.toString());
        }catch(Exception ex){
            LOG.error("删除子表单失败！",ex);
            retDataMap.put("success",false);
            // Unlike create and update, the failure message carries no exception detail.
            retDataMap.put("msg","删除子表单失败！");
        }

        return retDataMap;
    }


    /**
     * 导出子表单
     */
    @RequestMapping(value = "/export")
    public String export(String subformId,HttpServletRequest request,
                         HttpServletResponse response){
        try {
            String path = request.getSession().getServletContext().getRealPath("/") + "tmp";
            // Each employee gets their own folder; any ':' in the employee number becomes '_' so
            // the number can be used as a directory name.
            String userTmp = path + File.separatorChar + getEmployeeNum().replaceAll(":", "_");
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddhhmmss");
            // The folder name is "subform_" plus a timestamp to the second; the export folder is
            // that name, and its zip sibling adds "_zip", both under userTmp.
            String nowDate = "subform_" + dateFormat.format(new Date());
            String downloadPath = userTmp + File.separatorChar + nowDate;
            String zipPath = userTmp+File.separatorChar+nowDate+"_zip";

            FileUtil.createDir(userTmp);
            FileUtil.createDir(downloadPath);
            FileUtil.createDir(zipPath);

            // subformId is expected as JSON array text of ids, for example ["a","b"], parsed with
            // fastjson.
            JSONArray formIds = JSONArray.parseArray(subformId);
            detSubformDefineService.export(formIds,downloadPath);

            // 下载文件包
            downLoadFile(request,response,downloadPath,zipPath,nowDate,userTmp);

        }catch (Exception e){
            // Exceptions are only printed, so the client receives no error body.
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 导出子表单的JSP文件
     */
    @RequestMapping(value = "/exportJsp")
    public void exportJsp(String subformId,String datAppId, HttpServletRequest request, HttpServletResponse response){
        try {
            String path = request.getSession().getServletContext().getRealPath("/") + "tmp";
            String userTmp = path + File.separatorChar + getEmployeeNum().replaceAll(":", "_");
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddhhmmss");
            String nowDate = "subform_" + dateFormat.format(new Date());
            String downloadPath = userTmp + File.separatorChar + nowDate;
            String zipPath = userTmp+File.separatorChar+nowDate+"_zip";

            FileUtil.createDir(userTmp);
            FileUtil.createDir(downloadPath);
            FileUtil.createDir(zipPath);
            JSONArray formIds = JSONArray.parseArray(subformId);
            ServletContext servletContext = request.getServletContext();
            String basePath = servletContext.getRealPath("/");
            // The web root path is given a trailing separator before it reaches the service, so
            // the service can append relative paths to it directly.
            if(!basePath.endsWith(File.separator)){
                basePath = basePath+File.separator;
            }

            detSubformDefineService.exportJsp(formIds,datAppId,downloadPath,basePath);

            // 下载文件包
            downLoadFile(request,response,downloadPath,zipPath,nowDate,userTmp);

        }catch (Exception e){
            // A failure is only logged; the client gets no error body.
            LOG.error("子表单导出文件zip异常",e);

        }
    }

    /**
     * 把 "名称(工号);" 格式的人员串转换成以 ";" 分隔的昵称串
     * @param empData 人员串
     * @return 以 ";" 分隔的昵称
     */
    public String parseEmpToNickName(String empData){
        // Traced example: "A(E01);B(E02);" is split on ");" into "A(E01" and "B(E02", with the
        // trailing empty piece dropped. The text after the last "(" in each piece gives the
        // numbers E01 and E02, so the result is "nickA;nickB;" with a trailing ";". Numbers with
        // no matching employee are skipped.
        String empNames = "";
        String[] processOwners = empData.split("\\);");
        for(String emp:processOwners){
            // A piece with no "(" is used whole, since lastIndexOf returns -1 and the substring
            // starts at 0. A final entry written without its ";" keeps its ")" here, for example
            // "E01)", and is then looked up with the bracket attached.
            emp = emp.substring(emp.lastIndexOf("(")+1,emp.length());

            OrgEmployee employee = orgEmployeeService.getUser(emp);
            if(employee!=null){
                empNames=empNames+employee.getNickName()+";";
            }
        }

        return empNames;
    }
}
