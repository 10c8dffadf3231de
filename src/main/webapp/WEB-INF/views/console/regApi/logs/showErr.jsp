<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h3>错误信息</h3>
<pre><c:out value="${errInfo}"/></pre>
</body></html>
