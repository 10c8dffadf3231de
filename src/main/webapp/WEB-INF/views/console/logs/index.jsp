<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>日志监控: <c:out value="${name}"/></h2>
<p><a href="${ctx}/console/logsMonitor/index.xsp?file=info">访问日志</a> | <a href="${ctx}/console/logsMonitor/index.xsp?file=error">错误日志</a> | 共 ${total} 行(显示最后5000行)</p>
<div id="content" style="font-family: monospace;">${content}</div>
</body></html>
