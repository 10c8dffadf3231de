<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<h2>代理规则</h2>
<p><a href="${ctx}/workflow/bpm/AuthorizationRule/index.xsp">我的代理规则</a></p>
<%@ include file="/WEB-INF/views/console/bpm/wfAuthorizationRule/cfg.jspf" %>
</body></html>
