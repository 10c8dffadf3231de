/*
 * Stores and checks which employees, departments and roles may start a BPM process, keyed by
 * process snapshot. saveOrUpdate parses the caller's "Name(ID);" strings, turns each ID into a
 * BpmStartPermissions row through getPermissions, and replaces all rows of the snapshot.
 * getStartPerssion reads those rows back and rebuilds the same string format from the organisation
 * services. hasPermission resolves a workflow code to its latest snapshot and grants access when
 * that snapshot has no rows at all, or when the employee, the employee's department or one of the
 * employee's roles has a row.
 */
package com.taldelor.smartforms.service.bpm;

import com.taldelor.smartforms.entity.OrgDepartment;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.entity.OrgRole;
import com.taldelor.smartforms.entity.bpm.BpmProcessMeta;
import com.taldelor.smartforms.entity.bpm.BpmProcessSnapshot;
import com.taldelor.smartforms.entity.bpm.BpmStartPermissions;
import com.taldelor.smartforms.service.BaseDataService;
import com.taldelor.smartforms.service.OrgDepartmentService;
import com.taldelor.smartforms.service.OrgEmployeeService;
import com.taldelor.smartforms.service.OrgRoleService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BpmStartPermissionsService extends BaseDataService {

	/**
	 * serial version uid
	 */
	private static final long serialVersionUID = 1L;

	@Autowired
	private OrgEmployeeService orgEmployeeService;
	@Autowired
	private OrgRoleService orgRoleService;
	@Autowired
	private OrgDepartmentService orgDepartmentService;
	@Autowired
	private BpmProcessMetaService bpmProcessMetaService;
	@Autowired
	private BpmProcessSnapshotService bpmProcessSnapshotService;
	


	/**
	 * 保存快照的启动权限，参数格式为 名称(编号);名称(编号);
	 * @param snapshotId
	 */
	public void saveOrUpdate(String snapshotId, String people,String deptId,String roleId,String creator) {
		// The three lists collect IDs per type, and each input is parsed the same way. For
		// example, "Li(E01);Wang(E02);" splits on ");" into "Li(E01" and "Wang(E02", then on "("
		// into name and ID, keeping E01 and E02. A piece whose split does not give exactly two
		// parts, such as a name containing its own "(", is dropped without notice.
		List<String> peoples = new ArrayList<String>();
		List<String> deptIds = new ArrayList<String>();
		List<String> roleIds = new ArrayList<String>();
		if (StringUtils.isNotBlank(people)) {
			String[] peopleArray = people.split("\\);");
			for (String tmp : peopleArray) {
				if (StringUtils.isNotBlank(tmp)) {
					String[] tmpArray = tmp.split("\\(");
					if (tmpArray.length ==2) {
						peoples.add(tmpArray[1]);
					}
				}
			}
		}
		if (StringUtils.isNotBlank(deptId)) {
			String[] deptIdArray = deptId.split("\\);");
			for (String tmp : deptIdArray) {
				if (StringUtils.isNotBlank(tmp)) {
					String[] tmpArray = tmp.split("\\(");
					if (tmpArray.length ==2) {
						deptIds.add(tmpArray[1]);
					}
				}
			}
		}
		if (StringUtils.isNotBlank(roleId)) {
			String[] roleIdArray = roleId.split("\\);");
			for (String tmp : roleIdArray) {
				if (StringUtils.isNotBlank(tmp)) {
					String[] tmpArray = tmp.split("\\(");
					if (tmpArray.length ==2) {
						roleIds.add(tmpArray[1]);
					}
				}
			}
		}
		// The type strings must match the ones hasPermission and getStartPerssion test for:
		// employee, department and role.
		List<BpmStartPermissions> bpmStartPermissions = new ArrayList<BpmStartPermissions>();
		bpmStartPermissions.addAll(getPermissions(peoples,"employee",snapshotId,creator));
		bpmStartPermissions.addAll(getPermissions(deptIds,"department",snapshotId,creator));
		bpmStartPermissions.addAll(getPermissions(roleIds,"role",snapshotId,creator));
		// Deleting every row of the snapshot before saving makes this a full replace, so the
		// stored set ends up exactly equal to the parsed set. Blank or unparsable input for all
		// three types leaves the snapshot with no rows, which hasPermission treats as open to
		// everyone.
		gdao.deleteByHql("delete from BpmStartPermissions where snapshotId=?", snapshotId);
		gdao.save(bpmStartPermissions);
	}
	
	/**
	 * 获取实体类集合
	 * 
	 * @param rightObjectIds
	 * @param rightObjectType
	 * @param snapshotId
	 * @param creator
	 * @return
	 */
	public List<BpmStartPermissions> getPermissions(List<String> rightObjectIds, String rightObjectType,
			String snapshotId, String creator) {
		// Builds one unsaved row per ID, using creator as both creator and updater, with a random
		// permission ID prefixed "startPermissionId:". An empty ID list gives an empty list, and
		// duplicate IDs give duplicate rows.
		List<BpmStartPermissions> datas = new ArrayList<BpmStartPermissions>();
		for (String rightObjectId : rightObjectIds) {
			BpmStartPermissions bpmStartPermission = new BpmStartPermissions();
			bpmStartPermission.setRightObjectId(rightObjectId);
			bpmStartPermission.setRightObjectType(rightObjectType);
			bpmStartPermission.setSnapshotId(snapshotId);
			bpmStartPermission.setUpdateBy(creator);
			bpmStartPermission.setCreator(creator);
			bpmStartPermission.setCreateTime(new Timestamp(System.currentTimeMillis()));
			bpmStartPermission.setUpdateTime(new Timestamp(System.currentTimeMillis()));
			bpmStartPermission.setPermissionId("startPermissionId:" + UUID.randomUUID().toString());
			datas.add(bpmStartPermission);
		}
		return datas;
	}


	/**
	 * 获取员工、角色、部门的启动权限
	 * @param snapshotId
	 * @return
	 */
	public Map<String, String> getStartPerssion(String snapshotId) {
		Map<String,String> data = new HashMap<String, String>();
		List<BpmStartPermissions> startPermissions = gdao.queryHQL("from BpmStartPermissions where snapshotId=?", snapshotId);
		String employeeName ="";
		String employeeId ="";
		String roleName="";
		String roleId="";
		String deptName="";
		String deptId = "";
		// Each row is resolved through the matching organisation service. Rows whose entity is not
		// found, or whose type is none of the three, add nothing. For every match two strings
		// grow: a names-only list such as "Li;" and the "Name(Num);" form that saveOrUpdate
		// parses.
		for (BpmStartPermissions startPermission : startPermissions) {
			String rightObjectType= startPermission.getRightObjectType();
			String rightObjectId = startPermission.getRightObjectId();
			if ("employee".equalsIgnoreCase(rightObjectType)) {
				OrgEmployee orgEmployee = orgEmployeeService.getUser(rightObjectId);
				if (orgEmployee != null) {
					employeeName+=orgEmployee.getNickName()+";";
					employeeId+= orgEmployee.getNickName()+"(" + orgEmployee.getEmpNum()+");";
				}
				
			}else if ("role".equalsIgnoreCase(rightObjectType)) {
				OrgRole orgRole = orgRoleService.getRoleById(rightObjectId);
				if (orgRole != null) {
					roleName+=orgRole.getRoleName()+";";
					roleId+=orgRole.getRoleName()+"(" + orgRole.getRoleNum()+");";
				}
				
			}else if ("department".equalsIgnoreCase(rightObjectType)) {
				OrgDepartment orgDepartment = orgDepartmentService.getOrgDepartmentById(rightObjectId);
				if (orgDepartment != null) {
					deptName +=orgDepartment.getDeptName()+";";
					deptId +=orgDepartment.getDeptName()+"(" + orgDepartment.getDeptNum()+");";
				}
			}
		}
		// All six keys are always present; a snapshot with no rows yields six empty strings.
		data.put("employeeName", employeeName);
		data.put("employeeId", employeeId);
		data.put("roleName", roleName);
		data.put("roleId", roleId);
		data.put("deptName", deptName);
		data.put("deptId", deptId);
		return data;
		
	}

	/**
	 * 是否有启动BPM流程的权限
	 * @param employeeNum
	 * @param workflowCode
	 * @return
	 */
	public boolean hasPermission(String employeeNum, String workflowCode) {

		// A missing process meta or a missing latest snapshot falls through to false.
		BpmProcessMeta bpmProcessMeta = bpmProcessMetaService.getBpmProcessMetaByCode(workflowCode);
		if (bpmProcessMeta != null) {
			BpmProcessSnapshot processSnapshot = bpmProcessSnapshotService.getLastProcessSnapshot(bpmProcessMeta.getProcessAppId(), bpmProcessMeta.getBpdId());
			if (processSnapshot != null) {
				//1.判断启动流程是否一个人都没有授权,则每个人都有流程启动权限
				List<BpmStartPermissions> hasPermissions = gdao.queryHQL("from BpmStartPermissions where  snapshotId=?", processSnapshot.getSnapshotId());
				if (hasPermissions.isEmpty()) {
					return true;
				}
				// 2、判断员工权限
				List<BpmStartPermissions> employeePermissions = gdao
						.queryHQL("from BpmStartPermissions where rightObjectType=? and rightObjectId=? and snapshotId=?", "employee",
								employeeNum, processSnapshot.getSnapshotId());
				// Employee rows are matched on the passed employeeNum itself, so this check needs
				// no employee lookup.
				if (!employeePermissions.isEmpty()) {
					return true;
				}
				// When the employee cannot be found, the department check is skipped, but the role
				// check below still runs.
				OrgEmployee orgEmployee = orgEmployeeService.getUser(employeeNum);
				if (orgEmployee != null) {
					// 3.判断部门权限
					List<BpmStartPermissions> deptPermissions = gdao
							.queryHQL("from BpmStartPermissions where rightObjectType=? and rightObjectId=? and snapshotId=?", "department",
									orgEmployee.getEmpDept(), processSnapshot.getSnapshotId());
					if (!deptPermissions.isEmpty()) {
						return true;
					}
				}
				
				// 4、判断角色权限
				
				List<OrgRole> roles = orgRoleService.getUserRoles(employeeNum);
				// Runs one query per role and stops at the first role with a row; a user with no
				// roles goes straight to false.
				for (OrgRole role : roles) {
					List<BpmStartPermissions> rolePermissions = gdao
							.queryHQL("from BpmStartPermissions where rightObjectType=? and rightObjectId=? and snapshotId=?", "role",
									role.getRoleNum(), processSnapshot.getSnapshotId());
					if (!rolePermissions.isEmpty()) {
						return true;
					}
				}
			}
		}
		return false;
	}

}
