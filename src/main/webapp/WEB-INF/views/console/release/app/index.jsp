<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>选择应用库</h2>
<%@ include file="/WEB-INF/views/console/release/pick.jspf" %>
<script>
/* 选一个应用库, 写回应用库ID与名称, 再去选它的主表单 */
pickLoad('/console/datapp/getalldatapps.xsp', {page: 1, rows: 1000}, ['appName', 'appTitle', 'appTag'], 'appId', '${fn:escapeXml(beanId)}' || 'appId');
picked.done = function (rows) {
    if (!rows.length) { return; }
    opener.document.getElementById(picked.target).value = rows[0].appId;
    opener.document.getElementById('appName').value = rows[0].appName;
    location.href = ctx + '/console/release/form/dataView.xsp?' + sf.encode({appId: rows[0].appId, beanId: 'formName'});
};
</script>
</body></html>
