<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>角色</h2>
<form id="q" onsubmit="load();return false;">名称或编码 <input name="searchCondition"/> <button>查询</button></form>
<table id="list" border="1"></table>
<h3>新增 / 修改 (点击列表行编辑)</h3>
<form id="f" onsubmit="sf.post('/console/role/saveOrUpdate.action', this).then(sf.show).then(load);return false;">
    编号 <input name="roleNum" readonly placeholder="(新增)"/>
    名称 <input name="roleName" required/> 编码 <input name="roleCode" required/> 应用 <input name="appTitle"/>
    <button>保存</button> <button type="reset">新增</button>
    <button type="button" onclick="menu()">菜单权限</button>
    <button type="button" onclick="if (f.roleNum.value) { location.href = ctx + '/console/role/authority.xsp?roleNum=' + encodeURIComponent(f.roleNum.value); }">管理授权用户</button>
    <button type="button" onclick="if (f.roleNum.value) { location.href = ctx + '/console/role/user/dataView.xsp?roleId=' + encodeURIComponent(f.roleNum.value); }">角色成员</button>
</form>
<pre id="result"></pre>
<div id="menus"></div>
<h3>导入 / 导出 (zip, 每个角色一个文件)</h3>
<p><a href="${ctx}/console/role/exportAll.xsp">导出全部角色</a> | <a href="#" onclick="exp();return false;">导出选中角色 (编辑中的角色)</a></p>
<form id="imp" onsubmit="upload();return false;"><input type="file" name="file" accept=".zip" required/> <button>导入</button></form>
<h3>角色树</h3>
<table id="tree" border="1"></table>
<script>
function edit(rows) {
    document.querySelectorAll('#list tr').forEach(function (tr, i) { if (i) { tr.onclick = function () {
        Array.from(f.elements).forEach(function (e) { if (e.name && e.name in rows[i - 1]) { e.value = rows[i - 1][e.name] == null ? '' : rows[i - 1][e.name]; } });
    }; } });
}
function del(id) { sf.post('/console/role/delete.action', {roleIds: [id]}).then(sf.show).then(load); }
function exp() { if (f.roleNum.value) { location.href = ctx + '/console/role/export.xsp?roleIds=' + encodeURIComponent(JSON.stringify([f.roleNum.value])); } }
function upload() {
    fetch(ctx + '/console/role/importRole.action', {method: 'POST', body: new FormData(imp)}).then(function (r) { return r.json(); }).then(sf.show).then(load);
}
/* 角色菜单权限: 勾选后保存 */
function menu() {
    var roleId = f.roleNum.value;
    if (!roleId) { return; }
    sf.post('/console/role/member/getRoleMenu.action', {roleId: roleId}).then(function (json) {
        menus.innerHTML = (json.menu || []).map(function (m) {
            return '<label><input type="checkbox" value="' + sf.esc(m.id) + '"' + (m.checked ? ' checked' : '') + '/>' + (m.pId === '0' ? '<b>' + sf.esc(m.name) + '</b>' : sf.esc(m.name)) + '</label> ';
        }).join('') + '<button type="button" id="saveMenu">保存菜单权限</button>';
        document.getElementById('saveMenu').onclick = function () {
            var ids = Array.from(menus.querySelectorAll('input:checked')).map(function (c) { return c.value; });
            sf.post('/console/role/member/addRoleMenuItem.action', {roleId: roleId, menuItemIds: ids}).then(sf.show);
        };
    });
}
function load() {
    sf.load('/console/role/shows.action', {page: 1, rows: 100, searchCondition: q.searchCondition.value}, 'list',
        ['roleNum', 'roleName', 'roleCode', 'appTitle', 'updateBy'], 'roleNum', del).then(edit);
    sf.post('/console/role/orgRoleTree.action', {}).then(function (json) { sf.table('tree', json.length ? json[0].children : [], ['id', 'text']); });
}
load();
</script>
</body></html>
