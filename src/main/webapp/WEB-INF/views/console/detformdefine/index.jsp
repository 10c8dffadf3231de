<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>表单</h2>
<p><a href="${ctx}/console/datapp/designer/${fn:escapeXml(appid)}.xsp">返回应用库</a> |
<a href="${ctx}/console/detform/create/${fn:escapeXml(appid)}.xsp">新建表单</a> |
<a href="${ctx}/console/detform/createvui/${fn:escapeXml(appid)}.xsp">新建VUI表单</a></p>
<table id="forms" border="1"></table>
<h3>复制表单</h3>
<form id="copyForm" onsubmit="sf.post('/console/detform/copyForm.action', this).then(sf.show).then(load); return false;">
源表单ID <input name="sourceFormId" size="45"/> 新名称 <input name="formName"/> 新标题 <input name="formTitle"/> <button type="submit">复制</button>
</form>
<pre id="result"></pre>
<script>
var appId = '${fn:escapeXml(appid)}';
function load() {
    fetch(ctx + '/console/detform/getforms/' + encodeURIComponent(appId) + '.action?page=1&rows=1000').then(function (r) { return r.json(); })
        .then(function (json) {
            var rows = sf.table('forms', sf.rows(json), ['formId', 'formName', 'formTitle', 'formUitype', 'formSqlViewName', 'updateByName'], 'formId', del);
            var trs = document.getElementById('forms').rows;
            rows.forEach(function (r, i) {
                var a = encodeURIComponent(appId), id = encodeURIComponent(r.formId), ids = encodeURIComponent(JSON.stringify([r.formId]));
                trs[i + 1].insertCell(-1).innerHTML = '<a href="' + ctx + '/console/detform/' + (r.formUitype == 'vuiform' ? 'modifyvui/' : 'modify/') + a + '/' + id + '.xsp">修改</a> '
                    + '<a href="' + ctx + '/console/detform/history/index/' + id + '.xsp">历史</a> '
                    + '<a href="' + ctx + '/console/detFormBizPanel/index.xsp?datAppId=' + a + '&formId=' + id + '">业务块</a> '
                    + '<a href="' + ctx + '/console/detform/export.action?formId=' + ids + '">导出</a> '
                    + '<a href="' + ctx + '/console/detform/exportJsp.action?formId=' + ids + '">导出JSP</a> '
                    + '<a href="#" onclick="exportVue(\'' + r.formId + '\'); return false;">导出Vue</a> '
                    + '<a href="' + ctx + '/console/detform/review/appForm/' + id + '.xsp">移动端预览</a> '
                    + '<a href="' + ctx + '/console/detform/open/' + a + '/' + id + '.xsp">打开</a>';
            });
        });
}
function exportVue(formId) { sf.post('/console/detform/exportVueForm.action', {formIds: JSON.stringify([formId])}).then(sf.show); }
function del(id) { if (confirm('删除表单 ' + id + ' ?')) { sf.post('/console/detform/deleteform/' + encodeURIComponent(appId) + '.action', {formIds: [id]}).then(sf.show).then(load); } }
load();
</script>
</body></html>
