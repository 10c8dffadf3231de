<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>我负责的系统元数据</h2>
<ul id="tree"></ul>
<script>
sf.post('/console/systemMetaCata/getSystemMetaCatas.action', {}).then(function (j) {
    var rows = sf.rows(j);
    function add(pid, parent) {
        rows.filter(function (r) { return String(r.pid) === String(pid); }).forEach(function (r) {
            var li = document.createElement('li');
            li.innerHTML = '<a href="' + ctx + '/console/systemMeta/getOwnerSystemMetas.xsp?metaCataId=' + encodeURIComponent(r.id) + '&cataName=' + encodeURIComponent(r.name) + '">' + sf.esc(r.name) + '</a><ul></ul>';
            parent.appendChild(li);
            add(r.id, li.lastChild);
        });
    }
    add('0', document.getElementById('tree'));
});
</script>
</body></html>
