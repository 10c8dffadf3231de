<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>KPI报表：流程实例数量</h2>
<p><a href="${ctx}/console/bpm/kpireport/actycostimerpt.xsp">环节耗时</a> | <a href="${ctx}/console/bpm/kpireport/actyavgcostimerpt.xsp">环节平均耗时</a></p>
<table id="rpt" border="1"></table>
<script>
fetch(ctx + '/console/bpm/kpireport/getinstqtystat.xsp?page=1&rows=50').then(function (r) { return r.json(); }).then(function (j) {
    sf.table('rpt', sf.rows(j), ['bpdName', 'workflowCode', 'workflowCata', 'instanceTtlCount', 'activeCount', 'completeCount', 'failedCount', 'otherCount']);
});
</script>
</body></html>
