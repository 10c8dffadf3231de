/*
 * Serves the console's DMN decision-table screens over HTTP. It renders the editor, ACL and
 * binding views, and answers JSON requests (one of them JSONP) that create, rename, list, delete,
 * export, import and evaluate decision records through DmnService and DmnInvokeService. Incoming
 * DMN XML is parsed into a W3C Document, with DOCTYPE declarations rejected, before it is stored.
 * Stored documents are turned back into text for the editor and for downloads. The Shiro session
 * attributes _currUserName and _currUserNum supply the creator and updater stamps and scope the
 * employee listing. The controller keeps no instance state beyond its injected services, so each
 * request works only from its parameters, the session and those services.
 */
package com.taldelor.smartforms.controller;

import com.taldelor.smartforms.entity.DatApplication;
import com.taldelor.smartforms.entity.DatDecision;
import com.taldelor.smartforms.entity.OrgDepartment;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.entity.OrgRole;
import com.taldelor.smartforms.service.DatApplicationService;
import com.taldelor.smartforms.service.DmnInvokeService;
import com.taldelor.smartforms.service.DmnService;
import com.taldelor.smartforms.service.OrgRoleService;
import com.taldelor.smartforms.service.SysConfigurationService;
import com.taldelor.smartforms.utils.XmlDataUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Clob;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.ModelAndView;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

@Controller
@RequestMapping("/console/dmn")
public class DmnJsController {
    /**
     * Most catch blocks log the failure here and then copy the exception message into the returned
     * map under msg.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DmnJsController.class);
    @Autowired
    private DmnService dmnService;
    /**
     * Used only to list applications for the binding tree built by orgAppTree.
     */
    @Autowired
    private DatApplicationService datApplicationService;
    /**
     * Resolves the current user's roles for the emp_shows listing.
     */
    @Autowired
    private OrgRoleService orgRoleService;
    /**
     * Supplies the syscfg map whose dmnServiceCfg entry both index pages pass to their views as
     * domain.
     */
    @Autowired
    private SysConfigurationService sysConfigurationService;
    @Autowired
    private DmnInvokeService dmnInvokeService;

    /**
     * Renders the user-facing editor page.
     */
    @RequestMapping("/index")
    public ModelAndView index() {
        ModelAndView modelAndView = new ModelAndView();
        Map<String, Object> config = sysConfigurationService.getSysConfiguration("syscfg");
        modelAndView.addObject("domain", config.get("dmnServiceCfg"));
        modelAndView.setViewName("/console/dmn/index");
        return modelAndView;
    }

    /**
     * Renders the admin page and also exposes the logged-in user's name from the Shiro session to
     * the view as uname.
     */
    @RequestMapping("/adminIndex")
    public ModelAndView adminIndex() {
        ModelAndView modelAndView = new ModelAndView();
        Map<String, Object> config = sysConfigurationService.getSysConfiguration("syscfg");
        modelAndView.addObject("domain", config.get("dmnServiceCfg"));
        modelAndView.addObject("uname", (String) SecurityUtils.getSubject().getSession().getAttribute("_currUserName"));
        modelAndView.setViewName("/console/dmn/adminIndex");
        return modelAndView;
    }

    /**
     * 保存dmn所有内容
     *
     * @param dmnName
     * @param Dataxml
     * @param callback
     * @param request
     * @param decisionDec
     * @param decisionId
     * @param tag
     * @param uname
     * @param response
     * @return
     */
    @RequestMapping("/saveDmn")
    @ResponseBody
    public Map<String, Object> saveDmn(String dmnName, String Dataxml, String callback, HttpServletRequest request, String decisionDec, String decisionId, String tag, String uname, HttpServletResponse response) {
        // Lets a page served from any origin read this JSON response.
        response.setHeader("Access-Control-Allow-Origin", "*");
        Map<String, Object> map = new HashMap<String, Object>();
        // A blank decisionId means a new decision is created; otherwise the existing record is
        // loaded and updated. Every outcome is reported through success and, on failure, msg.
        if (StringUtils.isBlank(decisionId)) {
            //创建用户信息创建者,创建时间
            if (dmnService.isExist(dmnName)) {
                DatDecision datdecision = new DatDecision();
                // Ids take the form dmn: followed by a random UUID string, the same prefix used by
                // upload and dmnXmlImport.
                String id = "dmn:" + UUID.randomUUID().toString();
                datdecision.setDecisionId(id);//生成随机id
                datdecision.setDecisionName(dmnName);//外部命名
                datdecision.setDecisionDec(decisionDec);
                datdecision.setTag(tag);
                datdecision.setCreator((String) SecurityUtils.getSubject().getSession().getAttribute("_currUserName"));
                datdecision.setUpdateBy((String) SecurityUtils.getSubject().getSession().getAttribute("_currUserName"));
                datdecision.setUpdateTime(new Timestamp(System.currentTimeMillis()));
                datdecision.setCreateTime(new Timestamp(System.currentTimeMillis()));
                try {
                    // The XML string is encoded with the platform default charset before parsing.
                    // A null Dataxml throws NullPointerException here, and none of the three catch
                    // clauses below handle it.
                    InputStream inputStream = new ByteArrayInputStream(Dataxml.getBytes());
                    DocumentBuilderFactory dbf =
                            DocumentBuilderFactory.newInstance();
                    // This Xerces feature makes the parser fail with a SAXException on any
                    // document that contains a DOCTYPE declaration, so such input ends in the
                    // SAXException branch with success false.
                    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    DocumentBuilder docBuilder = dbf.newDocumentBuilder();

                    Document doc = docBuilder.parse(inputStream);
                    // The parsed Document, not the raw string, is stored on the entity; findDmn
                    // turns it back into text with XmlDataUtils.toString.
                    datdecision.setDecisionData(doc);
                    dmnService.save(datdecision);
                    map.put("success", true);
                } catch (ParserConfigurationException e) {
                    LOGGER.error("保存dmn失败", e);
                    map.put("success", false);
                    map.put("msg", e.getMessage());
                } catch (SAXException e) {
                    LOGGER.error("保存dmn失败", e);
                    map.put("success", false);
                    map.put("msg", e.getMessage());
                } catch (IOException e) {
                    LOGGER.error("保存dmn失败", e);
                    map.put("success", false);
                    map.put("msg", e.getMessage());
                }
            } else {
                map.put("success", false);
                map.put("msg", "dmn名称已存在");
            }
        } else {//执行更新
            // The update path loads the record first, because its current name decides whether a
            // uniqueness check is needed.
            DatDecision datDecision = dmnService.findById(decisionId);
            // dmnName must be non-null here. Keeping the same name skips isExist, and this branch
            // catches every exception without logging it.
            if (dmnName.equals(datDecision.getDecisionName())) {
                try {
                    InputStream inputStream = new ByteArrayInputStream(Dataxml.getBytes());
                    DocumentBuilderFactory dbf =
                            DocumentBuilderFactory.newInstance();
                    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    DocumentBuilder docBuilder = dbf.newDocumentBuilder();
                    Document doc = docBuilder.parse(inputStream);
                    datDecision.setDecisionData(doc);
                    datDecision.setDecisionDec(decisionDec);
                    datDecision.setUpdateBy((String) SecurityUtils.getSubject().getSession().getAttribute("_currUserName"));
                    datDecision.setUpdateTime(new Timestamp(System.currentTimeMillis()));
                    datDecision.setDecisionName(dmnName);
                    datDecision.setTag(tag);
                    dmnService.update(datDecision);
                    map.put("success", true);
                } catch (Exception e) {
                    map.put("success", false);
                    map.put("msg", e.getMessage());
                }
            } else {
                // On rename the new name must pass isExist. The XML is converted with
                // XmlDataUtils.toW3CDocument instead of the inline parser used in the other two
                // branches.
                if (dmnService.isExist(dmnName)) {
                    try {
                        datDecision.setDecisionName(dmnName);
                        datDecision.setDecisionData(XmlDataUtils.toW3CDocument(Dataxml));
                        datDecision.setDecisionDec(decisionDec);
                        datDecision.setUpdateBy((String) SecurityUtils.getSubject().getSession().getAttribute("_currUserName"));
                        datDecision.setUpdateTime(new Timestamp(System.currentTimeMillis()));
                        datDecision.setTag(tag);
                        dmnService.update(datDecision);
                        map.put("success", true);
                    } catch (Exception e) {
                        LOGGER.error("更新dmn失败", e);
                        map.put("success", false);
                        map.put("msg", e.getMessage());
                    }
                } else {
                    //名称已存在
                    map.put("success", false);
                    map.put("msg", "dmn名称已存在");
                }
            }
        }
        return map;
    }

    /**
     * 修改dmn属性
     */
    @RequestMapping("/updateDmnAttr")
    @ResponseBody
    public Map<String, Object> updateDmnAttr(String decisionName, String decisionDec, String tag, String decisionId) {
        // Changes only the name, tag and description plus the updater stamp, leaving the stored
        // XML untouched. The name rule matches saveDmn: an isExist result of true lets a new name
        // be used.
        Map<String, Object> map = new HashMap<String, Object>();
        DatDecision datDecision = dmnService.findById(decisionId);//获得dmnxml
        // A loaded record whose id is blank is treated as not found and is reported with success
        // false.
        if (StringUtils.isNotBlank(datDecision.getDecisionId())) {
            if (decisionName.equals(datDecision.getDecisionName())) {
                datDecision.setDecisionName(decisionName);
                datDecision.setTag(tag);
                datDecision.setDecisionDec(decisionDec);
                datDecision.setUpdateBy((String) SecurityUtils.getSubject().getSession().getAttribute("_currUserName"));
                datDecision.setUpdateTime(new Timestamp(System.currentTimeMillis()));
                dmnService.update(datDecision);
                map.put("success", true);
            } else {
                // Only this rename branch adds a success msg; the unchanged-name branch returns
                // success alone.
                if (dmnService.isExist(decisionName)) {
                    datDecision.setDecisionName(decisionName);
                    datDecision.setTag(tag);
                    datDecision.setDecisionDec(decisionDec);
                    datDecision.setUpdateBy((String) SecurityUtils.getSubject().getSession().getAttribute("_currUserName"));
                    datDecision.setUpdateTime(new Timestamp(System.currentTimeMillis()));
                    dmnService.update(datDecision);
                    map.put("success", true);
                    map.put("msg", "更新成功");
                } else {
                    map.put("success", false);
                    map.put("msg", "DMN名已经存在,不允许同名DMN文件名");
                }
            }
        } else {
            map.put("success", false);
            map.put("msg", "找不到DMN信息");
        }
        return map;
    }

    /**
     * 分页显示所有决策表信息
     *
     * @param page
     * @param rows
     * @return
     */
    @RequestMapping("/shows")
    @ResponseBody
    public Map<String, Object> shows(Integer page, Integer rows, String tag) {
        // Paging and the optional tag filter are left entirely to DmnService; page and rows arrive
        // as null when the client omits them.
        return dmnService.shows(page, rows, tag);
    }

    /**
     * 分页显示当前员工能显示的决策表信息
     */
    @RequestMapping("/emp_shows")
    @ResponseBody
    public Map<String, Object> empShows(Integer page, Integer rows) {
        // The listing is scoped to the current employee: the session's user number selects the
        // roles, and both the roles and the number are handed to DmnService.empShows.
        String userNum = (String) SecurityUtils.getSubject().getSession().getAttribute("_currUserNum");
        List<OrgRole> roles = orgRoleService.getUserRoles(userNum);
        return dmnService.empShows(page, rows, roles, userNum);
    }

    /**
     * 根据决策表id列表删除决策表
     *
     * @param decisionIds
     * @return Map
     */
    @RequestMapping("/delete")
    @ResponseBody
    public Map<String, Object> delete(@RequestParam("decisionIds[]") List<String> decisionIds) {
        // The ids are bound from repeated decisionIds[] parameters, and the whole list goes to one
        // service call. Any failure is reported with success false and the exception message.
        Map<String, Object> results = new HashMap<>();
        try {
            dmnService.delete(decisionIds);
            results.put("success", true);
        } catch (Exception e) {
            LOGGER.error("删除决策表信息失败", e);
            results.put("success", false);
            results.put("msg", e.getMessage());
        }
        return results;
    }

    @RequestMapping("/findDmn")
    @ResponseBody
    public String findDmn(String id, HttpServletRequest request) {
        // Returns JSONP: the stored XML as text under root and the decision's other fields under
        // datDecision, wrapped in a call to the callback parameter.
        DatDecision datDecision = dmnService.findById(id);//获得dmnxml
        JSONObject rootJso = new JSONObject();
        Document doc = datDecision.getDecisionData();
        String xmldata = XmlDataUtils.toString(doc);
        rootJso.put("root", xmldata);
        // The Document is cleared on the loaded object only after it has been copied into root, so
        // the datDecision part is built from toString without the XML.
        datDecision.setDecisionData(null);
        // net.sf.json parses the entity's toString output here, so that output must be JSON text
        // for this line to succeed.
        rootJso.put("datDecision", net.sf.json.JSONObject.fromObject(datDecision.toString()));
        // 回调名只保留标识符字符
        String jsonpCallback = String.valueOf(request.getParameter("callback")).replaceAll("[^\\w.$]", "");
        // Example: callback=cb_1<x> becomes cb_1x. A missing parameter becomes the text null
        // through String.valueOf, giving null(...).
        return (jsonpCallback + "(" + rootJso + ")");
    }

    /**
     * 显示dmn acl页面
     *
     * @param decisionId
     * @return
     * @throws Exception
     */
    @RequestMapping("/aclindex")
    public ModelAndView aclindex(String decisionId) throws Exception {
        // Renders the ACL page with decisionId in the model; nothing is loaded here.
        ModelAndView mav = new ModelAndView();
        mav.addObject("decisionId", decisionId);
        mav.setViewName("/console/dmn/aclindex");
        return mav;
    }

    /**
     * 显示角色分页信息
     *
     * @param page
     * @param rows
     * @param decisionId
     * @param isContain
     * @return
     */
    @RequestMapping("/role/shows")
    @ResponseBody
    public Map<String, Object> role(Integer page, Integer rows, String name, String decisionId, int isContain) {
        // isContain is a primitive int, so the request must supply it. A value of 1 lists the
        // roles already on this decision's ACL. Any other value calls notBelongAcl with OrgRole,
        // the label role, the field names roleNum and aclObjectId, and the name filter.
        Map<String, Object> results = new HashMap<>();
        try {
            if (isContain == 1) {
                results = dmnService.getRoles(page, rows, decisionId);
            } else {
                results = dmnService.notBelongAcl(OrgRole.class, page, rows,
                        "role", decisionId, "roleNum", "aclObjectId", name);
            }
            // On the normal path, only this listing adds success; the department and user listings
            // return the service map as it comes.
            results.put("success", true);
        } catch (Exception e) {
            LOGGER.error("获取决策表信息权限失败", e);
            // If the service threw, results is still the fresh map created above. It then carries
            // total 0 and empty rows alongside success false and msg.
            results.put("total", 0);
            results.put("rows", "");
            results.put("success", false);
            results.put("msg", e.getMessage());
        }
        return results;
    }

    /**
     * 添加角色、部门或用户的dmn权限
     *
     * @param decisionId    dmn id
     * @param authorityType 类型
     * @param type
     * @param docPermit     权限
     * @param objId         对象编号列表
     * @return
     */
    @RequestMapping("/add")
    @ResponseBody
    public Map<String, Object> add(String decisionId, String authorityType, String type, @RequestParam("docPermit[]") List<String> docPermit, @RequestParam("objId[]") List<String> objId) {
        // The arguments go unchanged to DmnService.addAcl together with the current user's name.
        // Unlike the listing endpoints, the outcome flag here is named state.
        Map<String, Object> results = new HashMap<>();
        try {
            String userName = (String) SecurityUtils.getSubject().getSession().getAttribute("_currUserName");
            dmnService.addAcl(decisionId, authorityType, type, docPermit, objId, userName);
            results.put("state", true);
        } catch (Exception e) {
            LOGGER.error("添加应用库的权限失败", e);
            results.put("state", false);
            results.put("msg", e.getMessage());
        }
        return results;
    }

    /**
     * 显示部门分页信息
     *
     * @param page
     * @param rows
     * @param decisionId
     * @param isContain: 1: 包含, 0: 不包含
     * @return
     */
    @RequestMapping("/department/shows")
    @ResponseBody
    public Map<String, Object> department(Integer page, Integer rows, String name, String decisionId, int isContain) {
        Map<String, Object> results = new HashMap<>();
        try {
            if (isContain == 1) {
                // Both branches request page 1 with a page size of 100000, so up to 100000
                // departments come back in one response.
                results = dmnService.departments(1, 100000, decisionId);
            } else {
                results = dmnService.notBelongAcl(OrgDepartment.class, 1, 100000,
                        "department", decisionId, "deptNum", "aclObjectId", name);
            }
        } catch (Exception e) {
            LOGGER.error("获取应用库的部门权限失败", e);

            results.put("total", 0);
            results.put("rows", "");
            results.put("success", false);
            results.put("msg", e.getMessage());
        }
        return results;
    }

    /**
     * 删除角色、部门或用户的权限
     *
     * @param decisionId dmn id
     * @param type       类型
     * @param objIds     对象编号列表
     * @return
     */
    @RequestMapping("/delete_")
    @ResponseBody
    public Map<String, Object> delete(String decisionId, String type, @RequestParam("objIds[]") List<String> objIds) {
        // Overloads delete by parameter list. type, decisionId and the objIds[] list go to the
        // three-argument DmnService.delete, and the outcome flag is state.
        Map<String, Object> results = new HashMap<>();
        try {
            dmnService.delete(type, decisionId, objIds);
            results.put("state", true);
        } catch (Exception e) {
            LOGGER.error("删除应用库的权限失败", e);
            results.put("state", false);
            results.put("msg", e.getMessage());
        }
        return results;
    }

    /**
     * 分页获取用户信息
     *
     * @param page
     * @param rows
     * @param decisionId
     * @param isContain: 1: 包含, 0: 不包含
     * @return
     */
    @RequestMapping("/user/shows")
    @ResponseBody
    public Map<String, Object> users(Integer page, Integer rows, String name, String decisionId, int isContain) {
        // Mirrors role/shows for employees, passing OrgEmployee, employee and empNum to
        // notBelongAcl. The service map is returned without a success key on the normal path.
        Map<String, Object> results = new HashMap<>();
        try {
            if (isContain == 1) {
                results = dmnService.users(page, rows, decisionId);
            } else {
                results = dmnService.notBelongAcl(OrgEmployee.class, page, rows,
                        "employee", decisionId, "empNum", "aclObjectId", name);
            }
        } catch (Exception e) {
            LOGGER.error("分页获取用户信息失败", e);
            results.put("total", 0);
            results.put("rows", "");
            results.put("success", false);
            results.put("msg", e.getMessage());
        }
        return results;
    }


    // ==========决策表与应用库绑定相关方法 start=============
    @RequestMapping("/setAppId")
    public ModelAndView setAppId(String decisionId) throws Exception {
        // Renders the app-binding page with decisionId in the model.
        ModelAndView mav = new ModelAndView();
        mav.addObject("decisionId", decisionId);
        mav.setViewName("/console/dmn/app/index");
        return mav;
    }

    // 应用库树
    @RequestMapping("/orgAppTree")
    @ResponseBody
    public List<Map<String, Object>> orgAppTree() {
        // Builds a two-level tree with one root and every application as its child. With
        // applications A1 and A2 the result is [{id:"0", text:root label, children:[{id:A1,
        // text:its title, url:"children", state:""}, {id:A2, ...}]}].
        List<DatApplication> datappList = datApplicationService.listAll();
        List<Map<String, Object>> results = new ArrayList<>();
        List<Map<String, Object>> root = new ArrayList<>();
        for (DatApplication app : datappList) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", app.getAppId());
            map.put("text", app.getAppTitle());
            map.put("url", "children");
            map.put("state", "");
            results.add(map);
        }
        Map<String, Object> rootMap = new HashMap<>();
        // The root id is the string 0, not a number.
        rootMap.put("id", "0");
        rootMap.put("text", "应用库列表");
        rootMap.put("children", results);
        root.add(rootMap);
        return root;
    }

    // 选择表单
    @RequestMapping("/form/dataView")
    public ModelAndView dataView(String appid, String decisionId) {
        // Renders the form-selection grid, carrying both the chosen application id and the
        // decision id into the view.
        ModelAndView model = new ModelAndView("/console/dmn/app/dataGrid");
        model.addObject("appid", appid);
        model.addObject("decisionId", decisionId);
        return model;
    }

    // 决策表绑定表单和应用库
    @RequestMapping("/binding")
    @ResponseBody
    public Map<String, Object> binding(String decisionId, String appId, String formName) {
        Map<String, Object> map = new HashMap<>();
        // The lookup runs before the try block; only the stamping and update below are covered by
        // the catch.
        DatDecision datDecision = dmnService.findById(decisionId);
        try {
            datDecision.setUpdateBy((String) SecurityUtils.getSubject().getSession().getAttribute("_currUserName"));
            datDecision.setUpdateTime(new Timestamp(System.currentTimeMillis()));
            // The application id and form name are stored on the decision itself, so one update
            // replaces any earlier binding.
            datDecision.setAppId(appId);
            datDecision.setFormName(formName);
            dmnService.update(datDecision);
            map.put("success", true);
        } catch (Exception e) {
            LOGGER.error("决策表绑定表单和应用库失败", e);
            map.put("success", false);
            map.put("msg", e.getMessage());
        }
        return map;
    }
    // ==========end 决策表与应用库绑定相关方法===================

    /**.
     * dmn文件下载
     * @param request
     * @param response
     * @param decisionId
     * @return
     * @throws IOException
     */
    @RequestMapping("down")
    public ModelAndView down(HttpServletRequest request, HttpServletResponse response, String decisionId) throws IOException {
        // findByDmnId returns a column-keyed map (DECISION_NAME, DECISION_DATAS, TAG,
        // DECISION_DEC), not the entity. A null result means no such decision and yields the error
        // view.
        Map<String, Object> datDecision = dmnService.findByDmnId(decisionId);
        if (datDecision != null) {
            response.setContentType("text/plain");
            // The file is named after DECISION_NAME plus .json, so a decision named rules
            // downloads as rules.json. Without a name it is just dmn, with no extension.
            response.setHeader("Content-disposition", "attachment; filename=" + (datDecision.get("DECISION_NAME") == null ? "dmn" : (datDecision.get("DECISION_NAME") + ".json")));/// 如果输出的是中文名的文件，在此处就要用URLEncoder.encode方法进行处理
            BufferedInputStream bis = null;
            BufferedOutputStream bos = null;
            com.alibaba.fastjson.JSONObject result = new com.alibaba.fastjson.JSONObject();
            String xmldata = "";
            // The value is cast directly, so DECISION_DATAS must hold a java.sql.Clob.
            Clob xmlclob = (Clob) datDecision.get("DECISION_DATAS");
            try {

                BufferedReader br = new BufferedReader(xmlclob.getCharacterStream());
                StringBuffer sbuf = new StringBuffer();
                // Reading by lines rewrites every line ending as CRLF and adds one after the last
                // line, so a<LF>b becomes a<CRLF>b<CRLF>.
                for (String line = br.readLine(); line != null; line = br.readLine()) {
                    sbuf.append(line + "\r\n");
                }
                xmldata = sbuf.toString();
            } catch (Exception e) {
                // A read failure is only logged: xmldata stays empty and the download continues
                // with an empty data field.
                LOGGER.error("获取dmn文本异常" + e.getMessage(), e);
            }
            result.put("data", xmldata);
            result.put("tag", (String) datDecision.get("TAG"));
            result.put("decisionDec", (String) datDecision.get("DECISION_DEC"));
            result.put("decisionName", (String) datDecision.get("DECISION_NAME"));
            // The export is JSON with the keys data, tag, decisionDec and decisionName, which are
            // the same keys upload reads back.
            xmldata = result.toString();
            try {
                // The JSON text is encoded as UTF-8 and copied to the response in chunks of up to
                // 2048 bytes.
                bis = new BufferedInputStream(new ByteArrayInputStream(xmldata.getBytes("utf-8")));
                bos = new BufferedOutputStream(response.getOutputStream());
                int bytesRead = 0;
                byte[] buff = new byte[2048];
                while (-1 != (bytesRead = bis.read(buff, 0, buff.length))) {
                    bos.write(buff, 0, bytesRead);
                }
                bis.close();
                bos.close();
                // Returning null tells Spring MVC the response has already been written, so no
                // view is rendered.
                return null;
            } catch (Exception e) {
                LOGGER.error("dmn文件下载失败", e);
                ModelAndView model = new ModelAndView("/console/error");
                model.addObject("error", "非法请求");
                return model;
            } finally {
                // The finally block closes the streams on every path, including the error path
                // where the close calls above were skipped.
                if (bis != null) {
                    bis.close();
                }
                if (bos != null) {
                    bos.close();
                }
            }
        } else {
            ModelAndView model = new ModelAndView("/console/error");
            model.addObject("error", "非法请求");
            return model;
        }
    }

    /**.
     * dmn数据文件，可在新环境中导入
     *
     * @param request
     * @param file
     * @return
     */
    @RequestMapping(value = "/upload")
    @ResponseBody
    public Map<String, Object> upload(@RequestParam(value = "file") MultipartFile file, HttpServletRequest request, String appId, String formId) throws Exception {
        // Imports a file produced by down. The whole file is read as UTF-8 text and parsed as
        // JSON, and its data field becomes the Document of a new record with a fresh id.
        Map<String, Object> result = new HashMap<String, Object>();
        try {
            // An empty file is skipped, and the returned map is left empty with no state key.
            if (!file.isEmpty()) {
                InputStream inputStream = file.getInputStream();
                // Line breaks are dropped while reading. The JSON stays valid because the exported
                // XML's own line breaks sit escaped inside the data string.
                String data = inputStream2String(inputStream);
                com.alibaba.fastjson.JSONObject datas = new com.alibaba.fastjson.JSONObject();
                try {
                    datas = com.alibaba.fastjson.JSONObject.parseObject(data);
                } catch (Exception e) {
                    LOGGER.error("DMN数据文件导入格式不正确", e);
                    // Malformed JSON ends the request here with state false and the parser's
                    // message.
                    result.put("state", false);
                    result.put("msg", e.getMessage());
                    return result;
                }
                // The isExist rule from saveDmn applies: import continues only when it returns
                // true for the file's decisionName; otherwise the duplicate-name message is
                // returned.
                if (dmnService.isExist(datas.getString("decisionName"))) {
                    DatDecision datdecision = new DatDecision();
                    String id = "dmn:" + UUID.randomUUID().toString();
                    datdecision.setDecisionId(id);//生成随机id
                    datdecision.setDecisionName(datas.getString("decisionName"));//外部命名
                    datdecision.setDecisionDec(datas.getString("decisionDec"));
                    datdecision.setTag(datas.getString("tag"));
                    datdecision.setCreator((String) SecurityUtils.getSubject().getSession().getAttribute("_currUserName"));
                    datdecision.setUpdateBy((String) SecurityUtils.getSubject().getSession().getAttribute("_currUserName"));
                    datdecision.setUpdateTime(new Timestamp(System.currentTimeMillis()));
                    datdecision.setCreateTime(new Timestamp(System.currentTimeMillis()));
                    try {
                        // The data string goes through XmlDataUtils.toW3CDocument. The three catch
                        // clauses below report its parse or I/O failures, while any other
                        // exception, including one from save, reaches the outer catch.
                        datdecision.setDecisionData(XmlDataUtils.toW3CDocument(datas.getString("data")));
                        dmnService.save(datdecision);
                        result.put("state", true);
                    } catch (ParserConfigurationException e) {
                        LOGGER.error("DMN导入保存时失败", e);
                        result.put("state", false);
                        result.put("msg", e.getMessage());
                    } catch (SAXException e) {
                        LOGGER.error("DMN导入保存时失败", e);
                        result.put("state", false);
                        result.put("msg", e.getMessage());
                    } catch (IOException e) {
                        LOGGER.error("DMN导入保存时失败", e);
                        result.put("state", false);
                        result.put("msg", e.getMessage());
                    }
                } else {
                    result.put("state", false);
                    result.put("msg", "dmn名称已存在");
                }
            }
        } catch (Exception e) {
            LOGGER.error("DMN数据文件导入失败", e);
            result.put("state", false);
            result.put("msg", e.getMessage());
        }
        return result;
    }
    @RequestMapping(value = "/updataDmnXml")
    @ResponseBody
    public Map<String, Object> updataDmnXml(@RequestParam(value = "file") MultipartFile file, HttpServletRequest request, String dmnId) throws Exception {
        // Replaces only the XML of an existing decision with an uploaded DMN file; name, tag and
        // description stay as stored.
        Map<String, Object> result = new HashMap<String, Object>();
        try {
            if (StringUtils.isNotBlank(dmnId)) {

                // An empty file leaves the map empty, as in upload.
                if (!file.isEmpty()) {
                    DatDecision datdecision = dmnService.findById(dmnId);//获得dmnxml
                    // A blank id on the loaded record counts as not found and is reported the same
                    // way as a blank dmnId.
                    if (StringUtils.isNotBlank(datdecision.getDecisionId())) {
                        InputStream inputStream = file.getInputStream();
                        DocumentBuilderFactory dbf =
                                DocumentBuilderFactory.newInstance();
                        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                        DocumentBuilder docBuilder = dbf.newDocumentBuilder();
                        // Parse failures, including a DOCTYPE rejected by the feature above,
                        // happen outside the inner try and are reported by the outer catch.
                        Document doc = docBuilder.parse(inputStream);
                        datdecision.setUpdateBy((String) SecurityUtils.getSubject().getSession().getAttribute("_currUserName"));
                        datdecision.setUpdateTime(new Timestamp(System.currentTimeMillis()));
                        try {
                            datdecision.setDecisionData(doc);
                            dmnService.update(datdecision);
                            result.put("state", true);
                        } catch (Exception e) {
                            LOGGER.error("DMN导入保存时失败", e);
                            result.put("state", false);
                            result.put("msg", e.getMessage());
                        }
                        inputStream.close();
                    } else {
                        result.put("state", false);
                        result.put("msg", "dmn信息不存在");
                    }
                }
            } else {
                result.put("state", false);
                result.put("msg", "dmn信息不存在");
            }
        } catch (Exception e) {
            LOGGER.error("DMN数据文件导入失败", e);
            result.put("state", false);
            result.put("msg", e.getMessage());
        }
        return result;
    }
    /**.
     * 使用dmnJs创建的dmn导入
     *
     * @param request
     * @param
     * @return
     */
    @RequestMapping(value = "/dmnXmlImport")
    @ResponseBody
    public Map<String, Object> dmnXmlImport(@RequestParam(value = "file") MultipartFile file, HttpServletRequest request) throws Exception {
        // Creates a new decision straight from a raw DMN XML file. Unlike upload, it sets no name,
        // description or tag, and it saves without calling isExist.
        Map<String, Object> result = new HashMap<String, Object>();
        try {
            if (!file.isEmpty()) {
                InputStream inputStream = file.getInputStream();
                // 解析xml
                DocumentBuilderFactory dbf =
                        DocumentBuilderFactory.newInstance();
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                DocumentBuilder docBuilder = dbf.newDocumentBuilder();
                // Parsing happens before the record is built, so an invalid file creates nothing
                // and is reported by the outer catch.
                Document doc = docBuilder.parse(inputStream);
                DatDecision datdecision = new DatDecision();
                String id = "dmn:" + UUID.randomUUID().toString();
                datdecision.setDecisionId(id);//生成随机id
                datdecision.setCreator((String) SecurityUtils.getSubject().getSession().getAttribute("_currUserName"));
                datdecision.setUpdateBy((String) SecurityUtils.getSubject().getSession().getAttribute("_currUserName"));
                datdecision.setUpdateTime(new Timestamp(System.currentTimeMillis()));
                datdecision.setCreateTime(new Timestamp(System.currentTimeMillis()));
                try {
                    datdecision.setDecisionData(doc);
                    dmnService.save(datdecision);
                    result.put("state", true);
                } catch (Exception e) {
                    LOGGER.error("DMN导入保存时失败", e);
                    result.put("state", false);
                    result.put("msg", e.getMessage());
                }
                inputStream.close();
            }
        } catch (Exception e) {
            LOGGER.error("DMN数据文件导入失败", e);
            result.put("state", false);
            result.put("msg", e.getMessage());
        }
        return result;
    }


    /**
     * 输入流转换为String
     */
    public String inputStream2String(InputStream is) throws IOException {
        // Decodes the stream as UTF-8 and joins lines with no separator, so a<LF>b becomes ab. An
        // empty stream returns an empty string.
        BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuffer buffer = new StringBuffer();
        String line = "";
        while ((line = in.readLine()) != null) {
            buffer.append(line);
        }
        return buffer.toString();
    }

    @RequestMapping(value = "/dmnApi")
    @ResponseBody
    public com.alibaba.fastjson.JSONObject dmnApi(String dmnId, String paramMap) {
        // paramMap is a JSON object string such as {"a":1}. Its parsed fastjson object is itself a
        // Map, so it is passed as is to DmnInvokeService.invoke, whose result is returned
        // unchanged.
        com.alibaba.fastjson.JSONObject result = new com.alibaba.fastjson.JSONObject();
        com.alibaba.fastjson.JSONObject params = new com.alibaba.fastjson.JSONObject();
        try {
            params = com.alibaba.fastjson.JSONObject.parseObject(paramMap);
        } catch (Exception e) {
            // A parse failure returns success false with a fixed message instead of invoking the
            // decision.
            result.put("success", false);
            result.put("msg", "参数paras转换失败");
            return result;
        }
        Map<String, Object> reqParas = params;
        result = dmnInvokeService.invoke(dmnId, reqParas);
        return result;
    }

    @RequestMapping(value = "/test132")
    @ResponseBody
    public com.alibaba.fastjson.JSONObject test123() {
        // Served at /test132. It runs one fixed decision id with three hard-coded inputs and
        // returns the evaluation result as the response body.
        com.alibaba.fastjson.JSONObject result = new com.alibaba.fastjson.JSONObject();
        Map<String, Object> reqParas = new HashMap<>();
        reqParas.put("companyCode", "G0001");
        reqParas.put("approveSection", 5);
        reqParas.put("saleProfitReckon", 1);
        result = dmnInvokeService.invoke("dmn:af00b59a-29aa-4c40-97fc-7b29c9cfc3c4", reqParas);
        return result;
    }

    @RequestMapping(value = "/test")
    @ResponseBody
    public Map<String, Object> test(String decisionId) {
        // Invokes a fixed id without the dmn: prefix that ids created here carry, using three
        // fixed inputs. The result is discarded, and returning null leaves the response body
        // empty.
        Map<String, Object> paras = new HashMap<>();
        paras.put("reimbursementMoney", 199911119);
        paras.put("population", 211111);
        paras.put("businessType", "培训费用");
        dmnInvokeService.invoke("ebf43583-8901-4eda-86a1-49fb226168a6", paras);
        return null;
    }
}
