/*
 * Runs after an overtime application is saved to rebuild the current employee's Overtime_records
 * rows. It does this only at step "1" or when no step is sent. It first deletes the rows for this
 * document and employee. It then expands the start and end dates into single days with findDates,
 * and runs one MERGE statement per day, built by insertSql. Every value placed in the SQL passes
 * through escapeSql.
 */
package com.taldelor.smartforms.extproperty;

import com.taldelor.smartforms.service.OrgEmployeeService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.SecurityUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

/**
 * 加班申请保存后扩展属性
 */
public class AfterSaveOvertime implements ISmartCtrlExtParmProperty {
	
	private static final Logger LOG = LoggerFactory.getLogger(AfterSaveOvertime.class);

	/**
	 * 保存加班申请
	 */
	@Override
	public Object execute(WebApplicationContext wac, String documentId,
			HttpServletRequest request, JSONObject param) {
		OrgEmployeeService orgEmployeeService = wac.getBean("orgEmployeeService", OrgEmployeeService.class);
		// The employee number comes from the "_currUserNum" attribute of the Shiro session, not
		// from the request.
		String empNum = (String) SecurityUtils.getSubject().getSession().getAttribute("_currUserNum");
		
		//#.获取节点步骤
		String stepId = "";
		if(param.has("__stepId"))
			stepId = param.getString("__stepId");
		
		// A missing __stepId is treated as "", so the rows are written only at the first step.
		if(stepId.equals("") || stepId.equals("1") ) {
		
			String sql1 =" delete from Overtime_records  where  document_Id='"+escapeSql(documentId)+"' and emp_num='"+escapeSql(empNum)+"'";
			//删除已申请加班
			orgEmployeeService.executeSql(sql1);
			// If either date field is missing, the old rows are still deleted and no new rows are
			// written.
			if(param.has("endtime") && param.has("starttime")){
				String endtime=param.getString("endtime");
				String starttime=param.getString("starttime");
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				List<Date> lDate =findDates(starttime,endtime);
				for (Date date : lDate) {
					String overtime = sdf.format(date);
			        //生成SQl
					String sql=insertSql(documentId, empNum, overtime);
			        orgEmployeeService.executeSql(sql);
				} 
			}
		}
		return null;
	 }
	
	
	/**
	 * Lists every day from start to end, counting both ends. Both dates are parsed as midnight,
	 * and one day is added while end is still later. For example, a start on Monday and an end on
	 * Wednesday give three dates. If end is before start, only start is returned. If either date
	 * fails to parse, the error is logged and an empty list is returned.
	 */
	public List<Date> findDates( String start, String  end){ 
		  List lDate = new ArrayList(); 
		  try{
			 SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			 Date dBegin = sdf.parse(start); 
			 Date dEnd = sdf.parse(end); 
			 
			 lDate.add(dBegin); 
			 Calendar calBegin = Calendar.getInstance(); 
			 // 使用给定的 Date 设置此 Calendar 的时间   
			 calBegin.setTime(dBegin); 
			 Calendar calEnd = Calendar.getInstance(); 
			 // 使用给定的 Date 设置此 Calendar 的时间   
			 calEnd.setTime(dEnd); 
			 // 测试此日期是否在指定日期之后   
			 while (dEnd.after(calBegin.getTime()))
			 {   
			   // 根据日历的规则，为给定的日历字段添加或减去指定的时间量   
			   calBegin.add(Calendar.DAY_OF_MONTH, 1); 
			   lDate.add(calBegin.getTime());
			 } 
		  }catch(Exception e){
			  LOG.error("加班开始日期和结束日期转换异常",e);
		  }
		  return lDate; 
	}
	
	
	public String insertSql(String documentId,String empNum,String overTime){
		// The subquery counts the existing rows for this document, employee and day. If the count
		// is nonzero, the matched branch updates update_time. Otherwise a row is inserted with
		// Have_Leave set to 'N'.
		String sql="MERGE INTO Overtime_records r "
				+ " USING (SELECT count(*) co  FROM Overtime_records   where  document_Id='"+escapeSql(documentId)+"' and emp_num='"+escapeSql(empNum)+"' and Over_time='"+escapeSql(overTime)+"') t  "
				+ "ON ( t.co<>0 ) "
				+ "WHEN MATCHED THEN "
				+ "UPDATE SET update_time =sysdate "
				+ "WHEN NOT MATCHED THEN  "
				+ "INSERT (document_Id,emp_num,Over_time,create_time,update_time,Have_Leave) VALUES('"+escapeSql(documentId)+"','"+escapeSql(empNum)+"','"+escapeSql(overTime)+"',sysdate,sysdate,'N') ";
		
		return sql;
	}

	// 转义SQL字符串字面量中的单引号
	private static String escapeSql(String value) {
		// Doubles each single quote so that the value stays inside its quoted literal, so O'Neil
		// becomes O''Neil. Null is returned as null.
		return value == null ? null : value.replace("'", "''");
	}

}
