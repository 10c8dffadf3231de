<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h3>编辑服务报文</h3>
<a href="${ctx}/console/esbService/index.xsp">返回ESB服务</a>
<form onsubmit="sf.post('/console/esbService/saveEdit.xsp', this).then(sf.show);return false;">
    <input type="hidden" name="serviceId" value="${fn:escapeXml(serviceId)}">
    <p>报文中的 ${'${'}字段名} 在按文档调用时换成文档的字段值</p>
    <textarea name="json" rows="20" cols="100"><c:out value="${json}"/></textarea><br>
    <button>保存</button>
</form>
<pre id="result"></pre>
</body></html>
