<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h3>部门 <c:out value="${deptId}"/> 的成员</h3>
<form id="q" onsubmit="load();return false;">姓名 <input name="name"/> <button>查询</button></form>
<table id="list" border="1"></table>
<h3>添加成员</h3>
<form id="f" onsubmit="sf.post('/console/orgDept/member/addDeptEmp.action', {deptId: deptId, empIds: picked().join(';'), majorDept: f.majorDept.value}).then(sf.show).then(load);return false;">
    主部门 <select name="majorDept"><option value="0">否 (兼职)</option><option value="1">是</option></select>
    <button>添加勾选的用户</button>
</form>
<table id="users" border="1"></table>
<pre id="result"></pre>
<script>
var deptId = '<c:out value="${deptId}"/>';
function del(id) { sf.post('/console/orgDept/member/removeDeptEmp.action', {deptId: deptId, empIds: id}).then(sf.show).then(load); }
function picked() { return Array.from(document.querySelectorAll('#users input:checked')).map(function (c) { return c.value; }); }
function load() {
    sf.load('/console/orgDept/member/deptMember.action', {page: 1, rows: 100, deptId: deptId, name: q.name.value}, 'list', ['empNum', 'empName', 'nickName', 'email', 'empDept'], 'empNum', del);
}
sf.post('/console/user/shows.action', {page: 1, rows: 200, deparmentId: '0'}).then(function (json) {
    var rows = sf.table('users', sf.rows(json), ['empName', 'nickName', 'empNum']);
    document.querySelectorAll('#users tr').forEach(function (tr, i) { if (i) { tr.insertAdjacentHTML('afterbegin', '<td><input type="checkbox" value="' + sf.esc(rows[i - 1].empNum) + '"/></td>'); } else { tr.insertAdjacentHTML('afterbegin', '<th></th>'); } });
});
load();
</script>
</body></html>
