<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>流程分类 <span id="cata"></span> 的流程快照</h2>
<p><a href="${ctx}/console/release/openProcesscata.xsp">返回流程分类</a></p>
<%@ include file="/WEB-INF/views/console/release/pick.jspf" %>
<script>
sf.post('/console/bpm/processcata/getBpmProcessCatas.xsp', {}).then(function (json) {
    var cata = sf.rows(json).filter(function (c) { return c.id == '${fn:escapeXml(workflowCataId)}'; })[0] || {};
    document.getElementById('cata').textContent = cata.name || '';
    pickLoad('/console/bpm/processSnapshot/findByPage.xsp', {page: 1, rows: 1000, cataName: cata.name || ''}, ['SNAPSHOT_NAME', 'BPD_NAME', 'WORKFLOW_CODE', 'SNAPSHOT_ID'], 'SNAPSHOT_ID', 'processSnapshotCode');
});
</script>
</body></html>
