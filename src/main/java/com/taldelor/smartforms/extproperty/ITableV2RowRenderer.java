package com.taldelor.smartforms.extproperty;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jsoup.select.Elements;

/**
 * Table表格行加载显示渲染
 */
public interface ITableV2RowRenderer {

    /**
     * 表单表格控件渲染接口
     *
     * @param request 可以获得当前用户等各项系统属性
     * @param documentId 当前文档Id
     * @param rowElm 没有渲染时的行数据Dom元素对象，为一个行对象【包含行的标签】按照约定：<tr'style=""></tr>，则 rowElm 为Elements对象，通过rowElm.select(selector,valueS)
     * @param rowData 原来未被做过模板处理的原始数据，常用的数据可以先保存为全局变量rowData.put(fileName,filevalue)，其它地方可以通过request来进行获取。
     * @return 返回被拼装后的行对象，如果需要移除该行对象【例如：tr】，则需要返回null值！
     */
    String render(HttpServletRequest request, String documentId, String tableId, Elements rowElm, Map<String, Object> rowData, int rowIndex);
}
