<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>环节区块权限：<c:out value="${activityName}"/></h2>
<c:if test="${empty formId}"><p>流程没有映射表单，或表单没有业务区块。</p></c:if>
<p>区块在此环节的模式：edit 可编辑，read 只读，hidden 隐藏</p>
<table id="panels" border="1"></table>
<pre id="result"></pre>
<script>
var activityId = '${fn:escapeXml(activityId)}', formId = '${fn:escapeXml(formId)}';
function load() {
    sf.load('/console/bpm/activityBizPanel/listAll.xsp', {formId: formId, activityId: activityId}, 'panels', ['name', 'description', 'bizMode', 'bizpanelId']).then(function (rows) {
        var trs = document.getElementById('panels').rows;
        rows.forEach(function (r, i) {
            var sel = document.createElement('select');
            ['edit', 'read', 'hidden'].forEach(function (m) { sel.add(new Option(m, m, false, m == r.bizMode)); });
            sel.onchange = function () { sf.post('/console/bpm/activityBizPanel/update.xsp', {bizpanelId: r.bizpanelId, activityId: activityId, bizMode: sel.value}).then(sf.show).then(load); };
            trs[i + 1].insertCell(-1).appendChild(sel);
        });
    });
}
load();
</script>
</body></html>
