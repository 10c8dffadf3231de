<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h3>机构 <c:out value="${parentOrganize}"/> 的成员</h3>
<form id="q" onsubmit="load();return false;">姓名 <input name="name"/> <button>查询</button></form>
<table id="list" border="1"></table>
<h3>新增 / 修改成员 (点击列表行编辑; 有用户编号时为修改)</h3>
<form id="f" onsubmit="save();return false;">
    编号 <input name="empNum" readonly placeholder="(新增)"/>
    <input type="hidden" name="tenentId" value="<c:out value='${tenentId}'/>"/>
    <input type="hidden" name="parentId" value="<c:out value='${parentId}'/>"/>
    账号 <input name="empName" required/> uid <input name="ldapUid" required/> 密码 <input type="password" name="password"/>
    姓名 <input name="nickName"/> 邮件 <input name="email"/>
    <span id="attrs"></span>
    <button>保存</button> <button type="reset">新增</button>
</form>
<pre id="result"></pre>
<script>
var organizeId = '<c:out value="${organizeId}"/>';
function edit(rows) {
    document.querySelectorAll('#list tr').forEach(function (tr, i) { if (i) { tr.onclick = function () {
        var r = rows[i - 1], ext = (r.attrJson && r.attrJson.row) || {};
        Array.from(f.elements).forEach(function (e) {
            if (e.name && e.name in r && e.name !== 'tenentId') { e.value = r[e.name] == null ? '' : r[e.name]; }
            if (e.dataset.attr) { e.value = ext[e.dataset.attr] == null ? '' : ext[e.dataset.attr]; }
        });
    }; } });
}
/* 扩展属性以 key=value&... 放在 data 参数中 */
function save() {
    var p = {ldapUid: f.ldapUid.value, empName: f.empName.value, password: f.password.value, email: f.email.value, nickName: f.nickName.value,
        tenentId: f.tenentId.value, parentId: f.parentId.value, empNum: f.empNum.value};
    p.data = encodeURIComponent(Array.from(f.querySelectorAll('[data-attr]')).map(function (e) { return e.dataset.attr + '=' + e.value; }).join('&'));
    sf.post(p.empNum ? '/console/organizeMemb/update.action' : '/console/organizeMemb/memberAdd.action', p).then(sf.show).then(load);
}
function del(empNum) { sf.post('/console/tenentUser/delete.action', {tenentIds: [f.tenentId.value], empNums: [empNum]}).then(sf.show).then(load); }
function load() {
    sf.load('/console/organizeMemb/organizetMember.action', {page: 1, rows: 100, organizeId: organizeId, name: q.name.value}, 'list',
        ['empNum', 'empName', 'ldapUid', 'nickName', 'email', 'attrJson'], 'empNum', del).then(edit);
}
if (organizeId !== '0') {
    sf.post('/console/organizeMemb/findUserLibInfo.action', {orgNum: organizeId}).then(function (json) {
        attrs.innerHTML = (json.attr || []).map(function (a) { return sf.esc(a.explain || a.attribute) + ' <input data-attr="' + sf.esc(a.attribute) + '"/> '; }).join('');
    });
}
load();
</script>
</body></html>
