/*
 * Base class for data services that runs paged HQL queries and counts through the injected
 * GenericDao, checks whether a user created a record or appears among its editors, and writes
 * operation logs tagged with the caller's IP address. Subclasses use the protected gdao field
 * directly.
 */
package com.taldelor.smartforms.service;

import com.alibaba.fastjson.JSONObject;
import com.taldelor.smartforms.dao.GenericDao;
import com.taldelor.smartforms.webload.WebRequestArgsFilter;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 包含基本功能的数据业务对象
 */
public class BaseDataService implements Serializable {

    private static final long serialVersionUID = 1L;

    @Autowired
    protected GenericDao gdao;

    @Autowired
    private SysOptrLogService sysOptrLogService;

    /**
     * 编辑者列表(如"姓名(empid:xxx);")中或创建者是否为该用户
     */
    protected static boolean isEditor(String editors, String creator, String userId) {
        if (StringUtils.isBlank(userId)) {
            return false;
        }
        if (userId.equals(creator)) {
            return true;
        }
        // Splitting on commas, semicolons, pipes, parentheses and whitespace turns
        // "Name(empid:xxx);" into "Name" and "empid:xxx", so only an exact token equal to userId
        // matches; a null editors string yields null and returns false.
        String[] parts = StringUtils.split(editors, ",;|() \t\r\n");
        if (parts != null) {
            for (String part : parts) {
                if (userId.equals(part)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 按条件查询列表(含分页)
     *
     * @param queryHql 查询语句
     * @param params   分页参数JSON
     * @param querys   查询参数列表
     * @return 查询结果列表
     * @throws Exception 数据操作异常
     */
    public List<?> listAll(String queryHql, JSONObject params, List<Object> querys) throws Exception {

        // 判断是否有排序参数, 并组建排序项
        String orderCols = params.getString("orderCols");
        if (StringUtils.isNotBlank(orderCols)) {
            // Pipes become spaces, so "name|desc" becomes "name  desc"; an order string containing
            // anything else, such as quotes, fails the pattern check and the query runs unsorted.
            orderCols = orderCols.replaceAll("\\|", "  ");
            // 排序项直接拼入HQL，只接受字段名、点号、逗号和空白
            if (orderCols.matches("[\\w.,\\s]+")) {
                queryHql = queryHql + " order by " + orderCols;
            }
        }

        // 读取分页参数并执行分页查询
        int page = params.getIntValue("page");
        int limit = params.getIntValue("limit");

        List<?> datas = gdao.queryHQLByPage(queryHql, page, limit, querys);
        return datas;
    }

    /**
     * 按条件查询表计数
     *
     * @param queryHql 查询语句
     * @param params   查询参数列表
     * @return 符合条件的计数
     */
    public long count(String queryHql, List<Object> params) {

        return gdao.countByList(queryHql, params);
    }

    public <T> long countAll(final Class<T> cls) {

        long ttlCount = gdao.countAll(cls);
        return ttlCount;
    }

    /**
     * 操作日志
     *
     * @param optrType  操作类型
     * @param optrDescr 操作描述
     * @param optrMan   操作人
     */
    protected void writeLog(String optrType, String optrDescr, String optrMan) {
        // The IP address comes from the per-thread request arguments, so logging relies on the
        // request filter having stored them for the current thread.
        String ipaddr = WebRequestArgsFilter.requestArgs.get().get("ipaddr");
        sysOptrLogService.create(optrType, optrDescr, ipaddr, optrMan);
    }

    /**
     * 执行JDBC SQL
     *
     * @param sql sql语句
     */
    public void executeSql(String sql) {
        gdao.executeJDBCSql(sql);
    }

}
