<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>选择角色</h2>
<select id="roles" multiple size="10">${roles}</select>
<button type="button" onclick="choose()">确定</button>
<p>已选: <span id="chosen"></span></p>
<script>
/* 选中的角色编号回填 opener 中 id 为参数 id 的输入框 */
function choose() {
    var sel = Array.from(roles.selectedOptions);
    chosen.textContent = sel.map(function (o) { return o.text; }).join(',');
    var id = new URLSearchParams(location.search).get('id');
    if (window.opener && id && opener.document.getElementById(id)) { opener.document.getElementById(id).value = sel.map(function (o) { return o.value; }).join(','); }
}
</script>
</body></html>
