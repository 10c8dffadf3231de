<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>编辑数据视图: <c:out value="${detView.viewName}"/></h2>
<p><a href="${ctx}/console/detview/index/<c:out value='${appId}'/>.xsp">返回视图列表</a>
   <a href="${ctx}/console/detview/open/<c:out value='${appId}'/>/<c:out value='${detView.viewId}'/>.xsp">打开视图</a>
   创建: <c:out value="${detView.creatorName}"/> 更新: <c:out value="${detView.updateByName}"/></p>
<form id="v" onsubmit="sf.post('/console/detview/updatedetview/' + app + '.action', this).then(sf.show); return false;">
    <input type="hidden" name="datApplication.appId" value="<c:out value='${appId}'/>">
    <input type="hidden" name="viewId" value="<c:out value='${detView.viewId}'/>">
    名称 <input name="viewName" value="<c:out value='${detView.viewName}'/>"> 标题 <input name="viewTitle" value="<c:out value='${detView.viewTitle}'/>"><br>
    查询条件(SQL) <input name="queryFilter" size="60" value="<c:out value='${detView.queryFilter}'/>">
    每页行数 <input name="pageSize" size="10" value="<c:out value='${detView.pageSize}'/>"><br>
    说明 <input name="description" size="60" value="<c:out value='${detView.description}'/>"> <button>保存视图</button>
</form>
<h3>视图列</h3>
<table id="cols" border="1"></table>
<p>点击一行可编辑列; 绑定为应用视图SMF_APPVIEW_应用名的列, 如 FORM_NAME, CREATOR, DOCUMENT_STATUS。</p>
<form id="c" onsubmit="sf.post('/console/detviewcol/' + (this.columnId.value ? 'updatecolumn/' : 'createcolumn/') + app + '/' + view + '.action', this).then(sf.show).then(load); return false;">
    <input type="hidden" name="detDataView.viewId" value="<c:out value='${detView.viewId}'/>">
    ID <input name="columnId" readonly> 列名 <input name="columnName"> 标题 <input name="columnTitle"> 绑定 <input name="dataBinding">
    宽度 <input name="columnWidth" size="4"> 顺序 <input name="columnOrder" size="4">
    排序 <select name="isSort"><option>false</option><option>true</option></select>
    <button>保存列</button> <button type="reset">新建</button>
</form>
<pre id="result"></pre>
<script>
var app = encodeURIComponent('${fn:escapeXml(appId)}'), view = encodeURIComponent('${fn:escapeXml(detView.viewId)}'), c = document.getElementById('c');
function load() {
    sf.load('/console/detviewcol/getcolumns/' + app + '/' + view + '.action', {}, 'cols', ['columnId', 'columnName', 'columnTitle', 'dataBinding', 'columnWidth', 'columnOrder', 'isSort'], 'columnId', function (id) {
        sf.post('/console/detviewcol/deletecolumn/' + app + '/' + view + '.action', {columnIds: [id]}).then(sf.show).then(load);
    }).then(function (rows) {
        document.querySelectorAll('#cols tr').forEach(function (tr, i) {
            if (i > 0) { tr.onclick = function () { var r = rows[i - 1]; ['columnId', 'columnName', 'columnTitle', 'dataBinding', 'columnWidth', 'columnOrder', 'isSort'].forEach(function (k) { c[k].value = r[k] == null ? '' : r[k]; }); }; }
        });
    });
}
load();
</script>
</body></html>
