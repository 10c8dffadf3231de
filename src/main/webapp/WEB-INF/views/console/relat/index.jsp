<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>组织关系</h2>
<form id="q" onsubmit="load();return false;">名称 <input name="name"/> <button>查询</button></form>
<table id="list" border="1"></table>
<h3>新增 / 修改 (点击列表行编辑)</h3>
<form id="f" onsubmit="sf.post('/console/relat/saveOrUpdate.action', this).then(sf.show).then(load);return false;">
    编号 <input name="relationId" readonly placeholder="(新增)"/>
    编码 <input name="relationCode" required/> 名称 <input name="relationName" required/>
    <button>保存</button> <button type="reset">新增</button>
</form>
<pre id="result"></pre>
<script>
function edit(rows) {
    document.querySelectorAll('#list tr').forEach(function (tr, i) { if (i) { tr.onclick = function () {
        Array.from(f.elements).forEach(function (e) { if (e.name && e.name in rows[i - 1]) { e.value = rows[i - 1][e.name] == null ? '' : rows[i - 1][e.name]; } });
    }; } });
}
function del(id) { sf.post('/console/relat/delete.action', {relationIds: [id]}).then(sf.show).then(load); }
function load() {
    sf.load('/console/relat/shows.action', {page: 1, rows: 100, name: q.name.value}, 'list', ['relationId', 'relationCode', 'relationName', 'creator', 'updateBy'], 'relationId', del).then(edit);
}
load();
</script>
</body></html>
