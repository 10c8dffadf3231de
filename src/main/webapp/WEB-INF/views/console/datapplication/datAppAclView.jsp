<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>应用库权限</h2>
<p>应用库: <c:out value="${appId}"/> | 设计器: <a href="${ctx}/console/datapp/designer/<c:out value='${appId}'/>.xsp">打开</a></p>
<h3>默认权限</h3>
<table id="def" border="1"></table>
<h3>用户</h3> 已授权 <table id="in_employee" border="1"></table> 未授权 <table id="out_employee" border="1"></table>
<h3>角色</h3> 已授权 <table id="in_role" border="1"></table> 未授权 <table id="out_role" border="1"></table>
<h3>部门</h3> 已授权 <table id="in_department" border="1"></table> 未授权 <table id="out_department" border="1"></table>
<form id="f" onsubmit="return false;">
    级别 <select name="aclLevel"><option>manager</option><option>editor</option><option>author</option><option>reader</option><option>noaccess</option></select>
    <label><input type="checkbox" name="p" value="create">可创建文档</label> <label><input type="checkbox" name="p" value="delete">可删除文档</label>
    （点击“未授权”表中的一行按此授权；点击已授权或默认权限表中的一行把它改成此级别）
</form>
<pre id="result"></pre>
<script>
var appId = '<c:out value="${appId}"/>', f = document.getElementById('f');
var types = [['employee', 'user', 'empNum', ['empNum', 'empName', 'nickName']], ['role', 'role', 'roleNum', ['roleNum', 'roleName']], ['department', 'department', 'deptNum', ['deptNum', 'deptName']]];
function permits() { var p = []; f.querySelectorAll('input[name=p]:checked').forEach(function (c) { p.push(c.value); }); return p; }
function editable(tableId, rows) {
    document.querySelectorAll('#' + tableId + ' tr').forEach(function (tr, i) {
        if (i > 0) { tr.cells[0].onclick = function () {
            var p = permits();
            sf.post('/console/datapp/authority/edit.action', {aclId: rows[i - 1].aclId, aclLevel: f.aclLevel.value, appId: appId,
                createDocPermit: p.indexOf('create') >= 0 ? 'on' : 'off', deleteDocPermit: p.indexOf('delete') >= 0 ? 'on' : 'off'}).then(sf.show).then(load);
        }; }
    });
}
function load() {
    sf.load('/console/datapp/authority/default.action', {page: 1, rows: 10, appId: appId}, 'def', ['aclId', 'aclLevel', 'createDocPermit', 'deleteDocPermit']).then(function (rows) { editable('def', rows); });
    types.forEach(function (t) {
        sf.load('/console/datapp/authority/' + t[1] + '/shows.action', {page: 1, rows: 100, appId: appId, isContain: 1}, 'in_' + t[0], ['aclId'].concat(t[3], ['aclLevel', 'createDocPermit', 'deleteDocPermit']), t[2], function (id) {
            sf.post('/console/datapp/authority/delete.action', {appid: appId, type: t[0], objIds: [id]}).then(sf.show).then(load);
        }).then(function (rows) { editable('in_' + t[0], rows); });
        sf.load('/console/datapp/authority/' + t[1] + '/shows.action', {page: 1, rows: 100, appId: appId, isContain: 0}, 'out_' + t[0], t[3], t[2]).then(function (rows) {
            document.querySelectorAll('#out_' + t[0] + ' tr').forEach(function (tr, i) {
                if (i > 0) { tr.onclick = function () {
                    var p = permits();
                    sf.post('/console/datapp/authority/add.action', {appid: appId, authorityType: f.aclLevel.value, type: t[0], docPermit: p.length ? p : [''], objId: [rows[i - 1][t[2]]]}).then(sf.show).then(load);
                }; }
            });
        });
    });
}
load();
</script>
</body></html>
