<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>选择流程快照</h2>
<%@ include file="/WEB-INF/views/console/release/pick.jspf" %>
<script>
pickLoad('/console/bpm/processSnapshot/findByPage.xsp', {page: 1, rows: 1000}, ['SNAPSHOT_NAME', 'BPD_NAME', 'WORKFLOW_CODE', 'CATA_NAME', 'SNAPSHOT_ID'], 'SNAPSHOT_ID', 'processSnapshotCode');
</script>
</body></html>
