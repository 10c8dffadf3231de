<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>代理记录 (他人授权给我的)</h2>
<p><a href="${ctx}/workflow/bpm/wfAuthorizeRecord/index.xsp">我授权给他人的</a></p>
<script>var commission = true;</script>
<%@ include file="/WEB-INF/views/console/bpm/wfAuthorizeRecord/records.jspf" %>
</body></html>
