<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>租户用户</h2>
<form id="q" onsubmit="load();return false;">
    <input type="hidden" name="deparmentId" value="<c:out value='${empty deparmentId ? 0 : deparmentId}'/>"/>
    租户 <select name="tenenId" id="tenent" onchange="attrs()">
        <c:forEach items="${tenents}" var="t"><option value="<c:out value='${t.tenentId}'/>"><c:out value="${t.tenentName}"/></option></c:forEach>
    </select>
    姓名 <input name="name"/> <button>查询</button>
    <button type="button" onclick="sf.post('/console/tenentUser/allSynUser.action', {}).then(sf.show)">全部用户同步到LDAP</button>
</form>
<table id="list" border="1"></table>
<p>勾选的用户:
    <button type="button" onclick="sf.post('/console/tenentUser/delete.action', {empNums: picked(), tenentIds: picked().map(function () { return q.tenenId.value; })}).then(sf.show).then(load)">删除</button>
    新密码 <input type="password" id="newPassword"/>
    <button type="button" onclick="sf.post('/console/tenentUser/resetPassword.action', {empNums: picked(), tenentIds: picked().map(function () { return q.tenenId.value; }), newPassword: newPassword.value}).then(sf.show)">重置密码</button>
    <button type="button" onclick="sf.post('/console/tenentUser/selectSynUser.action', {empNums: picked(), tenentId: q.tenenId.value}).then(sf.show).then(load)">同步到LDAP</button></p>
<h3>新增 / 修改 (点击列表行编辑; 有用户编号时为修改)</h3>
<form id="f" onsubmit="save();return false;">
    编号 <input name="empNum" readonly placeholder="(新增)"/>
    账号 <input name="empName" required/> uid <input name="ldapUid" required/> 密码 <input type="password" name="password"/>
    姓名 <input name="nickName"/> 邮件 <input name="email"/> 上级 <input name="empManager"/>
    <span id="ext"></span>
    <button>保存</button> <button type="reset">新增</button>
</form>
<pre id="result"></pre>
<script>
function pick(rows) {
    document.querySelectorAll('#list tr').forEach(function (tr, i) {
        tr.insertAdjacentHTML('afterbegin', i ? '<td><input type="checkbox" value="' + sf.esc(rows[i - 1].empNum) + '"/></td>' : '<th></th>');
        if (i) { tr.onclick = function (ev) { if (ev.target.type === 'checkbox') { return; }
            var r = rows[i - 1], ext = (r.attrJson && r.attrJson.row) || {};
            Array.from(f.elements).forEach(function (e) {
                if (e.name && e.name in r) { e.value = r[e.name] == null ? '' : r[e.name]; }
                if (e.dataset.attr) { e.value = ext[e.dataset.attr] == null ? '' : ext[e.dataset.attr]; }
            });
        }; }
    });
}
function picked() { return Array.from(document.querySelectorAll('#list input:checked')).map(function (c) { return c.value; }); }
/* 扩展属性以 key=value&... 放在 data 参数中 */
function save() {
    var p = {ldapUid: f.ldapUid.value, empName: f.empName.value, password: f.password.value, email: f.email.value, nickName: f.nickName.value,
        empManager: f.empManager.value, tenentId: q.tenenId.value, empNum: f.empNum.value};
    p.data = encodeURIComponent(Array.from(f.querySelectorAll('[data-attr]')).map(function (e) { return e.dataset.attr + '=' + e.value; }).join('&'));
    sf.post(p.empNum ? '/console/tenentUser/user/update.action' : '/console/tenentUser/user/add.action', p).then(sf.show).then(load);
}
function attrs() {
    sf.post('/console/tenent/findTenentById.action', {tenentId: q.tenenId.value}).then(function (json) {
        ext.innerHTML = (json.attr || []).map(function (a) { return sf.esc(a.explain || a.attribute) + ' <input data-attr="' + sf.esc(a.attribute) + '"/> '; }).join('');
    });
    load();
}
function load() {
    sf.load('/console/user/shows.action', {page: 1, rows: 200, name: q.name.value, deparmentId: q.deparmentId.value, tenenId: q.tenenId.value}, 'list',
        ['empNum', 'empName', 'ldapUid', 'nickName', 'email', 'empManager', 'attrJson']).then(pick);
}
attrs();
</script>
</body></html>
