<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>修改VUI表单: <c:out value="${formDef.formName}"/></h2>
<c:set var="aid" value="${formDef.datApplication.appId}"/>
<p>创建者 <c:out value="${formDef.creatorName}"/>, 更新者 <c:out value="${formDef.updateByName}"/></p>
<%@ include file="vuiform.jspf" %>
</body></html>
