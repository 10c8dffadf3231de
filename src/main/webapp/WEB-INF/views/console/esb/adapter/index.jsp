<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h3>ESB适配器</h3>
<form id="q" onsubmit="load();return false;">名称/说明/ESB编码 <input name="adaperName"> <button>查询</button></form>
<table id="tbl" border="1"></table>
<h4>新增 / 修改 (点击表格行载入)</h4>
<form id="f" onsubmit="sf.post('/console/esbAdapter/saveOrUpdate.xsp', this).then(sf.show).then(load);return false;">
    <input type="hidden" name="adapterId">
    ESB编码 <input name="adapterEsbId"> 名称 <input name="adapterName"> 说明 <input name="adapterExplain"><br>
    适配器地址 <input name="adapterUrl" size="50"> 用户名 <input name="apdapterUserName"> 密码 <input name="apdapterPwd" type="password">
    <button>保存</button> <button type="button" onclick="fill({})">清空</button>
</form>
<pre id="result"></pre>
<script>
var cols = ['adapterEsbId', 'adapterName', 'adapterExplain', 'adapterUrl', 'apdapterUserName', 'updateBy'];
function fill(r) {
    var f = document.getElementById('f');
    ['adapterId', 'adapterEsbId', 'adapterName', 'adapterExplain', 'adapterUrl', 'apdapterUserName', 'apdapterPwd'].forEach(function (k) { f[k].value = r[k] || ''; });
}
function load() {
    sf.load('/console/esbAdapter/shows.xsp', {page: 1, rows: 100, adaperName: document.getElementById('q').adaperName.value}, 'tbl', cols, 'adapterId', function (id) {
        sf.post('/console/esbAdapter/delete.xsp', {adapterId: [id]}).then(sf.show).then(load);
    }).then(function (rows) {
        var trs = document.getElementById('tbl').rows;
        for (var i = 1; i < trs.length; i++) { trs[i].cells[0].onclick = fill.bind(null, rows[i - 1]); trs[i].cells[0].style.cursor = 'pointer'; }
    });
}
load();
</script>
</body></html>
