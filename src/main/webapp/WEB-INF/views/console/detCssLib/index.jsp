<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>样式库</h2>
<table id="list" border="1"></table>
<p>点击一行可编辑; 导出按表单中的ID。</p>
<form id="f" onsubmit="sf.post('/console/detCssLib/saveOrUpdate.action', this).then(sf.show).then(load); return false;">
    ID <input name="cssId" readonly> 名称 <input name="cssName"> 标签 <input name="cssTag"><br>
    <textarea name="cssCode" rows="8" cols="80"></textarea><br>
    <button>保存</button> <button type="reset">新建</button>
    <button type="button" onclick="exp('export')">导出</button> <button type="button" onclick="exp('exportCss')">导出CSS文件</button>
</form>
<pre id="result"></pre>
<script>
var f = document.getElementById('f');
function load() {
    sf.load('/console/detCssLib/shows.action', {page: 1, rows: 100}, 'list', ['cssId', 'cssName', 'cssTag', 'updateTime'], 'cssId', function (id) {
        sf.post('/console/detCssLib/delete.action', {cssIds: [id]}).then(sf.show).then(load);
    }).then(function (rows) {
        document.querySelectorAll('#list tr').forEach(function (tr, i) {
            if (i > 0) { tr.onclick = function () { var r = rows[i - 1]; ['cssId', 'cssName', 'cssTag', 'cssCode'].forEach(function (k) { f[k].value = r[k] || ''; }); }; }
        });
    });
}
function exp(what) { location.href = ctx + '/console/detCssLib/' + what + '.action?cssId=' + encodeURIComponent(JSON.stringify([f.cssId.value])); }
load();
</script>
</body></html>
