/*
 * Runs a paged query against a configured view and returns the rows with paging totals. dataViews
 * decrypts the view configuration and builds one shared clause from several parts: the view name
 * and an extra relation (getViewName, getRelate), a where clause with ? placeholders and its
 * parameter list (getConditions), and an order clause (getOrder). That clause is prefixed with the
 * select list from getFields to fetch one page. Selected fields are then replaced by the output of
 * classes invoked through reflection. The same clause and parameters are passed to countSql to get
 * the total.
 */
package com.taldelor.smartforms.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.taldelor.smartforms.utils.AESUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

@Service
public class DataViewTagService extends BaseDataService{
	private static final long serialVersionUID = 1L;
	private static final Logger LOG = LoggerFactory.getLogger(DataViewTagService.class);
	
	/**
	 * 字段属性设值
	 * @param reflection
	 * @param value
	 * @param request
	 * @return
	 */
	public Object reflection(String reflection,Object value,HttpServletRequest request){
		 // Loads the named class and creates it with its no-arg constructor, then calls its
		 // execute(WebApplicationContext, String, HttpServletRequest). The value is passed as
		 // ""+value, so a null value arrives as "null".
		 try{
			 WebApplicationContext wac = WebApplicationContextUtils.getWebApplicationContext(request.getServletContext());
			 Class<?> clz = Class.forName(reflection);
			 Object obj = clz.newInstance();
			 Method m = obj.getClass().getDeclaredMethod("execute", WebApplicationContext.class,String.class,HttpServletRequest.class);
			 Object result =  m.invoke(obj,wac,""+value,request);
			 return result;
		 }catch(Exception e){
			 // Any failure (class not found, no execute method, exception inside execute) is only
			 // logged, and the caller stores null for that field.
			 LOG.error("reflection属性设值异常:"+e.getMessage());
			 return null;
		 }
	}
	
	/**
	 * 
	 * @param fields  		    		数据视图选中字段
	 * @param dataView			   		数据视图配置的表名
	 * @param page			    		页码
	 * @param rows				   		每页展示数量
	 * @param querys					前页选中条件
	 * @param order						前页选中排序
	 * @param reflectionClass           前台展示需要翻译字段
	 * @param request                   Http对象
	 * @return Map						返回data数据
	 */
	public Map<String,Object> dataViews(String fields,String dataView,Integer page,Integer rows,List<Map<String,String>> querys,String order,String reflectionClass,HttpServletRequest request){
		Map<String,Object> data = new HashMap<String,Object>();
		dataView = AESUtil.decrypt(dataView);
		//获取前台查询条件
		Map<String,Object> conditions = getConditions(querys);
		//条件查询Sql
		String countSql = " from "+getViewName(dataView)+"  "+conditions.get("sql")+"  "+getRelate(dataView)+"  "+getOrder(order);
		//查询字段sql
		String viewSql = "select "+getFields(fields)+countSql;
		
		// The parameter list is in the same order as the ? marks in conditions.get("sql"), so the
		// two must come from the same getConditions call.
		List<Map<String,Object>> datas = gdao.executeJDBCSqlQuery(viewSql, page, rows, (ArrayList<Object>)conditions.get("parmsData"));
		//针对需要翻译的字段做处理
		Map<String,Object> reflectionItem = new HashMap<String,Object>();
		if(StringUtils.isNotBlank(reflectionClass)){
			reflectionClass = AESUtil.decrypt(reflectionClass);
			// The decrypted JSON maps a row column name to the class name whose execute method
			// translates that column's value.
			reflectionItem = JSON.parseObject(reflectionClass,Map.class);
		}
		//设值
		for(Map<String,Object> m:datas){
			for(Map.Entry<String,Object> entry:reflectionItem.entrySet()){
				// Overwrites the column with the translated result and also adds the key when the
				// row lacks it, in which case the class receives "null".
				m.put(entry.getKey(),  reflection(""+entry.getValue(), m.get(entry.getKey()),request));
			}
		}
		//统计数据条数
		Long count = gdao.countSql(countSql, (ArrayList<Object>)conditions.get("parmsData"));
		Long totalCount = count;//数据总条数
		// Rounds up to whole pages, e.g. 25 rows with rows=10 gives 25%10=5, so 25/10+1=3 pages.
		// rows must be nonzero or the modulo throws.
		if(count%rows!=0)
			count=(count/rows+1);
		else
			count=count/rows;
		// An empty result still reports one page.
		if(count==0)
			count=(long) 1;
		data.put("totalCount",totalCount);//数据总数量
		data.put("pagenumber", page);//当前页
		data.put("pagecout", count);//总页数
		data.put("data",datas);
		data.put("state",true);
		return data;
	}
	
	/**
	 * 字段排序
	 * @param orderField
	 * @return String Sql
	 */
	public String getOrder(String orderField){
		//orderField字段解密
		String orderSql="";
		orderField = AESUtil.decrypt(orderField);
		// A null decrypt result or the literal "default" yields no order clause.
		if (orderField!=null&&!"default".equals(orderField)){
			orderSql="  order by  "+orderField;
		}
		return orderSql;
	}
	
	/**
	 * 获取条件参数
	 * @param querys
	 * @return Map
	 */
	public Map<String,Object> getConditions(List<Map<String,String>> querys){
		ArrayList<Object> parmsData = new ArrayList<Object>();
		String conditionSql = "  where 1=1 ";
		if(querys!=null&&!querys.isEmpty()){
			for(Map<String,String> condition:querys){
				String name = condition.get("name");
				String value = condition.get("value");
				// Strips the form wrappers so the prefix and suffix checks below see the bare
				// name.
				name = name.replace("params[","");
				name = name.replace("date[","");
				name = name.replace("date[","");
				name = name.replace("]","");
				//字段解密
				String binding = AESUtil.decrypt(condition.get("binding"));
				// A blank value adds neither SQL nor a parameter, which keeps placeholders and
				// parameters aligned.
				if(StringUtils.isNotBlank(value)){
					if(name.startsWith("*_")&&name.endsWith("_*")){
						
						conditionSql += "  and "+ binding +" like  ?";
						
					}else if(name.startsWith("start_")&&name.endsWith("_start")){
						
						conditionSql += "  and "+ binding +">=?";
						
					}else if(name.startsWith("end_")&&name.endsWith("_end")){
						
						conditionSql += "  and "+ binding +"<=?";
						
					}else{
						conditionSql += "  and "+ binding +"=?";
					}
					//处理查询条件，补齐时间格式以及模糊查询格式
					if(name.startsWith("*_")&&name.endsWith("_*"))
						parmsData.add("%"+value+"%");
					else{
						if(name.startsWith("start_")&&name.endsWith("_start")){
							// A 10-character value is treated as date-only and widened to the
							// start of the day; end values below get the end of the day, so the
							// range includes both whole days.
							value = value.length()==10?value+" 00:00:00":value;
						}else if(name.startsWith("end_")&&name.endsWith("_end")){
							value = value.length()==10?value+" 23:59:59":value;
						}
						parmsData.add(value);
					}
				}
			}
		}
		Map<String,Object> data = new HashMap<String,Object>();
		data.put("sql",conditionSql);
		data.put("parmsData",parmsData);
		return data;
	}
	
	/**
	 * 解析视图字段
	 * @param viewField
	 * @return
	 */
	public String getFields(String viewField){
		//viewField字段解密
		viewField = AESUtil.decrypt(viewField);
		String fields = "";
		JSONArray fieldArray = JSON.parseArray(viewField);
		// Joins the array with commas, e.g. ["a","b"] gives "a,b". An empty array leaves the
		// string blank, which becomes "*".
		for(int i=0;i<fieldArray.size();i++){
			if(i!=fieldArray.size()-1)
			 fields +=fieldArray.get(i)+",";
			else
			 fields +=fieldArray.get(i);
		}
		if(StringUtils.isBlank(fields))
			fields="*";
		return fields;
	}
	
	public String getViewName(String view){
		String[] views = view.split("####");
		
		return views[0];
	}
	
	public String getRelate(String view){
		String[] views = view.split("####");
		// The relation comes after the where clause, which always starts with "where 1=1", so it
		// is joined with "and". For "t####x=1" this gives "  and  x=1".
		if(views.length == 2)
			return "  and  "+views[1];
		return "";
	}
}
