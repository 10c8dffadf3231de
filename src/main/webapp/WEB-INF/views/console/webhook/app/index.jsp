<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h4>选择应用库</h4>
<ul id="apps"></ul>
<iframe name="forms" width="100%" height="250" frameborder="0"></iframe>
<script>
sf.post('/console/datapp/getalldatapps.xsp', {}).then(function (json) {
    document.getElementById('apps').innerHTML = sf.rows(json).map(function (app) {
        return '<li><a target="forms" href="' + ctx + '/console/webhook/dataView.xsp?appid=' + encodeURIComponent(app.appId) + '">' + sf.esc(app.appTitle || app.appName) + '</a></li>';
    }).join('');
});
</script>
</body></html>
