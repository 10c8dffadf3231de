<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>机构成员</h2>
<p>选择机构查看、添加、修改、删除其成员 (成员写入机构所在区域的租户LDAP)。</p>
<table id="list" border="1"></table>
<iframe id="members" src="${ctx}/console/organizeMemb/nothing.xsp" width="100%" height="700"></iframe>
<script>
sf.load('/console/organize/shows.action', {}, 'list', ['orgNum', 'orgName', 'orgFullName', 'areaName']).then(function (rows) {
    document.querySelectorAll('#list tr').forEach(function (tr, i) { if (i) { tr.onclick = function () {
        members.src = ctx + '/console/organizeMemb/organizeEmpView.xsp?organizeId=' + encodeURIComponent(rows[i - 1].orgNum);
    }; } });
});
</script>
</body></html>
