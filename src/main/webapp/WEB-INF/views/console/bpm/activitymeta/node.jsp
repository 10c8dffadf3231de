<%@ include file="/WEB-INF/views/common/header.jspf" %>
<c:set var="snap" value="${bpmProcessSnapshot}"/>
<h2>环节设置：<c:out value="${snap.snapshotName}"/></h2>
<p>流程图ID <c:out value="${snap.bpdId}"/>，流程应用ID <c:out value="${snap.processAppId}"/>，BPM快照ID <c:out value="${snap.snapshotBpdId}"/>；网关 ${gatewayActyCount} 个
 <a href="${ctx}/console/bpm/activitymeta/gatewayCfg/${snapshotUid}.xsp?bpdId=${fn:escapeXml(snap.bpdId)}&procAppId=${fn:escapeXml(snap.processAppId)}">网关条件</a>
 | <a href="${ctx}/console/startPermissions/index.xsp?snapshotId=${snapshotUid}">发起权限</a>
 | <a href="${ctx}/console/bpm/processSnapshot/index.xsp">返回快照列表</a></p>
<c:forEach items="${metaLists}" var="grp"><p><c:out value="${grp.name}"/>：<c:forEach items="${grp.children}" var="a"><c:out value="${a.activityName}"/>　</c:forEach></p></c:forEach>
<h3>人工环节</h3>
<p>处理人类型：A 指定人员（昵称(工号);）、D 角色（角色名(角色ID);）、B 部门字段####角色、C 文档字段中的人员、G 某环节的最后处理人</p>
<table id="metas" border="1"></table>
<h3>快照设置</h3>
<form id="snapCfg">
撤回重做时转办 <select name="redoWithTransfer"><option>no</option><option>yes</option></select>
转办审核 <select name="transferAuthorizeAudit"><option>off</option><option>on</option></select>
加签审核 <select name="overSignAuthorizeAudit"><option>off</option><option>on</option></select>
子流程显示 <select name="subBpdShowType"><option>current</option><option>root</option></select>
</form>
<form id="slaCfg">
<input type="hidden" name="processSnapshotId" value="${fn:escapeXml(snap.snapshotId)}"/>
流程管理员 <input name="processOwner_num" value="${fn:escapeXml(snap.processOwner)}" placeholder="昵称(工号);"/>
流程读者 <input name="processReader_num" value="${fn:escapeXml(snap.processReader)}"/>
运行时限 <input name="instanceRuntime" size="4" value="${snap.instanceRuntime}"/> <input name="instanceRuntimeUnit" size="4" value="${fn:escapeXml(snap.instanceRuntimeUnit)}"/>
每小时成本 <input name="instanceCostPrehour" size="4" value="${snap.instanceCostPrehour}"/>
</form>
<form id="eventCfg">
实例启动事件 <input name="instanceStartEvent" value="${fn:escapeXml(snap.instanceStartEvent)}"/> 实例结束事件 <input name="instanceEndEvent" value="${fn:escapeXml(snap.instanceEndEvent)}"/>
推送消息事件 <input name="pushMsgEvent" value="${fn:escapeXml(snap.pushMsgEvent)}"/> 超时通知事件 <input name="overtimeNotifyEvent" value="${fn:escapeXml(snap.overtimeNotifyEvent)}"/>
循环通知事件 <input name="loopNotifyEvent" value="${fn:escapeXml(snap.loopNotifyEvent)}"/>
</form>
<button type="button" onclick="save()">保存</button>
<pre id="result"></pre>
<script>
var metas = ${empty metasJson ? '[]' : metasJson};
var cols = ['activityAltName', 'assignVarName', 'handleSignType', 'defaultOwnerType', 'defaultOwnersName', 'autoCommit', 'allowReject', 'allowRollback',
    'allowTransfer', 'allowOversign', 'allowPassby', 'allowCancel', 'defaultPassBy', 'emailNotification', 'sortNum', 'queryCommitTaskEventCls',
    'commitTaskEventCls', 'rollbackListFilterCls'];
function formObj(id) { var o = {}; new FormData(document.getElementById(id)).forEach(function (v, k) { o[k] = v; }); return o; }
(function () {
    var snap = {redoWithTransfer: '${fn:escapeXml(snap.redoWithTransfer)}', transferAuthorizeAudit: '${fn:escapeXml(snap.transferAuthorizeAudit)}',
        overSignAuthorizeAudit: '${fn:escapeXml(snap.overSignAuthorizeAudit)}', subBpdShowType: '${fn:escapeXml(snap.subBpdShowType)}'};
    var f = document.getElementById('snapCfg');
    Object.keys(snap).forEach(function (k) { if (snap[k]) { f[k].value = snap[k]; } });
    var t = document.getElementById('metas');
    t.innerHTML = '<tr><th>环节</th>' + cols.map(function (c) { return '<th>' + c + '</th>'; }).join('') + '<th></th></tr>';
    metas.forEach(function (m) {
        var tr = t.insertRow(-1);
        tr.insertCell(-1).textContent = m.activityName + ' (' + m.activityBpdId + ')';
        cols.forEach(function (c) {
            var inp = document.createElement('input');
            inp.name = c; inp.size = c == 'defaultOwnersName' ? 24 : 8;
            inp.value = m[c] === null || m[c] === undefined ? '' : m[c];
            tr.insertCell(-1).appendChild(inp);
        });
        var id = encodeURIComponent(m.activityId);
        var links = tr.insertCell(-1);
        links.style.whiteSpace = 'nowrap';
        links.innerHTML = '<a href="' + ctx + '/console/bpm/activityBizPanel/index.xsp?activityId=' + id + '">区块权限</a> '
            + '<a href="' + ctx + '/console/bpm/defaultPassBy/index.xsp?activityId=' + id + '">缺省知会</a> '
            + '<a href="' + ctx + '/console/bpm/email/notification/index.xsp?activityId=' + id + '">邮件通知</a>';
    });
})();
function save() {
    var rows = document.getElementById('metas').rows, params = [];
    metas.forEach(function (m, i) {
        var p = {activityId: m.activityId};
        rows[i + 1].querySelectorAll('input').forEach(function (inp) { p[inp.name] = inp.value; });
        if (p.sortNum === '') { delete p.sortNum; }
        params.push(p);
    });
    sf.post('/console/bpm/activitymeta/createOrUpdate.xsp', {processSnapshotId: '${fn:escapeXml(snap.snapshotId)}', params: JSON.stringify(params),
        formSnapshotSlaCfg: JSON.stringify(formObj('slaCfg')), formSnapshotCfg: JSON.stringify(formObj('snapCfg')), formEventCfg: JSON.stringify(formObj('eventCfg'))}).then(sf.show);
}
</script>
</body></html>
