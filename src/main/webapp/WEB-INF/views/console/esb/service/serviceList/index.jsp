<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h3>ESB中的服务 (适配器 <c:out value="${adapterId}"/>)</h3>
<a href="${ctx}/console/esbService/index.xsp">返回ESB服务</a>
<form id="q" onsubmit="page = 1;load();return false;">服务名称 <input name="serviceNameSearch"> <button>查询</button>
    <button type="button" onclick="page = Math.max(1, page - 1);load()">上一页</button> <button type="button" onclick="page++;load()">下一页</button> <span id="pg"></span>
</form>
<table id="tbl" border="1"></table>
<pre id="result"></pre>
<script>
var page = 1, adapterId = '${fn:escapeXml(adapterId)}';
function load() {
    sf.post('/console/esbService/subShows.xsp', {page: page, adapterId: adapterId, serviceNameSearch: document.getElementById('q').serviceNameSearch.value}).then(function (json) {
        document.getElementById('pg').textContent = '第' + page + '页, 共' + json.total + '个';
        var rows = sf.table('tbl', sf.rows(json), ['servId', 'servName', 'servDesc', 'tagText', 'basicAuth']);
        var trs = document.getElementById('tbl').rows;
        for (var i = 1; i < trs.length; i++) {
            var b = document.createElement('button');
            b.type = 'button'; b.textContent = '导入';
            b.onclick = (function (r) { return function () {
                sf.post('/console/esbService/imports.xsp', {servIds: r.servId, adapterId: adapterId, serviceName: r.servName, serviceDec: r.servDesc}).then(sf.show);
            }; })(rows[i - 1]);
            trs[i].insertCell(-1).appendChild(b);
        }
    });
}
load();
</script>
</body></html>
