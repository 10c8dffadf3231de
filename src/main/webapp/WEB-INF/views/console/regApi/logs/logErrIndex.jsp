<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h3>API错误日志</h3>
<a href="${ctx}/console/regApi/index.xsp">注册API</a> | <a href="${ctx}/console/openApiLog/logIndex.xsp">请求日志</a>
<form id="q" onsubmit="load();return false;">
    请求地址 <input name="reqPath"> 客户端IP <input name="clientIp" size="12">
    日期 <input name="starTime" type="date"> 至 <input name="endTime" type="date"> <button>查询</button>
</form>
<table id="tbl" border="1"></table>
<script>
function load() {
    var q = document.getElementById('q');
    sf.load('/console/openApiLog/logErrShows.xsp', {page: 1, rows: 100, reqPath: q.reqPath.value, clientIp: q.clientIp.value,
            starTime: q.starTime.value, endTime: q.endTime.value}, 'tbl',
        ['createTime', 'reqPath', 'reqSource', 'state', 'describe', 'clientIp', 'serviceIp']).then(function (rows) {
        var trs = document.getElementById('tbl').rows;
        for (var i = 1; i < trs.length; i++) {
            var id = encodeURIComponent(rows[i - 1].reqLogId);
            trs[i].cells[0].textContent = new Date(rows[i - 1].createTime).toLocaleString();
            trs[i].insertCell(-1).innerHTML = '<a href="' + ctx + '/console/openApiLog/openErrLogId.xsp?id=' + id + '">参数</a> '
                + '<a href="' + ctx + '/console/openApiLog/openErrLog.xsp?id=' + id + '">错误</a>';
        }
    });
}
load();
</script>
</body></html>
