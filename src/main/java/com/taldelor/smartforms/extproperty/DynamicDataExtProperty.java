/*
 * Returns a fixed dynamic data source of two value/text entries, built the same way whatever the
 * document, request or param.
 */
package com.taldelor.smartforms.extproperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.WebApplicationContext;

public class DynamicDataExtProperty implements DynamicDataISmartCtrlExtProperty{

    @Override
    public Object execute(WebApplicationContext wac, String documentId, HttpServletRequest request, String param) {
        List<Map<String,Object>> datas = new ArrayList<>();
        Map<String,Object> tmp = new HashMap<>();
        tmp.put("value",2);
        tmp.put("text","测试2");
        Map<String,Object> tmp1 = new HashMap<>();
        tmp1.put("value",3);
        tmp1.put("text","测试3");
        // Insertion order sets the list order, so the entry with value 3 comes before the one with
        // value 2.
        datas.add(tmp1);
        datas.add(tmp);
        return datas;
    }
}
