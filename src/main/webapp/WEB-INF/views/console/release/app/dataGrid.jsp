<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>选择应用库 <c:out value="${appName}"/> 的表单</h2>
<%@ include file="/WEB-INF/views/console/release/pick.jspf" %>
<script>
pickLoad('/console/detform/getforms/' + encodeURIComponent('${fn:escapeXml(appId)}') + '.xsp', {page: 1, rows: 1000}, ['formName', 'formTitle'], 'formName', '${fn:escapeXml(beanId)}' || 'formName', true);
</script>
</body></html>
