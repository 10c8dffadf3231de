<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>用户 (按租户)</h2>
<form id="q" onsubmit="load();return false;">
    <input type="hidden" name="deparmentId" value="<c:out value='${empty deparmentId ? 0 : deparmentId}'/>"/>
    租户 <select name="tenenId"><option value="">(全部)</option>
        <c:forEach items="${tenents}" var="t"><option value="<c:out value='${t.tenentId}'/>"><c:out value="${t.tenentName}"/></option></c:forEach>
    </select>
    姓名 <input name="name"/> <button>查询</button>
</form>
<table id="list" border="1"></table>
<script>
function load() {
    sf.load('/console/user/shows.action', {page: 1, rows: 200, name: q.name.value, deparmentId: q.deparmentId.value, tenenId: q.tenenId.value}, 'list',
        ['empNum', 'empName', 'nickName', 'email', 'empDept', 'tenentId']);
}
load();
</script>
</body></html>
