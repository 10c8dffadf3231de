<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>选择机构</h2>
<p>已选: <span id="chosen"></span></p>
<table id="list" border="1"></table>
<script>
/* 点击行选中机构, 回填 opener 中 id 为 "${id}" 的输入框 */
var target = '<c:out value="${id}"/>';
sf.load('/console/organize/shows.action', {}, 'list', ['orgNum', 'orgName', 'orgFullName', 'areaName']).then(function (rows) {
    document.querySelectorAll('#list tr').forEach(function (tr, i) { if (i) { tr.onclick = function () {
        chosen.textContent = rows[i - 1].orgName;
        if (window.opener && target && opener.document.getElementById(target)) { opener.document.getElementById(target).value = rows[i - 1].orgNum; }
    }; } });
});
</script>
</body></html>
