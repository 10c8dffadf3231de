<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>部门</h2>
<p>已选: <span id="chosen"></span></p>
<table id="list" border="1"></table>
<script>
/* 部门对话框: 全部部门(pid为上级), 点击行选中并回填 opener 中 id 为参数 id 的输入框 */
sf.post('/console/department/getOrgDepartmentTree.action', {}).then(function (json) {
    var rows = sf.table('list', sf.rows(json), ['id', 'name', 'pid']);
    document.querySelectorAll('#list tr').forEach(function (tr, i) { if (i) { tr.onclick = function () {
        chosen.textContent = rows[i - 1].name;
        var id = new URLSearchParams(location.search).get('id');
        if (window.opener && id && opener.document.getElementById(id)) { opener.document.getElementById(id).value = rows[i - 1].id; }
    }; } });
});
</script>
</body></html>
