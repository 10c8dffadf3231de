/*
 * Runs configurable SQL views for a view tag. The view SQL, column list, ordering, column bindings
 * and an optional post-processing class name all arrive AES-encrypted and are decrypted with
 * AESUtil before use. dataViews wraps the view as a subquery, appends the WHERE clause and bound
 * values built by getConditions and the ORDER BY from getOrder, then fetches one page and a total
 * count through gdao. The page can be rewritten by a reflectively loaded class and is returned
 * either as a page-object map or as a total/rows map. getFields separately turns an encrypted JSON
 * array of column names into a comma-separated select list.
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

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class SqlViewTagService extends BaseDataService {


    private static final Logger LOG = LoggerFactory.getLogger(SqlViewTagService.class);

    /**
     * @param fields        查询字段
     * @param dataView      查询试图
     * @param page          当前页码
     * @param rows          页面条数
     * @param querys        queryvalue
     * @param order         排序
     * @param cls           自定义Class名称
     * @param viewType      试图类型
     * @return
     */
    public Map<String, Object> dataViews(String fields, String dataView, Integer page, Integer rows, List<Map<String,String>> querys, String order, String cls, String viewType) {

        Map<String, Object> data = new HashMap<>();
        dataView = AESUtil.decrypt(dataView);
        // 解析搜索条件
        Map<String, Object> conditions = getConditions(querys);
        // The shared tail is FROM (view), then WHERE, then ORDER BY; viewSql prefixes the
        // decrypted column list and the count call reuses the same tail, so both queries see the
        // same filter and the same bound values in the same order.
        String countSql = " from  (" + dataView + " )  " + conditions.get("sql") + "  " + getOrder(order);
        String viewSql = "select " + AESUtil.decrypt(fields) + countSql;
        LOG.debug("执行的查询sql:" + viewSql);
        LOG.debug("执行的计算分页sql:select count(*) " + countSql);
        List<Map<String, Object>> datas = gdao.executeJDBCSqlQuery(viewSql, page, rows, (ArrayList) conditions.get("parmsData"));
        // 查询总页数
        Long count = gdao.countSql(countSql, (ArrayList) conditions.get("parmsData"));
        // totalCount keeps the raw row count because count is overwritten with a page figure
        // below; rows must be non-zero, or the modulo throws ArithmeticException.
        Long totalCount = count;
        if (count % rows != 0) {
            count = count / rows + 1;
        } else {
            count = count / rows;
        }
        if (count == 0) {
            count = 1L;
        }
        // When cls is given, the decrypted name must denote a class with an accessible no-arg
        // constructor and a declared execute(List) method that returns the new row list; any
        // failure is logged and the unmodified rows are returned.
        if (StringUtils.isNoneEmpty(cls)) {
            try {
                Class<?> clz = Class.forName(AESUtil.decrypt(cls));
                Object obj = clz.newInstance();
                Method m = obj.getClass().getDeclaredMethod("execute", List.class);
                datas = (List<Map<String, Object>>) m.invoke(obj, datas); // 执行Class对象的execute()方法
            } catch (Exception e) {
                LOG.error("sql视图控件异常", e);
            }
        }
        // viewType must not be null; "2" selects the page-object shape and any other value selects
        // the total/rows shape.
        if(viewType.equals("2")){

            // totalCount / rows is long division, so Math.ceil changes nothing and the +1 does the
            // rounding up: 25 rows at 10 per page gives 2 + 1 = 3 pages, 20 gives 2, and 0 gives
            // 0.
            Integer totalpage =  (totalCount % rows) > 0 ? (int) (Math.ceil(totalCount / rows) + 1) : (int) (totalCount / rows);
            data.put("content", datas);
            data.put("totalElements", totalCount);
            data.put("totalPages", totalpage);
            // number is zero-based, so page 1 is reported as 0.
            data.put("number", page - 1);
            data.put("numberOfElements", datas.size());
            data.put("size", rows);
            data.put("first", page.intValue() == 1 ? true : false);
            // With zero results totalpage is 0, so last is false even on page 1.
            data.put("last", page.intValue() == totalpage.intValue() ? true : false);
            data.put("sort", null);

        }else{

            data.put("total", totalCount);
            data.put("rows", datas);
        }
        return data;
    }


    /**
     * 排序sql
     * @param orderField
     * @return
     */
    public String getOrder(String orderField) {
        String orderSql = "";
        orderField = AESUtil.decrypt(orderField);
        // A null decryption result or the literal "default" means no ORDER BY; any other text is
        // inserted as written.
        if (orderField != null && !"default".equals(orderField)) {
            orderSql = "  order by  " + orderField;

        }
        return orderSql;
    }

    /**
     * 占位符formsql语句解析
     * @param querys
     * @return
     */
    public Map<String, Object> getConditions(List<Map<String,String>> querys) {

        ArrayList<Object> parmsData = new ArrayList<>(); // 存放占位符值
        // Starting from 1=1 lets every condition be appended as "and ...", and the clause stays
        // valid when no condition is added.
        String conditionSql = "  where 1=1 ";
        if(querys != null && !querys.isEmpty()) {
            for (Map<String,String> condition :querys) {

                // Each query map needs a name; the wrappers "params[", "date[" and "]" are
                // stripped, so params[*_title_*] becomes *_title_*.
                String name = condition.get("name").replace("params[", "");
                String value = condition.get("value");

                name = name.replace("date[", "");
                name = name.replace("date[", "");
                name = name.replace("]", "");
                // The decrypted binding is the column expression placed into the SQL text, while
                // the user's value goes only into parmsData as a bound parameter.
                String binding = AESUtil.decrypt(condition.get("binding"));
                // Blank values add no condition, so empty filter fields are ignored.
                if (StringUtils.isNotBlank(value)) {

                    // The name pattern picks the operator: *_x_* gives LIKE with the value wrapped
                    // in %, start_x_start gives >= with " 00:00:00" appended, end_x_end gives <=
                    // with " 23:59:59" appended, and any other name gives equality.
                    if (name.startsWith("*_") && name.endsWith("_*")) {
                             conditionSql += "  and "+binding+" like  ?";
                             parmsData.add("%" + value + "%");

                    } else if (name.startsWith("start_") && name.endsWith("_start")) {

                        conditionSql += "  and "+binding+">=?";
                        parmsData.add(value + " 00:00:00");

                    } else if (name.startsWith("end_") && name.endsWith("_end")) {

                        conditionSql += "  and "+binding+"<=?";
                        parmsData.add(value + " 23:59:59");

                    } else {
                        conditionSql += "  and "+binding+"=?";
                        parmsData.add( value);

                    }
                }

            }
        }
        Map<String, Object> data = new HashMap<>();
        data.put("sql", conditionSql);
        data.put("parmsData", parmsData);
        return data;
    }

    /**
     * 字段过滤
     *
     * @param viewField
     * @return
     */
    public String getFields(String viewField) {
        viewField = AESUtil.decrypt(viewField);
        String fields = "";
        // Elements are joined with commas in array order, so ["a","b"] gives "a,b"; an empty array
        // yields "*", which selects all columns.
        JSONArray fieldArray = JSON.parseArray(viewField);
        for (int i = 0; i < fieldArray.size(); i++) {

            if (i != fieldArray.size() - 1) {
                fields += fieldArray.get(i) + ",";
            } else {
                fields += fieldArray.get(i);
            }

        }

        if (StringUtils.isBlank(fields)) {
            fields = "*";
        }

        return fields;
    }
}
