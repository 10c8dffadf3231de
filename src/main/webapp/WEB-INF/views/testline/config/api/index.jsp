<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>测试线配置</h2>
<c:if test="${not empty msg or param.id == 'success'}"><p id="msg"><c:out value="${empty msg ? '保存成功' : msg}"/></p></c:if>
<form method="post" action="${ctx}/console/testlineConfiguration/save.xsp">
<input type="hidden" name="cfgId" value="<c:out value="${fn:trim(config.cfgId)}"/>"/>
<table>
<tr><th colspan="2">接口地址（本程序在 localhost 上的地址）</th></tr>
<c:forEach var="k" items="login,startProcess,transferTask,overSignTask,overSignSubmitTask,submitTask,retakeTask,passbyTask,rollbackTask,cancelTask">
<tr><td>${k}</td><td><input type="text" name="${k}" value="<c:out value="${fn:trim(config[k])}"/>" size="80"/></td></tr>
</c:forEach>
<tr><th colspan="2">帐号、应用、流程、表单</th></tr>
<c:forEach var="k" items="account,password,targetUser,targetUserName,targetPassword,addTargetUser,addTargetUserName,addTargetPassword,appId,procAppId,bpdId,workflowCode,formName,currDocId,docsData,bpdparam,jsoRoutingParams,pnextNodeId,pnextOwners,pnextOwnerIds">
<tr><td>${k}</td><td><input type="${fn:endsWith(k, 'assword') ? 'password' : 'text'}" name="${k}" value="<c:out value="${fn:trim(config[k])}"/>" size="80"/></td></tr>
</c:forEach>
</table>
<button type="submit">保存</button>
</form>
<h3>运行测试线</h3>
<label><input type="checkbox" id="goOn"/> 某步失败后继续</label> <button type="button" onclick="runLine()">运行</button>
<table border="1" id="steps"><tr><th>步骤</th><th>结果</th><th>返回</th></tr></table>
<script>
var s = {};
/* 步骤: 接口名, 参数, 取出后续步骤要用的值 */
var steps = [
    ['login', function () { return {}; }, function (r) { s.token = r.token; }],
    ['startProcess', function () { return {token: s.token}; }, function (r) { s.documentId = r.documentId; }],
    ['transferTask', function () { return {token: s.token, documentId: s.documentId}; }, function (r) { s.taskId = r.taskId; }],
    ['overSignTask', function () { return {documentId: s.documentId, taskId: s.taskId}; }, function (r) { s.targetToken = r.targetToken; }],
    ['overSignSubmitTask', function () { return {documentId: s.documentId, taskId: s.taskId}; }, function (r) { s.addTargetToken = r.addTargetToken; }],
    ['submitTask', function () { return {targetUserToken: s.targetToken, documentId: s.documentId, taskId: s.taskId}; }],
    ['retakeTask', function () { return {targetUserToken: s.targetToken, documentId: s.documentId}; }],
    ['passbyTask', function () { return {targetUserToken: s.targetToken, documentId: s.documentId, taskId: s.taskId}; }],
    ['rollbackTask', function () { return {targetUserToken: s.targetToken, documentId: s.documentId}; }],
    ['cancelTask', function () { return {targetUserToken: s.token, documentId: s.documentId}; }]
];
function runLine() {
    s = {};
    var t = document.getElementById('steps');
    t.innerHTML = '<tr><th>步骤</th><th>结果</th><th>返回</th></tr>';
    var i = 0;
    (function next() {
        if (i >= steps.length) { return; }
        var step = steps[i++];
        var row = t.insertRow();
        row.insertCell().textContent = step[0];
        row.insertCell().textContent = '运行中…';
        row.insertCell();
        sf.post('/console/testlineApi/' + step[0] + '.xsp', step[1]()).then(function (r) {
            var ok = r && r.state === true;
            row.cells[1].textContent = ok ? '成功' : '失败';
            row.cells[2].textContent = typeof r === 'string' ? r : JSON.stringify(r);
            if (ok && step[2]) { step[2](r); }
            if (ok || document.getElementById('goOn').checked) { next(); }
        });
    })();
}
</script>
</body></html>
