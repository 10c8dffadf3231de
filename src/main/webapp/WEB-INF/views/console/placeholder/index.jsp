<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>占位符</h2>
<table id="list" border="1"></table>
<p>点击一行可编辑。</p>
<form id="f" onsubmit="sf.post('/console/placeholder/createOrUpdate.action', this).then(sf.show).then(load); return false;">
    ID <input name="placeHolderId" readonly> 名称 <input name="placeHolderName"> 公式 <input name="formula" size="40">
    <button>保存</button> <button type="reset">新建</button>
</form>
<pre id="result"></pre>
<script>
var f = document.getElementById('f');
function load() {
    sf.load('/console/placeholder/findByPage.action', {page: 1, rows: 100}, 'list', ['placeHolderId', 'placeHolderName', 'formula', 'updateBy', 'updateTime'], 'placeHolderId', function (id) {
        sf.post('/console/placeholder/delete.action', {placeHolderIds: [id]}).then(sf.show).then(load);
    }).then(function (rows) {
        document.querySelectorAll('#list tr').forEach(function (tr, i) {
            if (i > 0) { tr.onclick = function () { var r = rows[i - 1]; ['placeHolderId', 'placeHolderName', 'formula'].forEach(function (k) { f[k].value = r[k] || ''; }); }; }
        });
    });
}
load();
</script>
</body></html>
