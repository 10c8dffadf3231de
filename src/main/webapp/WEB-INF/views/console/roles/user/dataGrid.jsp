<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h3>角色 <c:out value="${roleId}"/> 的成员</h3>
<form id="q" onsubmit="load();return false;">姓名 <input name="name"/> <button>查询</button></form>
<table id="list" border="1"></table>
<p><a href="#" onclick="location.href = ctx + '/console/role/member/exportAll.xsp?roleId=' + encodeURIComponent(roleId);return false;">导出全部成员</a></p>
<form id="imp" onsubmit="upload();return false;">导入成员 (zip) <input type="file" name="file" accept=".zip" required/> <button>导入</button></form>
<h3>添加成员 (不在该角色的用户)</h3>
<table id="users" border="1"></table>
<button type="button" onclick="sf.post('/console/role/member/add.action', {roleId: roleId, ids: picked()}).then(sf.show).then(load)">添加勾选的用户</button>
<pre id="result"></pre>
<script>
var roleId = '<c:out value="${roleId}"/>';
function del(id) { sf.post('/console/role/member/remove.action', {roleId: roleId, ids: [id]}).then(sf.show).then(load); }
function picked() { return Array.from(document.querySelectorAll('#users input:checked')).map(function (c) { return c.value; }); }
function upload() {
    fetch(ctx + '/console/role/member/importRoleMember.action', {method: 'POST', body: new FormData(imp)}).then(function (r) { return r.json(); }).then(sf.show).then(load);
}
function load() {
    sf.load('/console/role/user/shows.action', {page: 1, rows: 100, roleId: roleId, name: q.name.value}, 'list', ['empNum', 'empName', 'nickName', 'email'], 'empNum', del);
    sf.post('/console/role/member/unAdd.action', {page: 1, rows: 200, roleId: roleId}).then(function (json) {
        var rows = sf.table('users', sf.rows(json), ['empName', 'nickName', 'empNum']);
        document.querySelectorAll('#users tr').forEach(function (tr, i) { tr.insertAdjacentHTML('afterbegin', i ? '<td><input type="checkbox" value="' + sf.esc(rows[i - 1].empNum) + '"/></td>' : '<th></th>'); });
    });
}
load();
</script>
</body></html>
