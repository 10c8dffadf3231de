<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>表单原型</h2>
<p><a href="${ctx}/console/form/prototype/newPrototype.xsp">新建表单原型</a></p>
<table id="protos" border="1"></table>
<pre id="result"></pre>
<script>
function load() {
    sf.load('/console/form/prototype/findByPage.action', {page: 1, rows: 1000}, 'protos', ['prototypeId', 'code', 'title', 'creatorName', 'updateTime'], 'prototypeId',
        function (id) { if (confirm('删除表单原型 ' + id + ' ?')) { sf.post('/console/form/prototype/delete.action', {prototypeId: [id]}).then(sf.show).then(load); } })
        .then(function (rows) {
            var trs = document.getElementById('protos').rows;
            rows.forEach(function (r, i) { trs[i + 1].insertCell(-1).innerHTML = '<a href="' + ctx + '/console/form/prototype/update.xsp?prototypeId=' + encodeURIComponent(r.prototypeId) + '">修改</a>'; });
        });
}
load();
</script>
</body></html>
