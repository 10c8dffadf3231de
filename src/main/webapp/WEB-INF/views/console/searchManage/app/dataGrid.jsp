<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h3>应用的表单(勾选的表单绑定到索引 <c:out value="${index}"/>)</h3>
<form id="bind" onsubmit="bind(); return false;">
    <table id="forms" border="1"></table>
    <button>保存绑定</button>
</form>
<div id="result"></div>
<script>
var appid = '${fn:escapeXml(appid)}', searchId = '${fn:escapeXml(searchId)}', index = '${fn:escapeXml(index)}';
sf.post('/console/searchManage/getforms/' + encodeURIComponent(appid) + '.xsp', {searchId: searchId}).then(function (d) {
    var h = '<tr><th></th><th>表单名</th><th>标题</th><th>创建者</th></tr>';
    sf.rows(d).forEach(function (r) {
        h += '<tr><td><input type="checkbox" name="formName" value="' + sf.esc(r.formName) + '"' + (r.formContent === '1' ? ' checked' : '')
            + '/></td><td>' + sf.esc(r.formName) + '</td><td>' + sf.esc(r.formTitle || '') + '</td><td>' + sf.esc(r.creatorName || '') + '</td></tr>';
    });
    document.getElementById('forms').innerHTML = h;
});
/* 提交勾选的表单名; 一个都不选时传 ##_isEmptyList 解绑, 并从索引中删去这些表单的文档 */
function bind() {
    var names = Array.prototype.map.call(document.querySelectorAll('#forms input:checked'), function (c) { return c.value; });
    sf.post('/console/searchManage/binding.xsp', {formName: names.length ? names : ['##_isEmptyList'], appId: appid, searchId: searchId, index: index}).then(sf.show);
}
</script>
</body></html>
