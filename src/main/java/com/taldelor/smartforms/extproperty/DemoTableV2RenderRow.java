/*
 * Per-row renderer for a V2 table that hides the first input whose name starts with date1 and
 * shows its value as text instead.
 */
package com.taldelor.smartforms.extproperty;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * 表格 - 表格行处理DEMO
 */
public class DemoTableV2RenderRow implements ITableV2RowRenderer {
    @Override
    public String render(HttpServletRequest request, String documentId, String tableId, Elements rowElm, Map<String, Object> rowData, int rowIndex)
    {
        System.out.println("documentId===========" + request.getAttribute("__docuid"));

        String query = "input[name^=date1]";
        Element elm = rowElm.select(query).first();
        if(elm != null)
        {
            String val = elm.val();
            // Setting style replaces any existing inline style, and the span is appended inside
            // the input. The html() call returns the inner HTML of the row elements, not their
            // outer tags.
            elm.attr("style","display:none")
                    .appendElement("span").text(val);
        }
        return rowElm.html();
    }
}
