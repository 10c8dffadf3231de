<%@ include file="/WEB-INF/views/common/header.jspf" %>
<p>请先选择机构。</p>
</body></html>
