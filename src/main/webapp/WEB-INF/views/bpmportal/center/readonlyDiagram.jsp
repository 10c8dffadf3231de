<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%@ include file="/WEB-INF/views/bpmportal/center/diagram.jspf" %>
<h2>流程图</h2>
<p>流程图ID <c:out value="${bpdId}"/>，流程应用ID <c:out value="${procAppId}"/></p>
<c:if test="${empty diagramData}"><p id="msg">还没有流程图，请先同步或编辑快照的流程图。</p></c:if>
<svg id="dg"></svg>
<script>
diagram.draw(document.getElementById('dg'), diagram.parse(<%= jsStr(request.getAttribute("diagramData")) %>).model);
</script>
</body></html>
