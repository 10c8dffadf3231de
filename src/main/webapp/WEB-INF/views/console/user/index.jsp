<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>用户</h2>
<form id="q" onsubmit="load();return false;">
    部门 <select name="deparmentId" id="depts"><option value="0">(全部)</option></select> 姓名 <input name="name"/> <button>查询</button>
    <button type="button" onclick="sf.post('/console/user/sync.action', {}).then(sf.show).then(load)">从LDAP同步用户</button>
    <button type="button" onclick="sf.load('/console/user/unDepartment.action', {page: 1, rows: 200, name: q.name.value, deparmentId: q.deparmentId.value}, 'list', cols).then(pick)">不属于该部门的用户</button>
</form>
<table id="list" border="1"></table>
<h3>勾选的用户</h3>
<p>所属部门 <select id="toDept"></select>
    <button type="button" onclick="sf.post('/console/user/employeeBelongDep.action', {ids: picked(), departmentId: toDept.value}).then(sf.show).then(load)">分配到部门</button>
    <button type="button" onclick="sf.post('/console/user/removeDepartmentUser.action', {ids: picked()}).then(sf.show).then(load)">移出部门</button>
    <button type="button" onclick="menu()">菜单权限 (第一个勾选的用户)</button></p>
<pre id="result"></pre>
<div id="menus"></div>
<script>
var cols = ['empNum', 'empName', 'nickName', 'email', 'empType', 'empDept', 'ldapUid', 'tenentId'];
function pick(rows) {
    document.querySelectorAll('#list tr').forEach(function (tr, i) { tr.insertAdjacentHTML('afterbegin', i ? '<td><input type="checkbox" value="' + sf.esc(rows[i - 1].empNum) + '"/></td>' : '<th></th>'); });
}
function picked() { return Array.from(document.querySelectorAll('#list input:checked')).map(function (c) { return c.value; }); }
/* 用户菜单权限: 勾选后保存 */
function menu() {
    var employId = picked()[0];
    if (!employId) { return; }
    sf.post('/console/user/getUserMenu.action', {employId: employId}).then(function (json) {
        menus.innerHTML = '<p>' + sf.esc(employId) + ' 的菜单权限</p>' + (json.menu || []).map(function (m) {
            return '<label><input type="checkbox" value="' + sf.esc(m.id) + '"' + (m.checked ? ' checked' : '') + '/>' + (m.pId === '0' ? '<b>' + sf.esc(m.name) + '</b>' : sf.esc(m.name)) + '</label> ';
        }).join('') + '<button type="button" id="saveMenu">保存菜单权限</button>';
        document.getElementById('saveMenu').onclick = function () {
            var ids = Array.from(menus.querySelectorAll('input:checked')).map(function (c) { return c.value; });
            sf.post('/console/user/addUserMenuItem.action', {employId: employId, menuItemIds: ids}).then(sf.show);
        };
    });
}
function load() { sf.load('/console/user/shows.action', {page: 1, rows: 200, name: q.name.value, deparmentId: q.deparmentId.value}, 'list', cols).then(pick); }
sf.post('/console/department/shows.action', {}).then(function (rows) {
    var opts = rows.map(function (r) { return '<option value="' + sf.esc(r.deptNum) + '">' + sf.esc(r.deptName) + '</option>'; }).join('');
    depts.insertAdjacentHTML('beforeend', opts);
    toDept.innerHTML = opts;
});
load();
</script>
</body></html>
