/*
 * Stores, finds and checks employee records through the inherited gdao, and verifies logins.
 * Lookups work by name, LDAP uid, position, tenant, department or BPM key, and there are paged
 * listings, create, update and delete. ldapValidate finds the local employee first by name and
 * then by LDAP uid. Platform accounts are checked against a stored MD5 hash. All other accounts
 * are looked up in the directory of their bound OrgLdapSource (or the first configured one), and a
 * bind is made as the found DN with the given password. The BPM lookups take the column to match
 * from the first OrgLdapSource's bpmEmployeeId.
 */
package com.taldelor.smartforms.service;

import com.taldelor.smartforms.entity.OrgDepartment;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.entity.OrgLdapSource;
import com.taldelor.smartforms.ldap.ConnectLdap;
import com.taldelor.smartforms.utils.MD5Util;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.naming.NamingEnumeration;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.authc.UnknownAccountException;
import org.hibernate.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("orgEmployeeService")
public class OrgEmployeeService extends BaseDataService{
	
	private static final Logger LOGGER = LoggerFactory.getLogger(OrgEmployeeService.class);
	
	@Autowired
	private SysConfigurationService sysConfigurationService;
	
	@Autowired
	private OrgDepartmentService orgDepartmentService;
	
	@Autowired
	private OrgLdapSourceService orgLdapSourceService;
	
	/**
	 * 查询登录用户对应的ldap中的用户信息
	 * @param ldapUid
	 * @return
	 */
	public OrgEmployee getUserByLdapUid(String ldapUid){
		String hql = "from OrgEmployee where ldapUid=?";
		List<OrgEmployee> orgEmployees = gdao.queryHQL(hql, ldapUid);
		// A match counts only when exactly one row shares the uid; no rows or duplicate rows both
		// give null.
		if(orgEmployees.size() == 1){
			return orgEmployees.get(0);
		}
		return null;
	}
	
	@Deprecated
	public OrgEmployee getUserByCN(String cn){
		OrgEmployee employee = null;
		if(StringUtils.isNotBlank(cn)){
			// The name match ignores case on both sides, and the first row wins when several
			// employees share a name; a blank cn gives null without running a query.
			List<OrgEmployee> orgEmployees = gdao.queryHQL("from OrgEmployee where lower(empName)=?",cn.toLowerCase());
			
			if(!orgEmployees.isEmpty())
			employee = orgEmployees.get(0);
		}
		return employee;
	}
	
	
	public Map<String, Object> getUsers(int page, int pageSize,
			String employeeName,String deparmentId,String showcurrent,String empDept,String tenenId) { // 获取人员数据
		List<OrgEmployee> datas = new ArrayList<OrgEmployee>();
		String hql = null;
		Long count = 0L;
		// "0" stands for the root department; for any other id the filter covers the chosen
		// department plus each child deptNum returned by getDeptChildren.
		if (!"0".equals(deparmentId)) { // 当不是根部门的时候
			List<String> departmentIds=new ArrayList<String>();
			departmentIds.add(deparmentId);
			List<OrgDepartment> departments = orgDepartmentService.getDeptChildren(deparmentId);
			for (OrgDepartment department:departments) {
				departmentIds.add(department.getDeptNum());
			}
			if (StringUtils.isBlank(employeeName)) {
				hql = " from OrgEmployee where empDept in (:empDept) ";
				// The order clause goes only on the page query, because employeeCount puts "select
				// count(*)" in front of the bare hql; both bind the id list to the named :empDept
				// parameter.
				datas = this.findByPage(hql + "order by empName asc", page, pageSize, departmentIds);
				count = this.employeeCount(hql, departmentIds);
			} else { // 人名不为空
				 // When a name is given, the department subtree is not used: the search covers all
				 // employees, with the lowercased name wrapped in % for both columns.
				 employeeName = new StringBuilder("%").append(employeeName.toLowerCase()).append("%").toString();
				 hql = " from OrgEmployee where  (lower(empName) like ? or nickName like ?) order by empName asc";
				datas = gdao.findByPage(hql, page, pageSize, employeeName,
						employeeName);
				count = gdao.count(hql, employeeName, employeeName);
			}
		} else { // 当是根部门时
					
			 hql=" from OrgEmployee  where 1=1 ";
					
			// When showcurrent is "true" in any case, the list is limited to the single empDept
			// argument and child departments are left out.
			if ("true".equalsIgnoreCase(showcurrent)) {
				hql+=" and empDept=? ";
			}
					
			// The four branches cover each blank/non-blank combination of employeeName and
			// tenenId; only the first keeps the showcurrent clause, and the others replace hql
			// completely.
			if(StringUtils.isBlank(employeeName)&&StringUtils.isBlank(tenenId)) { // 如果人为空
				hql+=" order by empName asc";
				// 只显示当前部门时按参数绑定部门
				Object[] deptParams = "true".equalsIgnoreCase(showcurrent) ? new Object[]{empDept} : null;
				datas = gdao.findByPage(hql, page, pageSize, deptParams);
				count = gdao.count(hql, deptParams);	
			}else if (!StringUtils.isBlank(employeeName) && StringUtils.isBlank(tenenId)) { // 人名不为空
				employeeName = new StringBuilder("%").append(employeeName.toLowerCase()).append("%").toString();
				hql = " from OrgEmployee  where 1=1 and (lower(empName) like ? or nickName like ?) order by empName asc";
				datas = gdao.findByPage(hql, page, pageSize, employeeName,
						employeeName);

				count = gdao.count(hql, employeeName, employeeName);
			}else if(StringUtils.isBlank(employeeName) && !StringUtils.isBlank(tenenId)){// 租户不为空
				hql = " from OrgEmployee  where 1=1 and  tenentId=? order by empName asc";
				datas = gdao.findByPage(hql, page, pageSize,tenenId);
				count = gdao.count(hql, tenenId);
			}else if(!StringUtils.isBlank(employeeName) && !StringUtils.isBlank(tenenId)){ 
				employeeName = new StringBuilder("%").append(employeeName.toLowerCase()).append("%").toString();
				hql = " from OrgEmployee  where 1=1 and (lower(empName) like ? or nickName like ?)  and  tenentId=?   order by empName asc";
				datas = gdao.findByPage(hql, page, pageSize, employeeName,employeeName,tenenId);
				count = gdao.count(hql, employeeName, employeeName, tenenId);
			}
		}
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("total", count);
		map.put("rows", datas);
		return map;
	}
	
	/**
	 * Pages start at 1: a page of 1 or less is treated as 1, and a pageSize of 0 or less becomes
	 * 10; the hql must contain the :empDept named parameter.
	 */
	public <T> List<T> findByPage(String hql, int page, int pageSize,List<String> depts) {
	Query query = this.gdao.getSession().createQuery(hql);
	query.setParameterList("empDept", depts);
	if (page <= 1) {
		page = 1;
	}
	if (pageSize <= 0) {
		pageSize = 10;
	}
	int pageNum = 0;
	// The offset is (page-1)*pageSize; for example page 3 with size 20 gives page=2 and an offset
	// of 40, while page 1 gives 0.
	pageNum = --page;
	if (pageNum != 0) {
		pageNum = pageSize * page;
	}
	query.setFirstResult(pageNum);
	query.setMaxResults(pageSize);
	return (List<T>) query.list();
	}
	
	
	public long employeeCount(String hql,List<String> depts){
		// hql must start at "from" and carry no order clause, because it is put straight after the
		// count prefix.
		Query query = this.gdao.getSession().createQuery("select count(*) "+hql);
		query.setParameterList("empDept", depts);
		return (Long)query.uniqueResult();
	}
	
	public Map<String, Object> unDepartment(int page, int pageSize,
			String userName, String deparmentId) { // 获取人员数据
		List<OrgEmployee> datas = new ArrayList<OrgEmployee>();
		String hql = null;
		Long count = 0L;
		if (StringUtils.isBlank(userName)) { // 如果人为空
			// Employees with a null empDept count as outside the department; results are sorted by
			// updateTime, and the name match here keeps case.
			hql = " from OrgEmployee where empDept is null or empDept!=? order by updateTime";
			datas = gdao.findByPage(hql, page, pageSize, deparmentId);
			count = gdao.count(hql, deparmentId);
		} else {
			userName = new StringBuilder("%").append(userName).append("%").toString();
			// The parentheses keep the "is null" case from skipping the name filter.
			hql = " from OrgEmployee where (empDept is null or empDept!=?) and (empName like ? or nickName like ?) order by updateTime";
			datas = gdao.findByPage(hql, page, pageSize, deparmentId,
					userName, userName);
			count = gdao.count(hql, deparmentId, userName, userName);
		}
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("total", count);
		map.put("rows", datas);
		return map;
	}

	/**
	 * 添加人员到所选部门
	 * 
	 * @param employeeIds
	 * @param departmentId
	 */
	public void addEmployeeBelongDep(List<String> employeeIds,String departmentId) {
		// Ids with no matching row are skipped silently, and each employee that is moved gets a
		// fresh updateTime.
		for(String employeeId:employeeIds){
			OrgEmployee orgEmployee = gdao.findById(OrgEmployee.class, employeeId);
			if (orgEmployee != null) {
				orgEmployee.setEmpDept(departmentId);
				orgEmployee.setUpdateTime(new Timestamp(System.currentTimeMillis()));
				gdao.update(orgEmployee);
			}
		}
		
	}
	
	/**
	 * 根据员工id获取员工
	 * @param uid
	 * @return 员工
	 */
	public OrgEmployee getUser(String uid){
		OrgEmployee emp = null;
		// A blank uid returns null without a query, and a missing row is only logged as a warning.
		if (StringUtils.isNotBlank(uid)) {
			emp = gdao.findById(OrgEmployee.class, uid);
			if(emp==null){
				LOGGER.warn(new StringBuilder("找不到用户，用户ID：").append(uid).toString());
			}
		}
		return emp;
	}
	/**
	 * 根据员工id批量获取员工
	 * @param ids
	 * @return 员工
	 */
	public List<OrgEmployee> getEmployeesById(String ids){
		// ids goes in between the parentheses as it is, so it must already be a comma-separated
		// list of quoted empNum values, for example 'a','b'.
		String sql = new StringBuilder(" from OrgEmployee where empNum in(").append(ids).append(")").toString();
		List<OrgEmployee> orgEmployees = gdao.find(sql);
		return orgEmployees;
	}
	/**
	 * ldap的验证,
	 */
	public OrgEmployee ldapValidate(String account,String password) throws Exception{
		// loginCnField records whether the account matched by name or by LDAP uid, and that choice
		// picks the directory attribute used in the search filter below.
		OrgEmployee orgEmployee=getUserByCN(account);
		boolean loginCnField=true;
		if(orgEmployee==null){
			orgEmployee=getLdapUid(account);
			if(orgEmployee==null){
				throw new UnknownAccountException("系统无该账号信息");
			}
			loginCnField=false;
		}
		// Platform accounts never reach LDAP: the MD5 of the given password must equal the stored
		// empPassword.
		if("platform".equalsIgnoreCase(orgEmployee.getEmpType())){
			String pwd=orgEmployee.getEmpPassword();
			password=MD5Util.GetMD5Code(password);
			if(password.equals(pwd)){
				return orgEmployee;
			}else{
				throw new UnknownAccountException("密码错误");
			}
		}
		//判断当前的登录用户是绑定到了哪个ldap数据源上了
		String bindLdapSource=orgEmployee.getBindLdapSource();
		OrgLdapSource orgLdapSource=null;
		
		// The source comes from the employee's bound id; when that id is blank or unknown, the
		// first entry of getAllLdapSources is used.
		if(StringUtils.isNotBlank(bindLdapSource)){
			orgLdapSource=orgLdapSourceService.getByLdapId(bindLdapSource);
		}
		if(orgLdapSource==null){
			//尝试从系统中获取到一个ldap数据源,没有就提示异常,有就拿第一个ldap数据源开始ldap验证
			List<OrgLdapSource> ldapSources = orgLdapSourceService.getAllLdapSources();
			if(ldapSources.isEmpty()){
				throw new UnknownAccountException("ldap数据源没配置无法进行登录");
			}else{
				orgLdapSource=ldapSources.get(0);
			}
		}
		ConnectLdap connect = new ConnectLdap();
		String ldapurl=orgLdapSource.getLdapUrl();
		String bindUser=orgLdapSource.getLdapAccount();
		String bindpwd=orgLdapSource.getLdapPassword();
		String cn=orgLdapSource.getLoginAccount();
		if(!loginCnField){
			cn=orgLdapSource.getLdapUid();
		}
		DirContext ctx = connect.init(ldapurl,bindUser,bindpwd);
		SearchControls constraints = new SearchControls();
		constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
		// 账号作为过滤参数传入，由JNDI转义
		String condition=new StringBuilder(String.valueOf(cn)).append("={0}").toString();
		String basedn=orgLdapSource.getBasedn() ;
		// The search covers the whole subtree under basedn, and only the first entry found is used
		// for the bind.
		NamingEnumeration en = ctx.search(basedn,condition,new Object[]{account},constraints);
		if (en.hasMoreElements()) {
			SearchResult sr = (SearchResult) en.nextElement();
			try{
				String dn = sr.getNameInNamespace();
				// Any exception from authenticateS is reported as a wrong LDAP password.
				connect.authenticateS(ldapurl, dn, password);
			}catch(Exception e){
				throw new UnknownAccountException("ldap密码错误");
			}
			connect.close(ctx);
			return orgEmployee;
		}
		else{
			throw new UnknownAccountException("ldap账号不存在");
		}
	}

	/**
	 * 根据岗位获取用户对象
	 * 
	 * @param position
	 * @return 员工
	 */
	public OrgEmployee getUserByPosition(String position){
		List<OrgEmployee> orgEmployees = gdao.queryHQL("from OrgEmployee where empPosition=?", position);
		// Same exactly-one rule as getUserByLdapUid: a position held by several employees gives
		// null.
		if (orgEmployees.size() == 1) {
			return orgEmployees.get(0);
		} 
		return null;
	}
	
	/**
	 * 重置系统超级管理员superAdmin密码,如果superAdmin不存在,则创建
	 */
	public void createSuperAdmin(){
		// The template gives a new superAdmin a fresh empNum; an existing row keeps its own empNum
		// and createTime and takes only the name, type, nick name and password.
		OrgEmployee orgEmployee = new OrgEmployee();
		Timestamp tsnow = new Timestamp(System.currentTimeMillis());
		orgEmployee.setCreateTime(tsnow);
		orgEmployee.setUpdateTime(tsnow);
		orgEmployee.setEmpNum(new StringBuilder("empid:").append(UUID.randomUUID().toString()).toString());
		orgEmployee.setEmpName("superAdmin");
		orgEmployee.setNickName("系统超级管理员");
		orgEmployee.setEmpType("platform");
		orgEmployee.setEmpPassword(MD5Util.GetMD5Code("password"));
		List<OrgEmployee> existOrgEmployee = gdao.find("from OrgEmployee where empName='superAdmin'");
		if(existOrgEmployee.size()==0){
			gdao.save(orgEmployee);
		}else{
			OrgEmployee employee = existOrgEmployee.get(0);
			employee.setUpdateTime(new Timestamp(System.currentTimeMillis()));
			employee.setEmpName(orgEmployee.getEmpName());
			employee.setNickName(orgEmployee.getNickName());
			employee.setEmpType(orgEmployee.getEmpType());
			employee.setEmpPassword(MD5Util.GetMD5Code("password"));
			gdao.update(employee);
			// The reassignment makes the menu grant below use the empNum of the stored row, not
			// the unsaved template's.
			orgEmployee=employee;
		}
		/*
		 * 给超级管理员分配全部菜单权限
		 */
		//清除超级管理员的菜单权限
		gdao.deleteByHql("delete from OrgEmployeeMenuItem where empNum=?", orgEmployee.getEmpNum());
		//在ORG_EMPLOYEE_MENUITEM中分配权限
		String sql = new StringBuilder("insert into ORG_EMPLOYEE_MENUITEM(EMPNUM_ITEMID,EMP_NUM,ITEM_ID) select 'empItemId:'||sys_guid() EMPNUM_ITEMID,'").append(orgEmployee.getEmpNum()).append("' EMP_NUM,ITEM_ID  from FMW_MENU_ITEM").toString();
		// Old grants are deleted first so that reruns do not duplicate rows; the insert then pairs
		// every ITEM_ID in FMW_MENU_ITEM with the admin's empNum, using Oracle's sys_guid() for
		// each key.
		gdao.executeJDBCSql(sql);
	}

	public void delete(List<OrgEmployee> emps){
		for(OrgEmployee emp : emps){
			// OrganizationMember rows for each employee are deleted before the employees
			// themselves.
			gdao.deleteByHql("delete from OrganizationMember where empNum=?", emp.getEmpNum());
		}
		gdao.delete(emps);
	}
	
	/**
	 * 根据bpm中的id获取用户昵称
	 * @param member
	 * @return String
	 */
	public String getNickNameByBpmId(String member){
		try{
			List<OrgLdapSource> ldapSources = orgLdapSourceService.getAllLdapSources();
			OrgLdapSource orgLdapSource=null;
			if(ldapSources.isEmpty()){
				throw new Exception("ldap数据源没配置");
			}else{
				orgLdapSource=ldapSources.get(0);
			}
			// The column name comes from the first LDAP source's bpmEmployeeId and is matched
			// exactly; any failure, including having no sources, is logged and gives null.
			List<OrgEmployee> orgEmployees = gdao.queryHQL(new StringBuilder("from OrgEmployee where ").append(orgLdapSource.getBpmEmployeeId()).append("=?").toString(), member);
			//根据名称获取用户信息
			if(orgEmployees.isEmpty())return null;
			else{
				return orgEmployees.get(0).getNickName();
			}
		}catch(Exception e){
			LOGGER.error("将bpm组成员信息解析成用户uuid 出错!",e);
			return null;
		}
		
	}
	
	public String getEmpNumByAccount(String assignedToDisplayName){
		// The account is resolved through the case-insensitive name match of getUserByCN.
		OrgEmployee orgEmployee= getUserByCN(assignedToDisplayName);
		if(orgEmployee!=null){
			return orgEmployee.getEmpNum();
		}else{
			return null;
		}
	}
	
	/**
	 * 根据用户BPM名称获取员工id
	 * @param member
	 * @return String
	 */
	public String getEmpNumByGroup(String member){
		try{
			List<OrgLdapSource> ldapSources = orgLdapSourceService.getAllLdapSources();
			OrgLdapSource orgLdapSource=null;
			if(ldapSources.isEmpty()){
				throw new Exception("ldap数据源没配置");
			}else{
				orgLdapSource=ldapSources.get(0);
			}
			// Unlike getNickNameByBpmId, this match ignores case; a null member throws inside the
			// try and also gives null.
			List<OrgEmployee> orgEmployees = gdao.queryHQL(new StringBuilder("from OrgEmployee where lower(").append(orgLdapSource.getBpmEmployeeId()).append(")=?").toString(), member.toLowerCase());
			//根据名称获取用户信息
			OrgEmployee orgemp=null;
			if(orgEmployees.isEmpty())return null;
			else orgemp=orgEmployees.get(0);
			
			gdao.getSession().evict(orgemp);//避免更改状态
			return orgemp.getEmpNum();
		}catch(Exception e){
			LOGGER.error(new StringBuilder("根据用户BPM名称获取用户的ID失败！member=").append(member).toString(), e);
			return null;
		}
		
	}
	
	/**
	 * Returns "" on any failure; when bpmEmployeeId is exactly "ldapUid" the key is the employee's
	 * ldapUid, and for any other value it is empName.
	 */
	public String getEmployeeBpmKeyByEmpNum(String empNum){
		String empBpmKey ="";
		try{
			OrgEmployee employee = gdao.findById(OrgEmployee.class, empNum);
			String bindLdapSource = employee.getBindLdapSource();
			OrgLdapSource orgLdapSource=null;
			if(StringUtils.isNotBlank(bindLdapSource)){
				orgLdapSource=orgLdapSourceService.getByLdapId(bindLdapSource);
			}
			if(orgLdapSource==null){
				//尝试从系统中获取到一个ldap数据源,没有就提示异常,有就拿第一个ldap数据源
				List<OrgLdapSource> ldapSources = orgLdapSourceService.getAllLdapSources();
				if(ldapSources.isEmpty()){
					throw new Exception("ldap数据源没配置");
				}else{
					orgLdapSource=ldapSources.get(0);
				}
			}
			if("ldapUid".equals(orgLdapSource.getBpmEmployeeId())){
				empBpmKey = employee.getLdapUid();
			} else {
				empBpmKey = employee.getEmpName();
			}
		}catch(Exception e){
			LOGGER.error(new StringBuilder("获取用户信息时发生异常！empNum=").append(empNum).toString(), e);
		}
		return empBpmKey;
	}
	/**
	 * 根据bpm中的用户名称获取员工对象
	 * @param bpmName
	 * @return OrgEmployee
	 */
	public OrgEmployee getEmployeeByBpmName(String bpmName){
		OrgEmployee employee =null;
		try{
			List<OrgLdapSource> ldapSources = orgLdapSourceService.getAllLdapSources();
			OrgLdapSource orgLdapSource=null;
			if(ldapSources.isEmpty()){
				throw new Exception("ldap数据源没配置");
			}else{
				orgLdapSource=ldapSources.get(0);
			}
			// Ignores case like getEmpNumByGroup; no match or any exception leaves null.
			List<OrgEmployee> orgEmployees = gdao.queryHQL(new StringBuilder("from OrgEmployee where lower(").append(orgLdapSource.getBpmEmployeeId()).append(")=?").toString(), bpmName.toLowerCase());
			if(!orgEmployees.isEmpty()) employee=orgEmployees.get(0);
		}catch(Exception e){
			LOGGER.error("获取用户信息时发生异常！",e);
		}
		return employee;
	}
	
	public OrgEmployee getEmpByName(String empName){
		// A blank name or no match returns a new empty OrgEmployee rather than null.
		OrgEmployee employee = new OrgEmployee();
		if(StringUtils.isNotBlank(empName)){
			List<OrgEmployee> orgEmployees = gdao.queryHQL("from OrgEmployee where lower(empName)=?",empName.toLowerCase());
			if(!orgEmployees.isEmpty())
				employee = orgEmployees.get(0);
		}
		return employee;
	}
	
	public List<OrgEmployee> getEmpByNameAndDn(String empName,String BaseDn,String ldapUid){
		List<OrgEmployee> employee =new ArrayList<OrgEmployee>();
		if(StringUtils.isNotBlank(empName)){
			 // A row matches on case-insensitive empName or exact ldapUid, and must also have
			 // ldapName equal to BaseDn.
			 employee = gdao.queryHQL("from OrgEmployee where ( lower(empName)=? or ldapUid=? ) and  ldapName=?  ",empName.toLowerCase(),ldapUid,BaseDn);
		}
		return employee;
	}
	
	public String create(OrgEmployee newOrgEmp){
		// The generated "empid:"-prefixed UUID becomes the primary key and is returned; creation
		// and update times are set to the same instant.
		String uid = new StringBuilder("empid:").append(UUID.randomUUID().toString()).toString();
		newOrgEmp.setEmpNum(uid);
		Timestamp tsnow = new Timestamp(System.currentTimeMillis());
		newOrgEmp.setCreateTime(tsnow);
		newOrgEmp.setUpdateTime(tsnow);
		gdao.save(newOrgEmp);
		return uid;
	}
	
	/**
	 * Saves the object as given: no id or timestamps are set, so the caller must supply empNum.
	 */
	public void save(OrgEmployee newOrgEmp){
		gdao.save(newOrgEmp);
	}
	
	public void save(List<OrgEmployee> newOrgEmp){
		gdao.save(newOrgEmp);
	}
	
	/**
	 * @param updOrgEmp 必须有empNum属性
	 * @return
	 */
	public boolean update(OrgEmployee updOrgEmp){
		boolean result = false;
		OrgEmployee dbOrgEmp = gdao.findById(OrgEmployee.class, updOrgEmp.getEmpNum());
		if (dbOrgEmp != null) {
			// Every property except createTime and creator is copied, nulls included, so fields
			// left unset in updOrgEmp clear the stored values; returns false when no row has that
			// empNum.
			BeanUtils.copyProperties(updOrgEmp, dbOrgEmp, new String[] { "createTime", "creator" });
			dbOrgEmp.setUpdateTime(new Timestamp(System.currentTimeMillis()));
			gdao.update(dbOrgEmp);
			result = true;
		} else {
			LOGGER.warn(new StringBuilder("找不到需要更新人员信息的对象！empNum=").append(updOrgEmp.getEmpNum()).toString());
		}
		return result;
	}
	
	public OrgEmployee getLdapUid(String ldapUid){
		OrgEmployee employee = null;
		if(StringUtils.isNotBlank(ldapUid)){
			List<OrgEmployee> orgEmployees = gdao.queryHQL("from OrgEmployee where lower(ldapUid)=?",ldapUid.toLowerCase());
			if(!orgEmployees.isEmpty())
				employee = orgEmployees.get(0);
		}
		return employee;
	}
	
	public List<OrgEmployee> findAllUser(){
		String sql=" from OrgEmployee";
		List<OrgEmployee> orgEmployees =gdao.find(sql);
		return orgEmployees;
	}
	public List<OrgEmployee> findAllUserByTenentIdNoNull(){
		String sql=" from OrgEmployee where tenentId is not null ";
		List<OrgEmployee> orgEmployees =gdao.find(sql);
		return orgEmployees;
	}

	public List<OrgEmployee> getUserByTenentId(String tenentId){
		// A blank tenentId gives null rather than an empty list.
		List<OrgEmployee> orgEmployees = null;
		if(StringUtils.isNotBlank(tenentId)){
			orgEmployees = gdao.queryHQL("from OrgEmployee where tenentId=?",tenentId);
		}
		return orgEmployees;
	}
	
	public void updateEmp(List<OrgEmployee> orgEmployees){
		gdao.update(orgEmployees);
	}
	public List<OrgEmployee> findUserByDept(String empDept){
		String hql=" from OrgEmployee where empDept=?";
		List<OrgEmployee> orgEmployees =gdao.queryHQL(hql,empDept);
		return orgEmployees;
	}
	
}
