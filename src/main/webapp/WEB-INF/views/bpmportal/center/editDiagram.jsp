<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%@ include file="/WEB-INF/views/bpmportal/center/diagram.jspf" %>
<h2>编辑快照流程图</h2>
<p>流程图ID <c:out value="${bpdId}"/>，流程应用ID <c:out value="${procAppId}"/>，BPM快照ID <c:out value="${snapshotId}"/>，语言版本 <c:out value="${empty langResVer ? '缺省' : langResVer}"/>
 | <a href="${ctx}/console/diagram/diagramShow.xsp?bpdId=${fn:escapeXml(bpdId)}&processAppId=${fn:escapeXml(procAppId)}">只读查看</a></p>
<button type="button" onclick="save()">保存流程图</button>
<div id="editor"></div>
<pre id="result"></pre>
<c:if test="${not empty snapshotUid}">
<h3>语言版本</h3>
<table id="langs" border="1"></table>
<form onsubmit="sf.post('/console/diagram/createLangVer.xsp', {langResName: this.langResName.value, optrId: snapshotUid}).then(sf.show).then(loadLangs); return false;">
新语言版本 <input name="langResName" placeholder="messages_en_US"/> <button type="submit">创建</button>
</form>
</c:if>
<script>
var snapshotUid = '${fn:escapeXml(snapshotUid)}';
var ed = diagram.editor(document.getElementById('editor'), <%= jsStr(request.getAttribute("diagramData")) %>);
function save() {
    sf.post('/console/diagram/saveOrUpdateDiagram.xsp', {bpdId: '${fn:escapeXml(bpdId)}', processAppId: '${fn:escapeXml(procAppId)}', snapshotId: '${fn:escapeXml(snapshotId)}',
        parentNodeBpdId: '${fn:escapeXml(parentNodeBpdId)}', diagramData: ed.text(), langResVer: '${fn:escapeXml(langResVer)}', snapshotUid: snapshotUid}).then(sf.show);
}
function loadLangs() {
    fetch(ctx + '/console/diagram/getDiagramLangVersions.xsp?snapshotId=' + encodeURIComponent(snapshotUid) + '&page=1&rows=100')
        .then(function (r) { return r.json(); }).then(function (j) {
            var rows = sf.table('langs', sf.rows(j), ['langResName', 'updateTime', 'diagramId'], 'diagramId', function (id) {
                sf.post('/console/diagram/deleteLangVer.xsp', {diagramIds: [id]}).then(sf.show).then(loadLangs);
            });
            var trs = document.getElementById('langs').rows;
            rows.forEach(function (r, i) {
                var c = trs[i + 1].insertCell(-1);
                c.innerHTML = '<a href="' + ctx + '/console/diagram/diagramManage.xsp?snapshotId=' + encodeURIComponent(snapshotUid) + '&langres=' + encodeURIComponent(r.langResName) + '">编辑</a>'
                    + ' <input size="14" value="' + sf.esc(r.langResName) + '"/><button type="button">改名</button>';
                c.querySelector('button').onclick = function () {
                    sf.post('/console/diagram/modifyLangResVer.xsp', {optrId: r.diagramId, langResName: c.querySelector('input').value}).then(sf.show).then(loadLangs);
                };
            });
        });
}
if (snapshotUid) { loadLangs(); }
</script>
</body></html>
