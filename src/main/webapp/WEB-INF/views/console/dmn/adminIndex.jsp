<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>DMN决策表管理</h2>
<p>当前用户: <c:out value="${uname}"/></p>
<c:set var="dmnListUrl" value="/console/dmn/shows.action"/>
<%@ include file="/WEB-INF/views/console/dmn/dmnPage.jspf" %>
</body></html>
