<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>执行SQL</h2>
<form method="post" action="${ctx}/bpmportal/tester/dbsqlexec.xsp">
<textarea name="sqltext" rows="6" cols="100"><c:out value="${sqltext}"/></textarea><br/>
<button type="submit">执行</button>
</form>
<c:if test="${not empty error}"><p id="error">执行失败: <c:out value="${error}"/><c:if test="${not empty error.cause}"><br/><c:out value="${error.cause.message}"/></c:if></p></c:if>
<c:if test="${sqlResult != null}">
<p>${fn:length(sqlResult)} 行</p>
<table border="1" id="rows">
<c:forEach var="row" items="${sqlResult}" varStatus="s">
<c:if test="${s.first}"><tr><c:forEach var="col" items="${row}"><th><c:out value="${col.key}"/></th></c:forEach></tr></c:if>
<tr><c:forEach var="col" items="${row}"><td><c:out value="${col.value}"/></td></c:forEach></tr>
</c:forEach>
</table>
</c:if>
<p><a href="${ctx}/bpmportal/tester/index.xsp">返回</a></p>
</body></html>
