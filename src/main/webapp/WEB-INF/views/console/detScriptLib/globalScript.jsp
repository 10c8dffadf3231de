<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>全局脚本库</h2>
<c:set var="scriptAppId" value="_global_script"/>
<%@ include file="scriptLib.jspf" %>
