<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h3>API请求日志</h3>
<a href="${ctx}/console/regApi/index.xsp">注册API</a> | <a href="${ctx}/console/openApiLog/logErrIndex.xsp">错误日志</a>
<form id="q" onsubmit="load();return false;">
    请求地址 <input name="reqPath"> 客户端IP <input name="clientIp" size="12"> 服务端IP <input name="serviceIp" size="12">
    日期 <input name="starTime" type="date"> 至 <input name="endTime" type="date"> <button>查询</button>
</form>
<table id="tbl" border="1"></table>
<script>
function load() {
    var q = document.getElementById('q');
    sf.load('/console/openApiLog/logShows.xsp', {page: 1, rows: 100, reqPath: q.reqPath.value, clientIp: q.clientIp.value, serviceIp: q.serviceIp.value,
            starTime: q.starTime.value, endTime: q.endTime.value}, 'tbl',
        ['createTime', 'reqPath', 'reqSource', 'clientIp', 'serviceIp', 'responseTime']).then(function (rows) {
        var trs = document.getElementById('tbl').rows;
        for (var i = 1; i < trs.length; i++) {
            trs[i].cells[0].textContent = new Date(rows[i - 1].createTime).toLocaleString();
            trs[i].insertCell(-1).innerHTML = '<a href="' + ctx + '/console/openApiLog/openReqLogId.xsp?id=' + encodeURIComponent(rows[i - 1].reqLogId) + '">参数</a>';
        }
    });
}
load();
</script>
</body></html>
