/*
 * Manages which employees belong to a role and moves those memberships between systems as files.
 * For export, the role id is swapped for the role code and the employee id for the employee name,
 * and the result is written as a JSON array. importFile reverses this by looking up role and
 * employee by code and name, then merges each member through saveOrUpdate keyed on the role and
 * employee pair. The role and employee lookups used during import come from the injected
 * OrgRoleService and OrgEmployeeService.
 */
package com.taldelor.smartforms.service;

import com.alibaba.fastjson.JSON;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.entity.OrgRole;
import com.taldelor.smartforms.entity.OrgRoleMember;
import com.taldelor.smartforms.utils.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class OrgRoleMemberService extends BaseDataService{

	@Autowired
	private OrgRoleService orgRoleService;
	@Autowired
	private OrgEmployeeService orgEmployeeService;

	/**
	 * Lists employees that have no OrgRoleMember row for roleId, which is matched against roleNum,
	 * and returns the page as "rows" with the count as "total".
	 */
	public Map<String,Object> unRoleUsers(String roleId, int page, int pageSize, String employeeName) {

		List<OrgEmployee> datas=new ArrayList<OrgEmployee>();
		String hql=null;
		Long count = 0L;
		if(StringUtils.isBlank(employeeName)){
			hql=" from OrgEmployee where empNum not in(select empNum from OrgRoleMember where roleNum=? ) order by updateTime";
			datas=gdao.findByPage(hql,page,pageSize,roleId);
			count=gdao.count(hql, roleId);
		}else{
			// The search term is wrapped as %term% so it matches anywhere in either the employee
			// name or the nick name.
			employeeName="%"+employeeName+"%";
			hql=" from OrgEmployee where empNum not in(select empNum from OrgRoleMember where roleNum=? ) and (empName like ? or nickName like ?) order by updateTime";
			datas=gdao.findByPage(hql,page,pageSize,roleId,employeeName,employeeName);
			count=gdao.count(hql,roleId,employeeName,employeeName);
		}
		
		Map<String,Object> map =new HashMap<String, Object>();
		map.put("total", count);
		map.put("rows", datas);
		return map;
	}

	/**
	 * 添加角色成员
	 * @param roleId
	 * @param userIds
	 */
	public void addRoleMember(String roleId, List<String> userIds){
		// Each user id gets its own new membership row with an id of the form "rmid:<uuid>";
		// nothing is looked up before saving.
		for(String userId:userIds){
			OrgRoleMember orgRoleMember=new OrgRoleMember();
			orgRoleMember.setEmpNum(userId);
			orgRoleMember.setRoleNum(roleId);
			orgRoleMember.setRmId("rmid:"+UUID.randomUUID().toString());
			gdao.save(orgRoleMember);
		}
	}
	
	public void removeRoleMember(String roleId, List<String> userIds){
		for(String userId:userIds){
			// Every row for the role and employee pair is deleted, and pairs with no row are
			// skipped.
			List<OrgRoleMember> orgRoleMember= gdao.queryHQL("from OrgRoleMember where roleNum=? and empNum=?",roleId,userId);
			if(!orgRoleMember.isEmpty()){
				gdao.delete(orgRoleMember);
			}
		}
	}
	
	public void writeRoleMemberToFile(String path,List<OrgRoleMember> orgRoleMembers) throws Exception{
		// An empty list writes no file; otherwise the members go as one JSON array to a file in
		// path named with a random UUID and the ".roleMember" extension.
		if(!orgRoleMembers.isEmpty()){
			FileUtil fileUtil=new FileUtil();
			String basePath=path+File.separatorChar+UUID.randomUUID().toString()+".roleMember";
			String rolesJson=JSON.toJSONString(orgRoleMembers);
			fileUtil.writeMessageToFile(basePath, rolesJson);
		}
	}
	
	public void exportAllRoleMember(String path,String roleId) throws Exception{
		// If the role does not exist, or it has no members, no file is written.
		OrgRole role=	gdao.findById(OrgRole.class, roleId);
		if(role!=null){
			String roleCode=role.getRoleCode();
			List<OrgRoleMember> orgRoleMembers=gdao.queryHQL("from OrgRoleMember where roleNum=?",roleId);
			if(!orgRoleMembers.isEmpty()){
				List<OrgRoleMember> exportMembers=new ArrayList<OrgRoleMember>();
				for(OrgRoleMember orgRoleMember:orgRoleMembers){
					OrgEmployee employe= gdao.findById(OrgEmployee.class,orgRoleMember.getEmpNum());
					// Members whose employee row no longer exists are left out of the export.
					if(employe!=null){
						OrgRoleMember member=new OrgRoleMember();
						BeanUtils.copyProperties(orgRoleMember, member);
						// Role code and employee name replace the internal ids, so that importFile
						// can resolve them back to whatever ids the target system uses.
						member.setRoleNum(roleCode);
						member.setEmpNum(employe.getEmpName());
						exportMembers.add(member);
					}
					
				}
				writeRoleMemberToFile(path, exportMembers);
			}
		}
	}
	
	public void exportRoleMember(String path,List<String> empIdsObj,String roleId) throws Exception{
		OrgRole role=	gdao.findById(OrgRole.class, roleId);
		if(role!=null){
			String roleCode=role.getRoleCode();
			// The named :empNum list parameter, bound with setParameterList, expands into the IN
			// clause and restricts the export to the given employees.
			String hql="from OrgRoleMember where roleNum=:roleNum and  empNum in (:empNum)";

			Query query=gdao.getSession().createQuery(hql);
			query.setParameter("roleNum", roleId);
			query.setParameterList("empNum", empIdsObj);
			List<OrgRoleMember> orgRoleMembers=query.list();
			if(!orgRoleMembers.isEmpty()){
				List<OrgRoleMember> exportMembers=new ArrayList<OrgRoleMember>();
				for(OrgRoleMember orgRoleMember:orgRoleMembers){
					OrgEmployee employe= gdao.findById(OrgEmployee.class,orgRoleMember.getEmpNum());
					if(employe!=null){
						OrgRoleMember member=new OrgRoleMember();
						BeanUtils.copyProperties(orgRoleMember, member);
						member.setRoleNum(roleCode);
						member.setEmpNum(employe.getEmpName());
						exportMembers.add(member);
					}
				}
				writeRoleMemberToFile(path, exportMembers);
			}
		}
	}
	

	/**
	 * Each entry of the uploaded zip is read as UTF-8 text and parsed as one JSON array of
	 * members.
	 */
	public void importFile(MultipartFile file,HttpServletRequest request,String creatorId) throws Exception{
		if(!file.isEmpty()){
				InputStream inputStream = file.getInputStream();
				ZipInputStream zin = new ZipInputStream(inputStream);
				ZipEntry entry;
				while ((entry = zin.getNextEntry()) != null) {
					BufferedReader in = new BufferedReader(new InputStreamReader(zin,"utf-8"));
					StringBuffer fileContent = new StringBuffer("");
					String s;
					// readLine drops line breaks while the lines are joined, which leaves a JSON
					// array intact.
					while ((s = in.readLine()) != null) { fileContent.append(s); }
					String tmp=fileContent.toString();
					if(StringUtils.isNotBlank(tmp)){
						List<OrgRoleMember> orgRoleMembers=JSON.parseArray(tmp,OrgRoleMember.class);
						for(OrgRoleMember orgRoleMember:orgRoleMembers){
							// A fresh id is set, but when the pair already exists saveOrUpdate
							// keeps the stored rmId.
							orgRoleMember.setRmId("rmid:"+UUID.randomUUID().toString());
							OrgRole role=orgRoleService.getByCode(orgRoleMember.getRoleNum());
							// If no role has this code, roleNum keeps the code from the file
							// unchanged.
							if(role!=null){
								orgRoleMember.setRoleNum(role.getRoleNum()); //角色唯一标识
							}
							// The employee name from the file is turned back into the employee's
							// id.
							OrgEmployee emp=orgEmployeeService.getEmpByName(orgRoleMember.getEmpNum());
							orgRoleMember.setEmpNum(emp.getEmpNum()); //人员唯一标识
							saveOrUpdate(orgRoleMember);
						}
					}
				}
				zin.closeEntry();
				zin.close();
		}
	}
	/**
	 * 按角色和人员查询是否已存在，存在则更新，否则新增
	 * @param orgRoleMember
	 */
	public void saveOrUpdate(OrgRoleMember orgRoleMember) {
		List<OrgRoleMember> members=gdao.queryHQL("from OrgRoleMember where roleNum=? and empNum=? ",
				orgRoleMember.getRoleNum(),orgRoleMember.getEmpNum());
		// When rows exist, only the first is updated, with every property except rmId taken from
		// the incoming object.
		if(members.isEmpty()){
			gdao.save(orgRoleMember);
		}else{
			OrgRoleMember update=members.get(0);
			BeanUtils.copyProperties(orgRoleMember, update, new String[]{"rmId"});
			gdao.update(update);
		}
		
	}
	
}
