/*
 * Manages form field records and keeps a per-form database table in step with them. Fields can be
 * listed by form id or by application id plus form name, loaded one at a time, and created,
 * updated or deleted; names are checked for duplicates and defaults are filled in. create and
 * update save the field and then call createFormTable, which adds a table and column for forms
 * whose aloneForm is "y". delete calls deleteFormColumn for each field before the batch delete.
 * Separately, checkFieldsLimit and cutoffFieldsData check and trim incoming JSON values against
 * per-field length limits worked out by calcFormFieldLength.
 */
package com.taldelor.smartforms.service;

import com.taldelor.smartforms.dao.DetFormFieldDao;
import com.taldelor.smartforms.entity.DatApplication;
import com.taldelor.smartforms.entity.DetFormDefine;
import com.taldelor.smartforms.entity.DetFormField;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class DetFormFieldService extends BaseDataService{
	@Autowired
	private DetFormFieldDao detFormFieldDao;
	
	@Autowired
	private DetFormDefineService detFormDefineService;
	
	private final static Logger LOG = LoggerFactory.getLogger(DetFormFieldService.class);

	public long countAll(String formId)
	{
		// The dao counts by form object, so the id is wrapped in a fresh DetFormDefine that
		// carries only formId.
		DetFormDefine form = new DetFormDefine();
		form.setFormId(formId);
		long ttlcount = detFormFieldDao.countAll(form);		
		return ttlcount;
	}
	
	public List<DetFormField> listAll(String formId)
	{
		List<DetFormField> fields = new ArrayList<DetFormField>();
		// A blank id returns an empty mutable list without querying the dao.
		if (StringUtils.isBlank(formId))
		{
			return fields;
		}
		fields = detFormFieldDao.getAllFieldByForm(formId);

		if (fields.isEmpty()) {
			LOG.warn("没有找到表单字段！");
			return fields;
		}
		// Each field's form gets a new DatApplication filled by a shallow property copy, so the
		// returned fields point to that copy rather than to the instance the dao loaded.
		for (DetFormField fid : fields) {
			DatApplication datapp = new DatApplication();
			BeanUtils.copyProperties(fid.getDetFormDefine().getDatApplication(), datapp);
			fid.getDetFormDefine().setDatApplication(datapp);
		}
		return fields;
	}
	
	public List<DetFormField> listAll(String appId, String formName)
	{
		List<DetFormField> fields = new ArrayList<DetFormField>();
		if (StringUtils.isBlank(appId) || StringUtils.isBlank(formName)) {
			return fields;
		}
		DetFormDefine formdef = detFormDefineService.loadByName(appId, formName);
		if (formdef == null) {
			return fields;
		}
		// Detaches the loaded form from the session, so later changes to it are not flushed
		// automatically.
		gdao.getSession().evict(formdef);
		fields = detFormFieldDao.getAllFieldByForm(formdef.getFormId());

		if (fields.isEmpty()) {
			LOG.warn("没有找到表单字段！");
			return fields;
		}
		for (DetFormField fid : fields) {
			DatApplication datapp = new DatApplication();
			BeanUtils.copyProperties(fid.getDetFormDefine().getDatApplication(), datapp);
			fid.getDetFormDefine().setDatApplication(datapp);
		}
		return fields;
	}
	
	public DetFormField load(String fieldId)
	{
		// Returns null when no field has this id; the caller must handle that, since only a
		// warning is logged.
		DetFormField field = gdao.findById(DetFormField.class, fieldId);
		if (field == null) {
			LOG.warn("没有找到表单字段，字段ID："+fieldId);
		}
		return field;
	}
	
	public DetFormField loadByName(String formId, String fieldName)
	{
		DetFormField field = detFormFieldDao.loadByName(formId, fieldName);
		if (field == null) {
			LOG.warn("没有找到表单字段，字段名称："+fieldName+"，表单ID："+formId);
		}
		return field;
	}
	
	/**
	 * 创建表单字段
	 * 
	 * @param field
	 * @param creator
	 * @param appId
	 * @return
	 * @throws Exception
	 */
	public String create(DetFormField field, String creator, String appId) throws Exception
	{
		// output and isBizField default to "no" when blank, and createFormTable later tests output
		// against "yes".
		if (StringUtils.isBlank(field.getOutput())) {
			field.setOutput("no");
		}
		if (StringUtils.isBlank(field.getIsBizField())) {
			field.setIsBizField("no");
		}

		// A field with the same name in the same form is detached before the exception, so the
		// failed attempt leaves no loaded copy in the session.
		DetFormField dbfield = loadByName(field.getDetFormDefine().getFormId(), field.getFieldName());
		if (dbfield != null) {
			gdao.getSession().evict(dbfield);
			throw new Exception("字段 "+field.getFieldName()+" 已存在！");
		}
		
		// Ids have the form "fieldid:" followed by a random UUID, replacing any id the caller set.
		String fieldId = "fieldid:" + UUID.randomUUID().toString();
		Timestamp ts = new Timestamp(new Date().getTime());
		field.setCreateTime(ts);
		field.setUpdateTime(ts);
		field.setFieldId(fieldId);
		
		// A blank multiValue becomes "no" with an empty separator, and "yes" without a separator
		// gets ",". Any other value keeps the separator exactly as given.
		if (StringUtils.isBlank(field.getMultiValue())) {
			field.setMultiValue("no");
			field.setMultiSeparator("");
		}else if (field.getMultiValue().equals("yes") && StringUtils.isBlank(field.getMultiSeparator())) {
			field.setMultiSeparator(",");
		}
		gdao.save(field);
		
		// 如果字段设置为“保存到单表”，
		// 则将字段保存到独立表单的单独表单表中。
		createFormTable(field);
		return fieldId;
	}
	
	
	/**
	 * 更新表单字段
	 * 
	 * @param field
	 * @param creator
	 * @param appId
	 * @throws Exception
	 */
	public void update(DetFormField field, String creator, String appId) throws Exception
	{
		if (StringUtils.isBlank(field.getOutput())) {
			field.setOutput("no");
		}
		if (StringUtils.isBlank(field.getIsBizField())) {
			field.setIsBizField("no");
		}
		
		DetFormField tmpfield = loadByName(field.getDetFormDefine().getFormId(), field.getFieldName());
		// A name match is only a conflict when it belongs to a different field, compared
		// case-insensitively by id, so renaming a field to its own name passes.
		if (tmpfield != null && !tmpfield.getFieldId().equalsIgnoreCase(field.getFieldId())) {
			gdao.getSession().evict(tmpfield);
			throw new Exception("字段 "+field.getFieldName()+" 已存在！");
		}
		DetFormField dbfield = gdao.findById(DetFormField.class, field.getFieldId());
		if(dbfield != null){

			if (StringUtils.isBlank(field.getMultiValue())) {
				field.setMultiValue("no");
				field.setMultiSeparator("");
			}else if (field.getMultiValue().equals("yes") && StringUtils.isBlank(field.getMultiSeparator())) {
				field.setMultiSeparator(",");
			}
			// Copies every property except the form link and creation time onto the managed
			// entity, so neither can be changed through update; updateTime is then refreshed.
			BeanUtils.copyProperties(field, dbfield, new String[] { "detFormDefine", "createTime" });
			Timestamp ts = new Timestamp(new Date().getTime());
			dbfield.setUpdateTime(ts);
			gdao.update(dbfield);
			// 如果字段设置为“保存到单表”，
			// 则将字段保存到独立表单的单独表单表中。
			createFormTable(dbfield);
			
		}else{
			// A missing field is only logged, so update returns normally without saving anything.
			LOG.warn("找不到字段，字段ID："+field.getFieldId()+"，字段名称："+field.getFieldName());
		}
	}

	public void delete(String[] ids, StringBuilder retmsg) throws Exception
	{
		List<DetFormField> fieldList = new ArrayList<DetFormField>();
		String delmsg = "";
		for (int i = 0; i < ids.length; i++) {
			
			// Ids with no matching record are skipped silently. For each found field the table
			// column is dropped first, and the record is queued for the single batch delete after
			// the loop.
			DetFormField field = gdao.findById(DetFormField.class, ids[i]);
			if (field != null) {
				// 如果字段设置为“保存到单表”，
				// 则从独立表单的单独表单表中删除对应列。
				deleteFormColumn(field);
				fieldList.add(field);
				delmsg += field.getFieldName()+"("+field.getFieldId()+")";
				if (i<ids.length-1){
					delmsg += "，";
				}
			}
		}
		// retmsg is appended to even when nothing was found, in which case it gets an empty
		// string.
		retmsg.append(delmsg);
		if (!fieldList.isEmpty()) {
			gdao.delete(fieldList);
			LOG.info("删除字段，已删除："+delmsg);
		}
	}

	/**
	 * 保存或者更新表单字段
	 * 
	 * @param detFormDefine
	 * @param creator
	 * @param appId
	 * @throws Exception 
	 */
	public void saveOrUpdateDetFormField(
			DetFormDefine detFormDefine, String creator, String appId) throws Exception {
		// Iterates over a copy of the form's field collection. Each field is linked to the form,
		// then matched by name: new names go to create, which assigns its own id, and existing
		// names reuse the stored id so update finds the record.
		List<DetFormField> detFormFields = new ArrayList<>(detFormDefine.getDetFormFields());
		for (DetFormField detFormField : detFormFields) {
			DetFormField formField = loadByName(detFormDefine.getFormId(), detFormField.getFieldName());
			detFormField.setDetFormDefine(detFormDefine);
			String fieldId = "fieldid:" + UUID.randomUUID().toString();
			detFormField.setFieldId(fieldId);
			if (formField == null) {
				create(detFormField, creator, appId);
			} else {
				detFormField.setFieldId(formField.getFieldId());
				update(detFormField, creator, appId);
			}
		}
		
	}
	
	
	/**
	 * 创建独立表单单表，并为输出字段添加列
	 * 
	 * @param field
	 * @throws Exception
	 */
	public void createFormTable(DetFormField field) throws Exception {
		DetFormDefine detFormDefine = field.getDetFormDefine();
		// 先查询表单类型是否为独立
		if ("y".equalsIgnoreCase(detFormDefine.getAloneForm())) {
			// 拼接独立表单单表的名称
			String formName = detFormDefine.getFormName();
			String appName = detFormDefine.getDatApplication().getAppName();
			// For example, application "crm" and form "order" give the table AF_CRM_ORDER.
			String formTableName = "AF_" + appName + "_" + formName; // 独立表单单表
			// 注意：表名全部大写
			formTableName = formTableName.toUpperCase();
			// quoteIdentifier makes the name case-sensitive in the database, so it is upper-cased
			// first to match the all_tables and all_tab_columns lookups, which compare against the
			// same upper-case literal.
			String formTableSql = "create table "+quoteIdentifier(formTableName)+" "
					+ "(app_id varchar(255),"
					+ "form_id varchar(255),"
					+ "document_id varchar(255))";
			// 拼接查询表是否存在的sql
			String tableExistSql = "select count(1) num from all_tables where TABLE_NAME = " + quoteLiteral(formTableName);
			List<Map<String, Number>> tableExist = gdao.executeJDBCSqlQuery(tableExistSql);
			// The count alias is read back as "NUM" in upper case, the way the database returns
			// unquoted column labels.
			int num = tableExist.get(0).get("NUM").intValue();
			if (num == 0) {
				gdao.executeJDBCSql(formTableSql);
			}
			// A column is added only for output fields and only when absent, so an existing column
			// keeps its type even if the field's type or length changed.
			if ("yes".equalsIgnoreCase(field.getOutput())) {
				String column_name = field.getFieldName().toUpperCase();
				String columnSql = "select * from all_tab_columns where table_name=" + quoteLiteral(formTableName)
						+ " and column_name=" + quoteLiteral(column_name);
				List<Map<String, BigDecimal>> columnExist = gdao.executeJDBCSqlQuery(columnSql);
				if (columnExist.isEmpty()) {
					String addColumu = " alter table " + quoteIdentifier(formTableName) + " add " + quoteIdentifier(column_name) + " "
							+ columnType(field.getFieldType(), field.getFieldLength());
					gdao.executeJDBCSql(addColumu);
				}
			}
		}
	}
	
	/**
	 * 表字段类型
	 * 
	 * @param fieldType
	 * @param fieldLength
	 * @return
	 */
	public String columnType(String fieldType, String fieldLength) {
		String type = "varchar2(255)";
		// Only "text" uses fieldLength: for example " 50 " gives varchar2(50), and a non-numeric
		// length throws NumberFormatException. A text field with a blank length, or any unlisted
		// type, falls back to varchar2(255).
		if ("text".equals(fieldType) && StringUtils.isNotBlank(fieldLength)) {
			type = "varchar2(" + Integer.parseInt(StringUtils.trim(fieldLength)) + ")";
		} else if ("date".equals(fieldType)) {
			type = "date";
		} else if ("double".equals(fieldType)) {
			type = "NUMBER(9,2)";
		} else if ("int".equals(fieldType)) {
			type = "NUMBER";
		}
		return type;
	}
	
	private static String quoteIdentifier(String name) {
		// Embedded double quotes are doubled, for example a"b becomes "a""b".
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
	
	private static String quoteLiteral(String value) {
		// Embedded single quotes are doubled, for example O'Brien becomes 'O''Brien'.
		return "'" + value.replace("'", "''") + "'";
	}
	
	public void deleteFormColumn(DetFormField field) throws Exception{
		// 如果字段设置为“保存到单表”，
		// 则根据字段名称去数据库单独表单表中查找，
		// 找到后从该表单表中删除。
		if ("yes".equalsIgnoreCase(field.getOutput())) {
			DetFormDefine detFormDefine = field.getDetFormDefine();
			// 先将字段所属表单取出
			detFormDefine = gdao.findById(DetFormDefine.class, detFormDefine.getFormId());

			// 拼接独立表单单表的名称
			String formName = detFormDefine.getFormName();
			String appName = detFormDefine.getDatApplication().getAppName();
			String formTableName = "AF_" + appName + "_" + formName; // 独立表单单表
			// 注意：表名全部大写
			formTableName = formTableName.toUpperCase();

			// 拼接查询表是否存在的sql
			String tableExistSql = "select count(1) num from all_tables where TABLE_NAME = " + quoteLiteral(formTableName);
			List<Map<String, Number>> tableExist = gdao.executeJDBCSqlQuery(tableExistSql);
			int num = tableExist.get(0).get("NUM").intValue();
			// Nothing happens when the table or the column does not exist, so deleting a field
			// whose column was never created does not fail.
			if (num != 0) {
				// 注意：列名全部大写
				String column_name = field.getFieldName().toUpperCase();
				// 查询表中是否已经存在该字段
				String columnSql = "select * from all_tab_columns where table_name=" + quoteLiteral(formTableName)
						+ " and column_name=" + quoteLiteral(column_name);
				List<Map<String, BigDecimal>> columnExist = gdao.executeJDBCSqlQuery(columnSql);
				if (!columnExist.isEmpty()) {
					// 如果该列存在则拼接删除列sql
					String deleteColumn = "alter table  " + quoteIdentifier(formTableName) + "  drop column " + quoteIdentifier(column_name);
					gdao.executeJDBCSql(deleteColumn);
				}
			}

		}
	}

    /**
     * Returns the keys whose values are too long. The limit is 3500 unless the key matches a form
     * field name, ignoring case, in which case the first match decides the limit through
     * calcFormFieldLength.
     */
    public List<String> checkFieldsLimit(JSONObject jsoParams, List<DetFormField> formFields) {
        List<String> chkFailedFields = new ArrayList<>();
        // 校验字段值是否超出长度限制
        Set<String> keyset = jsoParams.keySet();
        for (String keyname : keyset) {
            if (StringUtils.isBlank(keyname)) {
                continue;
            }
            List<DetFormField> tmpFormFd = formFields.stream().filter(field -> keyname.equalsIgnoreCase(field.getFieldName())).collect(Collectors.toList());
            boolean isFormField = !CollectionUtils.isEmpty(tmpFormFd);
            int limitLength = 3500;
            if (isFormField) {
            	limitLength = calcFormFieldLength(tmpFormFd.get(0));
            }
            Object tmpval = jsoParams.opt(keyname);
            if (tmpval == null) {
                continue;
            }
            if (tmpval instanceof JSONArray) {
                JSONArray tmpvalues = (JSONArray)tmpval;
                // For arrays the element lengths are summed, with blank elements counting 0; for
                // example ["abc", "", "de"] totals 5.
                int ttlSize = 0;
                for (int i=0; i<tmpvalues.length(); i++) {
                    String tmpv = tmpvalues.optString(i);
                    ttlSize += StringUtils.isBlank(tmpv) ? 0 : tmpv.length();
                }
                if (ttlSize > limitLength) {
                    chkFailedFields.add(keyname);
                }
            } else {
                // Any other value is measured by its string form, so a number such as 12345 counts
                // as 5.
                String strval = tmpval.toString();
                if (strval == null || strval.length() <= limitLength) {
                    continue;
                }
                chkFailedFields.add(keyname);
            }
        }
        return chkFailedFields;
    }

    /**
     * fieldNames is usually the list returned by checkFieldsLimit. Each named value in jsoParams
     * is trimmed in place to the same limit that method used.
     */
    public void cutoffFieldsData(List<String> fieldNames, List<DetFormField> formFields, JSONObject jsoParams) {
        for (String fdname : fieldNames) {
            if (StringUtils.isBlank(fdname)) {
                continue;
            }
            List<DetFormField> tmpFormFd = formFields.stream().filter(field -> fdname.equalsIgnoreCase(field.getFieldName())).collect(Collectors.toList());
            boolean isFormField = !CollectionUtils.isEmpty(tmpFormFd);
            int limitLength = 3500;
            if (isFormField) {
            	limitLength = calcFormFieldLength(tmpFormFd.get(0));
            }
            Object tmpval = jsoParams.opt(fdname);
            if (tmpval == null) {
                continue;
            }
            if (tmpval instanceof JSONArray) {
                JSONArray tmpvalues = (JSONArray)tmpval;
                int size = tmpvalues.length();
                // The limit is split evenly across elements, for example 255 over 4 elements gives
                // 63 each, 252 in total. Every element is stored as a string, so the array is
                // replaced by a list of strings.
                int itemSize = limitLength/size;
                List<String> tmplist = new ArrayList<>();
                for (int i=0; i<size; i++) {
                    String tmpv = tmpvalues.optString(i);
                    tmpv = StringUtils.substring(tmpv, 0, itemSize);
                    tmplist.add(tmpv);
                }
                jsoParams.put(fdname, tmplist);
            } else {
                String strval = tmpval.toString();
                // A non-array value is replaced by its truncated string form, so numbers and
                // booleans become strings.
                strval = StringUtils.substring(strval, 0, limitLength);
                jsoParams.put(fdname, strval);
            }
        }
    }
    
    /**
     * For example, a text field with length "100" gives 100, one with "4000" is capped at 3500,
     * and a blank length gives 255. An unparseable length, or any type other than "text", gives
     * 3500.
     */
    private int calcFormFieldLength(DetFormField field) {
    	// 按数据库限制，默认为最长
        int limitLength = 3500;
        String fdlen = field.getFieldLength();
        try {
        	// 未设置时，采用默认255(与数据库默认创建表字段长度一致)
        	if (StringUtils.isBlank(fdlen)) {
        		fdlen = "255";
        	}
        	limitLength = Integer.parseInt(fdlen);
        }catch (NumberFormatException nfex) {
        	// 数字转换异常，未设置或设置有错误时，按数据库最大限制
        	limitLength = 3500;
        }
        // 非文本类型字段，按数据库最大限制
        String fdtype = field.getFieldType();
        if (!"text".equals(fdtype)) {
        	limitLength = 3500;
        }else if (limitLength > 3500) {
        	// 对于文本类型，按设置长度，取长度与数据库限制最小值
        	limitLength = 3500;
        }
        return limitLength;
    }
}
