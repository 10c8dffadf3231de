<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>数据视图: <c:out value="${appname}"/></h2>
<table id="list" border="1"></table>
<form id="f" onsubmit="sf.post('/console/detview/createdetview/' + app + '.action', this).then(sf.show).then(load); return false;">
    <input type="hidden" name="datApplication.appId" value="<c:out value='${appid}'/>">
    名称 <input name="viewName"> 标题 <input name="viewTitle"> 查询条件(SQL) <input name="queryFilter" size="30">
    每页行数 <input name="pageSize" value="50" size="6"> 说明 <input name="description"> <button>新建视图</button>
</form>
<p><button type="button" onclick="location.href = ctx + '/console/detview/export.action?viewIds=' + encodeURIComponent(JSON.stringify(ids))">导出全部(zip)</button></p>
<form id="imp" onsubmit="fetch(ctx + '/console/detview/' + app + '/import.action', {method: 'POST', body: new FormData(this)}).then(function (r) { return r.text(); }).then(sf.show).then(load); return false;">
    导入zip <input type="file" name="file"> <button>导入</button>
</form>
<pre id="result"></pre>
<script>
var app = encodeURIComponent('${fn:escapeXml(appid)}'), ids = [];
function load() {
    sf.load('/console/detview/getviews/' + app + '.action', {page: 1, rows: 100}, 'list', ['viewId', 'viewName', 'viewTitle', 'queryFilter', 'pageSize'], 'viewId', function (id) {
        sf.post('/console/detview/deleteview/' + app + '.action', {viewIds: [id]}).then(sf.show).then(load);
    }).then(function (rows) {
        ids = rows.map(function (r) { return r.viewId; });
        document.querySelectorAll('#list tr').forEach(function (tr, i) {
            if (i > 0) {
                var v = encodeURIComponent(rows[i - 1].viewId);
                tr.insertCell().innerHTML = '<a href="' + ctx + '/console/detview/modify/' + app + '/' + v + '.xsp">编辑</a> <a href="' + ctx + '/console/detview/open/' + app + '/' + v + '.xsp">打开</a>';
            }
        });
    });
}
load();
</script>
</body></html>
