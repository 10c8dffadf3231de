<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>行政区域</h2>
<table id="list" border="1"></table>
<h3>新增 / 修改 (点击列表行编辑; 禁用时下级区域一并禁用)</h3>
<form id="f" onsubmit="sf.post('/console/adminArea/add.action', this).then(sf.show).then(load);return false;">
    编号 <input name="adminAreaNum" readonly placeholder="(新增)"/>
    编码 <input name="areaCode" required/> 名称 <input name="areaName" required/> 全称 <input name="areaFullName" required/>
    上级区域 <select name="parentId" id="parents"></select>
    租户 <select name="tenentId" id="tenents" required></select>
    状态 <select name="states"><option value="false">启用</option><option value="true">禁用</option></select>
    备注 <input name="note"/>
    <button>保存</button> <button type="reset">新增</button>
    <button type="button" onclick="sf.post('/console/adminArea/getStarStop.action', {districtId: f.adminAreaNum.value, parentId: f.parentId.value}).then(sf.show)">可选状态</button>
</form>
<pre id="result"></pre>
<h3>区域树</h3>
<p>上级 <input id="pid" value="0"/> <button type="button" onclick="tree()">展开</button></p>
<table id="tree" border="1"></table>
<script>
function edit(rows) {
    document.querySelectorAll('#list tr').forEach(function (tr, i) { if (i) { tr.onclick = function () {
        Array.from(f.elements).forEach(function (e) { if (e.name && e.name in rows[i - 1]) { e.value = rows[i - 1][e.name] == null ? '' : rows[i - 1][e.name]; } });
    }; } });
}
function del(id) { sf.post('/console/adminArea/del.action', {adminAreaNum: id}).then(sf.show).then(load); }
function tree() {
    sf.post('/console/adminArea/parentOrgAdminArea.action', {id: pid.value, type: 'tree'}).then(function (json) {
        sf.table('tree', pid.value === '0' && json.length ? json[0].children : json, ['id', 'text', 'state']);
    });
}
function options(sel, rows, id, text, first) {
    sel.innerHTML = first + rows.map(function (r) { return '<option value="' + sf.esc(r[id]) + '">' + sf.esc(r[text]) + '</option>'; }).join('');
}
function load() {
    sf.load('/console/adminArea/shows.action', {}, 'list', ['adminAreaNum', 'areaCode', 'areaName', 'areaFullName', 'parentId', 'tenentName', 'states', 'note'], 'adminAreaNum', del)
        .then(function (rows) { edit(rows); options(parents, rows, 'adminAreaNum', 'areaFullName', '<option value="0">(顶级)</option>'); });
    sf.post('/console/tenent/shows.action', {page: 1, rows: 100, tenentName: ''}).then(function (json) { options(tenents, sf.rows(json), 'tenentId', 'tenentName', ''); });
    tree();
}
load();
</script>
</body></html>
