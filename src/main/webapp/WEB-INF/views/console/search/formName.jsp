<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>按表单检索</h2>
<form id="q" onsubmit="search(1); return false;">
    <input type="hidden" name="page" value="1"/><input type="hidden" name="rows" value="20"/>
    索引 <input name="searchIndex" value="${fn:escapeXml(searchIndex)}"/>
    表单名 <input name="formName" value="${fn:escapeXml(formName)}"/>
    关键字 <input name="keyword"/>
    <button>检索</button>
</form>
<div id="result"></div>
<table id="hits" border="1"></table>
<script>
function search(page) {
    var f = document.getElementById('q');
    f.elements['page'].value = page;
    sf.post('/console/search/getSearchContent.xsp', f).then(function (d) {
        sf.show(d.state === false ? '检索失败: ' + d.msg : '共 ' + d.total + ' 条');
        var h = '<tr><th>文档</th><th>表单</th><th>拟稿人</th><th>创建时间</th></tr>';
        (Array.isArray(d.rows) ? d.rows : []).forEach(function (r) {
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
