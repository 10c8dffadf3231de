<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>租户</h2>
<form id="q" onsubmit="load();return false;">租户名称 <input name="tenentName"/> <button>查询</button></form>
<table id="list" border="1"></table>
<h3>新增 / 修改 (点击列表行编辑)</h3>
<form id="f" onsubmit="sf.post('/console/tenent/saveOrUpdate.action', this).then(sf.show).then(load);return false;">
    编号 <input name="tenentId" readonly placeholder="(新增)"/>
    <p>名称 <input name="tenentName" required/>
       LDAP地址 <input name="ldapUrl" size="30" placeholder="ldap://localhost:10389" required/>
       基准DN <input name="ldapBasedn" size="34" placeholder="ou=people,dc=smartforms,dc=local" required/></p>
    <p>绑定账号 <input name="ldapUser" size="34" placeholder="cn=admin,dc=smartforms,dc=local"/> 绑定密码 <input type="password" name="ldapPassword"/></p>
    <p>LDAP属性: uid <input name="ldapUid" placeholder="uid"/> 账号 <input name="empName" placeholder="cn"/>
       邮件 <input name="email" placeholder="mail"/> 姓名 <input name="nickName" placeholder="sn"/> 上级 <input name="empManager"/></p>
    <button>保存</button> <button type="reset">新增</button>
    <button type="button" onclick="sf.post('/console/tenent/testLink.action', {ldapUrl: f.ldapUrl.value, ldapUser: f.ldapUser.value, ldapPassword: f.ldapPassword.value}).then(sf.show)">测试连接</button>
    <button type="button" onclick="if (f.tenentId.value) { location.href = ctx + '/console/tenent/attr/index.xsp?tenentId=' + encodeURIComponent(f.tenentId.value); }">扩展属性</button>
    <a href="${ctx}/console/user/show.xsp?deparmentId=0">租户用户</a>
</form>
<pre id="result"></pre>
<script>
function edit(rows) {
    document.querySelectorAll('#list tr').forEach(function (tr, i) { if (i) { tr.onclick = function () {
        Array.from(f.elements).forEach(function (e) { if (e.name && e.name in rows[i - 1]) { e.value = rows[i - 1][e.name] == null ? '' : rows[i - 1][e.name]; } });
    }; } });
}
function del(id) { sf.post('/console/tenent/delete.action', {tenentIds: [id]}).then(sf.show).then(load); }
function load() {
    sf.load('/console/tenent/shows.action', {page: 1, rows: 100, tenentName: q.tenentName.value}, 'list',
        ['tenentId', 'tenentName', 'ldapUrl', 'ldapBasedn', 'ldapUser', 'ldapUid', 'empName', 'email', 'nickName', 'empManager'], 'tenentId', del).then(edit);
}
load();
</script>
</body></html>
