/*
 * Stores, versions, lists and deletes document attachment records through the inherited gdao, and
 * turns each stored relative path into a full path under the configured upload directory. save
 * numbers a new record from the highest version already stored for the same file name and
 * document. saveById inserts or overwrites by id. The read methods fill in creator and updater
 * nicknames through OrgEmployeeService. getFilepath is shared by the delete, download and lookup
 * paths, so changes to it reach all three.
 */
package com.taldelor.smartforms.service;

import com.taldelor.smartforms.entity.DatDocAttachment;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.utils.FileUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 附件业务层
 */

@Service
public class DatDocAttachmentService extends BaseDataService {
	
	@Autowired
	private OrgEmployeeService orgEmployeeService;
	/** 系统配置业务层 **/
	@Autowired
	private SysConfigurationService sysConfigurationService;
	
	/**
	 * 新增方法
	 * @param datDocAttachment
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public DatDocAttachment save(DatDocAttachment datDocAttachment) {
//		1. 获取UUID
		String attachId = new StringBuilder("attachId:").append(UUID.randomUUID().toString()).toString();
		// The id is "attachId:" plus a random UUID, so each call makes a new record even for a
		// file name that already exists.
		datDocAttachment.setAttachmentId(attachId);
//		判断版本
		List<DatDocAttachment> datDocAttachments = null;
		// A blank folder leaves the folder out of the filter, so versions are then counted across
		// every folder of the document.
		if(StringUtils.isNotBlank(datDocAttachment.getAttachmentFolder())){
			datDocAttachments = gdao.queryHQL("from DatDocAttachment where  fileName=? and documentId=? and attachmentFolder=? order by attachmentVersion desc",datDocAttachment.getFileName(),datDocAttachment.getDocumentId(),datDocAttachment.getAttachmentFolder());
		}else{
			datDocAttachments = gdao.queryHQL("from DatDocAttachment where  fileName=? and documentId=? order by attachmentVersion desc",datDocAttachment.getFileName(),datDocAttachment.getDocumentId());
		}
		if(!datDocAttachments.isEmpty()){
			// Every row is scanned rather than taking the first one, and blank versions are
			// skipped. Stored versions "1" and "3" give "4". A version that is not an integer
			// makes Integer.parseInt throw.
			int maxVersion = 0;
			for (DatDocAttachment item : datDocAttachments) {
				String attachmentVersion = item.getAttachmentVersion();
				if(StringUtils.isNotBlank(attachmentVersion)){
					maxVersion = Math.max(maxVersion, Integer.parseInt(attachmentVersion));
				}
			}
			datDocAttachment.setAttachmentVersion(new StringBuilder().append(maxVersion + 1).toString());
		}else{
			datDocAttachment.setAttachmentVersion("1");
		}
//		执行新增操作
		gdao.save(datDocAttachment);
		return datDocAttachment;
		
	}

	/**
	 * 按附件ID保存，已存在则更新
	 * @param datDocAttachment
	 * @return
	 */
	public synchronized DatDocAttachment saveById(DatDocAttachment datDocAttachment)
	{
		DatDocAttachment tmp = gdao.findById(DatDocAttachment.class, datDocAttachment.getAttachmentId());
		// An unknown id inserts the argument as it is. A known id copies every property of the
		// argument onto the loaded row and updates that row.
		if (tmp == null)
		{
			gdao.save(datDocAttachment);
		}
		else
		{
			BeanUtils.copyProperties(datDocAttachment, tmp);
			gdao.update(tmp);
		}
		// The argument is returned, not the loaded row.
		return datDocAttachment;
	}
	
	/**
	 * 拼装路径
	 * 
	 * @param path
	 * @return
	 */
	public String getFilepath(String path)
	{
		String fileSeparator = System.getProperties().getProperty("file.separator");
		// Only a path that lacks the platform separator is rewritten. Backslashes become the
		// separator; otherwise forward slashes become backslashes. On Windows, "docs/a.pdf"
		// becomes "docs\a.pdf".
		if (path.indexOf(fileSeparator) < 0)
		{
			if (path.indexOf("\\") >= 0)
			{
				path = path.replace("\\", fileSeparator);
			}
			else
			{
				path = path.replaceAll("/", "\\\\");
			}

		}
		Map<String, Object> config = sysConfigurationService.getSysConfiguration("syscfg");
		String basePath = new StringBuilder().append(config.get("uploadFileDir")).toString();
		// The base directory and the path are joined with no separator added, so one of them must
		// supply it. A missing config key makes the base the text "null".
		return new StringBuilder(basePath).append(path).toString();
	}
	
	/**
	 * 删除附件
	 * @param attachmentId   删除附件ID
	 * @throws Exception 
	 */
	public void deleteAttachment(String attachmentId) throws Exception{
		
		DatDocAttachment datDocAttachment = gdao.findById(DatDocAttachment.class,attachmentId);
		if(datDocAttachment!=null){
			// The file is deleted before the row. An unknown id does nothing.
			FileUtil.deleteFile(getFilepath(datDocAttachment.getFilePath()));
			this.gdao.delete(datDocAttachment);
		}
		
	}
	
	/**
	 * 获取下载附件信息方法
	 * @param docUid  -- 相关文档ID
	 * @param folder 附件位置
	 * @return
	 */
	
	public List<DatDocAttachment> getDownloadAttachment(String docUid, String folder){
//		1. 获取当前用户编号
		Session session = SecurityUtils.getSubject().getSession();
		String empNum = (String)session.getAttribute("_currUserNum");
		
		String hql = "from DatDocAttachment where documentId=? ";
		List<String> params = new ArrayList<String>();
		params.add(docUid);
//		判断附件位置
		if(StringUtils.isNotBlank(folder)&&!folder.equals("''")){
			hql+=" and attachmentFolder=? "; 
			params.add(folder);
		}
		List<DatDocAttachment> datDocAttachments = gdao.queryHQLByList(hql+"  order by updateTime desc", params);
		for (DatDocAttachment datDocAttachment : datDocAttachments) {
			// Each row is detached from the Hibernate session, so the display values and full path
			// set below are not written back to the stored row.
			gdao.getSession().evict(datDocAttachment);
			OrgEmployee creator = this.orgEmployeeService.getUser(datDocAttachment.getCreator());
			if(creator != null) datDocAttachment.setCreatorName(creator.getNickName());
			OrgEmployee updateBy = this.orgEmployeeService.getUser(datDocAttachment.getUpdateBy());
			if(updateBy != null) datDocAttachment.setUpdateByName(updateBy.getNickName());
			// Only the creator gets the attachment id in delDisplay. Everyone else gets "--".
			if(empNum.equals(datDocAttachment.getCreator())) {
				datDocAttachment.setDelDisplay(datDocAttachment.getAttachmentId());
			}else {
				datDocAttachment.setDelDisplay("--");
			}
			
			datDocAttachment.setFilePath(this.getFilepath(datDocAttachment.getFilePath()));
			
			Long size = datDocAttachment.getFileSize();
			if(size == null) size = 0l;
			double fileSize = (double) size;
			// Bytes are divided by 1024 twice and rounded half-up to three decimals. For example,
			// 1572864 bytes gives "1.5M", and a null size gives "0.0M".
			double tmp = (double) (fileSize/1024);
			tmp = (double) (tmp/1024);
			BigDecimal bd = new BigDecimal(tmp);
			tmp = bd.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
			
			datDocAttachment.setFileSizeView(new StringBuilder().append(tmp).append("M").toString() );
		}
		return datDocAttachments;
		
	}
	/**
	 * 根据附件ID获取附件对象
	 * @param attachmentId
	 * @return
	 * @throws Exception 
	 */
	public DatDocAttachment getAttachmentById(String attachmentId) throws Exception{
		
		DatDocAttachment datDocAttachment = gdao.findById(DatDocAttachment.class, attachmentId);
		if(datDocAttachment!=null){
			// Unlike getNotSetFileById, this returns the full path under the upload directory.
			datDocAttachment.setFilePath(this.getFilepath(datDocAttachment.getFilePath()));
			return datDocAttachment;
		}
		throw new Exception("附件信息不存在");
	}

	/**
	 * 不设置附件路径
	 * @param attachmentId
	 * @return
	 * @throws Exception 
	 */
	public DatDocAttachment getNotSetFileById(String attachmentId) throws Exception{
		
		DatDocAttachment datDocAttachment = gdao.findById(DatDocAttachment.class, attachmentId);
		if(datDocAttachment==null){
			throw new Exception("附件信息不存在");
		}
		return datDocAttachment;
	}

	/**根据单据Id获取跟当前单据关联的附件信息
	 * @param documentId  单据Id
	 * @return  List<DatDocAttachment>
	 */
	public List<DatDocAttachment> getAttachmentByDocumentId(String documentId) {
		String hql = "from DatDocAttachment where documentId=? ";
		List<DatDocAttachment> datDocAttachments = gdao.queryHQL(hql,documentId);
		for (DatDocAttachment datDocAttachment : datDocAttachments) {
			String updateById = datDocAttachment.getUpdateBy();
			String creatorId = datDocAttachment.getCreator();
			// A null user id leaves the name unset. An id with no matching employee gives an empty
			// name. Paths here stay as stored.
			if(creatorId!=null){
				OrgEmployee creator = this.orgEmployeeService.getUser(creatorId);
				datDocAttachment.setCreatorName(creator==null?"":creator.getNickName());
			}
			if(updateById!=null){
				OrgEmployee updateBy = this.orgEmployeeService.getUser(updateById);
				datDocAttachment.setUpdateByName(updateBy==null?"":updateBy.getNickName());
			}
		}
		return datDocAttachments;
	}
}
