<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>决策表绑定表单：选择应用库</h2>
<p>决策表: <c:out value="${decisionId}"/> | <a href="${ctx}/console/dmn/adminIndex.xsp">返回</a></p>
<ul id="apps"></ul>
<script>
sf.post('/console/dmn/orgAppTree.action', {}).then(function (root) {
    (root[0].children || []).forEach(function (a) {
        var li = document.createElement('li');
        li.innerHTML = '<a href="' + ctx + '/console/dmn/form/dataView.xsp?decisionId=' + encodeURIComponent('<c:out value="${decisionId}"/>') + '&appid=' + encodeURIComponent(a.id) + '">' + sf.esc(a.text) + '</a>';
        document.getElementById('apps').appendChild(li);
    });
});
</script>
</body></html>
