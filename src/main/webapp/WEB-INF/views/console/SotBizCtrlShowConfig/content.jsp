<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>业务面板字段</h2>
<p><a href="${ctx}/console/panelBizctrl/index.xsp">返回</a></p>
<table id="list" border="1"></table>
<script>
var p = new URLSearchParams(location.search);
var url = p.get('formId') ? '/console/panelBizctrl/getFieldByFormId.action' : '/console/panelBizctrl/getFieldByAppId.action';
sf.load(url, {formId: p.get('formId') || '', appId: p.get('appId') || '', page: 1, rows: 100}, 'list');
</script>
</body></html>
