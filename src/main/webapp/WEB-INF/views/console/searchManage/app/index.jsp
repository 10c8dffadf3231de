<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>索引 <c:out value="${indexs}"/> 绑定表单</h2>
<p><a href="${ctx}/console/searchManage/index.xsp">返回索引管理</a></p>
<table><tr><td valign="top"><b>应用库</b><ul id="apps"></ul></td>
<td valign="top"><iframe name="forms" width="700" height="500" frameborder="0"></iframe></td></tr></table>
<script>
sf.post('/console/searchManage/orgAppTree.xsp', {}).then(function (tree) {
    var h = '';
    ((tree[0] || {}).children || []).forEach(function (a) {
        h += '<li><a target="forms" href="' + ctx + '/console/searchManage/form/dataView.xsp?appid=' + encodeURIComponent(a.id)
            + '&searchId=' + encodeURIComponent('${fn:escapeXml(searchId)}') + '&index=' + encodeURIComponent('${fn:escapeXml(indexs)}') + '">' + sf.esc(a.text) + '</a></li>';
    });
    document.getElementById('apps').innerHTML = h;
});
</script>
</body></html>
