<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>发布</h2>
<h3>发布包</h3>
<form id="q" onsubmit="load(); return false;">表单名 <input type="text" name="formName"/> 标签 <input type="text" name="releaseTag"/> <button type="submit">查询</button></form>
<table id="records" border="1"></table>
<ul id="exports"></ul>
<h3>新建发布包</h3>
<form id="rel" onsubmit="sf.post('/console/release/saveReleaseInfo.xsp', this).then(sf.show).then(load); return false;">
<table>
<tr><td>应用库</td><td><input type="text" id="appName" name="appName" readonly/> <input type="text" id="appId" name="appId" size="45" readonly/> <a href="#" onclick="return pick('/console/release/setAppId.xsp', {beanId: 'appId'})">选择</a></td></tr>
<tr><td>主表单</td><td><input type="text" id="formName" name="formName"/> <a href="#" onclick="return pick('/console/release/form/dataView.xsp', {appId: v('appId'), beanId: 'formName'})">选择</a></td></tr>
<tr><td>应用子表单</td><td><input type="text" id="appSubForm" name="appSubForm"/> <a href="#" onclick="return pick('/console/release/openAppSubForm.xsp', {appId: v('appId')})">选择</a></td></tr>
<tr><td>应用脚本库</td><td><input type="text" id="appScriptLib" name="appScriptLib"/> <a href="#" onclick="return pick('/console/release/openAppScriptLib.xsp', {appId: v('appId')})">选择</a></td></tr>
<tr><td>应用视图</td><td><input type="text" id="appDataView" name="appDataView"/> <a href="#" onclick="return pick('/console/release/openAppDataView.xsp', {appId: v('appId'), appName: v('appName')})">选择</a></td></tr>
<tr><td>流程快照ID</td><td><input type="text" id="processSnapshotCode" name="processSnapshotCode" size="45"/> <a href="#" onclick="return pick('/console/release/openProcessSnapshot.xsp', {appId: v('appId'), formName: v('formName')})">选择</a> | <a href="#" onclick="return pick('/console/release/openProcesscata.xsp', {appId: v('appId')})">按流程分类</a></td></tr>
<tr><td>公共脚本库</td><td><input type="text" id="shareScriptLib" name="shareScriptLib"/> <a href="#" onclick="return pick('/console/release/openShareScriptLib.xsp', {})">选择</a></td></tr>
<tr><td>共享样式库</td><td><input type="text" id="shareStyleLib" name="shareStyleLib"/> <a href="#" onclick="return pick('/console/release/openShareStyleLib.xsp', {})">选择</a></td></tr>
<tr><td>共享子表单</td><td><input type="text" id="shareSubForm" name="shareSubForm"/> <a href="#" onclick="return pick('/console/release/openShareSubform.xsp', {})">选择</a></td></tr>
<tr><td>发布标签</td><td><input type="text" name="releaseTag"/></td></tr>
<tr><td>发布说明</td><td><input type="text" name="releaseDescribe" size="60"/></td></tr>
</table>
<button type="submit">生成发布包</button>
</form>
<h3>导入发布包</h3>
<form id="up" onsubmit="fetch(ctx + '/console/release/upload.xsp', {method: 'POST', body: new FormData(this)}).then(function (r) { return r.json(); }).then(sf.show).then(load); return false;">
<input type="file" name="file"/> <button type="submit">导入</button>
</form>
<pre id="result"></pre>
<script>
function v(id) { return document.getElementById(id).value; }
/* 打开选择窗口, 选中的名称写回本页同名字段 */
function pick(url, params) { window.open(ctx + url + '?' + sf.encode(params), 'pick', 'width=800,height=600'); return false; }
function load() {
    sf.load('/console/release/getExportRecord.xsp', Object.assign({page: 1, rows: 100}, Object.fromEntries(new FormData(document.getElementById('q')))), 'records',
        ['releaseTag', 'releaseDescribe', 'appName', 'formName', 'releaseType', 'releaseName', 'creatorName', 'createTime'], 'releaseId', function (id) {
        sf.post('/console/release/delete.xsp', {releaseIds: [id]}).then(sf.show).then(load);
    }).then(function (rows) {
        document.getElementById('exports').innerHTML = rows.map(function (r) {
            return '<li><a href="' + ctx + '/console/release/export.xsp?releaseId=' + encodeURIComponent(r.releaseId) + '">导出 ' + sf.esc(r.releaseTag + ' ' + r.releaseName) + '</a></li>';
        }).join('');
    });
}
load();
</script>
</body></html>
