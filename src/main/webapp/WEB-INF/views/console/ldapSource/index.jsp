<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>LDAP数据源</h2>
<p>LDAP用户登录时绑定第一个数据源 (或用户同步时所属的数据源); 用户菜单的 "从LDAP同步用户" 读取全部数据源。</p>
<table id="list" border="1"></table>
<h3>新增 / 修改 (点击列表行编辑)</h3>
<form id="f" onsubmit="sf.post('/console/orgLdapSource/saveOrUpdate.action', this).then(sf.show).then(load);return false;">
    编号 <input name="orgLdapId" readonly placeholder="(新增)"/>
    <p>LDAP地址 <input name="ldapUrl" size="30" placeholder="ldap://localhost:10389" required/>
       基准DN <input name="basedn" size="34" placeholder="ou=people,dc=smartforms,dc=local" required/></p>
    <p>绑定账号 <input name="ldapAccount" size="34" placeholder="cn=admin,dc=smartforms,dc=local"/> 绑定密码 <input type="password" name="ldapPassword"/></p>
    <p>登录账号属性 <input name="loginAccount" placeholder="cn"/> uid属性 <input name="ldapUid" placeholder="uid"/>
       邮件属性 <input name="ldapEmail" placeholder="mail"/> 姓名属性 <input name="ldapName" placeholder="sn"/>
       上级属性 <input name="manager" placeholder="manager"/> BPM用户属性 <input name="bpmEmployeeId" placeholder="ldapUid"/></p>
    <button>保存</button> <button type="reset">新增</button>
</form>
<pre id="result"></pre>
<script>
function edit(rows) {
    document.querySelectorAll('#list tr').forEach(function (tr, i) { if (i) { tr.onclick = function () {
        Array.from(f.elements).forEach(function (e) { if (e.name && e.name in rows[i - 1]) { e.value = rows[i - 1][e.name] == null ? '' : rows[i - 1][e.name]; } });
    }; } });
}
function del(id) { sf.post('/console/orgLdapSource/delete.action', {orgLdapIds: [id]}).then(sf.show).then(load); }
function load() {
    sf.load('/console/orgLdapSource/shows.action', {page: 1, rows: 100}, 'list',
        ['orgLdapId', 'ldapUrl', 'basedn', 'ldapAccount', 'loginAccount', 'ldapUid', 'ldapEmail', 'ldapName', 'manager', 'bpmEmployeeId'], 'orgLdapId', del).then(edit);
}
load();
</script>
</body></html>
