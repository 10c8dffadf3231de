<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- 应用库的数据文档: DatDocumentController.index, 模型 docList --%>
<h2>数据文档</h2>
<p>新建文档: <span id="forms"></span></p>
<table id="docs" border="1">
<tr><th><input type="checkbox" onclick="document.querySelectorAll('input[name=documentIds]').forEach(function(c){c.checked=this.checked;}, this)"/></th>
<th>文档ID</th><th>表单</th><th>创建人</th><th>创建时间</th><th>更新时间</th><th>状态</th><th></th></tr>
<c:forEach items="${docList}" var="doc">
<c:set var="appId" value="${doc.datApplication.appId}"/>
<tr>
<td><input type="checkbox" name="documentIds" value="${fn:escapeXml(doc.documentId)}"/></td>
<td><a href="${ctx}/console/datdoc/view/${doc.documentId}.xsp">${fn:escapeXml(doc.documentId)}</a></td>
<td>${fn:escapeXml(doc.formName)}</td>
<td>${fn:escapeXml(doc.creator)}</td>
<td>${doc.createTime}</td>
<td>${doc.updateTime}</td>
<td>${fn:escapeXml(doc.documentStatus)}</td>
<td><a href="${ctx}/console/template/engine/opendocument/${appId}/${doc.documentId}.xsp">打开</a>
 <a href="${ctx}/console/datdoc/edit/${appId}/${doc.documentId}.xsp?mode=edit">编辑</a>
 <button type="button" onclick="del('${appId}', '${doc.documentId}')">删除</button></td>
</tr>
</c:forEach>
</table>
<p><button type="button" onclick="markDeleted()">标记为已删除</button></p>
<div id="result"></div>
<script>
var appId = decodeURIComponent(location.pathname.replace(/.*\/index\//, '').replace(/\.(xsp|action)$/, ''));
/* 应用库的表单: 新建文档 */
fetch(ctx + '/console/detform/getforms/' + appId + '.xsp?page=1&rows=100').then(function (r) { return r.json(); }).then(function (json) {
    document.getElementById('forms').innerHTML = (json.rows || []).map(function (f) {
        return '<a href="' + ctx + '/console/template/engine/openform/' + appId + '/' + f.formId + '.xsp">' + sf.esc(f.formTitle || f.formName) + '</a>';
    }).join(' | ');
});
function del(app, docId) {
    if (confirm('删除文档 ' + docId + '?')) {
        sf.post('/console/datdoc/delete/' + app + '/' + docId + '.action', {}).then(sf.show).then(function (j) { if (j.state) { location.reload(); } });
    }
}
function markDeleted() {
    var ids = Array.prototype.map.call(document.querySelectorAll('input[name=documentIds]:checked'), function (c) { return c.value; });
    sf.post('/console/datdoc/deleteStatus.xsp', {documentIds: ids}).then(sf.show).then(function (j) { if (j.state) { location.reload(); } });
}
</script>
</body></html>
