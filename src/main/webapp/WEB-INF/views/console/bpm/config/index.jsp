<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>BPM全局配置</h2>
<c:if test="${not empty msg}"><p id="msg"><c:out value="${msg}"/></p></c:if>
<form method="post" action="${ctx}/console/bpm/config/save.xsp">
<input type="hidden" name="configId" value="${fn:escapeXml(bpmCfg.configId)}"/>
<input type="hidden" name="configType" value="${fn:escapeXml(bpmCfg.configType)}"/>
<table>
<tr><td>BPM服务器地址</td><td><input name="bpmServerHost" size="50" value="${fn:escapeXml(bpmCfg.bpmServerHost)}"/> 例如 http://localhost:9080/</td></tr>
<tr><td>BPM API地址</td><td><input name="bpmApiHost" size="50" value="${fn:escapeXml(bpmCfg.bpmApiHost)}"/></td></tr>
<tr><td>BPM管理员帐号</td><td><input name="bpmAdminName" value="${fn:escapeXml(bpmCfg.bpmAdminName)}"/></td></tr>
<tr><td>BPM管理员密码</td><td><input name="bpmAdminPsw" type="password" value="${fn:escapeXml(bpmCfg.bpmAdminPsw)}"/></td></tr>
<tr><td>管理员邮箱</td><td><c:out value="${bpmCfg.bpmAdminEmail}"/></td></tr>
<tr><td>登录方式</td><td><select name="bpmLoginType">
    <option value="tai" ${bpmCfg.bpmLoginType == 'tai' ? 'selected' : ''}>tai</option>
    <option value="basic" ${bpmCfg.bpmLoginType == 'basic' ? 'selected' : ''}>basic</option></select></td></tr>
<tr><td>超时（毫秒）</td><td><input name="bpmClientTimeout" value="${bpmCfg.bpmClientTimeout}"/></td></tr>
<tr><td>表单服务地址</td><td><input name="bpmformsHost" size="50" value="${fn:escapeXml(bpmCfg.bpmformsHost)}"/></td></tr>
<tr><td>表单服务上下文</td><td><input name="bpmformsWebContext" value="${fn:escapeXml(bpmCfg.bpmformsWebContext)}"/></td></tr>
<tr><td>调度服务地址</td><td><input name="schedulerHost" size="50" value="${fn:escapeXml(bpmCfg.schedulerHost)}"/> 例如 http://localhost:9081/</td></tr>
<tr><td>Webhook推送</td><td><select name="pushWebhook">
    <option value="disabled" ${bpmCfg.pushWebhook == 'disabled' ? 'selected' : ''}>disabled</option>
    <option value="enabled" ${bpmCfg.pushWebhook == 'enabled' ? 'selected' : ''}>enabled</option></select></td></tr>
<tr><td>发布订阅消息</td><td><select name="psubMsg">
    <option value="disabled" ${bpmCfg.psubMsg == 'disabled' ? 'selected' : ''}>disabled</option>
    <option value="enabled" ${bpmCfg.psubMsg == 'enabled' ? 'selected' : ''}>enabled</option></select></td></tr>
</table>
<button type="submit">保存</button>
</form>
<h3>创建本地BPM管理员帐号</h3>
<form id="adminForm" onsubmit="sf.post('/console/bpm/config/createbpmadmin.xsp', this).then(sf.show); return false;">
帐号 <input name="adminName" value="${fn:escapeXml(bpmCfg.bpmAdminName)}"/> 密码 <input name="adminPsw" type="password"/>
<button type="submit">创建</button>
</form>
<pre id="result"></pre>
</body></html>
