<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>DMN决策表（我有权限的）</h2>
<c:set var="dmnListUrl" value="/console/dmn/emp_shows.action"/>
<%@ include file="/WEB-INF/views/console/dmn/dmnPage.jspf" %>
</body></html>
