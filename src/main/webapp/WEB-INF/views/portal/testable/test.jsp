<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>测试页</h2>
<p>name: <span id="name"><c:out value="${name}"/></span></p>
<p>打开本页时已提交环节 bpdid:f2b759efe8461a7c:-45515efb:15a7d3dd39e:-7f90 的邮件通知（该环节启用了邮件通知时发送）。</p>
<p><a href="${ctx}/console/testable/code.xsp">代码编辑页</a></p>
</body></html>
