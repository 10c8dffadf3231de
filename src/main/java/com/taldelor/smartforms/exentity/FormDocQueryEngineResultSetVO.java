package com.taldelor.smartforms.exentity;

import java.util.ArrayList;
import java.util.Map;

/**
 * 表单文档数据查询引擎（IFormDocQueryEngine）的结果集，每行是一个字段名-值的Map。
 * DatDocumentService把引擎的返回值当作List&lt;Map&lt;String, Object&gt;&gt;使用。
 */
public class FormDocQueryEngineResultSetVO extends ArrayList<Map<String, Object>> {

}
