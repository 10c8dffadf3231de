<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>选择应用子表单</h2>
<%@ include file="/WEB-INF/views/console/release/pick.jspf" %>
<script>
pickLoad('/console/detsubform/getforms/' + encodeURIComponent('${fn:escapeXml(appId)}') + '.xsp', {page: 1, rows: 1000}, ['subformName', 'description'], 'subformName', 'appSubForm');
</script>
</body></html>
