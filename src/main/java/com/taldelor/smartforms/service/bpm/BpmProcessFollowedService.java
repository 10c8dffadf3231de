/*
 * Stores and pages process-following records through the shared gdao, and uses the injected DAO
 * only for batch deletion. create assigns the ID and both timestamps. update merges the caller's
 * values into the stored row but keeps its creation fields.
 */
package com.taldelor.smartforms.service.bpm;

import com.taldelor.smartforms.dao.bpm.BpmProcessFollowedDao;
import com.taldelor.smartforms.entity.bpm.BpmProcessFollowed;
import com.taldelor.smartforms.service.BaseDataService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 流程从属关系Service类
 *
 */
@Service
public class BpmProcessFollowedService extends BaseDataService {

	private static final	Logger	LOG	= LoggerFactory.getLogger(BpmProcessFollowedService.class);
	
	@Autowired
	private BpmProcessFollowedDao dpmProcessFollowedDao;
	
	/**
	 * 分页查询流程从属关系
	 * 
	 * @param page
	 * @param rows
	 * @return
	 */
	public List<BpmProcessFollowed> listByPage(int page, int rows) {
		// Newest updateTime comes first, and update() refreshes that field, so an edited record
		// moves back to the first page.
		String hql	= "from BpmProcessFollowed order by updateTime desc";
		
		List<BpmProcessFollowed> followList	= this.gdao.findByPage(hql, page, rows);
		return followList;
	}
	
	/**
	 * 根据ID加载
	 * 
	 * @param followId
	 * @return
	 */
	public BpmProcessFollowed load(String followId) {
		return this.gdao.findById(BpmProcessFollowed.class, followId);
	}
	
	/**
	 * 新建
	 * 
	 * @param procFollowed
	 * @return
	 */
	public String create(BpmProcessFollowed procFollowed) {
		// Any followId already on the input is overwritten by this prefixed random UUID, which is
		// also returned to the caller.
		String uid	= "procfollow:" + UUID.randomUUID().toString();
		procFollowed.setFollowId(uid);
		
		// One Timestamp is used for both fields, so a new record starts with createTime equal to
		// updateTime.
		Timestamp	tsnow	= new Timestamp(System.currentTimeMillis());
		procFollowed.setCreateTime(tsnow);
		procFollowed.setUpdateTime(tsnow);
		
		this.gdao.save(procFollowed);
		return uid;
	}
	
	/**
	 * 更新
	 * 
	 * @param procFollowed
	 * @return
	 */
	public boolean update(BpmProcessFollowed procFollowed) {
		boolean	result	= false;
		
		BpmProcessFollowed	dbProcFollow	= this.gdao.findById(BpmProcessFollowed.class, procFollowed.getFollowId());
		if (dbProcFollow != null) {
			// All other properties are copied, nulls included, so a partly filled input clears the
			// fields it leaves out; the copied updateTime is replaced just below.
			BeanUtils.copyProperties(procFollowed, dbProcFollow, 
					new String[] {"createTime", "creator"});

			Timestamp	tsnow	= new Timestamp(System.currentTimeMillis());
			dbProcFollow.setUpdateTime(tsnow);
			
			this.gdao.update(dbProcFollow);
			result	= true;
		} else {
			LOG.warn("找不到流程从属关系！followId=" + procFollowed.getFollowId());
		}
		
		return result;
	}
	
	/**
	 * 删除
	 * 
	 * @param followIds
	 * @return
	 */
	public int delete(String[] followIds) {
		List<String>	idList	= new ArrayList<String>();
		
		// Blank or null entries are dropped, so {"a", "", null} deletes only "a".
		for (String id : followIds)
			if (StringUtils.isNotBlank(id))
				idList.add(id);
		
		return this.dpmProcessFollowedDao.delete(idList);
	}
}
