<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>${empty agent.agentId ? '新建' : '修改'}表单代理</h2>
<p>创建者 <c:out value="${agent.creatorName}"/></p>
<form id="f" onsubmit="sf.post('/console/detFormAgent/createOrUpdate.action', this).then(sf.show); return false;">
<input type="hidden" name="agentId" value="${fn:escapeXml(agent.agentId)}"/>
名称 <input name="name" value="${fn:escapeXml(agent.name)}"/><br/>
JSP页面内容 (保存为 templates/det-form-agent/名称.jsp, 以 /console/detFormAgent/代理ID.xsp 打开)<br/>
<textarea name="content" rows="16" cols="100"><c:out value="${agent.content}"/></textarea><br/>
<button type="submit">保存</button>
</form>
<pre id="result"></pre>
<p><a href="${ctx}/console/detFormAgent/index.xsp">返回表单代理列表</a></p>
</body></html>
