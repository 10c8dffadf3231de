<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>BPM推送消息日志</h2>
<p><a href="${ctx}/console/bpm/taskInfo/syncSignal.xsp">同步信号与消息解析器</a> | <a href="${ctx}/console/bpm/taskInfo/index.xsp">任务信息</a></p>
<form id="q" onsubmit="load(); return false;">
从 <input name="sdate" value="${sdate}"/> 到 <input name="edate" value="${edate}"/> 每页 <input name="rows" value="50" size="3"/> 第 <input name="page" value="1" size="3"/> 页
<button type="submit">查询</button></form>
<p id="total"></p>
<table id="logs" border="1"></table>
<pre id="result"></pre>
<script>
function load() {
    var q = document.getElementById('q');
    sf.post('/console/bpm/pushMsgLog/getPushMsgLog.xsp', q).then(function (j) {
        document.getElementById('total').textContent = '共 ' + j.total + ' 条';
        var rows = sf.table('logs', sf.rows(j).map(function (r) { return {msgId: r.msgId, createTime: new Date(r.createTime).toLocaleString()}; }), ['msgId', 'createTime']);
        var trs = document.getElementById('logs').rows;
        rows.forEach(function (r, i) {
            trs[i + 1].insertCell(-1).innerHTML = '<a href="' + ctx + '/console/bpm/pushMsgLog/viewMsgBody.xsp?msgId=' + encodeURIComponent(r.msgId) + '">消息内容</a>';
            var b = document.createElement('button');
            b.type = 'button'; b.textContent = '解析为任务';
            b.onclick = function () { fetch(ctx + '/console/bpm/taskInfo/pullOrigMsg.xsp?msgId=' + encodeURIComponent(r.msgId)).then(function (x) { return x.text(); }).then(sf.show); };
            trs[i + 1].insertCell(-1).appendChild(b);
        });
    });
}
load();
</script>
</body></html>
