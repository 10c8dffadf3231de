/*
 * Manages form permission entries, each linking a form and a right type to an employee, role or
 * department identified by rightObjectType and rightObjectId. shows pages the entries and fills
 * each one's display name from the matching organisation record. save parses a packed list of
 * objects and inserts only the entries that are not yet stored. saveHistoryDocSet applies a form's
 * entries to the existing documents of that form within one application, through
 * DatDocumentRightService.
 */
package com.taldelor.smartforms.service;

import com.taldelor.smartforms.entity.DatApplication;
import com.taldelor.smartforms.entity.DatDocument;
import com.taldelor.smartforms.entity.DetFormDefine;
import com.taldelor.smartforms.entity.DetFormRightSet;
import com.taldelor.smartforms.entity.OrgDepartment;
import com.taldelor.smartforms.entity.OrgEmployee;
import com.taldelor.smartforms.entity.OrgRole;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DetFormRightSetService extends BaseDataService{
	

	@Autowired
	private DatDocumentRightService datDocumentRightService;
	
	/**
	 * 显示操作权限
	 * 
	 * @param page
	 * @param rows
	 * @param rightType
	 * @param formId
	 * @return
	 */
	public Map<String, Object> shows(Integer page, Integer rows,
			String rightType, String formId) {
		// A DetFormDefine built with only its formId set serves purely as a query parameter for
		// the form.
		DetFormDefine detFormDefine = new DetFormDefine();
		detFormDefine.setFormId(formId);
		List<DetFormRightSet> detFormRightSets = new ArrayList<>();
		Long count = 0l;
		// The same query string is reused by the count below, so total reflects every matching
		// entry and rows holds only the requested page, newest update first.
		String hql = "from DetFormRightSet where detFormDefine=? and rightType= ? order by updateTime desc";
		detFormRightSets = gdao.findByPage(hql, page, rows, detFormDefine,
				rightType);
		// The name is resolved per row from its object type; an unknown type or a missing
		// employee, role or department leaves the name unset.
		for (DetFormRightSet detFormRightSet : detFormRightSets) {
			String type = detFormRightSet.getRightObjectType();
			String rightObjectId = detFormRightSet.getRightObjectId();
			if ("employee".equals(type)) {
				OrgEmployee orgEmployee = gdao.findById(OrgEmployee.class,
						rightObjectId);
				if (orgEmployee != null) {
					detFormRightSet.setRightObjectIdName(orgEmployee
							.getNickName());
				}
			} else if ("role".equals(type)) {
				OrgRole orgRole = gdao.findById(OrgRole.class, rightObjectId);
				if (orgRole != null) {
					detFormRightSet.setRightObjectIdName(orgRole.getRoleName());
				}
			} else if ("department".equals(type)) {
				OrgDepartment orgDepartment = gdao.findById(
						OrgDepartment.class, rightObjectId);
				if (orgDepartment != null) {
					detFormRightSet.setRightObjectIdName(orgDepartment
							.getDeptName());
				}
			}
		}
		count = gdao.count(hql, detFormDefine, rightType);
		Map<String, Object> results = new HashMap<>();
		results.put("total", count);
		results.put("rows", detFormRightSets);
		return results;
	}

	/**
	 * 保存添加的表单操作权限
	 * 
	 * @param rightType
	 * @param values
	 * @param formId
	 * @param rightPassOn
	 * @param rightObjectType
	 * @param employeeNum
	 */
	public void save(String rightType, String values, String formId,
			String rightPassOn, String rightObjectType, String employeeNum) {
		DetFormDefine detFormDefine = new DetFormDefine();
		detFormDefine.setFormId(formId);
		if (StringUtils.isNotBlank(values)) {
			// values holds entries of the form "name(id);". For example, "Ann(e01);Bob(e02);"
			// splits into "Ann(e01" and "Bob(e02", and splitting each on "(" gives the ids e01 and
			// e02.
			String[] defaultNameArray = values.split("\\);");
			Map<String, String> results = new HashMap<>();
			for (String tmp : defaultNameArray) {
				if (StringUtils.isNotBlank(tmp)) {
					String[] tmpArray = tmp.split("\\(");
					// Entries that do not split into exactly two parts on "(" are skipped.
					if (tmpArray.length == 2) {
						// An entry with the same form, right type, object id and object type
						// already stored is skipped, so repeated saves add no duplicates.
						String hql = "from DetFormRightSet where detFormDefine=? and rightType=? and rightObjectId=? and rightObjectType=?";
						List<DetFormRightSet> exist = gdao.queryHQL(hql,
								detFormDefine, rightType, tmpArray[1],
								rightObjectType);
						if (exist.isEmpty()) {
							DetFormRightSet detFormRightSet = new DetFormRightSet();
							detFormRightSet.setDetFormDefine(detFormDefine);
							detFormRightSet.setRightObjectId(tmpArray[1]);
							detFormRightSet
									.setRightObjectType(rightObjectType);
							detFormRightSet.setRightType(rightType);
							Timestamp ts = new Timestamp(new Date().getTime());
							detFormRightSet.setCreateTime(ts);
							detFormRightSet.setUpdateTime(ts);
							detFormRightSet.setCreator(employeeNum);
							detFormRightSet.setUpdateBy(employeeNum);
							detFormRightSet.setRightPassOn(rightPassOn);
							// Keys are the prefix "form_right:" followed by a random UUID.
							detFormRightSet.setRightSetId("form_right:"
									+ UUID.randomUUID().toString());
							gdao.save(detFormRightSet);
						}
					}
				}
			}
		}
	}

	/**
	 * Removes each entry by key; keys with no stored entry are skipped.
	 */
	public void deleteDetFormRightSet(List<String> rightSetIds) {
		for (String rightSetId : rightSetIds) {
			DetFormRightSet detFormRightSet = gdao.findById(
					DetFormRightSet.class, rightSetId);
			if (detFormRightSet != null) {
				gdao.delete(detFormRightSet);
			}
		}
	}

	/**
	 * Unpaged form of the query in shows, returning every entry of the given form and right type.
	 */
	public List<DetFormRightSet> getAllRightSet(DetFormDefine detFormDefine,
			String rightType) {
		List<DetFormRightSet> detFormRightSets = new ArrayList<>();
		String hql = "from DetFormRightSet where detFormDefine=? and rightType= ? order by updateTime desc";
		detFormRightSets = gdao.queryHQL(hql, detFormDefine, rightType);
		return detFormRightSets;
	}

	/**
	 * Does nothing when formId matches no form. Documents are matched by the form's name together
	 * with the application looked up from appId, and every document receives every stored entry of
	 * the given right type, with creator passed through.
	 */
	public void saveHistoryDocSet(String appId, String formId,
			String rightType, String creator) {
		DetFormDefine detFormDefine = gdao.findById(DetFormDefine.class, formId);
		if (detFormDefine != null) {
			List<DetFormRightSet> detFormRightSets = getAllRightSet(
					detFormDefine, rightType);
			String formName = detFormDefine.getFormName();
			DatApplication datApp = gdao.findById(DatApplication.class, appId);
			int page = 1;
			String hql = "from DatDocument where formName=? and datApplication=?";
			// Documents are read in pages of 100 until a page comes back short. For example, 250
			// documents give pages of 100, 100 and 50, and the loop stops after the third; exactly
			// 200 documents need a third, empty page before it stops.
			while (true) {
				List<DatDocument> datDocuments = gdao.findByPage(hql, page, 100,
						formName, datApp);
				page++;
				for (DatDocument datDocument : datDocuments) {
					String documentId = datDocument.getDocumentId();
					for (DetFormRightSet detFormRightSet : detFormRightSets) {
						String rightObjectType = detFormRightSet
								.getRightObjectType();
						String rightObjectId = detFormRightSet
								.getRightObjectId();
						datDocumentRightService.save(creator, documentId,
								rightObjectId, rightObjectType, rightType, null);
					}
				}
				if (datDocuments.size() < 100) {
					break;
				}
			}
		}
	}

}
