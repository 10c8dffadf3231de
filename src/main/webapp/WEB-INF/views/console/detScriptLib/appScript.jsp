<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>应用脚本库</h2>
<c:set var="scriptAppId" value="${scriptLibAppId}"/>
<%@ include file="scriptLib.jspf" %>
