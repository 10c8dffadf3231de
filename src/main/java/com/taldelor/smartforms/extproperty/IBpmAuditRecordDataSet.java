package com.taldelor.smartforms.extproperty;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.WebApplicationContext;

/**
 * IBpmAuditRecordDataSet
 * 描述：提供审批明细数据集渲染接口
 */
public interface IBpmAuditRecordDataSet {

    /**
     * 获取明细表数据集
     * @param wac Spring上下文
     * @param request Web请求
     * @param documentId 单据ID
     * @return 数据集行
     */
    List<Map<String,Object>> render(WebApplicationContext wac, HttpServletRequest request, String documentId);
}
