<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h3>接口单元测试: <c:out value="${reqCode}"/></h3>
<a href="${ctx}/console/regApi/index.xsp">返回注册API</a>
<p>文档地址: <c:out value="${reqPath}"/><br>请求地址: <c:out value="${pathStr}"/></p>
<c:if test="${not empty descriptionMap}"><p>说明:</p><pre><c:out value="${descriptionMap}"/></pre></c:if>
<c:if test="${not empty responseMsg}"><p>响应报文示例:</p><pre><c:out value="${responseMsg}"/></pre></c:if>
<form onsubmit="sf.post('/console/regApi/unitTest.xsp', this).then(sf.show);return false;">
    <input type="hidden" name="pathStr" value="${fn:escapeXml(pathStr)}">
    <input type="hidden" name="reqType" value="${fn:escapeXml(reqType)}">
    <input type="hidden" name="reqCode" value="${fn:escapeXml(reqCode)}">
    请求参数:<br><textarea name="requestMsg" rows="12" cols="80"><c:out value="${requestMsg}"/></textarea><br>
    <button>测试</button>
</form>
<pre id="result"></pre>
</body></html>
