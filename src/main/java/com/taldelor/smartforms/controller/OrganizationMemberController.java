/*
 * Spring MVC controller behind the console's organization-member pages. It renders the member
 * views, pages an organization's employees with each one's tenant attributes and expansion data,
 * and looks up tenant attributes and an employee's departments. It also creates and edits
 * LDAP-backed employees: the form-encoded extra fields become an XML expansion document, the
 * tenant's LDAP settings drive the directory write, and then the employee and its membership row
 * are saved with the session user as author. Add, update and paging catch any exception and report
 * it as a false flag plus the exception message instead of failing the request.
 */
package com.taldelor.smartforms.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taldelor.smartforms.entity.OrgAdministrativeArea;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.entity.OrgOrganization;
import com.taldelor.smartforms.entity.OrganizationMember;
import com.taldelor.smartforms.entity.TenentConfiguration;
import com.taldelor.smartforms.entity.TenentExtendedAttr;
import com.taldelor.smartforms.exentity.OrgEmployeeObject;
import com.taldelor.smartforms.ldap.LdapService;
import com.taldelor.smartforms.service.OrgAdministrativeAreaService;
import com.taldelor.smartforms.service.OrgEmployeeService;
import com.taldelor.smartforms.service.OrgOrganizationService;
import com.taldelor.smartforms.service.OrganizetMemberService;
import com.taldelor.smartforms.service.TenentConfigService;
import com.taldelor.smartforms.utils.XmlDataUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/console/organizeMemb")
public class OrganizationMemberController extends BaseWebController {

	@Autowired
	private OrganizetMemberService organizetMemberService;
	@Autowired
	private OrgOrganizationService orgOrganizationService;
	@Autowired
	private OrgAdministrativeAreaService orgAdministrativeAreaService;
	@Autowired
	private TenentConfigService tenentConfigService;
	@Autowired
	private OrgEmployeeService orgEmployeeService;
	
	@RequestMapping("/index")
	public String memberIndex(){
		return "/console/organize/member/index";
	}

	
	@RequestMapping("/nothing")
	public String nothing(){
		return "/console/organize/member/nothing";
	}
	
	@RequestMapping("/organizeEmpView")
	public ModelAndView deptEmpView(String organizeId) {
		ModelAndView view = new ModelAndView();
		String tenentId = "";
		// The id "0" skips all lookups, so the view gets an empty tenentId and no parentOrganize
		// or parentId entries. A missing administrative area also leaves tenentId empty.
		if(!"0".equals(organizeId)) {
			OrgOrganization organize = orgOrganizationService.findById(organizeId);
			OrgAdministrativeArea area = orgAdministrativeAreaService.findById(organize.getAdminAreaNum());
			tenentId = area == null ? "" : area.getTenentId();
			
			view.addObject("parentOrganize", organize.getOrgName());
			view.addObject("parentId", organize.getOrgNum());
		}
		
		view.setViewName("/console/organize/member/deptEmployees");
		view.addObject("organizeId", organizeId);
		view.addObject("tenentId", tenentId);
		return view;
	}
	
	@RequestMapping("/organizetMember")
	@ResponseBody
	public Map<String, Object> deptMember(Integer page,Integer rows,String organizeId,String name) {
		 Map<String, Object> result = new HashMap<>();
		try {
			 result = organizetMemberService.deptMember(page, rows, organizeId, name);
			// The service result must hold the current page's employees under "rows". That list is
			// replaced below by enriched objects, and any other keys are passed through unchanged.
			List<OrgEmployee> datas = (List<OrgEmployee>) result.get("rows"); 
			List<OrgEmployeeObject> data=new ArrayList<OrgEmployeeObject>();
			for(int i=0;i<datas.size();i++) {
				List<TenentExtendedAttr> attr = tenentConfigService.findTenentAttrById(datas.get(i).getTenentId());
				OrgEmployeeObject obj=new OrgEmployeeObject();
				// The employee's expansion XML is serialized, converted to JSON, and only the
				// object under its "root" element is kept as attrJson.
				obj.setAttrJson(XmlDataUtils.xmlToJson(XmlDataUtils.toString(datas.get(i).getExpansionAttr())).getJSONObject("root"));
				obj.setTenentName(attr);
				// Falls back to the employee's own tenentId when the tenant has no extended
				// attributes.
				obj.setTenentId(attr.isEmpty() ? datas.get(i).getTenentId() : attr.get(0).getTenentId());
				// The copy runs after the setters, so any property both types share with
				// compatible types ends up with the employee's value.
				BeanUtils.copyProperties(datas.get(i), obj);
				data.add(obj);
			}
			result.put("rows", data);
			result.put("state", true);
		} catch (Exception e) {
			// On failure the map still holds whatever the service returned, with state false and
			// the exception message added.
			result.put("state", false);
			result.put("msg", e.getMessage());
		}
		return result;
	}
	/**
	 * 查找每个租户下面的用户信息
	 * @param orgNum
	 * @return
	 */
	@RequestMapping("/findUserLibInfo")
	@ResponseBody
	public Map<String, Object> findUserLibInfo (String orgNum){
		 Map<String, Object> result = new HashMap<>();
		 OrgOrganization organize = orgOrganizationService.findById(orgNum);
		 OrgAdministrativeArea area = orgAdministrativeAreaService.findById(organize.getAdminAreaNum());
		 // When no area matches, a null tenentId is passed to the attribute lookup and returned as
		 // is.
		 String tenentId = area == null ? null : area.getTenentId();
		 List<TenentExtendedAttr> attrs = tenentConfigService.findTenentAttrById(tenentId);
		 result.put("attr", attrs);
		 result.put("tenentId", tenentId);
		return result;
	}
	/**
	 * 查询用户部门信息
	 * @param empNum
	 * @return
	 */
	@RequestMapping("/findOrgOrganizationByUserId")
	@ResponseBody
	public Map<String, Object> findOrgOrganizationByUserId (String empNum){
		 Map<String, Object> result = new HashMap<>();
		 List<OrganizationMember> organizationMember=organizetMemberService.findOrgOrganizationByUserId(empNum);
		 List<OrgOrganization> organizes=new ArrayList<>();
		 // One organization lookup per membership row, so the result keeps membership order and
		 // repeats an organization if the employee is listed in it twice.
		 for(int i=0;i<organizationMember.size();i++) {
			 OrgOrganization organize=orgOrganizationService.findById(organizationMember.get(i).getOrgNum());
			 organizes.add(organize);
		 }
		 result.put("organizes", organizes);
		return result;
	}
	
	@RequestMapping("/memberAdd")
	@ResponseBody
	public Map<String, Object> memberAdd(String ldapUid,String empName,String password,String email,String nickName,String tenentId,String parentId,String data,HttpServletRequest request) throws UnsupportedEncodingException {
		Map<String, Object> results = new HashMap<String, Object>();
		TenentConfiguration tenent=tenentConfigService.findById(tenentId);
		// Decoding happens before splitting, so a value that contained an encoded "&" or "=" is
		// split as a separator.
		data = URLDecoder.decode(data,"utf-8");
		JSONObject jsonObj = new JSONObject();  
		// Turns "dept=sales&level=3" into {"dept":"sales","level":"3"}. A pair with no "=", or one
		// with an empty value like "key=", splits into a single element and is skipped.
		String[] temp=data.split("&");
		for(int j=0;j<temp.length;j++) {
			String[] datas=temp[j].split("=");
			for(int i=0;i<datas.length;i++) {
				if(i>0&&i%2!=0) {
					jsonObj.put(datas[i-1], datas[1]);
				} 
			}
		}
		try {
		    // The fields are wrapped in a one-element array because that is what jsonToXml
		    // receives here.
		    JSONArray jsonlist = new JSONArray();
		    jsonlist.add(jsonObj);
		    // Duplicates are detected by name, tenant base DN and LDAP uid together.
		    // String.valueOf turns a null base DN into the text "null".
		    List<OrgEmployee> org1 = orgEmployeeService.getEmpByNameAndDn(empName, String.valueOf(tenent.getLdapBasedn()),ldapUid);
			if(org1.isEmpty()) {
				OrgEmployee orgEmployee = new OrgEmployee();
				orgEmployee.setEmpName(empName);
				orgEmployee.setLdapUid(ldapUid);
				orgEmployee.setNickName(nickName);
				orgEmployee.setEmail(email);
				orgEmployee.setLdapName(tenent.getLdapBasedn());
				orgEmployee.setTenentId(tenentId);
				orgEmployee.setExpansionAttr(XmlDataUtils.toW3CDocument(XmlDataUtils.jsonToXml(jsonlist)));
				orgEmployee.setEmpType("ldap");
				/**
				 * 向ldap添加用户
				 */
				LdapService.add( tenent.getLdapUrl(), tenent.getLdapUser(),  tenent.getLdapPassword(), tenent.getLdapBasedn(), ldapUid, empName, nickName, password, email, tenent,null);
	
				// The directory entry is created before the database rows. If add throws, nothing
				// is saved, but a failure from here on leaves the LDAP entry in place.
				orgEmployeeService.create(orgEmployee);
					// The session must carry "_currUserName". Without it, toString throws after
					// the employee is already stored, and the call reports failure.
					Object name = this.getSession().getAttribute("_currUserName");
					OrganizationMember  organizeMember = new OrganizationMember();
					// The membership uses whatever empNum the employee holds after create.
					organizeMember.setEmpNum(orgEmployee.getEmpNum());
					organizeMember.setOrgNum(parentId);
					// Each membership gets a fresh random UUID, and its create and update times
					// are both set to now.
					organizeMember.setOrgMemId(UUID.randomUUID().toString());
					organizeMember.setCreateTime(new Timestamp(System.currentTimeMillis()));
					organizeMember.setCreator(name.toString());
					organizeMember.setUpdateBy(name.toString());
					organizeMember.setUpdateTime(new Timestamp(System.currentTimeMillis()));
					organizetMemberService.save(organizeMember);
					results.put("success", true);
					results.put("msg", "添加成功");
			} else {
				results.put("success", false);
				results.put("msg", "用户已经存在");
			}
		} catch (Exception e) {
			results.put("success", false);
			results.put("msg", e.getMessage());
		} 
		return results;
	}
	
	@RequestMapping("/update")
	@ResponseBody
	public Map<String, Object> update(String ldapUid,String empName,String empNum,String email,String nickName,String tenentId,String parentId,String data,HttpServletRequest request) {
		Map<String, Object> results = new HashMap<String, Object>();
		try {
			// Unlike memberAdd, the tenant lookup and decoding sit inside the try, so their
			// failures are reported in the result map.
			TenentConfiguration tenent=tenentConfigService.findById(tenentId);
			data = URLDecoder.decode(data,"utf-8");
			JSONObject jsonObj = new JSONObject();  
			String[] temp=data.split("&");
			for(int j=0;j<temp.length;j++) {
				String[] datas=temp[j].split("=");
				for(int i=0;i<datas.length;i++) {
					if(i>0&&i%2!=0) {
						jsonObj.put(datas[i-1], datas[1]);
					} 
				}
			}
			// The directory is updated before the database. A later failure leaves LDAP changed
			// and the employee row unchanged.
			LdapService.update(tenent.getLdapUrl(), tenent.getLdapUser(),  tenent.getLdapPassword(), tenent.getLdapBasedn(), ldapUid, empName, nickName,email, tenent,null); 
			JSONArray jsonlist = new JSONArray();
			jsonlist.add(jsonObj);
			OrgEmployee orgEmployee = orgEmployeeService.getUser(empNum);
			orgEmployee.setNickName(nickName);
			orgEmployee.setEmail(email);
			// The whole expansion document is replaced, so attributes absent from this form are
			// dropped.
			orgEmployee.setExpansionAttr(XmlDataUtils.toW3CDocument(XmlDataUtils.jsonToXml(jsonlist)));
			orgEmployeeService.update(orgEmployee);
			Object name = this.getSession().getAttribute("_currUserName");
			// Only the employee's first membership row is moved to parentId. An employee with none
			// causes an index error, which is returned as a failure message.
			OrganizationMember  organizeMember = (OrganizationMember) organizetMemberService.findOrgOrganizationByUserId(empNum).get(0);
			 //获取原本信息，更新表单信息
				organizeMember.setOrgNum(parentId);
				organizeMember.setUpdateBy(name.toString());
				organizeMember.setUpdateTime(new Timestamp(System.currentTimeMillis()));
				organizetMemberService.update(organizeMember);
				results.put("success", true);
				results.put("msg", "更新成功");
		} catch (Exception e) {
			results.put("success", false);
			results.put("msg", e.getMessage());
		} 
		return results;
	}
	
	
}
