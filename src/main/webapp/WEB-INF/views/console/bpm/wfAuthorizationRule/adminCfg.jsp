<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<h2>代理规则 (管理员)</h2>
<p><a href="${ctx}/workflow/bpm/AuthorizationRule/admin.xsp">代理规则管理</a></p>
<c:set var="showAuthorizer" value="${true}"/>
<%@ include file="/WEB-INF/views/console/bpm/wfAuthorizationRule/cfg.jspf" %>
</body></html>
