<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>机构</h2>
<table id="list" border="1"></table>
<h3>新增 / 修改 (点击列表行编辑; 状态: 启用/禁用)</h3>
<form id="f" onsubmit="sf.post('/console/organize/add.action', this).then(sf.show).then(load);return false;">
    编号 <input name="orgNum" readonly placeholder="(新增)"/>
    名称 <input name="orgName" required/> 全称 <input name="orgFullName" required/>
    行政区域 <select name="adminAreaNum" id="areas" required></select>
    上级机构 <select name="parentId" id="parents"></select>
    状态 <select name="states"><option value="false">启用</option><option value="true">禁用</option></select>
    备注 <input name="note"/>
    <button>保存</button> <button type="reset">新增</button>
    <button type="button" onclick="sf.post('/console/organize/getStarStop.action', {districtId: f.orgNum.value, parentId: f.parentId.value}).then(sf.show)">可选状态</button>
    <button type="button" onclick="sf.post('/console/organize/getAreaByOrgNum.action', {orgNum: f.orgNum.value}).then(sf.show)">所属区域</button>
</form>
<pre id="result"></pre>
<h3>机构树</h3>
<p>上级 <input id="pid" value="0"/> <button type="button" onclick="tree()">展开</button></p>
<table id="tree" border="1"></table>
<script>
function edit(rows) {
    document.querySelectorAll('#list tr').forEach(function (tr, i) { if (i) { tr.onclick = function () {
        Array.from(f.elements).forEach(function (e) { if (e.name && e.name in rows[i - 1]) { e.value = rows[i - 1][e.name] == null ? '' : rows[i - 1][e.name]; } });
    }; } });
}
function del(id) { sf.post('/console/organize/del.action', {orgNum: id}).then(sf.show).then(load); }
function tree() {
    sf.post('/console/organize/parentOrganize.action', {id: pid.value, type: 'tree'}).then(function (json) {
        sf.table('tree', pid.value === '0' && json.length ? json[0].children : json, ['id', 'text', 'state']);
    });
}
function options(sel, rows, id, text, first) {
    sel.innerHTML = first + rows.map(function (r) { return '<option value="' + sf.esc(r[id]) + '">' + sf.esc(r[text]) + '</option>'; }).join('');
}
function load() {
    sf.load('/console/organize/shows.action', {}, 'list', ['orgNum', 'orgName', 'orgFullName', 'areaName', 'parentId', 'states', 'note'], 'orgNum', del)
        .then(function (rows) { edit(rows); options(parents, rows, 'orgNum', 'orgName', '<option value="0">(顶级)</option>'); });
    sf.post('/console/adminArea/shows.action', {}).then(function (rows) { options(areas, rows, 'adminAreaNum', 'areaFullName', ''); });
    tree();
}
load();
</script>
</body></html>
