<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>决策表权限</h2>
<p>决策表: <c:out value="${decisionId}"/> | <a href="${ctx}/console/dmn/adminIndex.xsp">返回</a></p>
<c:forEach var="t" items="employee:user:empNum,role:role:roleNum,department:department:deptNum">
<c:set var="p" value="${fn:split(t, ':')}"/>
<h3>${p[0]}</h3>
已授权 <table id="in_${p[0]}" border="1"></table>
未授权 <table id="out_${p[0]}" border="1"></table>
</c:forEach>
<form id="f" onsubmit="return false;">
    级别 <select name="authorityType"><option>manager</option><option>editor</option><option>reader</option></select>
    <label><input type="checkbox" name="p" value="create" checked>创建</label> <label><input type="checkbox" name="p" value="update" checked>修改</label> <label><input type="checkbox" name="p" value="delete">删除</label>
    （点击“未授权”表中的一行即按此授权）
</form>
<pre id="result"></pre>
<script>
var decisionId = '<c:out value="${decisionId}"/>', f = document.getElementById('f');
var types = [['employee', 'user', 'empNum', ['empNum', 'empName', 'nickName']], ['role', 'role', 'roleNum', ['roleNum', 'roleName']], ['department', 'department', 'deptNum', ['deptNum', 'deptName']]];
function load() {
    types.forEach(function (t) {
        sf.load('/console/dmn/' + t[1] + '/shows.action', {page: 1, rows: 100, decisionId: decisionId, isContain: 1}, 'in_' + t[0], t[3].concat(['aclLevel']), t[2], function (id) {
            sf.post('/console/dmn/delete_.action', {decisionId: decisionId, type: t[0], objIds: [id]}).then(sf.show).then(load);
        });
        sf.load('/console/dmn/' + t[1] + '/shows.action', {page: 1, rows: 100, decisionId: decisionId, isContain: 0}, 'out_' + t[0], t[3], t[2]).then(function (rows) {
            document.querySelectorAll('#out_' + t[0] + ' tr').forEach(function (tr, i) {
                if (i > 0) { tr.onclick = function () {
                    var permit = []; f.querySelectorAll('input[name=p]:checked').forEach(function (c) { permit.push(c.value); });
                    sf.post('/console/dmn/add.action', {decisionId: decisionId, authorityType: f.authorityType.value, type: t[0], docPermit: permit.length ? permit : [''], objId: [rows[i - 1][t[2]]]}).then(sf.show).then(load);
                }; }
            });
        });
    });
}
load();
</script>
</body></html>
