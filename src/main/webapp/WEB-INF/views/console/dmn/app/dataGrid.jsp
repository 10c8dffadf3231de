<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>决策表绑定表单：选择表单</h2>
<p>应用库: <c:out value="${appid}"/> 决策表: <c:out value="${decisionId}"/> | <a href="${ctx}/console/dmn/setAppId.xsp?decisionId=<c:out value='${decisionId}'/>">返回</a></p>
<table id="list" border="1"></table>
<p>点击一行把决策表绑定到该表单。</p>
<pre id="result"></pre>
<script>
var appId = '<c:out value="${appid}"/>', decisionId = '<c:out value="${decisionId}"/>';
sf.post('/console/detform/getforms/getAllFormNames.action', {datappid: appId}).then(function (j) {
    var rows = sf.table('list', sf.rows(j), ['id', 'text']);
    document.querySelectorAll('#list tr').forEach(function (tr, i) {
        if (i > 0) { tr.onclick = function () {
            fetch(ctx + '/console/detform/getforms/' + encodeURIComponent(appId) + '.action?page=1&rows=1000').then(function (r) { return r.json(); }).then(function (all) {
                var form = sf.rows(all).filter(function (x) { return x.formId === rows[i - 1].id; })[0];
                sf.post('/console/dmn/binding.action', {decisionId: decisionId, appId: appId, formName: form.formName}).then(sf.show);
            });
        }; }
    });
});
</script>
</body></html>
