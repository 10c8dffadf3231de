<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>共享子表单</h2>
<p><a href="${ctx}/console/detShareSubform/create.xsp">新建共享子表单</a></p>
<table id="forms" border="1"></table>
<pre id="result"></pre>
<script>
function load() {
    sf.load('/console/detShareSubform/shows.action', {page: 1, rows: 1000}, 'forms', ['subformId', 'subformName', 'description', 'creatorName', 'updateByName'], 'subformId', del)
        .then(function (rows) {
            var trs = document.getElementById('forms').rows;
            rows.forEach(function (r, i) {
                var id = encodeURIComponent(r.subformId), ids = encodeURIComponent(JSON.stringify([r.subformId]));
                trs[i + 1].insertCell(-1).innerHTML = '<a href="' + ctx + '/console/detShareSubform/modify/' + id + '.xsp">修改</a> '
                    + '<a href="' + ctx + '/console/detShareSubform/history/index/' + id + '.xsp">历史</a> '
                    + '<a href="' + ctx + '/console/detShareSubform/export.action?subformId=' + ids + '">导出</a> '
                    + '<a href="' + ctx + '/console/detShareSubform/exportJsp.action?subformId=' + ids + '">导出JSP</a>';
            });
        });
}
function del(id) { if (confirm('删除共享子表单 ' + id + ' ?')) { sf.post('/console/detShareSubform/deleteform.action', {formIds: [id]}).then(sf.show).then(load); } }
load();
</script>
</body></html>
