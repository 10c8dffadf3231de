<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>业务块 <c:out value="${bizpanelId}"/></h2>
<h3>所属流程的快照</h3>
<ul><c:forEach var="s" items="${snapshotNames}"><li><c:out value="${s}"/></li></c:forEach></ul>
<c:if test="${empty snapshotNames}"><p>表单未关联流程, 没有快照。</p></c:if>
</body></html>
