<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>我管理的角色</h2>
<p>当前用户被授权管理的角色, 选择角色管理其成员。</p>
<table id="list" border="1"></table>
<iframe id="members" width="100%" height="700"></iframe>
<script>
sf.post('/console/role/authorityRoleTree.action', {}).then(function (json) {
    var rows = sf.table('list', json.length ? json[0].children : [], ['id', 'text']);
    document.querySelectorAll('#list tr').forEach(function (tr, i) { if (i) { tr.onclick = function () {
        members.src = ctx + '/console/role/user/dataView.xsp?roleId=' + encodeURIComponent(rows[i - 1].id);
    }; } });
});
</script>
</body></html>
