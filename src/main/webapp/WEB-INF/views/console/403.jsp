<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>403</h2>
<p>您无权访问该页面。</p>
</body>
</html>
