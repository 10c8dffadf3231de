<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>部门</h2>
<table id="list" border="1"></table>
<h3>新增 / 修改 (点击列表行编辑)</h3>
<form id="f" onsubmit="sf.post('/console/department/add.action', this).then(sf.show).then(load);return false;">
    编号 <input name="deptNum" readonly placeholder="(新增)"/>
    名称 <input name="deptName" required/> 编码 <input name="deptNumCode"/>
    上级部门 <select name="parentDeptNum" id="parents"></select> 上级编码 <input name="parentDeptNumCode"/>
    负责人 <input name="deptLeader"/>
    <button>保存</button> <button type="reset">新增</button>
</form>
<pre id="result"></pre>
<h3>Excel 导入 / 导出</h3>
<p><a href="${ctx}/console/department/exportAll.xsp">导出全部部门 (第一页为部门, 其后每页为一个部门的人员)</a></p>
<form id="imp" onsubmit="upload();return false;"><input type="file" name="file" accept=".xls,.xlsx" required/> <button>导入</button></form>
<h3>部门树</h3>
<p>上级 <input id="pid" value="0"/> <button type="button" onclick="tree()">展开</button></p>
<table id="tree" border="1"></table>
<script>
function edit(rows) {
    document.querySelectorAll('#list tr').forEach(function (tr, i) { if (i) { tr.onclick = function () {
        Array.from(f.elements).forEach(function (e) { if (e.name && e.name in rows[i - 1]) { e.value = rows[i - 1][e.name] == null ? '' : rows[i - 1][e.name]; } });
    }; } });
}
function del(id) { sf.post('/console/department/delete.action', {departmentIds: [id]}).then(sf.show).then(load); }
function upload() {
    fetch(ctx + '/console/department/importDepartment.action', {method: 'POST', body: new FormData(imp)}).then(function (r) { return r.json(); }).then(sf.show).then(load);
}
function tree() {
    sf.post('/console/department/parentOrgDepartmentTree.action', {id: pid.value}).then(function (json) {
        sf.table('tree', pid.value === '0' && json.length ? json[0].children : json, ['id', 'text', 'state']);
    });
}
function load() {
    sf.load('/console/department/shows.action', {}, 'list', ['deptNum', 'deptName', 'deptNumCode', 'parentDeptNum', 'parentDeptNumCode', 'deptLeader'], 'deptNum', del)
        .then(function (rows) {
            edit(rows);
            parents.innerHTML = '<option value="0">(顶级)</option>' + rows.map(function (r) { return '<option value="' + sf.esc(r.deptNum) + '">' + sf.esc(r.deptName) + '</option>'; }).join('');
        });
    tree();
}
load();
</script>
</body></html>
