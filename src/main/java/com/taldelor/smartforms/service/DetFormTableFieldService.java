/*
 * Stores the column configuration of a form's document list, keyed by formId. The two query
 * methods return false or an empty list for a blank argument without touching the database.
 * saveTableFields replaces a form's whole column set with the supplied one.
 */
package com.taldelor.smartforms.service;

import com.taldelor.smartforms.entity.DetFormTableField;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/** 
 * 单据列表列配置
*/
@Service
public class DetFormTableFieldService extends BaseDataService{

	/** 
	 * 是否存在指定列配置
	* @param formId
	* @param fieldName
	* @return
	*/
	public boolean existsField(String formId,String fieldName)
	{
		// Returns true when at least one stored column matches both formId and fieldName.
		boolean result=false;
		if(StringUtils.isNotBlank(formId) && StringUtils.isNotBlank(fieldName))
		{
			String hql = "from DetFormTableField where formId=? and fieldName=?";
			List<DetFormTableField> fields=gdao.queryHQL(hql, formId,fieldName);
			result=!fields.isEmpty();
		}
		return result;
	}
	
	/** 
	 * 查询某个表单的所有配置列
	* @param formId
	* @return
	*/
	public List<DetFormTableField> listAll(String formId)
	{
		List<DetFormTableField> fieldList=new ArrayList<>();
		if(StringUtils.isNotBlank(formId))
		{
			String hql = "from DetFormTableField where formId=?";
			fieldList=gdao.queryHQL(hql, formId);
		}
		return fieldList;
	}
	
	/** 
	 * 
	 * 保存列表配置
	 * @param formId
	 * @param saveList
	 * @return
	 */
	public List<DetFormTableField> saveTableFields(String formId,List<DetFormTableField> saveList)
	{
		List<DetFormTableField> resultFields=new ArrayList<>();
		// A null or empty saveList returns an empty list and leaves the stored columns unchanged,
		// so this method cannot clear a form's configuration.
		if(!CollectionUtils.isEmpty(saveList))
		{
			Timestamp tsnow=new Timestamp(System.currentTimeMillis());
			String hql = "from DetFormTableField where formId=?";
			// Every stored column of the form is deleted before inserting, so the saved set is
			// exactly saveList, not a merge.
			List<DetFormTableField> dbfields=gdao.queryHQL(hql, formId);
			if(!dbfields.isEmpty()){
				gdao.delete(dbfields);
			}
			for(DetFormTableField tabfield:saveList)
			{
				String fieldId="tabfieldid:"+UUID.randomUUID().toString();
				tabfield.setFieldId(fieldId);
				tabfield.setCreateTime(tsnow);
				tabfield.setUpdateTime(tsnow);
				gdao.save(tabfield);
				DetFormTableField resultObj=new DetFormTableField();
				// The returned list holds copies made after saving, so they carry the generated
				// keys and timestamps.
				BeanUtils.copyProperties(tabfield, resultObj);
				resultFields.add(resultObj);
			}
		}
		return resultFields;
	}

}
