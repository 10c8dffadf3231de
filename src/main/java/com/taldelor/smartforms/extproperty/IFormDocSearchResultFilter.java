/*
 * Contract for a filter called with a search's parameters and its result rows. Since it returns
 * void, any effect on the results comes from changing the list or its maps in place.
 */
package com.taldelor.smartforms.extproperty;

import com.taldelor.smartforms.exentity.FormDocSearchTagVO;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public interface IFormDocSearchResultFilter {
    void execute(HttpServletRequest request, FormDocSearchTagVO paramsVo
            , List<Map<String, Object>> resultRows);
}
