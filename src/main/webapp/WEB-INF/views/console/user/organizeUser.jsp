<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h3>机构 <c:out value="${deparmentId}"/> 的用户</h3>
<form id="q" onsubmit="load();return false;">姓名 <input name="name"/> <button>查询</button></form>
<table id="list" border="1"></table>
<script>
function load() {
    sf.load('/console/organizeMemb/organizetMember.action', {page: 1, rows: 200, organizeId: '<c:out value="${deparmentId}"/>', name: q.name.value}, 'list',
        ['empNum', 'empName', 'nickName', 'email', 'ldapUid']);
}
load();
</script>
</body></html>
