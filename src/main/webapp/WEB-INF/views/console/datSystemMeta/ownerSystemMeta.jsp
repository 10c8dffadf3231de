<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>系统元数据: <c:out value="${cataName}"/></h2>
<p>分类ID: <c:out value="${metaCataId}"/> | 可编辑: <c:out value="${edit}"/> | <a href="${ctx}/console/systemMeta/ownerIndex.xsp">返回</a></p>
<table id="list" border="1"></table>
<c:if test="${edit}">
<form id="f" onsubmit="sf.post('/console/systemMeta/createOrUpdate.action', this).then(sf.show).then(load); return false;">
    ID <input name="metaId" readonly> 名称 <input name="metaName"> 值 <input name="metaValue"> 描述 <input name="description">
    <input type="hidden" name="metaCataId" value="<c:out value='${metaCataId}'/>"> <button>保存</button> <button type="reset">新建</button>
</form>
</c:if>
<pre id="result"></pre>
<script>
var f = document.getElementById('f');
function load() {
    sf.load('/console/systemMeta/ownerFindByPage.action', {page: 1, rows: 100, metaCataId: '<c:out value="${metaCataId}"/>'}, 'list', ['metaId', 'metaName', 'metaValue', 'description'], 'metaId',
        f ? function (id) { sf.post('/console/systemMeta/delete.action', {metaIds: [id]}).then(sf.show).then(load); } : null).then(function (rows) {
        if (f) { document.querySelectorAll('#list tr').forEach(function (tr, i) { if (i > 0) { tr.onclick = function () { ['metaId', 'metaName', 'metaValue', 'description'].forEach(function (k) { f[k].value = rows[i - 1][k] || ''; }); }; } }); }
    });
}
load();
</script>
</body></html>
