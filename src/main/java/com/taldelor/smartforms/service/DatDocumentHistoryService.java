/*
 * Keeps snapshots of a document's data and lets a caller list them or roll back to one. save
 * copies the current documentData of the document loaded through datDocumentService into a new
 * history row. getHisByDocId reads those rows newest first, and getHistory turns them into string
 * maps for display. updateRecover snapshots the current data through save, then overwrites the
 * document with the chosen snapshot, so a rollback can itself be undone.
 */
package com.taldelor.smartforms.service;

import com.taldelor.smartforms.entity.DatDocument;
import com.taldelor.smartforms.entity.DatDocumentHistory;
import com.taldelor.smartforms.entity.OrgEmployee;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 单据历史
 */
@Service
public class DatDocumentHistoryService extends BaseDataService {
	/** 日志类 */
	private static final Logger LOG = LoggerFactory.getLogger(DatDocumentHistoryService.class);
	
	@Autowired
	private DatDocumentService datDocumentService;
	
	@Autowired
	private OrgEmployeeService orgEmployeeService;
	/**
	 * 保存历史记录
	 * @param documentId
	 * @param creator
	 */
	public void save(String documentId,String creator) {
		// If no document has this id, nothing is saved and no error is raised.
		DatDocument datDocument = datDocumentService.load(documentId);
		if(datDocument!=null) {
			DatDocumentHistory datDocumentHis = new DatDocumentHistory();
			datDocumentHis.setHistId(new StringBuilder("hisdocid:").append(UUID.randomUUID().toString()).toString());
			datDocumentHis.setDocumentData(datDocument.getDocumentData());
			datDocumentHis.setCreator(creator);
			datDocumentHis.setCreateTime(new Timestamp((new Date()).getTime()));
			datDocumentHis.setDocumentId(documentId);
			gdao.save(datDocumentHis);
		}
	}
	/**
	 * 根据单据ID获取历史记录
	 * @param documentId
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public List<DatDocumentHistory> getHisByDocId(String documentId) {
		// Descending createTime puts the newest snapshot first, and getHistory keeps that order.
		List<DatDocumentHistory> datDocumentHis = gdao.queryHQL("from DatDocumentHistory where documentId=? order by createTime desc", documentId);
		return datDocumentHis;
	}
	/**
	 * 获取历史记录
	 * 
	 * @param documentId - 单据ID
	 * @return
	 */
	public List<Map<String,String>> getHistory(String documentId){
		List<Map<String,String>> history = new ArrayList<Map<String,String>>();
		List<DatDocumentHistory> DatDocumentHistorys = this.getHisByDocId(documentId);
		for (DatDocumentHistory datDocumentHistory : DatDocumentHistorys) {
			Map<String, String> tmp = new HashMap<String, String>();
			tmp.put("histId", datDocumentHistory.getHistId());
			OrgEmployee employee = this.orgEmployeeService.getUser(datDocumentHistory.getCreator());
			// A creator id with no matching employee shows as an empty string rather than null.
			tmp.put("creator", employee==null?"":employee.getNickName());
			String format = "yyyy-MM-dd HH:mm:ss";
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			// The time is formatted in the default time zone as year-month-day hour:minute:second
			// on a 24-hour clock.
			tmp.put("createTime",sdf.format(datDocumentHistory.getCreateTime()));
			history.add(tmp);
		}
		return history;
	}
	
	/**
	 * 更新回滚
	 * @param histId
	 * @param updateBy
	 */
	public void updateRecover(String histId,String updateBy) {
		DatDocumentHistory datDocumentHistory = gdao.findById(DatDocumentHistory.class, histId);
		if(datDocumentHistory!=null) {
			// Saving before overwriting keeps the data being replaced as a new history row;
			// swapping the two steps would record the restored data instead.
			this.save(datDocumentHistory.getDocumentId(), updateBy);
			DatDocument datDocument = datDocumentService.load(datDocumentHistory.getDocumentId());
			if(datDocument!=null) {
				datDocument.setDocumentData(datDocumentHistory.getDocumentData());
				datDocument.setUpdateBy(updateBy);
				// Only documentData, updateBy and updateTime change; other fields stay as loaded.
				datDocument.setUpdateTime(new Timestamp((new Date()).getTime()));
				gdao.update(datDocument);
			}
		}
	}
}
