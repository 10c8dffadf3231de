<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- 规则可选的流程 (WfAuthorizationRuleController.process, 模型 workflowCataId authorizationRuleId): processData 的行, state=1 为规则已选 --%>
<h2>流程</h2>
<table id="procs" border="1"></table>
<script>
sf.load('/workflow/bpm/AuthorizationRule/processData.xsp', {workflowCataId: '${fn:escapeXml(workflowCataId)}', authorizationRuleId: '${fn:escapeXml(authorizationRuleId)}'},
    'procs', ['workflowName', 'processAppId', 'bpdId', 'state']);
</script>
</body></html>
