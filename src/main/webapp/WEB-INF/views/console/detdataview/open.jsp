<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2><c:out value="${empty detView.viewTitle ? detView.viewName : detView.viewTitle}"/></h2>
<p><a href="${ctx}/console/detview/index/<c:out value='${appId}'/>.xsp">返回视图列表</a> 条件: <c:out value="${detView.queryFilter}"/></p>
<table id="data" border="1"></table>
<p><button type="button" onclick="go(page - 1)">上一页</button> 第 <span id="page"></span> 页, 共 <span id="total"></span> 行
   <button type="button" onclick="go(page + 1)">下一页</button></p>
<script>
var cols = [<c:forEach var="col" items="${viewColumns}" varStatus="s"><c:if test="${not empty col.dataBinding}">{b: '${fn:escapeXml(col.dataBinding)}', t: '${fn:escapeXml(empty col.columnTitle ? col.columnName : col.columnTitle)}'},</c:if></c:forEach>];
var url = '/console/detview/getviewdata/' + encodeURIComponent('${fn:escapeXml(appId)}') + '/' + encodeURIComponent('${fn:escapeXml(detView.viewId)}') + '.action';
var rows = parseInt('${fn:escapeXml(viewPageSize)}', 10) || 50, page = 1, total = 0;
function go(p) {
    if (p < 1 || (p > 1 && (p - 1) * rows >= total)) { return; }
    sf.post(url, {page: p, rows: rows}).then(function (json) {
        page = p; total = json.total;
        var list = sf.rows(json), keys = cols.length ? cols.map(function (c) { return c.b.split(/\s+as\s+/i).pop().toUpperCase(); }) : null;
        sf.table('data', list, keys);
        if (cols.length) { document.querySelectorAll('#data th').forEach(function (th, i) { th.textContent = cols[i].t; }); }
        document.getElementById('page').textContent = page;
        document.getElementById('total').textContent = total;
    });
}
go(1);
</script>
</body></html>
