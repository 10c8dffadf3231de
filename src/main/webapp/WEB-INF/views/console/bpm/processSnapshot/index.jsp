<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>流程快照管理</h2>
<p><a href="${ctx}/console/bpm/processFormMap/index.xsp">流程与表单映射</a> | <a href="${ctx}/console/bpm/archivestrategy/index.xsp">归档策略</a> | <a href="${ctx}/console/diagram/listDiagram.xsp">自建流程图</a></p>
<pre id="result"></pre>

<h3>流程分类</h3>
<table id="catas" border="1"></table>
<form onsubmit="sf.post('/console/bpm/processcata/createOrUpdate.xsp', this).then(sf.show).then(loadCatas); return false;">
名称 <input name="cataName"/> 上级分类 <select name="parentCataId" class="cataSel"><option value="0">流程分类导航</option></select>
<button type="submit">新增分类</button>
</form>

<h3>流程</h3>
<table id="metas" border="1"></table>
<form onsubmit="sf.post('/console/bpm/processmeta/createOrUpdate.xsp', this).then(sf.show).then(loadMetas); return false;">
名称 <input name="workflowName"/> 编号 <input name="workflowCode"/> 分类 <select name="workflowCataId" class="cataSel"></select>
流程应用ID <input name="processAppId" value="2066.sf-demo-app"/> 流程图ID(bpdId) <input name="bpdId" value="25.sf-demo-leave"/>
<button type="submit">新增流程</button>
</form>

<h3>流程快照</h3>
<table id="snaps" border="1"></table>
<form id="snapForm" onsubmit="sf.post('/console/bpm/processSnapshot/createOrUpdate.xsp', this).then(sf.show).then(loadSnaps); return false;">
<input type="hidden" name="snapshotId"/>
快照名称 <input name="snapshotName"/> 流程名称 <input name="bpdName"/>
流程应用ID <input name="processAppId" value="2066.sf-demo-app"/> 流程图ID <input name="bpdId" value="25.sf-demo-leave"/>
BPM快照ID <input name="snapshotBpdId" placeholder="空为缺省快照"/> 表单路径 <input name="formPath"/>
<button type="submit">保存快照</button>
</form>
<form onsubmit="sf.post('/console/bpm/processSnapshot/copy.xsp', this).then(sf.show).then(loadSnaps); return false;">
复制快照 <select name="sourceSnapshotId" class="snapSel"></select> 为BPM快照ID <input name="targetSnapshotBpdId"/> <button type="submit">复制</button>
</form>
<form onsubmit="importSnap(this); return false;">
导入快照(zip) <input type="file" name="file"/> <button type="submit">导入</button>
</form>
<script>
function loadCatas() {
    return sf.load('/console/bpm/processcata/getBpmProcessCatas.xsp', {}, 'catas', ['id', 'name', 'pid'], 'id', function (id) {
        sf.post('/console/bpm/processcata/deletBpmProcessCata.xsp', {cataId: id}).then(sf.show).then(loadCatas);
    }).then(function (rows) {
        document.querySelectorAll('.cataSel').forEach(function (sel) {
            var first = sel.name == 'parentCataId' ? '<option value="0">流程分类导航</option>' : '';
            sel.innerHTML = first + rows.filter(function (r) { return r.id != '0'; }).map(function (r) {
                return '<option value="' + sf.esc(r.id) + '">' + sf.esc(r.name) + '</option>'; }).join('');
        });
    });
}
function loadMetas() {
    return sf.load('/console/bpm/processmeta/findByPage.xsp', {page: 1, rows: 100}, 'metas',
        ['workflowName', 'workflowCode', 'workflowCataName', 'processAppId', 'bpdId', 'workflowId'], 'workflowId', function (id) {
        sf.post('/console/bpm/processmeta/delete.xsp', {workflowIds: [id]}).then(sf.show).then(loadMetas);
    });
}
function act(url, data) { sf.show('处理中……'); return sf.post(url, data).then(sf.show); }
function loadSnaps() {
    return sf.load('/console/bpm/processSnapshot/findByPage.xsp', {page: 1, rows: 100}, 'snaps',
        ['SNAPSHOT_NAME', 'BPD_NAME', 'WORKFLOW_CODE', 'CATA_NAME', 'PROCESS_APP_ID', 'BPD_ID', 'SNAPSHOT_BPD_ID', 'SNAPSHOT_ID'], 'SNAPSHOT_ID', function (id) {
        sf.post('/console/bpm/processSnapshot/delete.xsp', {snapshotIds: [id]}).then(sf.show).then(loadSnaps);
    }).then(function (rows) {
        var trs = document.getElementById('snaps').rows;
        document.querySelector('.snapSel').innerHTML = rows.map(function (r) { return '<option value="' + sf.esc(r.SNAPSHOT_ID) + '">' + sf.esc(r.SNAPSHOT_NAME) + '</option>'; }).join('');
        rows.forEach(function (r, i) {
            var id = encodeURIComponent(r.SNAPSHOT_ID), bpd = encodeURIComponent(r.BPD_ID), app = encodeURIComponent(r.PROCESS_APP_ID), sbpd = encodeURIComponent(r.SNAPSHOT_BPD_ID || '');
            var c = trs[i + 1].insertCell(-1);
            c.innerHTML = '<button type="button" class="syncMeta">同步环节</button> <button type="button" class="syncVisual">同步流程图</button> '
                + '<a href="' + ctx + '/console/bpm/activitymeta/node.xsp?snapshotId=' + id + '&bpdId=' + bpd + '&processAppId=' + app + '&snapshotBpdId=' + sbpd + '">环节设置</a> '
                + '<a href="' + ctx + '/console/bpm/activitymeta/gatewayCfg/' + id + '.xsp?bpdId=' + bpd + '&procAppId=' + app + '">网关条件</a> '
                + '<a href="' + ctx + '/console/startPermissions/index.xsp?snapshotId=' + id + '">发起权限</a> '
                + '<a href="' + ctx + '/console/diagram/diagramManage.xsp?snapshotId=' + id + '&langres=${defaultLanguage}">编辑流程图</a> '
                + '<a href="' + ctx + '/console/diagram/diagramShow.xsp?bpdId=' + bpd + '&processAppId=' + app + '">查看流程图</a> '
                + '<a href="' + ctx + '/console/bpm/processSnapshot/export.xsp?snapshotId=' + id + '">导出</a> '
                + '<button type="button" class="edit">编辑</button>';
            c.querySelector('.syncMeta').onclick = function () { act('/console/bpm/processSnapshot/sysncActivityMeta.xsp', {snapshotIds: [r.SNAPSHOT_ID]}); };
            c.querySelector('.syncVisual').onclick = function () { act('/console/bpm/processSnapshot/syncVisualProcessModel.xsp', {snapshotIds: [r.SNAPSHOT_ID]}); };
            c.querySelector('.edit').onclick = function () {
                var f = document.getElementById('snapForm');
                f.snapshotId.value = r.SNAPSHOT_ID; f.snapshotName.value = r.SNAPSHOT_NAME || ''; f.bpdName.value = r.BPD_NAME || '';
                f.processAppId.value = r.PROCESS_APP_ID || ''; f.bpdId.value = r.BPD_ID || ''; f.snapshotBpdId.value = r.SNAPSHOT_BPD_ID || ''; f.formPath.value = r.FORM_PATH || '';
            };
        });
    });
}
function importSnap(form) {
    fetch(ctx + '/console/bpm/processSnapshot/importSnapshot.xsp', {method: 'POST', body: new FormData(form)})
        .then(function (r) { return r.json(); }).then(sf.show).then(loadSnaps);
}
loadCatas(); loadMetas(); loadSnaps();
</script>
</body></html>
