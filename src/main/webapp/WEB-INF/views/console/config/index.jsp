<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>系统配置</h2>
<c:if test="${not empty msg}"><p id="msg"><c:out value="${msg}"/></p></c:if>
<form id="cfgForm" method="post" action="${ctx}/console/sysConfiguration/save.xsp">
<input type="hidden" name="cfgId" value="${config.cfgId}"/>
<table>
<c:forEach var="k" items="SMTPAddress,port,email,account,password,searchCfg,esbApiCfg,esbApiUnameCfg,esbApiUpwdCfg,dmnCfg,uruleCfg,dmnServiceCfg,uploadFileDir,openOfficeIp,openOfficePort,microservice">
<tr><td>${k}</td><td><input type="${k == 'password' || k == 'esbApiUpwdCfg' ? 'password' : 'text'}" name="${k}" value="<c:out value="${fn:trim(config[k])}"/>" size="50"/></td></tr>
</c:forEach>
<tr><td>注册码 regCode</td><td><input type="text" name="regCode" value="<c:out value="${regCode}"/>" size="50"/></td></tr>
<tr><td>注册单位 regOrgName</td><td><input type="text" name="regOrgName" value="<c:out value="${regOrgName}"/>" size="50"/></td></tr>
</table>
<button type="submit">保存</button>
</form>
<h3>测试邮件</h3>
<form onsubmit="sf.post('/console/sysConfiguration/sendEmail.xsp', this).then(sf.show); return false;">
收件人 <input type="text" name="email" size="40"/> <button type="submit">发送测试邮件</button>
</form>
<pre id="result"></pre>
</body></html>
