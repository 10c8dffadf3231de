<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>Groovy脚本</h2>
<table id="list" border="1"></table>
<p>类名保存时加前缀GroovyScript; 打开一行编辑脚本、运行。</p>
<form id="f" onsubmit="sf.post('/console/detGroovy/save.action', this).then(sf.show).then(load); return false;">
    类名 <input name="className"> 类型 <select name="groovyType">
    <option>agent</option><option>form</option><option>Owner</option><option>TaskEm</option><option>InstEvent</option><option>InstEventApi</option>
    <option>PushMsg</option><option>CommitDelay</option><option>Rollback</option><option>CustomTag</option><option>BpmAuditRecDataset</option>
    <option>QueryCommitTask</option><option>TableV2RowRender</option></select>
    说明 <input name="description"> <button>新建</button>
</form>
<p><button type="button" onclick="location.href = ctx + '/console/detGroovy/export.action?groovyIds=' + encodeURIComponent(JSON.stringify(ids))">导出全部</button></p>
<pre id="result"></pre>
<script>
var ids = [];
function load() {
    sf.load('/console/detGroovy/shows.action', {page: 1, rows: 100}, 'list', ['groovyId', 'className', 'groovyType', 'description', 'updateTime'], 'groovyId', function (id) {
        sf.post('/console/detGroovy/deletGroovy.action', {groovyIds: [id]}).then(sf.show).then(load);
    }).then(function (rows) {
        ids = rows.map(function (r) { return r.groovyId; });
        document.querySelectorAll('#list tr').forEach(function (tr, i) {
            if (i > 0) { tr.insertCell().innerHTML = '<a href="' + ctx + '/console/detGroovy/' + encodeURIComponent(rows[i - 1].groovyId) + '.xsp">打开</a>'; }
        });
    });
}
load();
</script>
</body></html>
