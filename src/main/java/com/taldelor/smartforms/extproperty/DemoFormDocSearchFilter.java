/*
 * Search result filter that rewrites rows in place, appending a fixed suffix to each non-null
 * docuser value.
 */
package com.taldelor.smartforms.extproperty;

import com.taldelor.smartforms.exentity.FormDocSearchTagVO;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class DemoFormDocSearchFilter  implements  IFormDocSearchResultFilter{
    @Override
    public void execute(HttpServletRequest request, FormDocSearchTagVO paramsVo, List<Map<String, Object>> resultRows) {

        resultRows.forEach(item -> {
            // Rows without a docuser key and rows with a null value are left alone, since get
            // returns null for both.
            if(item.get("docuser") != null) {
                String docuser = item.get("docuser").toString();
                item.put("docuser", docuser + " - 数据改造！！！");
            }
        });
    }
}
