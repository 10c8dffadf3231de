<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h3>ESB服务绑定应用库表单</h3>
<a href="${ctx}/console/esbService/index.xsp">返回ESB服务</a>
<ul id="apps"></ul>
<iframe id="forms" name="forms" width="100%" height="400" frameborder="0"></iframe>
<script>
sf.post('/console/esbService/orgAppTree.xsp', {}).then(function (tree) {
    var html = '';
    (tree[0].children || []).forEach(function (app) {
        html += '<li><a target="forms" href="' + ctx + '/console/esbService/dataView.xsp?serviceId=' + encodeURIComponent('${fn:escapeXml(serviceId)}')
            + '&appid=' + encodeURIComponent(app.id) + '">' + sf.esc(app.text || app.id) + '</a></li>';
    });
    document.getElementById('apps').innerHTML = html;
});
</script>
</body></html>
