<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>元数据资源实体</h2>
<p><a href="${ctx}/console/systemMeta/index.xsp">返回分类</a></p>
名称 <input id="q"> <button type="button" onclick="load()">查询</button>
<table id="list" border="1"></table>
<p>点击一行可编辑。</p>
<form id="f" onsubmit="sf.post('/console/systemMetaResource/createOrUpdate.action', this).then(sf.show).then(load); return false;">
    ID <input name="metaResId" readonly> 名称 <input name="resourceName"> 分类ID <input name="metaCataId" size="40"> 描述 <input name="description">
    <button>保存</button> <button type="reset">新建</button>
</form>
<pre id="result"></pre>
<script>
var f = document.getElementById('f'), cols = ['metaResId', 'resourceName', 'metaCataId', 'description'];
function load() {
    sf.load('/console/systemMetaResource/findByPage.action', {page: 1, rows: 100, resourceName: document.getElementById('q').value}, 'list', cols, 'metaResId', function (id) {
        sf.post('/console/systemMetaResource/delete.action', {metaResIds: [id]}).then(sf.show).then(load);
    }).then(function (rows) {
        document.querySelectorAll('#list tr').forEach(function (tr, i) { if (i > 0) { tr.onclick = function () { cols.forEach(function (k) { f[k].value = rows[i - 1][k] || ''; }); }; } });
    });
}
load();
</script>
</body></html>
