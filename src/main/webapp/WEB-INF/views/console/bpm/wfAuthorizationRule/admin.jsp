<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- 全部代理规则 (管理员) --%>
<h2>代理规则管理</h2>
<p><a href="${ctx}/workflow/bpm/AuthorizationRule/adminCfg.xsp">新建规则</a></p>
<script>var listUrl = 'admin/query.xsp', cfgPage = 'adminCfg';</script>
<%@ include file="/WEB-INF/views/console/bpm/wfAuthorizationRule/rules.jspf" %>
</body></html>
