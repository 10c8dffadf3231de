/*
 * Contract for a handler that returns a list of string maps for a request and a document id.
 */
package com.taldelor.smartforms.extproperty;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public interface IFormDocConditionHandler {
    public List<Map<String,String>> execute(HttpServletRequest request, String documentId);
}
