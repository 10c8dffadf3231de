<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>JVM信息</h2>
<table border="1">
<tr><td>已用堆内存(字节)</td><td id="heapUsed">${jvminfo.heapUsed}</td></tr>
<tr><td>最大堆内存(字节)</td><td id="heapMax">${jvminfo.heapMax}</td></tr>
<tr><td>活动线程数</td><td id="threadCount">${jvminfo.threadCount}</td></tr>
<tr><td>运行时长(毫秒)</td><td id="uptime">${jvminfo.uptime}</td></tr>
</table>
<p><a href="${ctx}/bpmportal/tester/index.xsp">返回</a></p>
</body></html>
