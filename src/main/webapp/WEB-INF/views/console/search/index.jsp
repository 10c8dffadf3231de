<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>文档检索</h2>
<p>在索引 idxdatdocid 中按字段检索(先在<a href="${ctx}/console/searchManage/index.xsp">索引管理</a>中建名为 idxdatdocid 的索引并绑定表单)。</p>
<form id="q" onsubmit="search(1); return false;">
    <input type="hidden" name="page" value="1"/><input type="hidden" name="rows" value="20"/>
    <input type="hidden" name="querytype" value="${fn:escapeXml(querytype)}"/>
    <c:if test="${not empty appId}"><input type="hidden" name="__appid" value="${fn:escapeXml(appId)}"/></c:if>
    <c:if test="${not empty formName}"><input type="hidden" name="__formname" value="${fn:escapeXml(formName)}"/>表单: <c:out value="${formName}"/></c:if>
    <c:forEach items="${fields}" var="f"><c:out value="${empty f.fieldDescr ? f.fieldName : f.fieldDescr}"/> <input name="${fn:escapeXml(f.fieldName)}"/> </c:forEach>
    <c:if test="${empty fields}">标题 <input name="docTitle"/> 拟稿人 <input name="empName"/></c:if>
    附件内容 <input name="attachment"/>
    <button>检索</button>
</form>
<div id="result"></div>
<table id="hits" border="1"></table>
<script>
function search(page) {
    var f = document.getElementById('q');
    f.elements['page'].value = page;
    sf.post('/console/search/getSearchInfo.xsp', f).then(function (d) {
        sf.show(d.state === false ? '检索失败: ' + d.msg : '共 ' + d.total + ' 条');
        var rows = Array.isArray(d.rows) ? d.rows : [];
        var h = '<tr><th>文档</th><th>表单</th><th>拟稿人</th><th>创建时间</th></tr>';
        rows.forEach(function (r) {
            var title = r.root && r.root.docTitle ? r.root.docTitle.content : r.documentId;
            h += '<tr><td><a href="javascript:openHit(\'' + sf.esc(r.documentId) + '\')">' + sf.esc(title) + '</a></td><td>'
                + sf.esc(r.formName) + '</td><td>' + sf.esc(r.empName) + '</td><td>' + sf.esc(r.createTime) + '</td></tr>';
        });
        document.getElementById('hits').innerHTML = h;
    });
}
/* 打开命中的文档: 从索引取文档所在应用, 进入文档编辑页 */
function openHit(id) {
    sf.post('/console/search/openPage.xsp', {id: id}).then(function (d) {
        var hit = d.hits && d.hits.hits[0];
        if (!hit) { sf.show('索引中没有该文档'); return; }
        var root = hit._source.root || {};
        location.href = ctx + '/console/datdoc/edit/' + (root.__appid ? root.__appid.content : '') + '/' + id + '.xsp';
    });
}
</script>
</body></html>
