<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>流程分类</h2>
<ul id="catas"></ul>
<script>
sf.post('/console/bpm/processcata/getBpmProcessCatas.xsp', {}).then(function (json) {
    document.getElementById('catas').innerHTML = sf.rows(json).filter(function (c) { return c.id != '0'; }).map(function (c) {
        return '<li><a href="' + ctx + '/console/release/openProcessmeta.xsp?workflowCataId=' + encodeURIComponent(c.id) + '">' + sf.esc(c.name) + '</a></li>';
    }).join('');
});
</script>
</body></html>
