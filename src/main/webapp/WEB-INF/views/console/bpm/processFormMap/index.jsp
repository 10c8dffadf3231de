<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>流程与表单映射</h2>
<table id="maps" border="1"></table>
<form id="mapForm" onsubmit="sf.post('/console/bpm/processFormMap/createOrUpdate.xsp', this).then(sf.show).then(load); return false;">
<input type="hidden" name="PFMId"/>
流程 <select name="workflowCode" id="workflows"></select>
应用库 <select name="appName" id="apps" onchange="loadForms()"></select>
表单 <select name="formName" id="forms"></select>
<button type="submit">保存映射</button>
</form>
<pre id="result"></pre>
<script>
function load() {
    sf.load('/console/bpm/processFormMap/findByPage.xsp', {page: 1, rows: 100}, 'maps',
        ['workflowCode', 'appName', 'appTitle', 'formName', 'formTitle', 'updateByName', 'pfmid'], 'pfmid', function (id) {
        sf.post('/console/bpm/processFormMap/delete.xsp', {PFMIds: [id]}).then(sf.show).then(load);
    });
}
function options(sel, list, val, text) {
    document.getElementById(sel).innerHTML = list.map(function (x) { return '<option value="' + sf.esc(x[val]) + '">' + sf.esc(x[text]) + '</option>'; }).join('');
}
function loadForms() {
    sf.post('/console/detform/getforms/getAllFormNames.xsp', {datappid: document.getElementById('apps').value}).then(function (j) { options('forms', j.datas || [], 'id', 'text'); });
}
sf.post('/console/bpm/processmeta/findByPage.xsp', {page: 1, rows: 1000}).then(function (j) { options('workflows', sf.rows(j), 'workflowCode', 'workflowName'); });
sf.post('/console/datapp/getalldatapps.xsp', {}).then(function (j) { options('apps', sf.rows(j), 'appId', 'appTitle'); loadForms(); });
load();
</script>
</body></html>
