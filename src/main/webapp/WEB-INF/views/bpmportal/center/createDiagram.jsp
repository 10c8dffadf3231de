<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%@ include file="/WEB-INF/views/bpmportal/center/diagram.jspf" %>
<h2>自建流程图</h2>
<p><a href="${ctx}/console/diagram/listDiagram.xsp">我的流程图</a></p>
名称 <input id="diagramAltName" value="${fn:escapeXml(diagramAltName)}"/>
<input type="hidden" id="diagramId" value="${fn:escapeXml(diagramId)}"/>
<button type="button" onclick="save()">保存</button>
<div id="editor"></div>
<pre id="result"></pre>
<script>
var ed = diagram.editor(document.getElementById('editor'), <%= jsStr(request.getAttribute("diagramData")) %>);
function save() {
    sf.post('/console/diagram/saveCreatedDiagram.xsp', {diagramId: document.getElementById('diagramId').value,
        diagramAltName: document.getElementById('diagramAltName').value, diagramData: ed.text()}).then(function (j) {
        if (j.diagramId) { document.getElementById('diagramId').value = j.diagramId; }
        sf.show(j);
    });
}
</script>
</body></html>
