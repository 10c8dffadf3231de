<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>KPI报表：环节平均耗时（小时）</h2>
<p><a href="${ctx}/console/bpm/kpireport/instanceqtyrpt.xsp">实例数量</a> | <a href="${ctx}/console/bpm/kpireport/actycostimerpt.xsp">环节耗时</a></p>
流程 <select id="wf" onchange="load()"></select>
<table id="rpt" border="1"></table>
<script>
function load() {
    var v = document.getElementById('wf').value;
    if (!v) { return; }
    fetch(ctx + '/console/bpm/kpireport/getactyavgcostime.xsp?wfidCode=' + encodeURIComponent(v)).then(function (r) { return r.json(); }).then(function (j) {
        sf.table('rpt', j.rptdatas, ['actyBpdName', 'avgcostime', 'maxcostime', 'maxcostime_docIds', 'mincostime', 'mincostime_docIds']);
    });
}
sf.post('/console/bpm/processmeta/findByPage.xsp', {page: 1, rows: 1000}).then(function (j) {
    document.getElementById('wf').innerHTML = sf.rows(j).map(function (m) {
        return '<option value="' + sf.esc(m.workflowId + '@@' + m.workflowCode) + '">' + sf.esc(m.workflowName) + '</option>'; }).join('');
    load();
});
</script>
</body></html>
