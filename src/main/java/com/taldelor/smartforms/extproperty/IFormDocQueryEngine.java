/*
 * Contract for a query engine that turns a search tag's parameters and the request into a result
 * set object.
 */
package com.taldelor.smartforms.extproperty;

import com.taldelor.smartforms.exentity.FormDocQueryEngineResultSetVO;
import com.taldelor.smartforms.exentity.FormDocSearchTagVO;

import javax.servlet.http.HttpServletRequest;

public interface IFormDocQueryEngine {

    FormDocQueryEngineResultSetVO execute(HttpServletRequest request, FormDocSearchTagVO paramsVo);
}
