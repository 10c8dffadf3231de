<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- 流程嵌套表单的文档列表: BpmCenterController.formDocument, 模型 formName appId formId cols --%>
<h2>表单文档: ${fn:escapeXml(formName)}</h2>
<form id="query" onsubmit="load(); return false;">
起草日期 <input type="date" name="startdate"/> - <input type="date" name="stopdate"/>
<input type="hidden" name="formName" value="${fn:escapeXml(formName)}"/>
<input type="hidden" name="appId" value="${fn:escapeXml(appId)}"/>
<input type="hidden" name="formId" value="${fn:escapeXml(formId)}"/>
<input type="hidden" name="page" value="1"/><input type="hidden" name="limit" value="50"/>
<button type="submit">查询</button>
</form>
<table id="docs" border="1"></table>
<div id="result"></div>
<script>
var cols = [<c:forEach items="${cols}" var="col" varStatus="s">'${col.get("name")}'<c:if test="${!s.last}">,</c:if></c:forEach>];
function load() {
    sf.post('/bpmportal/center/formDocument.xsp', document.getElementById('query')).then(function (json) {
        if (!json.state) { sf.show(json); return; }
        sf.table('docs', json.items || [], cols);
    });
}
load();
</script>
</body></html>
