<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>内容模板</h2>
<table id="list" border="1"></table>
<p>点击一行可编辑。</p>
<form id="f" onsubmit="sf.post('/console/contentTemplate/createOrUpdate.action', this).then(sf.show).then(load); return false;">
    ID <input name="ctplId" readonly> 名称 <input name="ctplName"> 编号 <input name="ctplCode"> 标题 <input name="title" size="40"><br>
    <textarea name="textContent" rows="6" cols="80"></textarea><br>
    <button>保存</button> <button type="reset">新建</button>
</form>
<pre id="result"></pre>
<script>
var f = document.getElementById('f');
function load() {
    sf.load('/console/contentTemplate/findByPage.action', {page: 1, rows: 100}, 'list', ['ctplId', 'ctplName', 'ctplCode', 'title', 'updateBy', 'updateTime'], 'ctplId', function (id) {
        sf.post('/console/contentTemplate/delete.action', {ctplIds: [id]}).then(sf.show).then(load);
    }).then(function (rows) {
        document.querySelectorAll('#list tr').forEach(function (tr, i) {
            if (i > 0) { tr.onclick = function () { var r = rows[i - 1]; ['ctplId', 'ctplName', 'ctplCode', 'title', 'textContent'].forEach(function (k) { f[k].value = r[k] || ''; }); }; }
        });
    });
}
load();
</script>
</body></html>
