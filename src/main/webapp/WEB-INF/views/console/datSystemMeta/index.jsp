<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>系统元数据分类</h2>
<p><a href="${ctx}/console/systemMeta/ownerIndex.xsp">元数据责任人视图</a> | <a href="${ctx}/console/systemMetaOwner/index.xsp">责任人</a> | <a href="${ctx}/console/systemMetaResource/index.xsp">资源</a></p>
<ul id="tree"></ul>
<p>点击分类名称进入其元数据；点击“编辑”把分类读入下方表单。</p>
<form id="f" onsubmit="sf.post('/console/systemMetaCata/createOrUpdate.action', this).then(sf.show).then(load); return false;">
    ID <input name="cataId" readonly> 名称 <input name="cataName"> 上级分类ID <input name="parentCataId" value="0"> 描述 <input name="description">
    <button>保存</button> <button type="reset">新建</button>
    <button type="button" onclick="sf.post('/console/systemMetaCata/delete.action', {cataId: f.cataId.value}).then(sf.show).then(load)">删除</button>
</form>
<form onsubmit="sf.post('/console/systemMetaCata/remountCataNode.action', this).then(sf.show).then(load); return false;">
    把分类 <input name="id" size="40"> 挂到 <input name="remountId" size="40" value="0"> 下 <button>重新挂载</button>
</form>
<form method="post" action="${ctx}/console/systemMeta/export.action" onsubmit="this.metaInfo.value = JSON.stringify({metaCataId: this.cata.value, metaIds: []});">
    导出分类(含子分类与元数据)为zip: 分类ID <input name="cata" size="40"><input type="hidden" name="metaInfo"> <button>导出</button>
</form>
<form onsubmit="var d = new FormData(this); fetch(ctx + '/console/systemMeta/importSysMeta.action', {method: 'POST', body: d}).then(function (r) { return r.text(); }).then(sf.show).then(load); return false;">
    导入zip <input type="file" name="zipFile"> <button>导入</button>
</form>
<pre id="result"></pre>
<script>
var f = document.getElementById('f');
function load() {
    sf.post('/console/systemMetaCata/getSystemMetaCatas.action', {}).then(function (j) {
        var rows = sf.rows(j), ul = document.getElementById('tree');
        ul.innerHTML = '';
        function add(pid, parent) {
            rows.filter(function (r) { return String(r.pid) === String(pid); }).forEach(function (r) {
                var li = document.createElement('li');
                li.innerHTML = '<a href="' + ctx + '/console/systemMeta/getSystemMetas.xsp?metaCataId=' + encodeURIComponent(r.id) + '&cataName=' + encodeURIComponent(r.name) + '">'
                    + sf.esc(r.name) + '</a> <small>' + sf.esc(r.id) + '</small> <a href="#">编辑</a><ul></ul>';
                li.children[2].onclick = function () { f.cataId.value = r.id; f.cataName.value = r.name; f.parentCataId.value = r.pid; f.description.value = r.description || ''; return false; };
                parent.appendChild(li);
                add(r.id, li.lastChild);
            });
        }
        add('0', ul);
    });
}
load();
</script>
</body></html>
