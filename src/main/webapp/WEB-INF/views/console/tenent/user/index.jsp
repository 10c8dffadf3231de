<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>修改密码</h2>
<p>租户用户修改自己在LDAP中的密码。</p>
<form id="f" onsubmit="sf.post('/console/tenentUser/userResetPassword.action', this).then(sf.show);return false;">
    <p>原密码 <input type="password" name="oldPassword" required/></p>
    <p>新密码 <input type="password" name="newPasswordOne" required/></p>
    <p>确认新密码 <input type="password" name="newPasswordTwo" required/></p>
    <button>修改</button>
</form>
<pre id="result"></pre>
</body></html>
