<%@ include file="/WEB-INF/views/common/header.jspf" %>
<c:set var="fd" value="${formDef}"/>
<c:set var="aid" value="${fd.datApplication.appId}"/>
<h2>修改表单: <c:out value="${fd.formName}"/></h2>
<p>创建者 <c:out value="${fd.creatorName}"/>, 更新者 <c:out value="${fd.updateByName}"/>, 编辑者 <c:out value="${fd.formEditorName}"/> |
<a href="${ctx}/console/detform/index/${fn:escapeXml(aid)}.xsp">返回表单列表</a> |
<a href="${ctx}/console/detform/history/index/${fn:escapeXml(fd.formId)}.xsp">历史版本</a> |
<a href="${ctx}/console/detFormBizPanel/index.xsp?datAppId=${fn:escapeXml(aid)}&amp;formId=${fn:escapeXml(fd.formId)}">业务块</a></p>
<%@ include file="/WEB-INF/views/designer/palette.jspf" %>
<form id="f" onsubmit="sf.post('/console/detform/updateform/' + encodeURIComponent('${fn:escapeXml(aid)}') + '.action', this).then(sf.show); return false;">
<input type="hidden" name="formId" value="${fn:escapeXml(fd.formId)}"/>
<%@ include file="formFields.jspf" %>
<button type="submit">保存</button>
</form>
<pre id="result"></pre>
<h3>字段</h3>
<table id="fields" border="1"></table>
<form id="fieldForm" onsubmit="return saveField()">
<input type="hidden" name="detFormDefine.formId" value="${fn:escapeXml(fd.formId)}"/>
字段ID(修改时填) <input name="fieldId" size="30"/> 名称 <input name="fieldName"/> 说明 <input name="fieldDescr"/>
类型 <select name="fieldType"><option>text</option><option>int</option><option>double</option><option>date</option></select> 长度 <input name="fieldLength" size="4" value="255"/>
输出到单表(yes/no) <input name="output" size="3"/> 业务块ID <input name="bizpanelId" size="30"/>
<button type="submit">保存字段</button>
</form>
<h3>动态表格字段</h3>
<table id="tabFields" border="1"></table>
<form id="tabForm" onsubmit="return saveTab()">表格ID <input name="tableId"/> 字段名 <input name="fieldName"/> 说明 <input name="fieldDescr"/> <button type="submit">添加</button></form>
<script>
var formId = '${fn:escapeXml(fd.formId)}', appId = '${fn:escapeXml(aid)}', fieldBase = encodeURIComponent(appId) + '/' + encodeURIComponent(formId) + '.action', tabRows = [];
function loadFields() {
    sf.load('/console/detformfield/getfields/' + fieldBase, {}, 'fields', ['fieldId', 'fieldName', 'fieldDescr', 'fieldType', 'fieldLength', 'output', 'bizpanelId', 'bizpanelName'], 'fieldId',
        function (id) { sf.post('/console/detformfield/deletefield/' + fieldBase, {fieldIds: [id]}).then(sf.show).then(loadFields); });
}
function saveField() {
    var f = document.getElementById('fieldForm');
    sf.post('/console/detformfield/' + (f.fieldId.value ? 'updatefield/' : 'createfield/') + fieldBase, f).then(sf.show).then(loadFields);
    return false;
}
function loadTab() {
    fetch(ctx + '/console/detform/getTableFields.action?formId=' + encodeURIComponent(formId)).then(function (r) { return r.json(); })
        .then(function (rows) { tabRows = rows; sf.table('tabFields', rows, ['fieldId', 'tableId', 'fieldName', 'fieldDescr']); });
}
function saveTab() {
    var f = document.getElementById('tabForm');
    tabRows.push({formId: formId, tableId: f.tableId.value, fieldName: f.fieldName.value, fieldDescr: f.fieldDescr.value});
    sf.post('/console/detform/saveTableFields.action', {formId: formId, fieldsData: JSON.stringify(tabRows)}).then(sf.show).then(loadTab);
    return false;
}
loadFields(); loadTab();
</script>
</body></html>
