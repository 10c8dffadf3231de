/*
 * Decides whether a user may open, save, update or delete a form document, and maintains the
 * per-document read and write grants that feed that decision. execute gathers application ACL rows
 * for the user, for each role the user holds, for the user's department and for the application
 * default. It then asks documentAcl about each group in that order, and the first group that
 * allows or denies settles the answer. For author and reader levels, documentAcl falls back to
 * per-document DatDocumentRight rows, which userDocumentRights checks across employee, department
 * and role. The save, delete and query methods write and read those rows and log inserts and
 * deletions under the docacl category, while two methods call database stored routines through the
 * Hibernate session's JDBC connection.
 */
package com.taldelor.smartforms.service;

import com.taldelor.smartforms.entity.DatAppAcl;
import com.taldelor.smartforms.entity.DatApplication;
import com.taldelor.smartforms.entity.DatDocument;
import com.taldelor.smartforms.entity.DatDocumentRight;
import com.taldelor.smartforms.entity.OrgDepartment;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.entity.OrgRole;
import com.taldelor.smartforms.entity.OrgRoleMember;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.jdbc.Work;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Registered as the Spring bean datDocumentRightService; gdao and writeLog, used throughout, are
 * inherited from BaseDataService.
 */
@Service("datDocumentRightService")
public class DatDocumentRightService extends BaseDataService {
	private static final Logger LOG = LoggerFactory.getLogger(DatDocumentRightService.class);

	/**
	 * orgEmployeeService, orgDepartmentService and orgRoleService turn stored object ids into
	 * display names in documentRights.
	 */
	@Autowired
	private OrgEmployeeService orgEmployeeService;
	@Autowired
	private OrgDepartmentService orgDepartmentService;
	@Autowired
	private OrgRoleService orgRoleService;
	@Autowired
	private SysOptrLogService sysOptrLogService;
	
	
	//获取不同的权限，应用权限表中的信息
	public List<DatAppAcl> getDatAppAcl(String appId,String objId,String objectType) {
		// Only the id is set; the transient DatApplication serves as the query parameter that
		// matches the datApplication association by its identifier.
		DatApplication  datApplication = new DatApplication();
		datApplication.setAppId(appId);
		String hql="from DatAppAcl where aclObjectType=? and datApplication=? and aclObjectId=?)";
		List<DatAppAcl> datAppAcls=new ArrayList<DatAppAcl>();
		// For "default" the object id is ignored and only the type and application are matched,
		// which is why userAcls can pass an empty string. Rows come back in query order, and
		// documentAcl lets the first decisive row win.
		if("default".equals(objectType)) {
			hql="from DatAppAcl where aclObjectType=? and datApplication=?)";
		    datAppAcls=gdao.queryHQL(hql,objectType,datApplication);
		}else {
			 datAppAcls=gdao.queryHQL(hql,objectType,datApplication,objId);
		}
		return datAppAcls;
	}

	/**
	 * Collects four ACL lists for one user under the fixed keys defultAcls, userAcls, roletAcls
	 * and departmentAcls. execute reads them back by the same spelling, so a key renamed on one
	 * side alone returns null on the other.
	 */
	public Map<String,Object> userAcls(String appId,String documentId,String userId){
		Map<String,Object> acls= new HashMap<String, Object>();
		
		List<DatAppAcl> userAcls=this.getDatAppAcl(appId,userId,"employee");
		
		 OrgEmployee orgEmployee=gdao.findById(OrgEmployee.class, userId);
		 String departmentId="";
		 List<DatAppAcl> departmentAcls=new ArrayList<DatAppAcl>();
		// A user with no employee record, or with a blank department, gets an empty department
		// list instead of a query with a blank id.
		if(orgEmployee!=null) {
			 departmentId=orgEmployee.getEmpDept();
			if(StringUtils.isNotBlank(departmentId)) {
				 departmentAcls=this.getDatAppAcl(appId,departmentId,"department");
			}
		}
	  
		// ACLs from every role the user belongs to are merged into one list, so documentAcl treats
		// them as a single group; with roles R1 and R2, R1's rows come first.
		List<OrgRoleMember> orgRoleMembers= gdao.queryHQL("from OrgRoleMember where empNum=?", userId);
		 List<DatAppAcl> roletAcls=new ArrayList<DatAppAcl>();
		 for (OrgRoleMember orgRoleMember : orgRoleMembers) {
			 String roleNum=orgRoleMember.getRoleNum();
			 roletAcls.addAll(getDatAppAcl(appId,roleNum,"role")) ;
		}
		 // The application-wide fallback group, consulted last by execute.
		 List<DatAppAcl> defultAcls=this.getDatAppAcl(appId,"","default");
		 acls.put("defultAcls",defultAcls);
      	 acls.put("userAcls",userAcls);
		 acls.put("roletAcls",roletAcls);
		 acls.put("departmentAcls",departmentAcls);
		return acls;
    	 
     }
	/**
	 * 获取表单权限读写标识
	 * @param rightObjectId
	 * @param rightObjectType
	 * @param documentId
	 * @param flag
	 * @return
	 */
	public int datDocumentRights(String documentId,String rightObjectType,String rightObjectId,String flag ){
		// Returns 1 when the document has any right row for this object type and id whose
		// rightType equals flag ("read" or "write"), and 0 otherwise, including when the document
		// does not exist.
		DatDocument datDocument=gdao.findById(DatDocument.class, documentId);
		if(datDocument==null) {
			return 0;
		}
		List<DatDocumentRight> datDocumentRights=gdao.queryHQL("from DatDocumentRight where datDocument=? and rightObjectType=? and rightObjectId=?", datDocument,rightObjectType,rightObjectId);
		for (DatDocumentRight datDocumentRight : datDocumentRights) {  
			 if(datDocumentRight.getRightType().equals(flag)) {
				 return 1;
			 }
		}
		return 0;
	}
	/**
	 * 获取用户的文档的读写权限 这个用户 ，角色，部门
	 * @param documentId
	 * @param userId
	 * @param flag
	 * @return
	 */
	public int userDocumentRights(String documentId,String userId,String flag){
		
		// Checks employee, then department, then roles, and returns 1 at the first grant so later
		// lookups are skipped. Example: a user without a direct write row whose department E10 has
		// one gets 1 after two queries and never reaches the role membership query.
		int userAcls=datDocumentRights(documentId, "employee", userId, flag);
		if(userAcls==1) {
			return 1;
		}
		  OrgEmployee orgEmployee=gdao.findById(OrgEmployee.class, userId);
		 String departmentId="";
		if(orgEmployee!=null) {
			 departmentId=orgEmployee.getEmpDept();
			if(StringUtils.isNotBlank(departmentId)) {
				int departmentAcls=datDocumentRights(documentId, "department", departmentId, flag);
				if(departmentAcls==1) {
					return 1;
				}
			}
		}
		 List<OrgRoleMember> orgRoleMembers= gdao.queryHQL("from OrgRoleMember where empNum=?", userId);
		 
		 for (OrgRoleMember orgRoleMember : orgRoleMembers) {
			 String roleNum=orgRoleMember.getRoleNum();
			 int roleAcls=datDocumentRights(documentId, "role", roleNum, flag);
			 if(roleAcls==1) {
				 return 1;
			 }
		}
		return 0;
	}
	
	
	//匹配应用权限，默认，角色，部门，用户
	public int documentAcl(List<DatAppAcl> datAppAcls,String flag,String documentId,String userId) {
		if("open".equals(flag)) {
			return this.openDocumentAcl(datAppAcls,documentId,userId);
		}else {
			 for (DatAppAcl datAppAcl : datAppAcls) {
				if(datAppAcl.getAclLevel().equals("manager") || datAppAcl.getAclLevel().equals("editor")) {
					return 1;
				}else if(datAppAcl.getAclLevel().equals("noaccess")) {
					return 2;
				}
				//只读权限
				else if(datAppAcl.getAclLevel().equals("reader")) {
					return 2;
				}
				// 作者权限  和  读写权限
				else if(datAppAcl.getAclLevel().equals("author")) {
					if("save".equals(flag)) {
						if("on".equals(datAppAcl.getCreateDocPermit())) {
							 return 1;
						 }
					}else if("update".equals(flag)) {
						// For update, the author also needs a write grant on this document through
						// employee, department or role.
						int documentRights=userDocumentRights(documentId,userId,"write");
						if(documentRights==1) {
							return 1;
						}
					}else if("delete".equals(flag)) {
						// Delete needs both the row's deleteDocPermit set to "on" and a document
						// write grant. Without the permit the group denies at once with 2; without
						// the grant the loop continues.
						if(!"on".equals(datAppAcl.getDeleteDocPermit())) {
							return 2;
						 }
						int documentRights=userDocumentRights(documentId,userId,"write");
						if(documentRights==1) {
							return 1;
						}
					}
				}
			}
		}
		// Reached for an empty list, for rows with unrecognised levels, or when every row is an
		// author row that did not allow; execute then consults the next group.
		return 0;
	}
	
	public int openDocumentAcl(List<DatAppAcl> datAppAcls,String documentId,String userId) {
		//manager/editor/author可打开；reader需文档无权限记录或用户具有读权限
		for (DatAppAcl datAppAcl : datAppAcls) {
			// Unlike the non-open path, author opens with no document check, and reader is not an
			// outright denial.
			if(datAppAcl.getAclLevel().equals("manager") || datAppAcl.getAclLevel().equals("editor")||datAppAcl.getAclLevel().equals("author")) {
				return 1;
			}else if(datAppAcl.getAclLevel().equals("noaccess")) {
				return 2;
			}
			else if(datAppAcl.getAclLevel().equals("reader")) {
				// A reader may open when the document is missing, when it carries no right rows at
				// all, or when the user holds a read grant through employee, department or role;
				// otherwise the loop goes on to the next row.
				DatDocument datDocument=gdao.findById(DatDocument.class, documentId);
				if(datDocument==null) {
					return 1;
				}
			  List<DatDocumentRight> datDocumentRight=gdao.queryHQL("from DatDocumentRight where datDocument=?", datDocument);
				if(datDocumentRight.isEmpty()) {
					return 1;
				}
				int documentRights=userDocumentRights(documentId,userId,"read");
				if(documentRights==1) {
					return 1;
				}
			}
		}
		// 0 for an empty list or when no row allowed, which leaves the decision to the next group
		// in execute.
		return 0;
		
	}
	
	//应用权限 校验
	/**
	 * 判读当前用户的数据权限读写等操作，通过配置
	 * @param appId   表单id
	 * @param documentId  文档id
	 * @param userId  当前用户id
	 * @param flag    操作权限类型  open 打开数据权限，save 保存数据权限，update 更新数据权限，delete删除数据权限
	 * @return
	 */
	public boolean execute(String appId,String documentId,String userId,String flag) {
		// Groups are tried as user, role, department, default, and the first result of 1 or 2 ends
		// the check. Example: user group empty gives 0; role group [reader] with flag "update"
		// gives 2, so the result is false and the department and default groups are never
		// consulted. If all four give 0, the answer is false.
		Map<String,Object> acls=this.userAcls(appId,documentId,userId);
		List<DatAppAcl> defultAcls=(List<DatAppAcl>) acls.get("defultAcls");
		List<DatAppAcl> userAcls=(List<DatAppAcl>) acls.get("userAcls");
		List<DatAppAcl> roletAcls=(List<DatAppAcl>) acls.get("roletAcls");
		List<DatAppAcl> departmentAcls=(List<DatAppAcl>) acls.get("departmentAcls");
		
		     int isUserAcls=documentAcl(userAcls,flag,documentId,userId);
		     if(isUserAcls==2)  {
				 return false;
			 }else if(isUserAcls==1){
				 return true;
			 }
		     
		     int isRoleAcls=documentAcl(roletAcls,flag,documentId,userId);
		     if(isRoleAcls==2)  {
				 return false;
			 }else if(isRoleAcls==1){
				 return true;
			 }
		     
		     int isDepartmentAcls=documentAcl(departmentAcls,flag,documentId,userId);
		     if(isDepartmentAcls==2)  {
				 return false;
			 }else if(isDepartmentAcls==1){
				 return true;
			 }
		     
		     int isDefultAcls=documentAcl(defultAcls,flag,documentId,userId);
		     if(isDefultAcls==2)  {
				 return false;
			 }else if(isDefultAcls==1){
				 return true;
			 }
			 return false ;
	}

   
	
	/**
	 * 保存文档的预置权限，不用检验重复保存
	 */
	public void saveDefaultDocumentRight(final String documentId,final String formId,final String creator){
		// The procedure receives documentId, creator, formId in that order, which differs from
		// this method's parameter order. Errors are logged and not rethrown to the caller.
		try {
			Session session=gdao.getSession();
			// doWork hands over the session's own JDBC connection, so the call runs on the same
			// connection as the session's other work.
			session.doWork(new Work() {
				@Override
				public void execute(Connection connection) throws SQLException {
					CallableStatement callableStatement=connection.prepareCall("{ call smartforms_data_permission.save_document_right(?,?,?) }");
					callableStatement.setString(1, documentId);
					callableStatement.setString(2, creator);
					callableStatement.setString(3, formId);
					callableStatement.executeUpdate();
					callableStatement.close();
				}
			});
		} catch (Exception e) {
			LOG.error("保存文档写入预置权限失败:"+e.getMessage(),e);
		}
	}
	
	
	/**
	 * Asks the stored function write_data_permission whether the user, with the given department,
	 * may write the document in the given application.
	 */
	public boolean hasWriteDocumentRight(final String datAppId,final String documentId,final String userId,final String deptId){
		boolean result=true;
		try {
			result=new ConnectionSql().execute(datAppId, documentId, userId, deptId);
		} catch (Exception e) {
			LOG.error("校验文档的写入权限异常:"+e.getMessage(),e);
		}
		return result;
	}
	
	/**
	 * result is a field because the anonymous Work cannot assign a local of execute. It starts
	 * true and only a function return of 0 sets it false, so each check needs a fresh instance, as
	 * hasWriteDocumentRight creates.
	 */
	class ConnectionSql{
		private boolean result=true;
		public boolean execute(final String datAppId,final String documentId,final String userId,final String deptId){
			Session session=gdao.getSession();
			session.doWork(new Work() {
				@Override
				public void execute(Connection connection) throws SQLException {
					// Index 1 is the function's integer return value; the four inputs occupy
					// indexes 2 to 5.
					CallableStatement callableStatement=connection.prepareCall("{ ?=call smartforms_data_permission.write_data_permission(? ,? ,? ,?) }");
					Statement statement = connection.createStatement();
					callableStatement.registerOutParameter(1, Types.INTEGER);
					callableStatement.setString(2, datAppId);
					callableStatement.setString(3, documentId);
					callableStatement.setString(4, userId);
					callableStatement.setString(5, deptId);
					callableStatement.execute();
					int data = callableStatement.getInt(1);
					if(data==0){
						result=false;
					}
					callableStatement.close();
				}
			});
			return result;
		}
	}
	
	/**
	 * Saves read grants first, then write grants, from request attributes named by prefix plus
	 * suffix, e.g. "readdatDocumentRightRole:" for the roles allowed to read. Each attribute must
	 * hold a List of ids; a missing one yields null and is skipped.
	 */
	public void save(String userId,String documentId,HttpServletRequest request){
		String read="read";
		List<String> userIds_read=(List<String>)request.getAttribute(read+"datDocumentRightEmployee:");
		List<String> roles_read=(List<String>)request.getAttribute(read+"datDocumentRightRole:");
		List<String> deptIds_read=(List<String>)request.getAttribute(read+"datDocumentRightDept:");
		save(userId, documentId, userIds_read, roles_read, deptIds_read, read);
		
		String write="write";
		List<String> userIds_write=(List<String>)request.getAttribute(write+"datDocumentRightEmployee:");
		List<String> roles_write=(List<String>)request.getAttribute(write+"datDocumentRightRole:");
		List<String> deptIds_write=(List<String>)request.getAttribute(write+"datDocumentRightDept:");
		save(userId, documentId, userIds_write, roles_write, deptIds_write, write);
	}
	/**
	 * 批量保存
	 * @param userId
	 * @param documentId
	 * @param docRights
	 */
	public void save(String userId,String documentId,Map<String, List<String>> docRights){
		// Uses the same keys as the request version. Example: a map holding only
		// "writedatDocumentRightEmployee:" with ["E1"] yields one employee write grant, while the
		// other five keys return null and are skipped.
		String read="read";
		List<String> userIds_read=docRights.get(read+"datDocumentRightEmployee:");
		List<String> roles_read=docRights.get(read+"datDocumentRightRole:");
		List<String> deptIds_read=docRights.get(read+"datDocumentRightDept:");
		save(userId, documentId, userIds_read, roles_read, deptIds_read, read);
		
		String write="write";
		List<String> userIds_write=docRights.get(write+"datDocumentRightEmployee:");
		List<String> roles_write=docRights.get(write+"datDocumentRightRole:");
		List<String> deptIds_write=docRights.get(write+"datDocumentRightDept:");
		save(userId, documentId, userIds_write, roles_write, deptIds_write, write);
	}
	
	/**
	 * 保存权限
	 * @param userId
	 * @param documentId
	 * @param userIds
	 * @param roles
	 * @param deptIds
	 * @param type
	 */
	public void save(String userId,String documentId,List<String> userIds,List<String> roles,List<String> deptIds,String type){
		// Each id becomes one grant with a null alias, in the order employees, roles, departments.
		// The called save skips any id that already holds the same grant.
		if(userIds!=null){
			for (String tmp : userIds) {
				save(userId, documentId, tmp, "employee", type,null);
			}
		}
		if(roles!=null){
			for (String tmp : roles) {
				save(userId, documentId, tmp, "role", type,null);
			}
		}
		if(deptIds!=null){
			for (String tmp : deptIds) {
				save(userId, documentId, tmp, "department", type,null);
			}
		}
	}
	
	/**
	 * 保存文档的一般权限
	 * 
	 * @param documentId   文档的id
	 * @param rightObjectId   获得文档权限对象的id，可能是empNum/deptnum/rolenum
	 * @param rightObjectType    权限对象的类型 employee / department / role
	 * @param rightType    权限的类型  read / write
	 */
	public void save(String creator,String documentId,String rightObjectId,String rightObjectType,String rightType,String rightTypeAlias) {
		// Inserts a single grant only when no matching row exists, so repeated calls with the same
		// arguments add nothing. A missing document only logs a warning.
		DatDocument datDocument=gdao.findById(DatDocument.class, documentId );
		if(datDocument==null){
			LOG.warn("找不到数据文档，无法更新文档的权限！documentId="+documentId);
			return ;
		}
		
		List<DatDocumentRight> datDocumentRights=new ArrayList<DatDocumentRight>();
		// With a blank alias, the duplicate check ignores the alias column, so an existing row
		// with the same document, object and right type under any alias stops the insert; with an
		// alias, only a row with that exact alias does.
		if(StringUtils.isBlank(rightTypeAlias)){
			//第一次保存时，insert前需要检查是否有重复
			datDocumentRights=gdao.queryHQL("from DatDocumentRight where datDocument=? and rightObjectType=? and rightObjectId=?  and rightType=?", 
					datDocument,rightObjectType,rightObjectId,rightType);
		}else{
			//第一次保存时，insert前需要检查是否有重复
			datDocumentRights=gdao.queryHQL("from DatDocumentRight where datDocument=? and rightObjectType=? and "
					+ " rightObjectId=? and rightType=? and rightTypeAlias=?", 
					datDocument,rightObjectType,rightObjectId,rightType,rightTypeAlias);
		}
		
		
		if(datDocumentRights.isEmpty()){
			DatDocumentRight documentRight=new DatDocumentRight();
			// Ids take the form "form_right:" followed by a random UUID.
			documentRight.setRightId("form_right:"+UUID.randomUUID().toString());	          
			documentRight.setDatDocument(datDocument);
			documentRight.setRightObjectType(rightObjectType);
			documentRight.setRightObjectId(rightObjectId);
			documentRight.setRightType(rightType);
			documentRight.setCreator(creator);
			documentRight.setCreateTime(new Timestamp(new Date().getTime()));
			documentRight.setRightTypeAlias(rightTypeAlias);
			gdao.save(documentRight);
			// The log entry is written only when a row is actually inserted, under the creator
			// passed in.
			writeLog("docacl", "添加文档的权限，rightType="+rightType+"，documentId="+documentId+"," +
					"rightObjectType="+rightObjectType+",rightObjectId="+rightObjectId+",rightTypeAlias="+rightTypeAlias, creator);
		}
	}
	
	

	/**
	 * 设置  _bpm_task_owner_read _bpm_task_owner_write
	 * @param creator
	 * @param documentId
	 * @param rightObjectId
	 */
	public void saveNextOwnersRight(String creator,String documentId,String rightObjectId){
		//保存 read权限
		this.save(creator, documentId, rightObjectId, "employee", "read","_bpm_task_owner_read");
		//保存 write 权限.
		this.save(creator, documentId, rightObjectId, "employee", "write","_bpm_task_owner_write");
	}
	
	
	/**
	 * 保存文档的权限
	 * @param creator
	 * @param documentId
	 * @param empId
	 * @param rightType
	 */
	public void saveRight(String creator,String documentId,String empId,String rightType,String rightTypeAlias){
		// Grants made here are always for the employee object type; rightType is passed through as
		// given, while the checks in this class look only for "read" and "write".
		this.save(creator, documentId, empId, "employee", rightType,rightTypeAlias);
	}
	
	/**
	 * 保存读权限
	 * @param creator    创建者/当前用户 id
	 * @param documentId  文档id
	 * @param empId       员工id
	 */
	public void saveReadRight(String creator,String documentId,String empId,String rightTypeAlias){
		this.save(creator, documentId, empId, "employee", "read",rightTypeAlias);
	}
	
	
	/**
	 * 保存写入权限
	 * @param creator    创建者/当前用户 id
	 * @param documentId  文档id
	 * @param empId       员工id
	 */
	public void saveWriteRight(String creator,String documentId,String empId,String rightTypeAlias){
		this.save(creator, documentId, empId, "employee", "write",rightTypeAlias);
	}
	
	
	/**
	 * 删除文档中某员工的权限
	 * @param documentId
	 * @param empId
	 * @param rightType
	 */
	
	public void deleteRight(String documentId,String empId,String rightType){
		// Removes only employee rows for the given id and right type on one document, whatever
		// their alias.
		String hql="delete from DatDocumentRight "
				+ " where datDocument=:datDocument "
				+ " and rightObjectId=:rightObjectId "
				+ " and rightObjectType=:rightObjectType"
				+ " and rightType=:rightType";
		DatDocument datDocument=gdao.findById(DatDocument.class, documentId );
		if(datDocument==null){
			LOG.warn("找不到数据文档，无法删除文档权限！documentId="+documentId);
			return ;
		}
		
		Query query=gdao.getSession().createQuery(hql);
		query.setParameter("datDocument", datDocument);
		query.setParameter("rightObjectId", empId);
		query.setParameter("rightObjectType", "employee");
		query.setParameter("rightType", rightType);
		query.executeUpdate();
		// The log user is read from the current Shiro session attribute "_currUserNum", so the
		// call needs a Shiro subject with a session.
		String curUserNum=(String) SecurityUtils.getSubject().getSession().getAttribute("_currUserNum");
		writeLog("docacl", "删除文档的权限，rightType="+rightType+"，documentId="+documentId+"，empId="+empId, curUserNum);
	}
	
	/**
	 * 根据rightTypeAlias 删除权限
	 * @param documentId 文档id
	 * @param rightTypeAlias 对其设置权限的字段别名
	 */
	public void delAliasReadRight(String documentId,String rightTypeAlias){
		// Deletes read rows only, for one alias on one document; write rows under the same alias
		// remain.
		String hql="delete from DatDocumentRight "
				+ " where datDocument=:datDocument "
				+ " and rightTypeAlias=:rightTypeAlias "
				+ " and rightType=:rightType";
		DatDocument datDocument=gdao.findById(DatDocument.class, documentId );
		if(datDocument==null){
			LOG.warn("找不到数据文档，无法删除文档权限！documentId="+documentId);
			return ;
		}
		
		Query query=gdao.getSession().createQuery(hql);
		query.setParameter("datDocument", datDocument);
		query.setParameter("rightType", "read");
		query.setParameter("rightTypeAlias", rightTypeAlias);
		query.executeUpdate();
		String curUserNum=(String) SecurityUtils.getSubject().getSession().getAttribute("_currUserNum");
		writeLog("docacl", "删除文档的权限，rightTypeAlias="+rightTypeAlias+
				"，documentId="+documentId+"，rightType="+"read", curUserNum);
	}
	
	/**
	 * 根据rightTypeAlias 删除所有文档的读权限
	 * @param rightTypeAlias 对其设置权限的字段别名
	 */
	public void delAliasReadRight(String rightTypeAlias){
		// There is no document filter, so read rows under this alias are removed from every
		// document.
		String hql="delete from DatDocumentRight "
				+ " where  rightTypeAlias=:rightTypeAlias "
				+ " and rightType=:rightType";
		
		Query query=gdao.getSession().createQuery(hql);
		query.setParameter("rightType", "read");
		query.setParameter("rightTypeAlias", rightTypeAlias);
		query.executeUpdate();
		String curUserNum=(String) SecurityUtils.getSubject().getSession().getAttribute("_currUserNum");
		writeLog("docacl", "删除文档的权限，rightTypeAlias="+rightTypeAlias+
				"，rightType="+"read", curUserNum);
	}
	
	/**
	 * 根据rightTypeAlias 删除所有文档的读权限，并以指定用户记录日志
	 * @param rightTypeAlias 对其设置权限的字段别名
	 * @param optrUserNum 
	 */
	public void delAliasReadRightWithUserNum(String rightTypeAlias,String optrUserNum){
		// Performs the same delete as delAliasReadRight(String) but logs under the given operator
		// number instead of reading the Shiro session, so no logged-in subject is needed.
		String hql="delete from DatDocumentRight "
				+ " where  rightTypeAlias=:rightTypeAlias "
				+ " and rightType=:rightType";
		
		Query query=gdao.getSession().createQuery(hql);
		query.setParameter("rightType", "read");
		query.setParameter("rightTypeAlias", rightTypeAlias);
		query.executeUpdate();
		writeLog("docacl", "删除文档的权限，rightTypeAlias="+rightTypeAlias+
				"，rightType="+"read", optrUserNum);
	}
	
	/**
	 * 根据rightTypeAlias和empNum 删除当前用户权限
	 * @param rightTypeAlias 对其设置权限的字段别名
	 */
	public void delAliasReadRightByEmpNum(String empNum,String rightTypeAlias){
		// Matches rightObjectId alone, without rightObjectType or a document, so read rows for
		// that id under the alias are removed from all documents.
		String hql="delete from DatDocumentRight "
				+ " where rightObjectId=:empNum "
				+ " and rightTypeAlias=:rightTypeAlias "
				+ " and rightType=:rightType";
		
		Query query=gdao.getSession().createQuery(hql);
		query.setParameter("rightType", "read");
		query.setParameter("rightTypeAlias", rightTypeAlias);
		query.setParameter("empNum", empNum);
		query.executeUpdate();
		String curUserNum=(String) SecurityUtils.getSubject().getSession().getAttribute("_currUserNum");
		writeLog("docacl", "删除文档的权限，rightTypeAlias="+rightTypeAlias+
				"，empNum="+empNum+"，rightType="+"read", curUserNum);
	}
	/**
	 * 根据rightTypeAlias查询所有权限
	 * @param rightTypeAlias
	 * @return List<DatDocumentRight>
	 */
	public List<DatDocumentRight> getByRightTypeAlias(String rightTypeAlias){
		// Searches across all documents and returns every right type stored under the alias.
		String hql = " from DatDocumentRight where rightTypeAlias = ? ";
		List<DatDocumentRight> docRightList = (List<DatDocumentRight>) this.gdao.queryHQL(hql, rightTypeAlias);
		return docRightList;
	}
	
	/**
	 * 删除文档的阅读权限
	 * @param documentId
	 * @param empId
	 */
	public void deleteReadRight(String documentId,String empId){
		this.deleteRight(documentId, empId, "read");
	}
	
	/**
	 * 删除文档的写入权限
	 * @param documentId
	 * @param empId
	 */
	public void deleteWriteRight(String documentId,String empId){
		this.deleteRight(documentId, empId, "write");
	}
	
	/**
	 * 删除某个文档的权限信息
	 * @param documentId
	 */
	public void deleteDocumentRight(String documentId){
		// Loads the rows and deletes them one at a time through gdao, rather than with a bulk HQL
		// delete; the log entry is written even when no rows existed.
		DatDocument datDocument=gdao.findById(DatDocument.class, documentId );
		if(datDocument==null){
			LOG.warn("找不到数据文档，无法删除文档权限！documentId="+documentId);
			return ;
		}
		List<DatDocumentRight> datDocumentRights=gdao.queryHQL("from DatDocumentRight where datDocument=?", datDocument);
		for (DatDocumentRight datDocumentRight : datDocumentRights) {
			datDocumentRight.setDatDocument(null);
			gdao.delete(datDocumentRight);
		}

		String curUserNum=(String) SecurityUtils.getSubject().getSession().getAttribute("_currUserNum");
		writeLog("docacl", "删除文档的权限，documentId="+documentId, curUserNum);
	}
	
	
	/**
	 * 获取某个文档的权限信息
	 * @param documentId
	 */
	public List<DatDocumentRight> getDocumentRights(String documentId){
		List<DatDocumentRight> datDocumentRights=new ArrayList<DatDocumentRight>();
		DatDocument datDocument=gdao.findById(DatDocument.class, documentId );
		if(datDocument==null){
			LOG.warn("找不到数据文档，无法获取文档权限！documentId="+documentId);
			// An empty list is returned for a missing document, so callers need not test for null.
			return datDocumentRights;
		}
		datDocumentRights=gdao.queryHQL("from DatDocumentRight where datDocument=?", datDocument);
		return datDocumentRights;
	}
	
	/**
	 * 根据文档id和字段别名Alias，查询权限信息
	 * @param documentId
	 */
	public List<DatDocumentRight> getDocumentRights(String documentId,String rightTypeAlias){
		List<DatDocumentRight> datDocumentRights=new ArrayList<DatDocumentRight>();
		DatDocument datDocument=gdao.findById(DatDocument.class, documentId );
		if(datDocument==null){
			LOG.warn("找不到数据文档，无法获取文档权限！documentId="+documentId);
			return datDocumentRights;
		}
		datDocumentRights=gdao.queryHQL("from DatDocumentRight where datDocument=? and  rightTypeAlias=?", datDocument,rightTypeAlias);
		return datDocumentRights;
	}
	
	/**
	 * 获取某个文档的权限信息，返回map
	 * @param documentId
	 * @throws Exception 
	 */
	public Map<String,String> documentRights(String documentId) throws Exception {
		// Builds twelve strings, one pair per right type (read, write) and object type (employee,
		// department, role). The "Id" form lists entries as "name(E01);", and the plain form lists
		// "name;".
		Map<String,String> rights=new HashMap<String,String>();
		DatDocument datDocument=gdao.findById(DatDocument.class, documentId );
		if(datDocument==null){
			LOG.warn("找不到数据文档，无法获取文档权限！documentId="+documentId);
			return rights;
		}
		
		String empReadId="",empRead="",empWriteId="",empWrite="",deptReadId="",deptRead="",deptWriteId="",deptWrite="",roleRead="",roleReadId="",roleWrite="",roleWriteId="";
		List<DatDocumentRight> datDocumentRights=gdao.queryHQL("from DatDocumentRight where datDocument=?", datDocument);
		for (DatDocumentRight datDocumentRight : datDocumentRights) {
			String rightType=datDocumentRight.getRightType();
			String rightObjectType=datDocumentRight.getRightObjectType();
			String rightObjectId=datDocumentRight.getRightObjectId();
			if("read".equals(rightType)){
				if("employee".equals(rightObjectType)){
					OrgEmployee employee=orgEmployeeService.getUser(rightObjectId);
					if(employee!=null){
						String empNum=employee.getEmpNum();
						// A number is skipped when it already appears as a substring of the id
						// string, so two rows for the same object (e.g. under different aliases)
						// list it once. Ids that do not resolve to an employee, department or role
						// are left out.
						if(empReadId.indexOf(empNum)<0){
							empReadId+=employee.getNickName()+"("+empNum+");";
							empRead+=employee.getNickName()+";";
						}
					}
				}
				if("department".equals(rightObjectType)){
					OrgDepartment department=orgDepartmentService.getDepartmentByDeptNum(rightObjectId);
					if(department!=null){
						String deptNum=department.getDeptNum();
						if(deptReadId.indexOf(deptNum)<0){
							deptReadId+=department.getDeptName()+"("+deptNum+");";
							deptRead+=department.getDeptName()+";";
						}
					}
				}
				if("role".equals(rightObjectType)){
					OrgRole role=orgRoleService.getRoleById(rightObjectId);
					if(role!=null){
						String roleNum=role.getRoleNum();
						if(roleReadId.indexOf(roleNum)<0){
							roleReadId+=role.getRoleName()+"("+roleNum+");";
							roleRead+=role.getRoleName()+";";
						}
					}
				}
			}else if("write".equals(rightType)){
				if("employee".equals(rightObjectType)){
					OrgEmployee employee=orgEmployeeService.getUser(rightObjectId);
					if(employee!=null){
						String empNum=employee.getEmpNum();
						if(empWriteId.indexOf(empNum)<0){
							empWriteId+=employee.getNickName()+"("+empNum+");";
							empWrite+=employee.getNickName()+";";
						}
					}
				}
				if("department".equals(rightObjectType)){
					OrgDepartment department=orgDepartmentService.getDepartmentByDeptNum(rightObjectId);
					if(department!=null){
						String deptNum=department.getDeptNum();
						if(deptWriteId.indexOf(deptNum)<0){
							deptWriteId+=department.getDeptName()+"("+deptNum+");";
							deptWrite+=department.getDeptName()+";";
						}
					}
				}
				if("role".equals(rightObjectType)){
					OrgRole role=orgRoleService.getRoleById(rightObjectId);
					if(role!=null){
						String roleNum=role.getRoleNum();
						if(roleWriteId.indexOf(roleNum)<0){
							roleWriteId+=role.getRoleName()+"("+roleNum+");";
							roleWrite+=role.getRoleName()+";";
						}
					}
				}
			}
		}
		
		// All twelve keys are always present, holding empty strings when nothing matched; the map
		// is empty only when the document is missing.
		rights.put("empReadId", empReadId);
		rights.put("empRead", empRead);
		rights.put("empWriteId", empWriteId);
		rights.put("empWrite", empWrite);
		rights.put("deptReadId", deptReadId);
		rights.put("deptRead", deptRead);
		rights.put("deptWriteId", deptWriteId);
		rights.put("deptWrite", deptWrite);
		rights.put("roleReadId", roleReadId);
		rights.put("roleRead", roleRead);
		rights.put("roleWriteId", roleWriteId);
		rights.put("roleWrite", roleWrite);
		return rights;
	}
	
	
	
	/**
	 * 根据文档id、字段别名Alias和员工编号，查询该员工的权限信息
	 * @param documentId
	 * @param rightTypeAlias
	 * @param empNum
	 * @return
	 */
	public List<DatDocumentRight> getDocumentRightsByEmployee(String documentId,String rightTypeAlias,String empNum){
		List<DatDocumentRight> datDocumentRights=new ArrayList<DatDocumentRight>();
		DatDocument datDocument=gdao.findById(DatDocument.class, documentId );
		if(datDocument==null){
			LOG.warn("找不到数据文档，无法获取文档权限！documentId="+documentId);
			return datDocumentRights;
		}
		// Only employee rows are matched; department and role rows under the same alias are not
		// returned.
		datDocumentRights=gdao.queryHQL("from DatDocumentRight where datDocument=? and rightTypeAlias=? and  rightObjectType=? and "
				+ "rightObjectId=?", datDocument,rightTypeAlias,"employee",empNum);
		return datDocumentRights;
	}
	
	
	/**
	 * 根据rightTypeAlias 删除该字段的权限
	 * @param documentId 文档id
	 * @param rightTypeAlias 对其设置权限的字段别名
	 */
	public void deleteRightByAliasName(String documentId,String rightTypeAlias){
		// Removes rows of both right types, read and write, under the alias on one document.
		String hql="delete from DatDocumentRight "
				+ " where datDocument=:datDocument "
				+ " and rightTypeAlias=:rightTypeAlias";
		DatDocument datDocument=gdao.findById(DatDocument.class, documentId );
		if(datDocument==null){
			String msg="找不到数据文档，无法删除文档权限！documentId="+documentId;
			LOG.warn(msg);
			return ;
		}
		
		Query query=gdao.getSession().createQuery(hql);
		query.setParameter("datDocument", datDocument);
		query.setParameter("rightTypeAlias", rightTypeAlias);
		query.executeUpdate();
		String curUserNum=(String) SecurityUtils.getSubject().getSession().getAttribute("_currUserNum");
		writeLog("docacl", "删除文档的权限:documentId="+documentId+", rightTypeAlias="+rightTypeAlias, curUserNum);
	}
	
	/**
	 * 将指定字段上的员工加入到可阅读权限里
	 * @param creator
	 * @param documentId
	 * @param empId  以分号分隔的员工id
	 */
	public void saveReadByHiddenField(String creator, String documentId, String empId){
		if(StringUtils.isNotBlank(empId)){
			// Example: "E1;E2;" gives two read grants, for E1 and E2, under the alias
			// "allApplyRightField". String.split drops the trailing empty piece, and grants that
			// already exist are not duplicated.
			String[] tmps=empId.split(";");
			for (String tmp : tmps) {
				this.saveReadRight(creator, documentId, tmp, "allApplyRightField");
			}
		}
	}
	
}
