<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>推送消息内容</h2>
<p><a href="${ctx}/console/bpm/pushMsgLog/index.xsp">返回</a></p>
<table border="1">
<tr><td>消息ID</td><td><c:out value="${msgBody.msgId}"/></td></tr>
<tr><td>实例ID</td><td><c:out value="${msgBody.instanceId}"/></td></tr>
<tr><td>读取状态</td><td><c:out value="${msgBody.status}"/></td></tr>
<tr><td>处理结果</td><td><c:out value="${msgBody.processStatus}"/></td></tr>
<tr><td>接收时间</td><td><c:out value="${msgBody.createTime}"/></td></tr>
<tr><td>更新时间</td><td><c:out value="${msgBody.updateTime}"/></td></tr>
<tr><td>日志时间</td><td><c:out value="${msgLog.createTime}"/></td></tr>
</table>
<pre><c:out value="${msgBody.msgBody}"/></pre>
</body></html>
