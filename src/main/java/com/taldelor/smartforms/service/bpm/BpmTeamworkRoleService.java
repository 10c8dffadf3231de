/*
 * Loads, creates and updates Teamwork group role records. createTwRole stores the member list as
 * JSON array text and stamps creator and updater from the Shiro session attribute "_currUserNum".
 * updateTwRole reads the stored record through load and overwrites it from the caller's object,
 * keeping the original creation fields.
 */
package com.taldelor.smartforms.service.bpm;

import com.taldelor.smartforms.entity.bpm.BpmTeamworkRole;
import com.taldelor.smartforms.service.BaseDataService;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

/**
 * Teamwork群组角色Service
 */
@Service
public class BpmTeamworkRoleService extends BaseDataService {
	
    private static final Logger LOG = LoggerFactory.getLogger(BpmTeamworkRoleService.class);
	
	/**
	 * 根据ID查找群组角色
	 * @param twroleId
	 * @return
	 */
	public BpmTeamworkRole load(String twroleId) {
		
		BpmTeamworkRole twrole=null;
		
		// A blank ID returns null without querying or logging; a non-blank ID that is not found
		// returns null and logs a warning.
		if(StringUtils.isNotBlank(twroleId)) {
			
			twrole= gdao.findById(BpmTeamworkRole.class, twroleId);
			
			if(twrole==null) {
				LOG.warn("没有找到Teamwork群组角色！twroleId="+twroleId);
			}

		}
		
		return twrole;
	}	

	/**
	 * 创建一个Teamwork群组角色的记录
	 * @param roleName
	 * @param members
	 * @param exchRecId
	 * @return
	 */
	public String createTwRole(String roleName,List<String> members,String exchRecId) {
		
		String twroleid="twroleid:"+UUID.randomUUID().toString();
		
		Session session=SecurityUtils.getSubject().getSession();
		String currUserNum=(String) session.getAttribute("_currUserNum");
		
		Timestamp tsnow=new Timestamp(new Date().getTime());
		
		BpmTeamworkRole twrole=new BpmTeamworkRole();
		twrole.setTwRoleId(twroleid);
		twrole.setRoleName(roleName);
		// The list becomes JSON array text, so members a and b are stored as ["a","b"] and an
		// empty list gives [].
		JSONArray jayMembers=new JSONArray(members);
		twrole.setMembers(jayMembers.toString());//把members进行json格式化
		twrole.setCreator(currUserNum);
		twrole.setCreateTime(tsnow);
		twrole.setUpdateBy(currUserNum);
		twrole.setUpdateTime(tsnow);
		twrole.setExchangeRecordId(exchRecId);
		
		gdao.save(twrole);
		
		return twroleid;
		
	}

	/**
	 * 更新一个Teamwork群组角色的记录
	 * @param updRole
	 * @return
	 */
	public boolean updateTwRole(BpmTeamworkRole updRole) {
		
		boolean result=false;
		
		Session session=SecurityUtils.getSubject().getSession();
		String currUserNum=(String) session.getAttribute("_currUserNum");
		
		Timestamp tsnow=new Timestamp(System.currentTimeMillis());
		
		BpmTeamworkRole dbtwrole=this.load(updRole.getTwRoleId());
		
		if(dbtwrole!=null) {
			
			// Every property except creator and createTime is copied, nulls included, so any field
			// left null in updRole clears the stored value. updateBy and updateTime are then
			// overwritten with the session user and the current time.
			BeanUtils.copyProperties(updRole, dbtwrole
					, new String[] {"creator","createTime"});
			dbtwrole.setUpdateBy(currUserNum);
			dbtwrole.setUpdateTime(tsnow);
			gdao.update(dbtwrole);
			
			result=true;
		}
		
		// Returns false, having changed nothing, when no record matches the ID in updRole.
		return result;
		
	}
	
}
