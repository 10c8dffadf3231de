<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>选择共享样式库</h2>
<%@ include file="/WEB-INF/views/console/release/pick.jspf" %>
<script>
pickLoad('/console/detCssLib/shows.xsp', {page: 1, rows: 1000}, ['cssName', 'cssTag'], 'cssName', 'shareStyleLib');
</script>
</body></html>
