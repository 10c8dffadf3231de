<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>平台日志配置</h2>
<table id="logs" border="1"></table>
<ul id="links"></ul>
<h3>新增/修改</h3>
<form id="logForm" onsubmit="sf.post('/console/SysLogConfiguration/saveOrUpdate.xsp', this).then(sf.show).then(load); return false;">
日志ID(修改时填) <input type="text" name="logId" size="45"/><br/>
标题 <input type="text" name="logTitle"/><br/>
日志路径(文件或文件夹) <input type="text" name="logPath" size="60"/><br/>
<button type="submit">保存</button>
</form>
<pre id="result"></pre>
<script>
function load() {
    sf.load('/console/SysLogConfiguration/shows.xsp', {page: 1, rows: 100}, 'logs', ['logId', 'logTitle', 'logPath', 'creator', 'updateTime'], 'logId', function (id) {
        sf.post('/console/SysLogConfiguration/delete.xsp', {logIds: [id]}).then(sf.show).then(load);
    }).then(function (rows) {
        document.getElementById('links').innerHTML = rows.map(function (r) {
            return '<li><a href="' + ctx + '/console/SysLogConfiguration/platformLlogDetail.xsp?logId=' + encodeURIComponent(r.logId) + '">' + sf.esc(r.logTitle || r.logId) + ' 的日志文件</a></li>';
        }).join('');
    });
}
load();
</script>
</body></html>
