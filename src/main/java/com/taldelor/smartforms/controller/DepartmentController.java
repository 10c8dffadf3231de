/*
 * Serves the department console: template names for its pages, JSON endpoints that list, tree, add
 * and delete departments through OrgDepartmentService, and an Excel import and export. Import
 * reads an uploaded .xls or .xlsx workbook whose first sheet holds departments and whose later
 * sheets each hold one department's employees, matched by sheet name. Export writes the same
 * layout and names each employee sheet after a department code. Most JSON handlers catch every
 * exception and report it as state false with the message, so callers must check state rather than
 * the HTTP status.
 */
package com.taldelor.smartforms.controller;

import com.alibaba.fastjson.JSONObject;
import com.taldelor.smartforms.entity.OrgDepartment;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.exceptions.SmartformsException;
import com.taldelor.smartforms.service.OrgDepartmentService;
import com.taldelor.smartforms.service.OrgEmployeeService;
import com.taldelor.smartforms.utils.ExcelUtils;
import com.taldelor.smartforms.utils.FileUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping("/console/department")
public class DepartmentController extends BaseWebController {

	private static final Logger LOG = LoggerFactory.getLogger(DepartmentController.class);

	@Autowired
	private OrgDepartmentService orgDepartmentService;
	
	@Autowired
	private OrgEmployeeService orgEmployeeService;

	@RequestMapping(value = "/shows")
	@ResponseBody
	public List<JSONObject> shows() {
		// Returns the service's objects unchanged; there is no try/catch here, so a service
		// failure propagates out of the handler.
		List<JSONObject> orgDepartments = this.orgDepartmentService.shows();
		return orgDepartments;
	}
	
	/**
	 * These three handlers only return template names for the view resolver.
	 */
	@RequestMapping(value = "/index")
	public String index(){
		return "/console/department/index";
	}
	
	@RequestMapping(value = "/tag/dept/index")
	public String tagIndex(){
		return "/console/tag/dept/index";
	}

	@RequestMapping(value = "/deptDlg")
	public String deptDlg() {
		return "/console/department/deptDlg";
	}
	
	@RequestMapping(value = "/parentOrgDepartmentTree.action")
	@ResponseBody
	public List<Map<String, Object>> parentOrgDepartmentTree(String id,String type) {
		// Both parameters pass straight through and are null when absent from the request.
		List<Map<String, Object>> map = this.orgDepartmentService.getParentMenuItemTree(id,type);
		return map;
	}

	@RequestMapping(value = "/add")
	@ResponseBody
	public Map<String, Object> add(OrgDepartment orgDepartment) {
		Map<String, Object> results = new HashMap<String, Object>();
		try {
			// If the session has no user name, neither creator nor updater is set and the
			// department is saved without them.
			Object name = getSession().getAttribute("_currUserName");
			if(name != null){
				// A blank deptNum marks a department without a number yet, so the user is recorded
				// as creator as well as updater; when deptNum is present only the updater changes.
				if(StringUtils.isBlank(orgDepartment.getDeptNum())){
					orgDepartment.setUpdateBy(name.toString());
					orgDepartment.setCreator(name.toString());
				}else{
					orgDepartment.setUpdateBy(name.toString());
				}
			}
			this.orgDepartmentService.addDepartment(orgDepartment);
			results.put("state", true);
		} catch (Exception e) {
			e.printStackTrace();
			results.put("state", false);
			results.put("msg", e.getMessage());
		}

		return results;
	}

	@RequestMapping(value = "delete")
	@ResponseBody
	public Map<String, Object> delete(@RequestParam("departmentIds[]") List<String> departmentIds) {
		Map<String, Object> results = new HashMap<>();
		try {
			this.orgDepartmentService.delete(departmentIds);
			results.put("state", true);
		} catch (Exception e) {
			e.printStackTrace();
			results.put("state", false);
			results.put("msg", e.getMessage());
		}
		return results;
	}

	@RequestMapping(value = "/getOrgDepartmentTree")
	@ResponseBody
	public Map<String, Object> getOrgDepartmentTree() {
		Map<String, Object> results = new HashMap<>();
		try {
			List<Map<String, Object>> orgDepartments = this.orgDepartmentService.getOrgDepartmentTree();
			results.put("state", true);
			results.put("data", orgDepartments);
		} catch (Exception e) {
			e.printStackTrace();
			results.put("state", false);
			results.put("msg", e.getMessage());
		}
		return results;
	}
	
	@RequestMapping(value = "/getOrgDepartmentTreeById")
	@ResponseBody
	public List<Map<String, Object>> getOrgDepartmentTreeById(String id,String deptCode) {
		// Starts as an empty list, so a failed lookup, which is only logged, returns [] instead of
		// an error.
		List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
		try {
			results = this.orgDepartmentService.getOrgDepartmentTreeById(id,deptCode);
		} catch (Exception e) {
			LOG.error("选择用户控件读取部门信息异常！",e);
		}
		return results;
	}
	
	@RequestMapping(value = "/importDepartment")
	@ResponseBody
	public Map<String, Object> importDepartment(@RequestParam(value = "file", required = true) MultipartFile file,HttpServletRequest request) throws Exception {
		Map<String, Object> result = new HashMap<>();
		try {
			// An empty upload skips all parsing but still falls through to state true.
			if (!file.isEmpty()) {				
				// Upper-casing makes the extension test case-insensitive: report.Xlsx becomes
				// REPORT.XLSX and picks XSSFWorkbook. Any other extension throws and is reported
				// as state false.
				String fileName = file.getOriginalFilename().toUpperCase();
				String fileType = "";
				if (fileName.endsWith(".XLS")) {
					fileType = "xls";
				} else if (fileName.endsWith(".XLSX")) {
					fileType = "xlsx";
				}
				Workbook wb = null;
				if ("xls".equals(fileType)) {
					wb = new HSSFWorkbook(file.getInputStream());
				} else if ("xlsx".equals(fileType)) {
					wb = new XSSFWorkbook(file.getInputStream());
				} else {
					throw new SmartformsException("不是excel文件");
				}
				wb.getNumberOfSheets();
				// the first sheet holds departments, every further sheet holds the employees of one department
				for (int numSheet = 0; numSheet < wb.getNumberOfSheets(); numSheet++) {
					Sheet sheet = wb.getSheetAt(numSheet);
					List<List<Object>> datas =  ExcelUtils.getSheetData(sheet);
					// Sheet 0 goes to the department import with the user's name. Every other
					// sheet is tied to a department by its sheet name and imported with the user's
					// number.
					if(numSheet == 0){
						orgDepartmentService.importDepartment(datas,getEmployeeName());
					}else{
						String sheetName = sheet.getSheetName();
						orgDepartmentService.importDeptEmp(sheetName,datas,getEmployeeNum());
					}
					
				}
			}
			result.put("state", true);
		} catch (Exception e) {
			result.put("state", false);
			result.put("msg", e.getMessage());

			LOG.error("部门信息导入异常",e);
		}

		return result;
	}
	

	@RequestMapping(value = "/exportAll")
	public String exportAll(HttpServletRequest request, HttpServletResponse response) {
		try {

			// Per-user, per-request scratch folders under the web app's tmp directory. An employee
			// number ab:12 becomes the folder ab_12, holding a folder named by the timestamp.
			String path = request.getSession().getServletContext().getRealPath("/") + "tmp";
			FileUtil.createDir(path);
			String userTmp = path + File.separatorChar + getEmployeeNum().replaceAll(":", "_");
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddhhmmss");
			String nowDate = dateFormat.format(new Date());
			String downloadPath = userTmp + File.separatorChar + nowDate;
			FileUtil.createDir(userTmp);
			FileUtil.createDir(downloadPath);
			
			List<OrgDepartment> orgDepartments = orgDepartmentService.getAllDepartments();
			
			// sheetNames, titles and datas are parallel lists: index i gives the name, header row
			// and data rows of sheet i, so each add to one must be matched in the other two.
			List<String> sheetNames = new ArrayList<>();
			List<List<String>> titles = new ArrayList<>();
			List<String> deptTitle = new ArrayList<>();
			List<List<List<String>>> datas = new ArrayList<>();
			// Three headers for the three values each department row adds below: own code, name
			// and parent code.
			deptTitle.add("部门编码");
			deptTitle.add("部门名称");
			deptTitle.add("上级部门编码");
			titles.add(deptTitle);
			
			
			// Eighteen headers that match, by position, the eighteen values deptEmpData adds per
			// employee; reordering one requires reordering the other.
			List<String> empTitle = new ArrayList<>();
			empTitle.add("登录账号");
			empTitle.add("工号");
			empTitle.add("性别");
			empTitle.add("Ldapuid");
			empTitle.add("姓名");
			empTitle.add("姓名拼音");
			empTitle.add("曾用名");
			empTitle.add("英文名");
			empTitle.add("职位id");
			empTitle.add("邮件");
			empTitle.add("手机号码");
			empTitle.add("民族");
			empTitle.add("身份证");
			empTitle.add("公司编码");
			empTitle.add("入职时间");
			empTitle.add("固话");
			empTitle.add("离职时间");
			empTitle.add("地址");
			
			sheetNames.add("部门信息");
			
			List<List<String>> deptData = new ArrayList<>();
			
			// Every department gets a row on the first sheet, including those with a blank code.
			for(OrgDepartment orgDepartment : orgDepartments){
				String code = orgDepartment.getDeptNumCode();
				String name = orgDepartment.getDeptName();
				String parentCode = orgDepartment.getParentDeptNumCode();
				List<String> dept = new ArrayList<>();
				dept.add(code); 
				dept.add(name);
				dept.add(parentCode);
				deptData.add(dept);
			}
			datas.add(deptData);
			for(OrgDepartment orgDepartment : orgDepartments){
				
				String code = orgDepartment.getDeptNumCode();
				// Only departments with a code get an employee sheet, named by that code, which is
				// the name importDepartment later hands to importDeptEmp. All these sheets share
				// the same empTitle list instance.
				if(StringUtils.isNotBlank(code)){
					String deptNum = orgDepartment.getDeptNum();
					sheetNames.add(code);
					titles.add(empTitle);
					// Employees are looked up by deptNum, not by the code used for the sheet name.
					List<List<String>> empDatas = deptEmpData(deptNum);
					datas.add(empDatas);
				}
			}
			
			// Writes the workbook to the response; after this the handler returns null.
			ExcelUtils.exportExcel("部门信息_" + nowDate,sheetNames,titles,datas,response,request);
		} catch (Exception e) {
			LOG.error("导出全部部门异常",e);
			// On failure, the exception is exposed to the error view as the request attribute
			// "error".
			request.setAttribute("error", e);
			return "/console/error";
		}
		return null;
	}
	
	/**
	 * Builds one row per employee of the department, in the order findUserByDept returns them; a
	 * department with no employees yields an empty list.
	 */
	public List<List<String>> deptEmpData(String deptNum) {
		List<List<String>> empDatas = new ArrayList<>();
		
		List<OrgEmployee> orgEmployees = orgEmployeeService.findUserByDept(deptNum);
		for(OrgEmployee orgEmployee:orgEmployees){
			
			List<String> empData = new ArrayList<>();
			empData.add(orgEmployee.getEmpName());
			empData.add(orgEmployee.getJobNumber());
			empData.add(orgEmployee.getGender());
			empData.add(orgEmployee.getLdapUid());
			empData.add(orgEmployee.getNickName());
			empData.add(orgEmployee.getNamePinyin());
			empData.add(orgEmployee.getFormerName());
			empData.add(orgEmployee.getEmpEnName());
			empData.add(orgEmployee.getEmpPosition());
			empData.add(orgEmployee.getEmail());
			empData.add(orgEmployee.getMobile());
			empData.add(orgEmployee.getNation());
			empData.add(orgEmployee.getIdentityCard());
			empData.add(orgEmployee.getCompanyNum());
			empData.add(orgEmployee.getDatesEmployed());
			empData.add(orgEmployee.getTelephone());
			empData.add(orgEmployee.getDepartureTime());
			empData.add(orgEmployee.getAddress());
			empDatas.add(empData);
		}
		return empDatas;
	}
}
