<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>部门成员</h2>
<p>选择部门查看其成员 (含下级部门)。</p>
<table id="list" border="1"></table>
<iframe id="members" name="members" src="${ctx}/console/orgDept/member/deptEmpView.xsp?deptId=0" width="100%" height="600"></iframe>
<script>
sf.post('/console/department/getOrgDepartmentTree.action', {}).then(function (json) {
    var rows = sf.table('list', sf.rows(json), ['id', 'name', 'pid']);
    document.querySelectorAll('#list tr').forEach(function (tr, i) { if (i) { tr.onclick = function () {
        members.src = ctx + '/console/orgDept/member/deptEmpView.xsp?deptId=' + encodeURIComponent(rows[i - 1].id);
    }; } });
});
</script>
</body></html>
