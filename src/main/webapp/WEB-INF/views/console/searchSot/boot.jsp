<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%@ taglib prefix="sot" uri="http://www.taldelor.com/smartforms/sot" %>
<c:set var="idx" value="${empty param.index ? 'idxdatdocid' : param.index}"/>
<c:set var="mapper" value="${empty param.cls ? 'com.taldelor.smartforms.extproperty.search.SampleSot' : param.cls}"/>
<h2>检索看板(Bootstrap)</h2>
<form method="get">索引 <input name="index" value="${fn:escapeXml(idx)}"/>
    结果映射类(ISearchShowCFieldMapper) <input name="cls" size="50" value="${fn:escapeXml(mapper)}"/> <button>切换</button></form>
<hr/>
<sot:SearchViewTag index="${idx}" viewType="2" rows="10" acl="false" cls="${mapper}">
    <sot:SearchQueryTag>
        <sot:SearchQueryConditionTag name="_all" text="全文"/>
        <sot:SearchQueryConditionTag name="root.docTitle.content" text="标题"/>
        <sot:SearchQueryConditionTag name="formName" text="表单名"/>
    </sot:SearchQueryTag>
    <sot:SearchViewColumnTag>
        <sot:SearchViewColumnItemTag title="标题" field="docTitle" banding="root.docTitle.content" format="docLink"/>
        <sot:SearchViewColumnItemTag title="表单" field="formName" banding="formName"/>
        <sot:SearchViewColumnItemTag title="创建时间" field="createTime" banding="createTime"/>
    </sot:SearchViewColumnTag>
</sot:SearchViewTag>
<script>
/* 标题列: 打开文档 */
function docLink(v, row) {
    return '<a href="' + ctx + '/console/datdoc/edit/' + sf.esc(row.appid) + '/' + sf.esc(row.documentId) + '.xsp">' + sf.esc(v || row.documentId) + '</a>';
}
</script>
</body></html>
