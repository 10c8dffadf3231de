<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>选择用户</h2>
<p>部门 <select id="dept" onchange="show()"><option value="0">(全部)</option></select>
   或机构 <select id="org" onchange="showOrg()"><option value="">(按部门)</option></select></p>
<iframe id="users" width="100%" height="500"></iframe>
<p>已选: <span id="chosen"></span></p>
<script>
/* 用户选择控件: 选中的用户名回填 opener 中 id 为 "${id}" 的输入框 */
var args = 'singleSelect=<c:out value="${singleSelect}"/>&maxCount=<c:out value="${maxCount}"/>';
function show() { users.src = ctx + '/console/tag/user/show.xsp?' + args + '&showcurrent=<c:out value="${showcurrent}"/>&deparmentId=' + encodeURIComponent(dept.value); }
function showOrg() { if (org.value) { users.src = ctx + '/console/tag/user/organizeUser.xsp?' + args + '&deparmentId=' + encodeURIComponent(org.value); } else { show(); } }
function choose(names) {
    chosen.textContent = names.join(',');
    var target = '<c:out value="${id}"/>';
    if (window.opener && target && opener.document.getElementById(target)) { opener.document.getElementById(target).value = names.join(','); }
}
sf.post('/console/department/shows.action', {}).then(function (rows) {
    dept.insertAdjacentHTML('beforeend', rows.map(function (r) { return '<option value="' + sf.esc(r.deptNum) + '">' + sf.esc(r.deptName) + '</option>'; }).join(''));
});
sf.post('/console/organize/shows.action', {}).then(function (rows) {
    org.insertAdjacentHTML('beforeend', rows.map(function (r) { return '<option value="' + sf.esc(r.orgNum) + '">' + sf.esc(r.orgName) + '</option>'; }).join(''));
});
show();
</script>
</body></html>
