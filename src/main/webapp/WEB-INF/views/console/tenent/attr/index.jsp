<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>租户 <c:out value="${tenentId}"/> 的扩展属性</h2>
<p>扩展属性为租户用户的附加LDAP属性, 在机构成员和租户用户的表单中填写。</p>
<table id="list" border="1"></table>
<form id="f" onsubmit="sf.post('/console/tenent/attr/save.action', this).then(sf.show).then(load);return false;">
    <input type="hidden" name="tenentId" value="<c:out value='${tenentId}'/>"/>
    属性 <input name="attribute" placeholder="telephoneNumber" required/> 说明 <input name="explain"/> <button>添加</button>
</form>
<pre id="result"></pre>
<script>
function del(id) { sf.post('/console/tenent/attr/delete.action', {tenentId: f.tenentId.value, tenentAttrIds: [id]}).then(sf.show).then(load); }
function load() {
    sf.load('/console/tenent/attr/shows.action', {page: 1, rows: 100, tenentId: f.tenentId.value}, 'list', ['tenentAttrId', 'attribute', 'explain', 'creator'], 'tenentAttrId', del);
}
load();
</script>
</body></html>
