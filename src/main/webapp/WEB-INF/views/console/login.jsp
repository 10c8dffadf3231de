<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>smartforms 登录</h2>
<form method="post" action="${ctx}/console/user/login.xsp">
    <input type="hidden" name="code" value="<c:out value='${_code}'/>"/>
    <p><label>用户名 <input type="text" name="username" autofocus/></label></p>
    <p><label>密码 <input type="password" name="password"/></label></p>
    <p><button type="submit">登录</button></p>
</form>
<c:if test="${not empty msg}"><p id="msg" style="color:red"><c:out value="${msg}"/></p></c:if>
</body>
</html>
