<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>应用库</h2>
<table id="apps" border="1"></table>
<h3>新建 / 修改应用库</h3>
<form id="appForm" onsubmit="return saveApp()">
应用ID(修改时填) <input name="appId"/> 名称 <input name="appName"/> 标题 <input name="appTitle"/> 标签 <input name="appTag"/>
<button type="submit">保存</button>
</form>
<pre id="result"></pre>
<script>
function load() {
    sf.load('/console/datapp/getalldatapps.action', {page: 1, rows: 1000}, 'apps', ['appId', 'appName', 'appTitle', 'appTag', 'creatorName'], 'appId', del)
        .then(function (rows) {
            var trs = document.getElementById('apps').rows;
            rows.forEach(function (r, i) {
                var id = encodeURIComponent(r.appId), ids = encodeURIComponent(JSON.stringify([r.appId]));
                trs[i + 1].insertCell(-1).innerHTML = '<a href="' + ctx + '/console/datapp/designer/' + id + '.xsp">设计</a> '
                    + '<a href="' + ctx + '/console/datapp/export.action?appId=' + ids + '">导出zip</a> '
                    + '<a href="' + ctx + '/console/datapp/exportAppForm.action?appId=' + ids + '">导出移动表单</a> '
                    + '<a href="' + ctx + '/console/datapp/exportService.action?appId=' + ids + '">导出服务包</a>';
            });
        });
}
function saveApp() {
    var f = document.getElementById('appForm');
    sf.post(f.appId.value ? '/console/datapp/updatedatapp.action' : '/console/datapp/createdatapp.action', f).then(sf.show).then(load);
    return false;
}
function del(id) { if (confirm('删除应用库 ' + id + ' ?')) { sf.post('/console/datapp/deletedatapp.action', {appids: [id]}).then(sf.show).then(load); } }
load();
</script>
</body></html>
