<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>国际化资源</h2>
<form onsubmit="location.href = ctx + '/console/detInternationalization/index.xsp?type=' + encodeURIComponent(this.type.value); return false;">
    资源文档类型 <input name="type" value="<c:out value='${empty type ? "messages_zh_CN" : type}'/>"> <button>切换</button>
    (如 messages, messages_zh_CN, messages_en_US)
</form>
<table id="list" border="1"></table>
<p>点击一行可编辑。</p>
<form id="f" onsubmit="sf.post('/console/detInternationalization/saveOrUpdate.action', this).then(sf.show).then(load); return false;">
    ID <input name="id" readonly> KEY <input name="key"> VALUE <input name="value" size="40">
    TYPE <input name="type" value="<c:out value='${empty type ? "messages_zh_CN" : type}'/>">
    <button>保存</button> <button type="reset">新建</button>
</form>
<p><button type="button" onclick="location.href = ctx + '/console/detInternationalization/exportExcel.action?type=' + encodeURIComponent(type)">导出Excel</button></p>
<form id="imp" enctype="multipart/form-data" onsubmit="fetch(ctx + '/console/detInternationalization/importExcel.action', {method: 'POST', body: new FormData(this)}).then(function (r) { return r.text(); }).then(sf.show).then(load); return false;">
    导入Excel (KEY, VALUE, TYPE三列) <input type="file" name="appFile"> <button>导入</button>
</form>
<pre id="result"></pre>
<script>
var f = document.getElementById('f'), type = f.type.value;
function load() {
    sf.load('/console/detInternationalization/shows.action', {type: type, page: 1, rows: 100}, 'list', ['id', 'key', 'value', 'type', 'updateTime'], 'id', function (id) {
        sf.post('/console/detInternationalization/destroyInternationalization.action', {internationalizationIds: [id]}).then(sf.show).then(load);
    }).then(function (rows) {
        document.querySelectorAll('#list tr').forEach(function (tr, i) {
            if (i > 0) { tr.onclick = function () { var r = rows[i - 1]; ['id', 'key', 'value', 'type'].forEach(function (k) { f[k].value = r[k] || ''; }); }; }
        });
    });
}
load();
</script>
</body></html>
