<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>流程表单字段（高级条件）</h2>
<p>规则ID：<c:out value="${ruleId}"/></p>
<table border="1">
<tr><th>字段名</th><th>说明</th><th>类型</th></tr>
<c:forEach items="${detFormFields}" var="f">
<tr><td><c:out value="${f.fieldName}"/></td><td><c:out value="${f.fieldDescr}"/></td><td><c:out value="${f.fieldType}"/></td></tr>
</c:forEach>
</table>
</body></html>
