<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>流程实例管理</h2>
<p><a href="${ctx}/console/bpm/redolog/index.xsp">重做日志</a> | <a href="${ctx}/console/bpm/pushMsgLog/index.xsp">推送消息日志</a> |
<a href="${ctx}/console/bpm/taskInfo/syncSignal.xsp">同步信号与消息解析器</a> | <a href="${ctx}/console/bpm/kpireport/instanceqtyrpt.xsp">KPI报表</a></p>
<form id="search" onsubmit="load(); return false;">
应用 <select name="appId"><option value="">全部</option>
<c:forEach items="${datapps}" var="app"><option value="${app.appId}"><c:out value="${app.appTitle}"/> (<c:out value="${app.appName}"/>)</option></c:forEach></select>
状态 <select name="instanceStatus"><option>All</option><option>Active</option><option>Suspended</option><option>Failed</option><option>Completed</option><option>Terminated</option></select>
实例ID <input name="instanceId" size="14"/> 文档ID <input name="datDocId"/> <button type="submit">查询</button>
</form>
<table id="insts" border="1"></table>
<h3>暂停 / 恢复 / 终止 / 重试</h3>
<form id="act">实例ID(多个用逗号隔开) <input name="ids" size="40"/> 原因 <input name="reason"/>
<button type="button" onclick="batch('pause')">暂停</button> <button type="button" onclick="batch('resume')">恢复</button>
<button type="button" onclick="batch('terminate')">终止</button> <button type="button" onclick="one('/console/bpm/instanceadmin/retry.xsp')">重试</button>
<button type="button" onclick="location.href = ctx + '/console/bpm/instanceadmin/viewinstance/' + ids()[0] + '.xsp'">查看实例</button></form>
<h3>重新路由</h3>
<form onsubmit="sf.post('/console/bpm/instanceadmin/reroute.xsp', this).then(sf.show).then(load); return false;">
实例ID <input name="instanceId"/> 目标环节ID <input name="targetNodeId" value="bpdid:sf-manager"/> 处理人 <input name="activityOwners" placeholder="姓名(工号);"/> 原因 <input name="reason"/> <button type="submit">重新路由</button></form>
<h3>管理员修复</h3>
<form onsubmit="sf.post('/console/bpm/adminact/combinetoken/' + this.instanceId.value + '.xsp', {}).then(sf.show).then(load); return false;">
合并实例的Token：实例ID <input name="instanceId"/> <button type="submit">合并</button></form>
<form onsubmit="sf.post('/console/bpm/adminact/insteadOfTransfer.xsp', this).then(sf.show).then(load); return false;">
代为转签：任务ID <input name="taskId" size="14"/> 文档ID <input name="documentId"/> 原处理人工号 <input name="fromUserId"/>
转给 <input name="targetUser" placeholder="姓名(工号);"/> 意见 <input name="note"/> <button type="submit">转签</button></form>
<pre id="result"></pre>
<script>
function load() {
    var q = Object.fromEntries(new FormData(document.getElementById('search')));
    q.page = 1; q.rows = 100;
    sf.load('/console/bpm/instanceadmin/listallinst.xsp', q, 'insts',
        ['instanceId', 'instName', 'executionState', 'currTasks', 'currOwners', 'datappName', 'documentId', 'snapshotID', 'failedMsg']);
}
function ids() { return document.getElementById('act').ids.value.split(/\s*,\s*/).filter(function (s) { return s; }); }
function batch(op) { sf.post('/console/bpm/instanceadmin/' + op + '.xsp', {instanceIds: ids(), reason: document.getElementById('act').reason.value}).then(sf.show).then(load); }
function one(url) { sf.post(url, {instanceId: ids()[0]}).then(sf.show).then(load); }
load();
</script>
</body></html>
