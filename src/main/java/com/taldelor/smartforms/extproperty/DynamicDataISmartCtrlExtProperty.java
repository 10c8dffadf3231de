package com.taldelor.smartforms.extproperty;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.WebApplicationContext;

/**
 * 动态数据获取接口
 */
public interface DynamicDataISmartCtrlExtProperty {
    /**
     * @param documentId 当前表单ID
     * @param request    提供了各种环境变量
     *                   1. IP地址：__ipaddr
     *                   2. 表单ID：__docuid
     *                   3. 用户名：_currUserNum
     *                   4. 当前部门：_currUserDeptId
     *                   5. 当前浏览器信息：__useragent
     *                   6. 总表头名称（可以通过文档 _title获得）
     *                   7. 当前用户角色（多角色）：__userroles
     * @param param param：一个json字符串，将作为一个数组输送到前台
     */
    public Object execute(WebApplicationContext wac, String documentId, HttpServletRequest request, String param);
}
