<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h3>Webhook订阅</h3>
<form id="q" onsubmit="load();return false;">
    <c:if test="${reqType == '1'}">推送人 <input name="pusher"> <button>查询</button></c:if>
    <c:if test="${reqType != '1'}"><input type="hidden" name="pusher">我的订阅 (<a href="?reqType=1">全部</a>)</c:if>
</form>
<table id="tbl" border="1"></table>
<h4>新增 / 修改 (点击表格行载入)</h4>
<form id="f" onsubmit="sf.post('/console/webhook/saveOrUpdate.xsp', this).then(sf.show).then(load);return false;">
    <input type="hidden" name="hookId">
    订阅类型 <select name="hookType"><option value="0">流程</option><option value="1">通知</option></select>
    通知类型名称 <input name="hookTypeName">
    响应类型 <select name="type"><option value="0">文字</option><option value="1">markdown</option><option value="2">透传JSON</option></select><br>
    推送地址 <input name="url" size="60">
    启用 <select name="state"><option value="true">是</option><option value="false">否</option></select>
    生效时间 <input name="triggerTime" placeholder="yyyy-MM-dd HH:mm:ss"><br>
    应用ID <input name="appId" size="45"> 表单ID <input name="formId" size="45">
    <a href="${ctx}/console/webhook/setFormId.xsp" target="picker">选择表单</a><br>
    订阅人工号 <input name="empNum" value="${fn:escapeXml(empNum)}"> 订阅人账号 <input name="empName" value="${fn:escapeXml(empName)}">
    推送人 <input name="pusher" value="${fn:escapeXml(pusher)}">
    <button>保存</button>
    <button type="button" onclick="sf.post('/console/webhook/test.xsp', document.getElementById('f')).then(sf.show)">测试发送</button>
</form>
<pre id="result"></pre>
<iframe name="picker" width="100%" height="300" frameborder="0"></iframe>
<script>
var reqType = '${fn:escapeXml(reqType)}';
var fields = ['hookId', 'hookType', 'hookTypeName', 'type', 'url', 'state', 'appId', 'formId', 'empNum', 'empName', 'pusher'];
function pad(n) { return (n < 10 ? '0' : '') + n; }
function fill(r) {
    var f = document.getElementById('f');
    fields.forEach(function (k) { f[k].value = r[k] || ''; });
    var t = r.triggerTime ? new Date(r.triggerTime) : null;
    f.triggerTime.value = t ? t.getFullYear() + '-' + pad(t.getMonth() + 1) + '-' + pad(t.getDate()) + ' ' + pad(t.getHours()) + ':' + pad(t.getMinutes()) + ':' + pad(t.getSeconds()) : '';
}
/* 选择表单页面回填 */
function pickForm(appId, formId) { var f = document.getElementById('f'); f.appId.value = appId; f.formId.value = formId; }
function load() {
    sf.load('/console/webhook/shows.xsp', {page: 1, rows: 100, pusher: document.getElementById('q').pusher.value, reqType: reqType}, 'tbl',
        ['hookType', 'hookTypeName', 'type', 'url', 'state', 'appId', 'formId', 'empName', 'pusher', 'creator'], 'hookId', function (id) {
        sf.post('/console/webhook/delete.xsp', {hookIds: [id]}).then(sf.show).then(load);
    }).then(function (rows) {
        var trs = document.getElementById('tbl').rows;
        for (var i = 1; i < trs.length; i++) { trs[i].cells[0].style.cursor = 'pointer'; trs[i].cells[0].onclick = fill.bind(null, rows[i - 1]); }
    });
}
load();
</script>
</body></html>
