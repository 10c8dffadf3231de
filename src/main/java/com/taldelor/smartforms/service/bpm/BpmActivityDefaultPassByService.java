/*
 * Stores and summarises the default circulation ("pass by") recipients of a workflow activity:
 * employees, departments and roles, plus title, content and a dynamic setting. saveOrUpdate
 * replaces all rows for the activity. shows reads those rows back and resolves each organisation
 * object through the employee, department or role service into semicolon-joined display strings.
 */
package com.taldelor.smartforms.service.bpm;

import com.taldelor.smartforms.entity.OrgDepartment;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.entity.OrgRole;
import com.taldelor.smartforms.entity.bpm.BpmActivityDefaultPassBy;
import com.taldelor.smartforms.service.BaseDataService;
import com.taldelor.smartforms.service.OrgDepartmentService;
import com.taldelor.smartforms.service.OrgEmployeeService;
import com.taldelor.smartforms.service.OrgRoleService;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BpmActivityDefaultPassByService extends BaseDataService {

	private static final Logger LOG = LoggerFactory.getLogger(BpmActivityDefaultPassByService.class);
	@Autowired
	private OrgEmployeeService orgEmployeeService;
	@Autowired
	private OrgDepartmentService orgDepartmentService;
	@Autowired
	private OrgRoleService orgRoleService;

	/**
	 * All existing rows whose bpmActivityMeta column holds this activity id are deleted first.
	 * Each incoming entity is then changed in place and saved: it gets the activity id, a new
	 * "passBy:"+UUID id, the creator and the current time. An empty list leaves the activity with
	 * no recipients.
	 */
	public void saveOrUpdate(List<BpmActivityDefaultPassBy> bpmActivityDefaultPassBys, String activityId,
			String creator) {
			List<BpmActivityDefaultPassBy> exists = gdao.queryHQL(
					"from BpmActivityDefaultPassBy where bpmActivityMeta=?", activityId);
			if (exists != null) {
				gdao.delete(exists);
			}
			for (BpmActivityDefaultPassBy bpmActivityDefaultPassBy : bpmActivityDefaultPassBys) {
				bpmActivityDefaultPassBy.setBpmActivityMeta(activityId);
				bpmActivityDefaultPassBy.setDefPassById(new StringBuilder("passBy:").append(UUID.randomUUID()).toString());
				bpmActivityDefaultPassBy.setCreator(creator);
				bpmActivityDefaultPassBy.setCreateTime(new Timestamp(new Date().getTime()));
				gdao.save(bpmActivityDefaultPassBy);
			}
	}

	/**
	 *  汇总节点默认传阅对象（人员、部门、角色）及标题、内容等设置
	 */
	public Map<String, String> shows(String activityId) throws Exception {
		// With no rows the loop never runs, so callers get an empty map rather than keys holding
		// "".
		Map<String, String> rights = new HashMap<>();

		String empReadId = "";
		String empRead = "";
		String account = "";
		String deptReadId = "";
		String deptRead = "";
		String deptNumCode = "";
		String roleRead = "";
		String roleReadId = "";
		String roleCode = "";
		String content = "";
		String title= "";
		String dynamic= "";
		List<BpmActivityDefaultPassBy> bpmActivityDefaultPassBys = gdao
				.queryHQL("from BpmActivityDefaultPassBy where bpmActivityMeta=?", activityId);
		for (BpmActivityDefaultPassBy bpmActivityDefaultPassBy : bpmActivityDefaultPassBys) {
			
			// Title and content are overwritten on every row, so the last row's values win.
			// dynamic is only replaced by a non-blank value, so the last non-blank one is kept.
			content = bpmActivityDefaultPassBy.getContent();
			title = bpmActivityDefaultPassBy.getTitle();
			if(StringUtils.isNotBlank(bpmActivityDefaultPassBy.getDynamic())){
				dynamic = bpmActivityDefaultPassBy.getDynamic();
			}
			String rightObjectType = bpmActivityDefaultPassBy.getOrganizeType();

			String rightObjectId = bpmActivityDefaultPassBy.getOrganizeObjId();

			// Builds entries such as "Li(1001);" from nickname and employee number. Ids that
			// resolve to no employee are skipped without notice.
			if ("employee".equals(rightObjectType)) {
				OrgEmployee employee = orgEmployeeService.getUser(rightObjectId);
				if (employee != null) {
					empReadId += employee.getNickName() + "(" + employee.getEmpNum() + ");";
					empRead += employee.getNickName() + ";";
					account += employee.getEmpName() + ";";
				}
			}
			if ("department".equals(rightObjectType)) {
				// For departments, organizeObjId is looked up as a department number, not as a
				// primary key.
				OrgDepartment department = orgDepartmentService.getDepartmentByDeptNum(rightObjectId);
				if (department != null) {
					deptReadId += department.getDeptName() + "(" + department.getDeptNum() + ");";
					deptRead += department.getDeptName() + ";";
					deptNumCode += department.getDeptNumCode() + ";";
				}
			}
			if ("role".equals(rightObjectType)) {
				OrgRole role = orgRoleService.getRoleById(rightObjectId);
				if (role != null) {
					roleReadId += role.getRoleName() + "(" + role.getRoleNum() + ");";
					roleRead += role.getRoleName() + ";";
					roleCode += role.getRoleCode() +";";
				}
			}
			// The puts sit inside the loop, so after the final row the map holds the fully
			// accumulated strings.
			rights.put("empReadId", empReadId);
			rights.put("empRead", empRead);
			rights.put("deptReadId", deptReadId);
			rights.put("deptRead", deptRead);
			rights.put("roleReadId", roleReadId);
			rights.put("roleRead", roleRead);
			rights.put("content", content);
			rights.put("title", title);
			rights.put("dynamic", dynamic);
			rights.put("account",  account);
			rights.put("deptNumCode",  deptNumCode);
			rights.put("roleCode",  roleCode);
		}
		return rights;
	}
}
