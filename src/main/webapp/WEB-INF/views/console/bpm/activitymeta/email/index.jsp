<%@ include file="/WEB-INF/views/common/header.jspf" %>
<c:set var="n" value="${bpmEmailNotification}"/>
<h2>环节邮件通知</h2>
<form onsubmit="sf.post('/console/bpm/email/notification/saveOrUpdate.xsp', this).then(sf.show); return false;">
<input type="hidden" name="enId" value="${fn:escapeXml(n.enId)}"/>
<input type="hidden" name="activityId" value="${fn:escapeXml(activityId)}"/>
<table>
<tr><td>收件人</td><td><input name="recipients" size="60" value="${fn:escapeXml(n.recipients)}" placeholder="a@example.com;{表单字段}"/></td></tr>
<tr><td>标题</td><td><input name="title" size="60" value="${fn:escapeXml(n.title)}"/></td></tr>
<tr><td>内容</td><td><textarea name="content" cols="60" rows="4"><c:out value="${n.content}"/></textarea></td></tr>
<tr><td>任务到达后多少分钟开始发送</td><td><input name="startTime" value="${empty n ? 0 : n.startTime}"/></td></tr>
<tr><td>发送间隔（分钟）</td><td><input name="interval" value="${empty n ? 0 : n.interval}"/></td></tr>
<tr><td>重复发送</td><td><select name="repeat"><option>disabled</option><option ${n.repeat == 'enabled' ? 'selected' : ''}>enabled</option></select></td></tr>
<tr><td>反射类</td><td><input name="reflection" size="60" value="${fn:escapeXml(n.reflection)}"/></td></tr>
</table>
<button type="submit">保存</button>
</form>
<pre id="result"></pre>
</body></html>
