<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>KPI报表：各实例的环节耗时（小时）</h2>
<p><a href="${ctx}/console/bpm/kpireport/instanceqtyrpt.xsp">实例数量</a> | <a href="${ctx}/console/bpm/kpireport/actyavgcostimerpt.xsp">环节平均耗时</a></p>
流程 <select id="wf" onchange="load()"></select>
<table id="rpt" border="1"></table>
<script>
function get(url) { return fetch(ctx + url).then(function (r) { return r.json(); }); }
function load() {
    var v = document.getElementById('wf').value;
    if (!v) { return; }
    get('/console/bpm/kpireport/getactynames.xsp?workflowId=' + encodeURIComponent(v.split('@@')[0])).then(function (actys) {
        var cols = ['instanceId', 'docTitle', 'creatorName'].concat(actys.map(function (a) { return a.activityBpdId.replace(/[:-]/g, ''); }));
        get('/console/bpm/kpireport/getactycostime.xsp?page=1&rows=50&wfidCode=' + encodeURIComponent(v)).then(function (j) {
            sf.table('rpt', sf.rows(j), cols);
            var ths = document.getElementById('rpt').rows[0].cells;
            actys.forEach(function (a, i) { ths[i + 3].textContent = a.activityName; });
        });
    });
}
sf.post('/console/bpm/processmeta/findByPage.xsp', {page: 1, rows: 1000}).then(function (j) {
    document.getElementById('wf').innerHTML = sf.rows(j).map(function (m) {
        return '<option value="' + sf.esc(m.workflowId + '@@' + m.workflowCode) + '">' + sf.esc(m.workflowName) + '</option>'; }).join('');
    load();
});
</script>
</body></html>
