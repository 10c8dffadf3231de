<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>移动端表单预览</h2>
<iframe srcdoc="${fn:escapeXml(html)}" width="420" height="640"></iframe>
</body></html>
