<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>子表单</h2>
<p><a href="${ctx}/console/datapp/designer/${fn:escapeXml(appid)}.xsp">返回应用库</a> | <a href="${ctx}/console/detsubform/create/${fn:escapeXml(appid)}.xsp">新建子表单</a></p>
<table id="forms" border="1"></table>
<pre id="result"></pre>
<script>
var appId = '${fn:escapeXml(appid)}';
function load() {
    sf.load('/console/detsubform/getforms/' + encodeURIComponent(appId) + '.action', {page: 1, rows: 1000}, 'forms', ['subformId', 'subformName', 'description', 'updateByName'], 'subformId', del)
        .then(function (rows) {
            var trs = document.getElementById('forms').rows;
            rows.forEach(function (r, i) {
                var a = encodeURIComponent(appId), id = encodeURIComponent(r.subformId), ids = encodeURIComponent(JSON.stringify([r.subformId]));
                trs[i + 1].insertCell(-1).innerHTML = '<a href="' + ctx + '/console/detsubform/modify/' + a + '/' + id + '.xsp">修改</a> '
                    + '<a href="' + ctx + '/console/detsubform/history/index/' + id + '.xsp">历史</a> '
                    + '<a href="' + ctx + '/console/detsubform/export.action?subformId=' + ids + '">导出</a> '
                    + '<a href="' + ctx + '/console/detsubform/exportJsp.action?datAppId=' + a + '&subformId=' + ids + '">导出JSP</a>';
            });
        });
}
function del(id) { if (confirm('删除子表单 ' + id + ' ?')) { sf.post('/console/detsubform/deleteform/' + encodeURIComponent(appId) + '.action', {formIds: [id]}).then(sf.show).then(load); } }
load();
</script>
</body></html>
