/*
 * Keeps records of documents removed from the application store and passes each read and write to
 * DatDeletedDocumentDao. The service adds only warnings when a lookup finds nothing, plus the
 * deletion timestamp set on create.
 */
package com.taldelor.smartforms.service;

import com.taldelor.smartforms.dao.DatDeletedDocumentDao;
import com.taldelor.smartforms.entity.DatDeletedDocument;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 应用库已删除文档，报表服务
 */
@Service
public class DatDeletedDocumentService extends BaseDataService {
	private static final Logger LOG = LoggerFactory.getLogger(DatDeletedDocumentService.class);

	@Autowired
	private DatDeletedDocumentDao datDeletedDocumentDao;

	/**
	 * 根据应用ID返回该应用所有已删除文档
	 * 
	 * @param datAppId
	 *            应用ID
	 * @return List<DatDeletedDocument>
	 */
	public List<DatDeletedDocument> getAllDocumentByAppId(String datAppId) {
		// An empty result is logged as a warning and the DAO's list is still returned as is.
		List<DatDeletedDocument> docList = datDeletedDocumentDao.getAllDocumentByAppId(datAppId);
		if (docList.isEmpty())
			LOG.warn("在应用库中没有已删除文档！");

		return docList;
	}
	
	/**
	 * 根据表单名称返回该表单所有已删除文档
	 * 
	 * @param formName
	 *            表单名称
	 * @return List<DatDeletedDocument>
	 */
	public List<DatDeletedDocument> getAllDocumentByFormName(String formName) {
		List<DatDeletedDocument> docList = datDeletedDocumentDao.getAllDocumentByFormName(formName);
		if (docList.isEmpty())
			LOG.warn("在应用库中没有已删除文档！");

		return docList;
	}

	/**
	 * 加载文档对象
	 * 
	 * @param documentId
	 *            文档id
	 * @return DatDeletedDocument 文档对象
	 */
	public DatDeletedDocument load(String documentId) {
		// Returns null after the warning when no document matches.
		DatDeletedDocument doc = datDeletedDocumentDao.load(documentId);
		if (doc == null) {
			LOG.warn("找不到文档对象！");
		}
		return doc;
	}

	/*
	 * 已删除文档添加到已删除文档对象表里 无返回值
	 */
	public void create(DatDeletedDocument deldoc) {
		// deleteTime is set here and overwrites any value already on the passed object.
		Timestamp tsnow = new Timestamp(new Date().getTime());
		deldoc.setDeleteTime(tsnow);
		datDeletedDocumentDao.create(deldoc);
	}

	public void update(DatDeletedDocument doc) {
		// The DAO reports whether a record was updated; false is only logged, not raised.
		boolean isupd = datDeletedDocumentDao.update(doc);
		if (!isupd)
			LOG.warn("找不到文档对象，无法更新！");
	}
	
	/** 
	  * 删除文档
	  * @param documentIds void
	  */
	public void deleteDocument(String[] documentIds){
		// The whole ID array is passed to the DAO in one call.
		datDeletedDocumentDao.deleteDocument(documentIds);
	}

}
