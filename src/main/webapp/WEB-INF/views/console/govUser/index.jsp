<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>机构用户</h2>
<p>选择机构查看其用户; <a href="${ctx}/console/govUser/show.xsp?deparmentId=0">按租户查看用户</a></p>
<table id="list" border="1"></table>
<iframe id="users" src="${ctx}/console/user/organizeUser.xsp?deparmentId=0" width="100%" height="600"></iframe>
<script>
sf.load('/console/organize/shows.action', {}, 'list', ['orgNum', 'orgName', 'orgFullName', 'areaName']).then(function (rows) {
    document.querySelectorAll('#list tr').forEach(function (tr, i) { if (i) { tr.onclick = function () {
        users.src = ctx + '/console/user/organizeUser.xsp?deparmentId=' + encodeURIComponent(rows[i - 1].orgNum);
    }; } });
});
</script>
</body></html>
