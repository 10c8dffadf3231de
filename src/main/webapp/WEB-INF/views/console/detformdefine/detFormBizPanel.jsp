<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>表单业务块</h2>
<table id="panels" border="1"></table>
<h3>新建 / 修改业务块</h3>
<form id="pf" onsubmit="sf.post('/console/detFormBizPanel/saveOrUpdate.action', this).then(sf.show).then(load); return false;">
<input type="hidden" name="appId" value="${fn:escapeXml(datAppId)}"/><input type="hidden" name="formId" value="${fn:escapeXml(formId)}"/>
业务块ID(修改时填) <input name="bizpanelId" size="30"/> 名称 <input name="name"/> 说明 <input name="description"/>
负责角色编号(;分隔) <input name="bizFieldOwnerId"/> <button type="submit">保存</button>
</form>
<h3>设置业务块负责角色</h3>
<form id="of" onsubmit="return setOwner()">业务块ID <input name="bizpanelId" size="30"/> 角色编号 <input name="adminRoleNum"/> <button type="submit">设置</button></form>
<h3>表单字段所属业务块</h3>
<table id="fields" border="1"></table>
<form id="ff" onsubmit="return saveField()">字段ID <input name="fieldId" size="30"/> 业务块ID <input name="bizpanelId" size="30"/> <button type="submit">归入业务块</button></form>
<pre id="result"></pre>
<script>
var appId = '${fn:escapeXml(datAppId)}', formId = '${fn:escapeXml(formId)}', fieldBase = encodeURIComponent(appId) + '/' + encodeURIComponent(formId) + '.action', fieldRows = [];
function load() {
    sf.load('/console/detFormBizPanel/listAll.action', {formId: formId}, 'panels', ['bizpanelId', 'name', 'description', 'bizFieldOwnerId', 'bizFieldOwnerName'], 'bizpanelId',
        function (id) { sf.post('/console/detFormBizPanel/delete.action', {bizpanelId: [id]}).then(sf.show).then(load); })
        .then(function (rows) {
            var trs = document.getElementById('panels').rows;
            rows.forEach(function (r, i) { trs[i + 1].insertCell(-1).innerHTML = '<a href="' + ctx + '/console/detFormBizPanel/detail.xsp?bizpanelId=' + encodeURIComponent(r.bizpanelId) + '">详情</a>'; });
        });
    sf.load('/console/detformfield/getfields/' + fieldBase, {}, 'fields', ['fieldId', 'fieldName', 'fieldDescr', 'fieldType', 'bizpanelId', 'bizpanelName']).then(function (rows) { fieldRows = rows; });
}
function setOwner() {
    var f = document.getElementById('of');
    sf.post('/console/detFormBizPanel/updateFieldOwner.action', {bizpanelId: [f.bizpanelId.value], adminRoleNum: f.adminRoleNum.value, formId: formId, appId: appId}).then(sf.show).then(load);
    return false;
}
function saveField() {
    var f = document.getElementById('ff'), r = fieldRows.filter(function (x) { return x.fieldId == f.fieldId.value; })[0];
    if (!r) { alert('找不到字段'); return false; }
    var data = {}; ['fieldId', 'fieldName', 'fieldDescr', 'fieldType', 'fieldLength', 'output', 'isBizField', 'multiValue', 'multiSeparator'].forEach(function (k) { data[k] = r[k]; });
    data['detFormDefine.formId'] = formId; data.bizpanelId = f.bizpanelId.value;
    sf.post('/console/detformfield/updatefield/' + fieldBase, data).then(sf.show).then(load);
    return false;
}
load();
</script>
</body></html>
