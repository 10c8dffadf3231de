/*
 * Builds a SQL select fragment that extracts an element under /root of DOCUMENT_DATA. The first
 * argument names the element and an optional second one sets the alias.
 */
package com.taldelor.smartforms.formula;

import java.util.List;

/**
* 获取xml元素拼接的sql片段 
* 如：extract(DOCUMENT_DATA,'/root/itemAlias') as ITEMALIAS
*/
public class XmlItemFormula extends AbstractFormula {
	@Override
	public Object execute(List<Object> params) {
		String fieldName = "";
		String fieldAltName = "";
		String result = "";
		// With one argument, "title" gives extract(DOCUMENT_DATA,'/root/title') as TITLE; with no
		// arguments the result is an empty string.
		if(params.size() == 1) {
			fieldName = params.get(0).toString();
			result = "extract(DOCUMENT_DATA,'/root/"+fieldName+"') as "+fieldName.toUpperCase();
		}
		else if(params.size() > 1) {
			fieldName = params.get(0).toString();
			fieldAltName = params.get(1).toString();	
			result = "extract(DOCUMENT_DATA,'/root/"+fieldName+"') as "+fieldAltName.toUpperCase();
		}
		return result;
	}
}
