<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>选择应用库 <c:out value="${appName}"/> 的视图</h2>
<%@ include file="/WEB-INF/views/console/release/pick.jspf" %>
<script>
pickLoad('/console/detview/getviews/' + encodeURIComponent('${fn:escapeXml(appId)}') + '.xsp', {page: 1, rows: 1000}, ['viewName', 'viewTitle'], 'viewName', 'appDataView');
</script>
</body></html>
