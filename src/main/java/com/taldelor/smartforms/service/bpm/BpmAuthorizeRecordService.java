/*
 * Records delegations of approval authority and pages through them. `create` copies the
 * authorizer, licensee, rule id and rule name from a rule onto a new record, ties it to a
 * document, activity, instance and task, and stamps it with the current time. `findByPage` builds
 * an HQL query that joins these records to `DatDocument`, then fills the display names from
 * `OrgEmployee`. `getAuthorizeRecord` looks up the records that match a document, a licensee and
 * an activity together.
 */
package com.taldelor.smartforms.service.bpm;

import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.entity.bpm.BpmAuthorizationRule;
import com.taldelor.smartforms.entity.bpm.BpmAuthorizeRecord;
import com.taldelor.smartforms.service.BaseDataService;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * 
 *  Project name:smartforms<br>
 *  Package name:com.taldelor.smartforms.service.bpm<br> 
 */
@Service
public class BpmAuthorizeRecordService extends BaseDataService{

	/**
	 * 授权创建授权记录
	 * @param wfAuthorizationRule
	 * @param datApplicationId
	 * @param documentId
	 */
	public void create(BpmAuthorizationRule wfAuthorizationRule,String datApplicationId,String documentId,
			String activityBpdId,String instanceId,String taskId){
		BpmAuthorizeRecord  wfAuthorizeRecord =new BpmAuthorizeRecord();
		wfAuthorizeRecord.setAppId(datApplicationId);
		wfAuthorizeRecord.setDocumentId(documentId);
		wfAuthorizeRecord.setAuthorizationRuleId(wfAuthorizationRule.getAuthorizationRuleId());
		wfAuthorizeRecord.setRuleName(wfAuthorizationRule.getRuleName());
		wfAuthorizeRecord.setAuthorizer(wfAuthorizationRule.getAuthorizer());
		wfAuthorizeRecord.setEffectTime(new Timestamp(System.currentTimeMillis()));
		wfAuthorizeRecord.setLicensedTo(wfAuthorizationRule.getLicensedTo());
		// The id is a fixed prefix plus a random UUID, so each call inserts a new row; an existing
		// record for the same task is never looked up or reused.
		wfAuthorizeRecord.setRecordId("authorize_record:"+UUID.randomUUID().toString());
		wfAuthorizeRecord.setCreateTime(new Timestamp(System.currentTimeMillis()));
		wfAuthorizeRecord.setUpdateTime(new Timestamp(System.currentTimeMillis()));
		wfAuthorizeRecord.setActivityBpdId(activityBpdId);
		wfAuthorizeRecord.setInstanceId(instanceId);
		wfAuthorizeRecord.setTaskId(taskId);
		// Every new record starts with rollBack set to "on".
		wfAuthorizeRecord.setRollBack("on");
		gdao.save(wfAuthorizeRecord);
	}

	/**
	 * 分页查询授权记录
	 * @param nowPage
	 * @param pageSize
	 * @param ruleName
	 * @param creator
	 * @return
	 * @throws Exception
	 */
	public Map<String, Object> findByPage(int nowPage,int pageSize,String ruleName,String creator,boolean commission,String formName)throws Exception{
		// The join condition comes first so that each later filter can be appended with " and".
		// Single quotes in values are doubled before concatenation, so O'Neil becomes 'O''Neil'
		// inside the literal.
		String queryHql=" from BpmAuthorizeRecord r,  DatDocument d where  d.documentId=r.documentId ";
		if(StringUtils.isNotBlank(formName)) {
			queryHql+=" and d.formName='"+StringUtils.replace(formName, "'", "''")+"'  ";
		}
		// When commission is true, the query finds records delegated to creator as licensee.
		// Otherwise it finds records that creator authorized.
		if(commission) {
			queryHql+=" and r.licensedTo='"+StringUtils.replace(creator, "'", "''")+"' ";
		}else {
			queryHql+=" and r.authorizer='"+StringUtils.replace(creator, "'", "''")+"' ";
		}
		
		Long totalNum=0L;
		if(StringUtils.isNotBlank(ruleName)){
			queryHql+="  and r.ruleName like '%"+StringUtils.replace(ruleName, "'", "''")+"%'";
		}
		
		
		System.out.println(queryHql);
		// The page query prepends "select r" so that only record entities come back, newest update
		// first. `count` reuses the same from/where text, so the total matches the filtered rows.
		List<BpmAuthorizeRecord> datas=gdao.findByPage("select r "+queryHql+" order by r.updateTime desc", nowPage, pageSize);
		totalNum=gdao.count(queryHql);
		
		for(BpmAuthorizeRecord wfAuthorizationRule:datas){
			// One lookup runs per row; authorizerName stays unset when no employee matches.
			OrgEmployee authorizer=gdao.findById(OrgEmployee.class, wfAuthorizationRule.getAuthorizer());
			if(authorizer!=null){
				wfAuthorizationRule.setAuthorizerName(authorizer.getNickName());
			}
		}
		
		// Licensee names are resolved the same way, and blank licensee ids skip the lookup.
		for(BpmAuthorizeRecord data:datas) {
			String emmNum = data.getLicensedTo();
			if(StringUtils.isNotBlank(emmNum)) {
				OrgEmployee employee = gdao.findById(OrgEmployee.class, emmNum);
				if(employee!=null) {
					data.setLicensedToName(employee.getNickName());
				}
			}
			
		}
		
		Map<String, Object> map=new HashMap<String,Object>();
		map.put("total", totalNum);
		map.put("rows", datas);
		return map;
	}

	/**
	 * 获取授权记录。
	 * @param documentId
	 * @param licenceTo 第三方审批人
	 * @param nodeId 节点id
	 * @return
	 */
	public List<BpmAuthorizeRecord> getAuthorizeRecord(String documentId,String licenceTo,String nodeId) {
		// The positional parameters bind in order; nodeId is matched against activityBpdId.
		String hql="from BpmAuthorizeRecord where documentId=? and licensedTo=? and activityBpdId=?";
		List<BpmAuthorizeRecord> records=gdao.queryHQL(hql, documentId,licenceTo,nodeId);
		return records;
	}
}
