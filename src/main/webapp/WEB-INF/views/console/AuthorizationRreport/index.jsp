<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>授权报表</h2>
<form id="f" onsubmit="load(); return false;">人员编号(空为当前用户) <input name="empNum" size="50"> <button>查询</button></form>
<h3>可阅读（业务面板显示规则授权）</h3><ul id="read"></ul>
<h3>可审批（流程节点）</h3><ul id="write"></ul>
<h3 id="title">明细</h3>
<table id="list" border="1"></table>
<form id="x" method="post" action="${ctx}/console/authorizationRreport/exportExcel.action">
    <input type="hidden" name="empNum"><input type="hidden" name="method"><input type="hidden" name="id">
    <input type="hidden" name="fileName" value="授权报表"><input type="hidden" name="columnNames"><input type="hidden" name="data" value="[]">
    <button>导出Excel</button>
</form>
<script>
var f = document.getElementById('f'), x = document.getElementById('x');
var cols = {getBizPanelByAppId: null, getBizPanelByFormId: null, getNodeByAppId: null, getNodeByFormId: null};
function detail(method, id, text) {
    document.getElementById('title').textContent = '明细: ' + text + ' (' + method + ')';
    sf.load('/console/authorizationRreport/' + method + '.action', {empNum: f.empNum.value, page: 1, rows: 1000, appId: id, formId: id}, 'list').then(function (rows) {
        var names = {};
        (rows.length ? Object.keys(rows[0]) : []).forEach(function (k) { names[k] = k; });
        x.empNum.value = f.empNum.value; x.method.value = method; x.id.value = id; x.columnNames.value = JSON.stringify(names);
    });
}
function tree(url, ul, appMethod, formMethod) {
    sf.post(url, {parentId: '0', empNum: f.empNum.value}).then(function (apps) {
        var u = document.getElementById(ul); u.innerHTML = '';
        (apps || []).forEach(function (a) {
            var li = document.createElement('li');
            li.innerHTML = '<a href="#">' + sf.esc(a.text) + '</a><ul>' + (a.children || []).map(function (c) { return '<li><a href="#" data-id="' + sf.esc(c.id) + '">' + sf.esc(c.text) + '</a></li>'; }).join('') + '</ul>';
            li.firstChild.onclick = function () { detail(appMethod, a.id, a.text); return false; };
            li.querySelectorAll('a[data-id]').forEach(function (c) { c.onclick = function () { detail(formMethod, c.getAttribute('data-id'), c.textContent); return false; }; });
            u.appendChild(li);
        });
    });
}
function load() {
    tree('/console/authorizationRreport/getAppTree/byReadAuthorization.action', 'read', 'getBizPanelByAppId', 'getBizPanelByFormId');
    tree('/console/authorizationRreport/getAppTree/byWriteAuthorization.action', 'write', 'getNodeByAppId', 'getNodeByFormId');
}
load();
</script>
</body></html>
