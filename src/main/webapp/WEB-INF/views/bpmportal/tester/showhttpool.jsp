<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>HTTP连接池</h2>
<p>超时(毫秒): ${timeout}</p>
<table border="1">
<tr><th>目标</th><th>租用</th><th>等待</th><th>可用</th><th>最大</th></tr>
<tr><td>合计</td><td>${ttlStats.leased}</td><td>${ttlStats.pending}</td><td>${ttlStats.available}</td><td>${ttlStats.max}</td></tr>
<c:forEach var="r" items="${routeStats}">
<tr><td><c:out value="${r.key}"/></td><td>${r.value.leased}</td><td>${r.value.pending}</td><td>${r.value.available}</td><td>${r.value.max}</td></tr>
</c:forEach>
</table>
<h2>数据库连接池</h2>
<table border="1">
<tr><td>最大连接数</td><td>${MaxPoolSize}</td></tr>
<tr><td>最小连接数</td><td>${MinPoolSize}</td></tr>
<tr><td>忙连接数</td><td>${NumBusyConns}</td></tr>
<tr><td>空闲连接数</td><td>${NumIdelConns}</td></tr>
<tr><td>连接总数</td><td>${TtlConns}</td></tr>
</table>
<p><a href="${ctx}/bpmportal/tester/index.xsp">返回</a></p>
</body></html>
