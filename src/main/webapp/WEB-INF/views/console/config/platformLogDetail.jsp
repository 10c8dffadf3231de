<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>平台日志文件</h2>
<p><a href="${ctx}/console/SysLogConfiguration/platformLlog.xsp">返回日志配置</a></p>
<table border="1">
<tr><th>文件</th><th></th></tr>
<c:forEach var="f" items="${fileNames}">
<tr><td><c:out value="${f.name}"/></td><td><c:url var="dl" value="/console/SysLogConfiguration/downloadLogFile.xsp"><c:param name="path" value="${f.path}"/></c:url><a href="${fn:escapeXml(dl)}">下载</a></td></tr>
</c:forEach>
</table>
</body></html>
