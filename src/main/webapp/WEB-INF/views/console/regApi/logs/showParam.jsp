<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h3>请求参数 (${reqType == 2 ? 'SOAP报文' : 'JSON'})</h3>
<pre><c:out value="${params}"/></pre>
</body></html>
