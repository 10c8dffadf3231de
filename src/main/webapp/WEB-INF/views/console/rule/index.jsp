<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>规则分类</h2>
<table id="types" border="1"></table>
<p>点击分类名称查看其规则定义；点击一行可编辑。</p>
<form id="f" onsubmit="sf.post('/console/detRuleType/createOrUpdate.action', this).then(sf.show).then(load); return false;">
    ID <input name="typeId" readonly> 名称 <input name="typeName"> 上级分类ID <input name="typeParentId" value="0">
    <button>保存</button> <button type="reset">新建</button>
</form>
<pre id="result"></pre>
<script>
var f = document.getElementById('f');
function load() {
    sf.post('/console/detRuleType/getDetRuleType.action', {}).then(function (j) {
        var rows = sf.rows(j).filter(function (r) { return r.id !== '0'; });
        sf.table('types', rows, ['id', 'name', 'pid'], 'id', function (id) {
            sf.post('/console/detRuleType/deletRuleType.action', {typeId: id}).then(sf.show).then(load);
        });
        document.querySelectorAll('#types tr').forEach(function (tr, i) {
            if (i > 0) {
                var r = rows[i - 1];
                tr.cells[1].innerHTML = '<a href="' + ctx + '/console/detRuleDefinition/index/show.xsp?typeId=' + encodeURIComponent(r.id) + '">' + sf.esc(r.name) + '</a>';
                tr.cells[0].onclick = function () { f.typeId.value = r.id; f.typeName.value = r.name; f.typeParentId.value = r.pid; };
            }
        });
    });
}
load();
</script>
</body></html>
