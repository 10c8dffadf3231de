package com.taldelor.smartforms.extproperty;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.web.context.WebApplicationContext;

/**
 * json格式
 * 演示服务 - 表单提交后的动作
 * 表单提交到服务器保存后，触发
 * 提供以下数据：
 * 1. request - 可以更丰富获取控件值
 * 2. param  - 表单全部数据
 */
public interface ISmartCtrlExtParmProperty {
    Object execute(WebApplicationContext wac, String documentId, HttpServletRequest request, JSONObject param);
}
