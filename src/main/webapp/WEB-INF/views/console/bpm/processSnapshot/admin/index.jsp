<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>我管理的流程快照</h2>
名称 <input id="snapshotName"/> <button type="button" onclick="load()">查询</button>
<table id="snaps" border="1"></table>
<pre id="result"></pre>
<script>
function load() {
    sf.load('/console/bpm/processSnapshot/processAdmin.xsp', {page: 1, rows: 100, snapshotName: document.getElementById('snapshotName').value}, 'snaps',
        ['snapshotName', 'bpdName', 'processAppId', 'bpdId', 'snapshotBpdId', 'updateByName', 'snapshotId']).then(function (rows) {
        var trs = document.getElementById('snaps').rows;
        rows.forEach(function (r, i) {
            trs[i + 1].insertCell(-1).innerHTML = '<a href="' + ctx + '/console/bpm/activitymeta/node.xsp?snapshotId=' + encodeURIComponent(r.snapshotId)
                + '&bpdId=' + encodeURIComponent(r.bpdId) + '&processAppId=' + encodeURIComponent(r.processAppId) + '&snapshotBpdId=' + encodeURIComponent(r.snapshotBpdId || '') + '">环节设置</a>';
        });
    });
}
load();
</script>
</body></html>
