<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>选择角色</h2>
<p>已选: <span id="chosen"></span></p>
<table border="1">
    <tr><th>名称</th><th>编码</th><th>编号</th></tr>
    <c:forEach items="${role}" var="r">
        <tr onclick="choose(this.dataset.id, this.dataset.name)" data-id="<c:out value='${r.roleNum}'/>" data-name="<c:out value='${r.roleName}'/>">
            <td><c:out value="${r.roleName}"/></td><td><c:out value="${r.roleCode}"/></td><td><c:out value="${r.roleNum}"/></td></tr>
    </c:forEach>
</table>
<script>
/* 点击行选中, 回填 opener 中 id 为参数 id 的输入框 */
function choose(roleNum, name) {
    chosen.textContent = name;
    var id = new URLSearchParams(location.search).get('id');
    if (window.opener && id && opener.document.getElementById(id)) { opener.document.getElementById(id).value = roleNum; }
}
</script>
</body></html>
