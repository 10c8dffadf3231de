<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%@ include file="/WEB-INF/views/bpmportal/center/diagram.jspf" %>
<%-- 流程实例图: BpmCenterController.showdiagram2/showsubdiagram, 模型 instanceId bpdId snapshotId procAppId diagramData nodeStatus(各任务环节的状态) error --%>
<h2>流程实例图 <c:out value="${instanceId}"/></h2>
<div id="error"><c:out value="${error}"/></div>
<svg id="dg" style="border:1px solid #999"></svg>
<table id="nodes" border="1"></table>
<script>
var model = diagram.parse(<%= jsStr(request.getAttribute("diagramData")) %>).model;
var nodeStatus = <c:out value="${empty nodeStatus ? '[]' : nodeStatus}" escapeXml="false"/>;
/* 正在办理(Received)的环节标红, 已完成的标灰 */
nodeStatus.forEach(function (s) {
    model.items.forEach(function (it) {
        if (it.id == s.flowObjectID) { it.name = it.name + (s.status == 'Received' ? ' ◀' : s.status == 'error' ? ' ✖' : ' ✓'); }
    });
});
diagram.draw(document.getElementById('dg'), model);
sf.table('nodes', nodeStatus, ['flowObjectID', 'status']);
</script>
</body></html>
