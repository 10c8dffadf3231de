/*
 * Holds Elasticsearch query DSL text as strings. Most are java.text.MessageFormat patterns, where
 * quoted braces such as '{' and '}' become literal braces and {0}, {1} and {2} are argument slots.
 * ACL and FORAAC2 leave their braces unquoted.
 */
package com.taldelor.smartforms.constant;

public class SearchParamValue {
    /**
     * With the arguments foo, 0 and 10 this formats to {"query":{"query_string": {"query":"foo"}
     * },"highlight":{ "require_field_match": false,"fields": {"*": {} }},"from":0,"size":10}, a
     * query-string search with highlighting on every field.
     */
    public static final String FINDSEARCHINFO = "'{'"+"\"query\":'{'"+
                                                        "\"query_string\": '{'"+
                                                        "\"query\":\"{0}\""+
                                                        "'}' "+
                                                       "'}',"+
                                                        "\"highlight\":'{' "+ // 添加高亮
                                                       "\"require_field_match\": false,"+
                                                       "\"fields\": '{'"+
                                                       "\"*\": '{}' "+
                                                       "'}}',"+
                                                       "\"from\":{1},\"size\":{2}"+
                                                "'}'";

    /**
     * Builds a bool must clause with one term query on the _id field, so it selects the document
     * whose id is {0}.
     */
    public static final String FINDINFOBYINDEXID = "'{'\"query\": '{'\"bool\": '{'\"must\": ['{'\"term\": '{'\"_id\": \"{0}\""+
                                                                                                                    "'}}']'}}"+"}'";

    public static final String FINDCODEQUERY = "'{' \"multi_match\": '{' \"query\": \"{0}\", \"fields\": [ \"code.content\" ] " +
                                                        " '}}'";

    /**
     * Matches only documents in which none of acls.roleId, acls.depId and acls.empId exists; it
     * has no argument slots.
     */
    public static final String ACL = "{ \"bool\": { \"must_not\": [{ \"exists\": {\"field\": \"acls.roleId\" } },"+
                                                                        "{ \"exists\": { \"field\": \"acls.depId\" }},"+
                                                                        "{\"exists\": {\"field\": \"acls.empId\" } }]"+
                                                         "}}";

    /**
     * A term query on acls.empId.keyword, an exact match on the employee id given as {0}.
     */
    public static final String QUETRYEMPID = "'{'\"term\": "+
                                             "'{'"+
                                                "\"acls.empId.keyword\": \"{0}\""+
                                             "'}}'";
    /**
     * A fragment rather than a full object: a multi_match on _all for {0} and a term on
     * formName.keyword for {1}, closed by ] with no opening bracket.
     */
    public static final String FORAAC1 =   "'{' \"multi_match\": '{'\"query\": \"{0}\",\"fields\": [ \"_all\"]'}}','{'\"term\": "+
                                                "'{'\"formName.keyword\": \"{1}\""+
                                                "'}}']";

    /**
     * Holds the same two conditions as FORAAC1 in the other order, using query_string for the
     * search text, and again ends in ] without an opening bracket.
     */
    public static final String FORAAC2  =            "{\"term\": "+
                                                   "{\"formName.keyword\": \"{0}\"}}," +
                                                   "{\"query_string\": "+
                                                   "{"+
                                                      "\"default_field\": \"_all\","+
                                                      "\"query\": \"{1}\" "+
                                                   "} " +
                                                "}]";
}
