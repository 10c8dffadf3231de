<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>附件MIME类型</h2>
<table id="list" border="1"></table>
<p>点击一行可编辑。</p>
<form id="f" onsubmit="sf.post('/console/filemime/' + (this.mimeId.value ? 'updatemime' : 'createdatmime') + '.action', this).then(sf.show).then(load); return false;">
    ID <input name="mimeId" readonly> 扩展名 <input name="fileExtName"> MIME类型 <input name="mimeType">
    <button>保存</button> <button type="reset">新建</button>
</form>
<pre id="result"></pre>
<script>
var f = document.getElementById('f');
function load() {
    sf.load('/console/filemime/getallmime.action', {page: 1, rows: 100}, 'list', ['mimeId', 'fileExtName', 'mimeType'], 'mimeId', function (id) {
        sf.post('/console/filemime/deletedatmime.action', {mimeIds: [id]}).then(sf.show).then(load);
    }).then(function (rows) {
        document.querySelectorAll('#list tr').forEach(function (tr, i) {
            if (i > 0) { tr.onclick = function () { var r = rows[i - 1]; ['mimeId', 'fileExtName', 'mimeType'].forEach(function (k) { f[k].value = r[k] || ''; }); }; }
        });
    });
}
load();
</script>
</body></html>
