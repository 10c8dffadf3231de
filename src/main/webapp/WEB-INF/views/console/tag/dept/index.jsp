<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>选择部门</h2>
<p>上级部门 <input id="pid" value="0"/> <button type="button" onclick="load()">展开</button> 已选: <span id="chosen"></span></p>
<table id="list" border="1"></table>
<script>
/* 选择部门: 点击行选中; 若由表单打开, 回填到 opener 中 id 为参数 id 的输入框 */
function load() {
    sf.load('/console/department/getOrgDepartmentTreeById.action', {id: pid.value}, 'list', ['id', 'name', 'isParent']).then(function (rows) {
        document.querySelectorAll('#list tr').forEach(function (tr, i) { if (i) { tr.onclick = function () {
            chosen.textContent = rows[i - 1].name;
            var id = new URLSearchParams(location.search).get('id');
            if (window.opener && id && opener.document.getElementById(id)) { opener.document.getElementById(id).value = rows[i - 1].id; }
            if (rows[i - 1].isParent) { pid.value = rows[i - 1].id; }
        }; } });
    });
}
load();
</script>
</body></html>
