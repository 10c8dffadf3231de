<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>同步BPM流程实例状态信号 / 推送消息解析器</h2>
<p>信号发生器（按同步信号从BPM重读实例状态）：<b id="executor">${executorStatus ? '运行中' : '已停止'}</b>
周期(秒) <input id="signalSpan" value="2" size="3"/>
<button type="button" onclick="go('/console/bpm/taskInfo/trigger.xsp', {signalFlag: 'on', timeSpan: signalSpan.value})">启动</button>
<button type="button" onclick="go('/console/bpm/taskInfo/trigger.xsp', {signalFlag: 'off'})">停止</button></p>
<p>推送消息解析器（把3分钟前仍未处理的推送消息解析为任务）：<b id="resolver">${resolverStatus ? '运行中' : '已停止'}</b>
周期(秒) <input id="resolverSpan" value="30" size="3"/>
<button type="button" onclick="go('/console/bpm/taskInfo/resolver.xsp', {syncFlag: 'on', timeSpan: resolverSpan.value})">启动</button>
<button type="button" onclick="go('/console/bpm/taskInfo/resolver.xsp', {syncFlag: 'off'})">停止</button></p>
<pre id="result"></pre>
<script>
function go(url, data) { sf.post(url, data).then(function (j) { sf.show(j); setTimeout(function () { location.reload(); }, 1000); }); }
</script>
</body></html>
