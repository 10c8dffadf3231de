<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>角色 <c:out value="${roleNum}"/> 的授权管理用户</h2>
<p>授权用户可在 "我管理的角色" 中管理该角色的成员。</p>
<table id="list" border="1"></table>
<h3>添加授权用户</h3>
<table id="users" border="1"></table>
<button type="button" onclick="sf.post('/console/role/adAuthorityUsers.action', {roleNum: roleNum, empNum: picked()}).then(sf.show).then(load)">授权勾选的用户</button>
<pre id="result"></pre>
<script>
var roleNum = '<c:out value="${roleNum}"/>';
function del(id) { sf.post('/console/role/delAuthorityUsers.action', {roleNum: roleNum, empNum: [id]}).then(sf.show).then(load); }
function picked() { return Array.from(document.querySelectorAll('#users input:checked')).map(function (c) { return c.value; }); }
function load() {
    sf.load('/console/role/authority/users.action', {page: 1, rows: 100, roleNum: roleNum, isContain: 1}, 'list', ['empNum', 'empName', 'nickName'], 'empNum', del);
    sf.post('/console/role/authority/users.action', {page: 1, rows: 200, roleNum: roleNum, isContain: 0}).then(function (json) {
        var rows = sf.table('users', sf.rows(json), ['empName', 'nickName', 'empNum']);
        document.querySelectorAll('#users tr').forEach(function (tr, i) { tr.insertAdjacentHTML('afterbegin', i ? '<td><input type="checkbox" value="' + sf.esc(rows[i - 1].empNum) + '"/></td>' : '<th></th>'); });
    });
}
load();
</script>
</body></html>
