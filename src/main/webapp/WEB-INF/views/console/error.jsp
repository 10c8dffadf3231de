<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>错误</h2>
<div id="error">${error}</div>
</body>
</html>
