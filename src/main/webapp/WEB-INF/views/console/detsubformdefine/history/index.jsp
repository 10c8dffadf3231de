<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>子表单历史版本</h2>
<table id="hist" border="1"></table>
<pre id="result"></pre>
<script>
var formId = '${fn:escapeXml(formId)}', base = '/console/detsubform/history/';
function load() {
    sf.load(base + 'shows/' + encodeURIComponent(formId) + '.action', {page: 1, rows: 1000}, 'hist', ['histId', 'subformName', 'createTime', 'creatorName'])
        .then(function (rows) {
            var trs = document.getElementById('hist').rows;
            rows.forEach(function (r, i) {
                trs[i + 1].insertCell(-1).innerHTML = '<a href="' + ctx + base + 'view.xsp?histId=' + encodeURIComponent(r.histId) + '">查看</a> '
                    + '<button type="button" onclick="restore(\'' + r.histId + '\')">恢复</button>';
            });
        });
}
function restore(histId) { if (confirm('恢复到此版本?')) { sf.post(base + 'revivification.action', {histId: histId}).then(sf.show).then(load); } }
load();
</script>
</body></html>
