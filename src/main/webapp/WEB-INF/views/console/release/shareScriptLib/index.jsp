<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>选择公共脚本库</h2>
<%@ include file="/WEB-INF/views/console/release/pick.jspf" %>
<script>
pickLoad('/console/detScriptLib/global/shows.xsp', {page: 1, rows: 1000}, ['scriptName', 'scriptType', 'scriptTag'], 'scriptName', 'shareScriptLib');
</script>
</body></html>
