<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>服务节点</h2>
<p>各节点收到 GET http://主机:端口/上下文/console/form/refresh/initialized.action 后重新生成表单。本程序自身: localhost, 端口, 上下文 smartforms(不带前导/)。</p>
<table id="list" border="1"></table>
<p>点击一行可编辑。</p>
<form id="f" onsubmit="sf.post('/console/form/refresh/createOrUpdate.action', this).then(sf.show).then(load); return false;">
    ID <input name="refreshId" readonly> 主机 <input name="host" value="localhost"> 端口 <input name="port" value="${pageContext.request.serverPort}" size="6">
    上下文 <input name="context" value="smartforms"> <button>保存</button> <button type="reset">新建</button>
</form>
<p><button type="button" onclick="sf.post('/console/form/refresh/initAllForm.action', {}).then(sf.show)">通知所有节点刷新表单</button></p>
<pre id="result"></pre>
<script>
var f = document.getElementById('f');
function load() {
    sf.load('/console/form/refresh/findByPage.action', {page: 1, rows: 100}, 'list', ['refreshId', 'host', 'port', 'context', 'updateTime'], 'refreshId', function (id) {
        sf.post('/console/form/refresh/delete.action', {refreshIds: [id]}).then(sf.show).then(load);
    }).then(function (rows) {
        document.querySelectorAll('#list tr').forEach(function (tr, i) {
            if (i > 0) { tr.onclick = function () { var r = rows[i - 1]; ['refreshId', 'host', 'port', 'context'].forEach(function (k) { f[k].value = r[k] || ''; }); }; }
        });
    });
}
load();
</script>
</body></html>
