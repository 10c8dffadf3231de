<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>选择共享子表单</h2>
<%@ include file="/WEB-INF/views/console/release/pick.jspf" %>
<script>
pickLoad('/console/detShareSubform/shows.xsp', {page: 1, rows: 1000}, ['subformName', 'description'], 'subformName', 'shareSubForm');
</script>
</body></html>
