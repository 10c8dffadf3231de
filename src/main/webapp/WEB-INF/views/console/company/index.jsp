<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>公司</h2>
<form id="q" onsubmit="load();return false;">公司名称 <input name="name"/> <button>查询</button></form>
<table id="list" border="1"></table>
<h3>新增 / 修改 (点击列表行编辑)</h3>
<form id="f" onsubmit="sf.post('/console/orgCompany/saveOrUpdate.action', this).then(sf.show).then(load);return false;">
    编号 <input name="companyNum" readonly placeholder="(新增)"/>
    编码 <input name="companyCode" required/> 名称 <input name="companyName" required/> 简称 <input name="companyNick"/>
    <button>保存</button> <button type="reset">新增</button>
</form>
<pre id="result"></pre>
<h3>公司树</h3>
<table id="tree" border="1"></table>
<script>
function edit(rows) {
    document.querySelectorAll('#list tr').forEach(function (tr, i) { if (i) { tr.onclick = function () {
        Array.from(f.elements).forEach(function (e) { if (e.name && e.name in rows[i - 1]) { e.value = rows[i - 1][e.name] == null ? '' : rows[i - 1][e.name]; } });
    }; } });
}
function load() {
    sf.load('/console/orgCompany/shows.action', {page: 1, rows: 100, name: q.name.value}, 'list', ['companyNum', 'companyCode', 'companyName', 'companyNick']).then(edit);
    sf.load('/console/orgCompany/getCompanyTree.action', {}, 'tree', ['id', 'text']);
}
load();
</script>
</body></html>
