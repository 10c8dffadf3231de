/*
 * Serves the /console pages and JSON endpoints for signing in and out through Shiro, picking and
 * listing employees, moving employees between departments, running the directory sync and granting
 * menu items per user. Login authenticates the Shiro subject and extends the session. It then
 * picks a redirect in this order: a saved .xsp request, a session-stored pre-login URL, a checked
 * defaultPath, then the console index. Logout clears the _currUser* and token attributes from both
 * the HTTP and Shiro sessions before logging the subject out. JSON endpoints catch every exception
 * and return either a partial map or a state/success flag with the message.
 */
package com.taldelor.smartforms.controller;

import com.alibaba.fastjson.JSON;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.entity.TenentConfiguration;
import com.taldelor.smartforms.entity.TenentExtendedAttr;
import com.taldelor.smartforms.exentity.OrgEmployeeObject;
import com.taldelor.smartforms.ldap.UserSync;
import com.taldelor.smartforms.service.MenuItemService;
import com.taldelor.smartforms.service.OrgEmployeeMenuItemServcie;
import com.taldelor.smartforms.service.OrgEmployeeService;
import com.taldelor.smartforms.service.TenentConfigService;
import com.taldelor.smartforms.service.bpm.BpmGlobalConfigService;
import com.taldelor.smartforms.utils.XmlDataUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.web.util.SavedRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/console")
public class UserController extends BaseWebController {
	
    /**
     * Only the login handler uses this, for authentication failures and unexpected errors.
     */
    private static final Logger LOG = LoggerFactory.getLogger(UserController.class);
    
	@Autowired
	private OrgEmployeeService orgEmployeeService;
	
	@Autowired
	private UserSync userSys;
	
	@Autowired
	private OrgEmployeeMenuItemServcie orgEmployeeMenuItemServcie;
	
	@Autowired
	private MenuItemService menuItemService;
	
	@Autowired
	private BpmGlobalConfigService bpmGlobalConfigService;
	
	@Autowired
	private TenentConfigService tenentConfigService;
	
    @RequestMapping("/login")
    public ModelAndView index(HttpServletRequest request,String code) {
        // Renders the login page and hands the optional code to the view as _code.
        ModelAndView view = new ModelAndView();
        view.setViewName("/console/login");
        view.addObject("_code", code);
        this.writeLog(request, "loginact", "进入登录界面");
        return view;
    }	
    
    @RequestMapping(value="/user/login",produces = "text/html; charset=utf-8")
    public String login(String username, String password, HttpServletRequest request, String defaultPath,HttpServletResponse response,String code) {
    	Subject user;
    	try {
        	// Set before any return, so every re-rendered login page still carries the code.
        	request.setAttribute("_code", code);
        	//登录前移除session范围内的值
        	request.getSession().removeAttribute("adminLtpaToken2");
            request.getSession().removeAttribute(("LtpaToken2"));
            // A non-blank code stands in for both username and password and is stored in the
            // session as _smart_weixin_code. In that case the blank-credential check is skipped.
            if(StringUtils.isNotBlank(code)){
            	username = code;
            	password = code;
            	request.getSession().setAttribute("_smart_weixin_code", code);
            }else{
                // Only the username is logged; the password is masked.
                writeLog(request,"loginact", "用户登录,username=" + username + ",password=******");
                if (StringUtils.isBlank(username) || StringUtils.isBlank(password)) {
                    // 用户名或密码为空
                    request.setAttribute("msg", "用户名或密码不能为空！");
                    return "/console/login";
                }            	
            }

            user = SecurityUtils.getSubject();
            UsernamePasswordToken token = new UsernamePasswordToken(username, password);
            try {
                // On failure the exception's own message is shown on the login page, and
                // token.clear() wipes the held password characters.
                user.login(token);
            } catch (AuthenticationException e) {

                LOG.error("登录异常", e);
                token.clear();
                request.setAttribute("msg", e.getMessage());
                return "/console/login";
            }
            //设置session过期时间
            getSession().setTimeout(17200000L);
		
			// The session from the inherited getSession() gets 17200000 ms, that is 17200 seconds
			// or about 4.8 hours.
			request.removeAttribute("msg");
    	}catch(Exception e) {
            // Any other failure before this point ends with a generic message instead of the
            // exception text.
            LOG.error("登录异常", e);
            request.setAttribute("msg", "登录异常，请联系管理员！");
            return "/console/login";
    	}
        
    	// 登录前被拦截的请求是.xsp页面时，登录后跳转回该页面
        SavedRequest savedRequest = (SavedRequest) SecurityUtils.getSubject().getSession().getAttribute("shiroSavedRequest");
		
		// A request Shiro saved before login wins over every other target. Example: context path
		// "/app" and URL "/app/form/a.xsp" redirect to "/form/a.xsp". Returning here also skips
		// the admin menu step below.
		if (savedRequest != null ) {
			String url = savedRequest.getRequestUrl();
			String path = request.getContextPath(); 
			if (StringUtils.isNotBlank(url)) {
				url = url.replace(path, "");
				// indexOf > 0 requires ".xsp" to appear after the first character, not merely
				// anywhere.
				if(url.indexOf(".xsp") > 0)
					return "redirect:"+url;
			}
		}

		// 找到登录之前的url，登录后跳转到该url
		String beforeloginUrl = (String)request.getSession().getAttribute("_before_login_url");
		// Removed right after reading, so a stored pre-login URL is used for one login only.
		request.getSession().removeAttribute("_before_login_url");
		
		// 只允许跳转到本站内的路径
		if (StringUtils.isNotBlank(defaultPath) && (!defaultPath.startsWith("/")
				|| defaultPath.replaceAll("[\\s\\p{Cntrl}]", "").startsWith("//") || defaultPath.contains("\\"))) {
			// defaultPath is dropped unless it starts with "/". It is also dropped if it contains
			// a backslash, or if it starts with "//" once whitespace and control characters are
			// stripped. For example, "/\t/host" becomes "//host" and is dropped.
			defaultPath = null;
		}
		
		if(StringUtils.isNotBlank(beforeloginUrl)) {
			// A stored pre-login URL replaces defaultPath, whether or not defaultPath passed the
			// check above.
			defaultPath = beforeloginUrl;
		}
		
		if (StringUtils.isBlank(defaultPath)) {
            // Used when neither the stored URL nor a caller path is available.
            defaultPath = "/console/index.action";
        }
		
        // 登录用户配置管理员菜单
        Session session=SecurityUtils.getSubject().getSession();
        // The user number comes from the Shiro session; the admin menu is set up only when it is
        // non-blank.
        String userNum=(String) session.getAttribute("_currUserNum");
        if (StringUtils.isNotBlank(userNum)) {
        	menuItemService.userAuthorityAdminMenu(userNum);
        }
        return "redirect:" + defaultPath;

    	
    }  
       
    
    @RequestMapping("/user/index")
    public String userIndexView(HttpServletRequest request) {
    	// Logged through the overload below, so the entry is filed under "orgact".
    	this.writeLog(request, "进入用户信息界面");
    	return "/console/user/index";
    }
    
    @RequestMapping("/user/govIndex")
    public String userGovIndexView(HttpServletRequest request) {
    	this.writeLog(request, "进入用户信息界面");
    	return "/console/govUser/index";
    }
    
    @RequestMapping("/tag/user/index")
    public String tagUserIndexView(String documentId, String id, String singleSelect, String showcurrent,String maxCount, HttpServletRequest request) {
    	// Copies the picker options into request attributes for the tag view; documentId is not
    	// passed on.
    	request.setAttribute("id", id);
    	request.setAttribute("singleSelect", singleSelect);
    	request.setAttribute("showcurrent", showcurrent);
    	request.setAttribute("maxCount", maxCount);
    	return "/console/tag/user/index";
    }
    
    @RequestMapping("/tag/user/show")
    public String tagUserShowView(String deparmentId, String singleSelect,String showcurrent,String maxCount, HttpServletRequest request) {
    	// A blank maxCount becomes "0" before it reaches the view; tagUserIndexView passes it
    	// through unchanged.
    	if(StringUtils.isBlank(maxCount)){
    		maxCount="0";
    	}
    	request.setAttribute("deparmentId", deparmentId);
    	request.setAttribute("singleSelect", singleSelect);
    	request.setAttribute("showcurrent", showcurrent);
    	request.setAttribute("maxCount", maxCount);
    	return "/console/tag/user/show";
    }
    
    @RequestMapping("/tag/user/organizeUser")
    public String tagOrganizeUser(String deparmentId, String singleSelect,String maxCount, HttpServletRequest request) {
    	if(StringUtils.isBlank(maxCount)){
    		maxCount="0";
    	}
    	request.setAttribute("deparmentId", deparmentId);
    	request.setAttribute("singleSelect", singleSelect);
    	request.setAttribute("maxCount", maxCount);
    	return "/console/tag/user/organizeUser";
    }

    @RequestMapping("/user/show")
    public String userShowView(String deparmentId, HttpServletRequest request) {
    	request.setAttribute("deparmentId", deparmentId);
    	// Every tenant is loaded so the view can offer them as a choice.
    	List<TenentConfiguration> tenents = tenentConfigService.findAllTenent();
    	request.setAttribute("tenents", tenents);
    	return "/console/user/show";
    }
    
    @RequestMapping("/govUser/show")
    public String govUserShowView(String deparmentId, HttpServletRequest request) {
    	request.setAttribute("deparmentId", deparmentId);
    	List<TenentConfiguration> tenents = tenentConfigService.findAllTenent();
    	request.setAttribute("tenents", tenents);
    	return "/console/govUser/show";
    }
    
    @RequestMapping("/user/organizeUser")
    public String organizeUser(String deparmentId, HttpServletRequest request) {
    	request.setAttribute("deparmentId", deparmentId);
    	return "/console/user/organizeUser";
    }    
    
    @RequestMapping("/user/shows")
    @ResponseBody
    public Map<String, Object> shows(Integer page, Integer rows, String name, String deparmentId,String showcurrent,String tenenId, HttpServletRequest request) {
    	// Starts empty, so a failure inside getUsers returns an empty map.
    	Map<String, Object> results = new HashMap<>();
    	try {
    		// The current user's department number is sent along with the filters to getUsers.
    		String empDept=this.getEmployeeDeptNum();
        	results = orgEmployeeService.getUsers(page, rows, name, deparmentId,showcurrent,empDept,tenenId);
    		
        	List<OrgEmployee> datas = (List<OrgEmployee>) results.get("rows");
        	List<OrgEmployeeObject> data = new ArrayList<OrgEmployeeObject>();
        	// Replaces each OrgEmployee row with an OrgEmployeeObject; each row makes its own
        	// tenant-attribute lookup.
        	for(int i=0;i<datas.size();i++) {
        		List<TenentExtendedAttr> attr = tenentConfigService.findTenentAttrById(datas.get(i).getTenentId());
        		OrgEmployeeObject obj = new OrgEmployeeObject();  		
        		// The employee's expansion attribute XML is turned into JSON, and only its "root"
        		// object is kept.
        		obj.setAttrJson(XmlDataUtils.xmlToJson(XmlDataUtils.toString(datas.get(i).getExpansionAttr())).getJSONObject("root"));
        		obj.setTenentName(attr);
        		// Runs after the two setters and copies same-named properties from the employee
        		// onto obj. An employee property named like attrJson or tenentName would therefore
        		// overwrite them.
        		BeanUtils.copyProperties(datas.get(i), obj);
        		data.add(obj);
        	}
        	
        	// If a later row throws, this put never happens and the service's raw OrgEmployee rows
        	// are returned without the log entry.
        	results.put("rows",data);
        	this.writeLog(request, "分页显示用户信息,page=" + page + "rows=" + rows + ",deparmentId="+ deparmentId);
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    	return results;
    }
    
    @RequestMapping("/user/unDepartment")
    @ResponseBody
    public Map<String, Object> unDepartment(Integer page, Integer rows, String name, String deparmentId, HttpServletRequest request) {
    	Map<String, Object> results = new HashMap<>();
    	try {
    	results = orgEmployeeService.unDepartment(page, rows, name, deparmentId);
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    	// Written whether or not the query succeeded.
    	this.writeLog(request, "查询不属于该部门的用户，deparmentId="+deparmentId);
    	return results;
    }    
    
    @RequestMapping("/user/sync")
    @ResponseBody
    public Map<String, Object> sync(HttpServletRequest request) {
    	// Returned empty on success and on failure alike.
    	Map<String, Object> results = new HashMap<>();
    	try {
    		userSys.insert();
    		this.writeLog(request, "同步ldap的用户信息");
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    	return results;
    }        
    
    @RequestMapping("/user/employeeBelongDep")
    @ResponseBody
    public Map<String, Object> employeeBelongDep(HttpServletRequest request,@RequestParam("ids[]") List<String> ids, String departmentId) {
    	Map<String, Object> results = new HashMap<>();
    	try {
    		orgEmployeeService.addEmployeeBelongDep(ids, departmentId);
    		results.put("state",true);
    	}catch(Exception e) {
    		e.printStackTrace();
    		results.put("state",false);
    		results.put("msg", e.getMessage());
    	}
    	this.writeLog(request, "查询部门的用户信息,departmentId="+departmentId);
    	return results;
    }      
    
    @RequestMapping("/user/removeDepartmentUser")
    @ResponseBody
    public Map<String, Object> removeDepartmentUser(@RequestParam("ids[]") List<String> ids, HttpServletRequest request) {
    	Map<String, Object> results = new HashMap<>();
    	try {
    		// Removing reuses the assignment call with a null department.
    		orgEmployeeService.addEmployeeBelongDep(ids, null);
    		results.put("state",true);
    	}catch(Exception e) {
    		e.printStackTrace();
    		results.put("state",false);
    		results.put("msg", e.getMessage());
    	}   	
    	this.writeLog(request, "移除部门的用户");
    	return results;
    }      
    
    @RequestMapping(value = "/user/logout.action")
    public ModelAndView logout(HttpServletRequest request,HttpServletResponse response,String service){
    	this.writeLog(request, "loginact", "用户退出系统");
      // The Shiro session is fetched once and used to clear each current-user attribute before the
      // subject logs out.
      Session session = SecurityUtils.getSubject().getSession();
      session.removeAttribute("_currUserNum");
      session.removeAttribute("_currUserDeptNum");
      session.removeAttribute("_currUserMail");
      session.removeAttribute("_currUserName");
      session.removeAttribute("_currUserUid");
      session.removeAttribute("_currUserNickName");
      session.removeAttribute("_currUserPsw");
      session.removeAttribute("_currUserDeptName");
      // Both token names are removed from the HTTP session and from the Shiro session.
      request.getSession().removeAttribute("adminLtpaToken2");
      request.getSession().removeAttribute("LtpaToken2");
      session.removeAttribute("adminLtpaToken2");
      session.removeAttribute("LtpaToken2");
      SecurityUtils.getSubject().logout();
      
      // Each cookie the request sent is added back to the response with max age 0, which tells the
      // client to drop it.
      Cookie[] cookies=request.getCookies();
      if(cookies != null){
      	for(Cookie cookie :cookies ){
      		cookie.setMaxAge(0);
      		response.addCookie(cookie);
      	}
      }
      
      
      ModelAndView mav = new ModelAndView();
      
      mav.setViewName("/console/thirdPartyJump/index");
      // Only a null service falls back to the context's login page; an empty string is passed
      // through as is.
      if(service == null ){
      	service = request.getContextPath()+"/console/login.xsp";
      	mav.addObject("service",service);
      }else{
      	mav.addObject("service", service);
      }
      return mav;
    }    
    
    
    @RequestMapping("/user/getUserMenu.action")
    @ResponseBody
    public Map<String,Object> getRoleMenu(HttpServletRequest request, String employId){
    	// success is 1 with the menu list, or 0 with errorMsg.
    	Map<String,Object> dataResult = new HashMap<String, Object>();
    	try {
    		List<Map<String,Object>> menuItems = this.orgEmployeeMenuItemServcie.findMenuByUserId(employId);
    		dataResult.put("menu", menuItems);
    		dataResult.put("success", 1);
    	}catch(Exception e) {
    		e.printStackTrace();
    		dataResult.put("success", 0);
    		dataResult.put("errorMsg", e.getMessage());
    	}
    	this.writeLog(request, "获取用户菜单权限,employId="+employId);
    	return dataResult;
    }
    
    @RequestMapping("/user/addUserMenuItem")
    @ResponseBody 
    public Map<String, Object> addUserMenuItem(HttpServletRequest request, @RequestParam("menuItemIds[]") List<String> menuItemIds, String employId){
    	Map<String,Object> results = new HashMap<String, Object>();
    	try {
    		this.orgEmployeeMenuItemServcie.addUserMenu(menuItemIds, employId);
    		// After granting items to employId, the admin menu is recomputed for the user in this
    		// session, not for employId.
    		String userNum=(String) this.getSession().getAttribute("_currUserNum");
    		this.menuItemService.userAuthorityAdminMenu(userNum);
    		results.put("state", true);
    	}catch(Exception e){
    		// Unlike the other JSON endpoints, this failure is not printed; only the message is
    		// returned.
    		results.put("state", false);
    		results.put("msg", e.getMessage());
    	}
    	this.writeLog(request, "添加用户菜单权限,employId="+employId+",menuItemIds="+JSON.toJSONString(menuItemIds));
    	return results;
    	
    }   
    
	@RequestMapping("/user/organizer")
    public ModelAndView organizer(String id) {
    	ModelAndView view = new ModelAndView();
    	view.addObject("id", id);
    	view.setViewName("/console/user/organizer");
    	return view;
    }    
    
	/**
	 * Files console entries under the "orgact" category, while login and logout use "loginact".
	 */
	public void writeLog(HttpServletRequest request,String logmsg) {
		this.writeLog(request, "orgact", logmsg);
	}
		
}
