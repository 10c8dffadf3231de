<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>新建VUI表单</h2>
<c:set var="aid" value="${datappId}"/>
<%@ include file="vuiform.jspf" %>
</body></html>
