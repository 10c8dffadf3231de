<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- 我的代理规则 (WfAuthorizationRuleController.index, 模型 workflowId workflowName 为 wfcode 对应的流程) --%>
<h2>我的代理规则 <c:out value="${workflowName}"/></h2>
<p><a href="${ctx}/workflow/bpm/AuthorizationRule/config.xsp">新建规则</a> | <a href="${ctx}/workflow/bpm/wfAuthorizeRecord/index.xsp">代理记录</a></p>
<script>var listUrl = 'findByPage.xsp', cfgPage = 'config';</script>
<%@ include file="/WEB-INF/views/console/bpm/wfAuthorizationRule/rules.jspf" %>
</body></html>
