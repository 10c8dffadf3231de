<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>表单代理</h2>
<p><a href="${ctx}/console/detFormAgent/create.xsp">新建表单代理</a></p>
<table id="agents" border="1"></table>
<pre id="result"></pre>
<script>
function load() {
    sf.load('/console/detFormAgent/shows.action', {page: 1, rows: 1000}, 'agents', ['agentId', 'name', 'creatorName', 'updateTime'], 'agentId',
        function (id) { if (confirm('删除表单代理 ' + id + ' ?')) { sf.post('/console/detFormAgent/deleteAgent.action', {agentIds: [id]}).then(sf.show).then(load); } })
        .then(function (rows) {
            var trs = document.getElementById('agents').rows;
            rows.forEach(function (r, i) {
                var id = encodeURIComponent(r.agentId);
                trs[i + 1].insertCell(-1).innerHTML = '<a href="' + ctx + '/console/detFormAgent/create.xsp?agentId=' + id + '">修改</a> '
                    + '<a href="' + ctx + '/console/detFormAgent/' + id + '.xsp">打开</a> '
                    + '<a href="' + ctx + '/console/detFormAgent/exposeAgent.action?agentIds=' + encodeURIComponent(JSON.stringify([r.agentId])) + '">导出</a>';
            });
        });
}
load();
</script>
</body></html>
