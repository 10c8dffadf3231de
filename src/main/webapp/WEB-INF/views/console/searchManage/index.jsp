<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>索引管理</h2>
<form onsubmit="load(); return false;">描述含 <input id="describe"/> <button>查询</button></form>
<table id="list" border="1"></table>
<h3>新建/修改索引</h3>
<form id="edit" onsubmit="save(); return false;">
    <input type="hidden" name="searchId"/>
    索引名(小写字母) <input name="indexs" required/>
    名称 <input name="indexName"/>
    描述 <input name="indexDescribe"/>
    停用 <select name="indexDisable"><option value="0">否</option><option value="1">是</option></select>
    <button>保存</button> <button type="reset">新建</button>
</form>
<div id="result"></div>
<script>
var rows = [];
function load() {
    sf.post('/console/searchManage/shows.xsp', {page: 1, rows: 100, describe: document.getElementById('describe').value}).then(function (d) {
        rows = sf.rows(d);
        var h = '<tr><th>索引</th><th>名称</th><th>描述</th><th>停用</th><th>文档数</th><th></th></tr>';
        rows.forEach(function (r, i) {
            h += '<tr><td>' + sf.esc(r.indexs) + '</td><td>' + sf.esc(r.name || '') + '</td><td>' + sf.esc(r.describe || '') + '</td><td>'
                + sf.esc(r.disable || '') + '</td><td>' + sf.esc(r.docsNum) + '</td><td>'
                + '<a href="' + ctx + '/console/searchManage/setAppId.xsp?searchId=' + encodeURIComponent(r.searchId) + '&index=' + encodeURIComponent(r.indexs) + '">绑定表单</a> '
                + '<button onclick="rebuild(' + i + ')">重建索引</button> <button onclick="edit(' + i + ')">修改</button> <button onclick="del(' + i + ')">删除</button></td></tr>';
        });
        document.getElementById('list').innerHTML = h;
    });
}
function save() { sf.post('/console/searchManage/saveOrUpdate.xsp', document.getElementById('edit')).then(sf.show).then(load); }
function edit(i) {
    var f = document.getElementById('edit'), r = rows[i];
    f.searchId.value = r.searchId; f.indexs.value = r.indexs; f.indexName.value = r.name || '';
    f.indexDescribe.value = r.describe || ''; f.indexDisable.value = r.disable || '0';
}
function rebuild(i) { sf.post('/console/searchManage/rebuild.xsp', {searchIds: [rows[i].searchId]}).then(sf.show).then(function () { setTimeout(load, 1000); }); }
function del(i) { if (confirm('删除索引 ' + rows[i].indexs + '?')) { sf.post('/console/searchManage/delete.xsp', {searchIds: [rows[i].searchId]}).then(sf.show).then(load); } }
load();
</script>
</body></html>
