<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h3>ESB服务</h3>
<p>从ESB导入服务:
<c:forEach items="${adapters}" var="a">
    <a href="${ctx}/console/esbService/openImports.xsp?adapterId=${fn:escapeXml(a.adapterEsbId)}"><c:out value="${a.adapterName}"/></a>
    (<button type="button" onclick="sf.post('/console/esbService/synAllService.xsp', {adapterId: '${fn:escapeXml(a.adapterEsbId)}'}).then(sf.show).then(load)">同步该适配器的服务</button>) &nbsp;
</c:forEach></p>
<form id="q" onsubmit="load();return false;">
    名称/标签 <input name="serviceNameSearch">
    适配器 <select name="adapterId"><option value="">全部</option>
    <c:forEach items="${adapters}" var="a"><option value="${fn:escapeXml(a.adapterEsbId)}"><c:out value="${a.adapterName}"/></option></c:forEach></select>
    <button>查询</button>
</form>
<table id="tbl" border="1"></table>
<h4>修改名称和说明 / 调用 (点击表格行载入)</h4>
<form id="f" onsubmit="sf.post('/console/esbService/updateService.xsp', this).then(sf.show).then(load);return false;">
    服务ID <input name="servIds" size="40" readonly> 名称 <input name="serviceName"> 说明 <input name="serviceDec"> <button>保存</button>
</form>
<form id="c" onsubmit="sf.post('/console/esbService/esbAdapterService.xsp', {esbServiceId: document.getElementById('f').servIds.value, documentId: this.documentId.value}).then(sf.show);return false;">
    按文档调用: 文档ID <input name="documentId" size="45"> <button>调用</button>
</form>
<form id="r" onsubmit="sf.post('/console/regApi/getReqApiResult.xsp', {reqType: 3, esbServiceId: document.getElementById('f').servIds.value, requestMsg: this.requestMsg.value}).then(sf.show);return false;">
    按报文调用: <textarea name="requestMsg" rows="3" cols="60"></textarea> <button>调用</button>
</form>
<pre id="result"></pre>
<script>
var cols = ['SERVICENAME', 'SERVICECODE', 'SERVICEDEC', 'TAG', 'ISBASIC', 'APDAPTER_NAME', 'APP_TITLE', 'FORM_TITLE'];
function load() {
    var q = document.getElementById('q');
    sf.load('/console/esbService/shows.xsp', {page: 1, rows: 100, serviceNameSearch: q.serviceNameSearch.value, adapterId: q.adapterId.value}, 'tbl', cols, 'SERVICE_ID', function (id) {
        sf.post('/console/esbService/delete.xsp', {serviceIds: [id]}).then(sf.show).then(load);
    }).then(function (rows) {
        var trs = document.getElementById('tbl').rows;
        for (var i = 1; i < trs.length; i++) {
            var r = rows[i - 1], id = encodeURIComponent(r.SERVICE_ID);
            trs[i].cells[0].style.cursor = 'pointer';
            trs[i].cells[0].onclick = (function (r) { return function () {
                var f = document.getElementById('f');
                f.servIds.value = r.SERVICE_ID; f.serviceName.value = r.SERVICENAME || ''; f.serviceDec.value = r.SERVICEDEC || '';
            }; })(r);
            trs[i].insertCell(-1).innerHTML = '<a href="' + ctx + '/console/esbService/openEditPage.xsp?serviceId=' + id + '">编辑报文</a> '
                + '<a href="' + ctx + '/console/esbService/setAppId.xsp?serviceId=' + id + '">绑定表单</a> '
                + '<button type="button" onclick="sf.post(\'/console/esbService/synSelectService.xsp\', {serviceIds: [\'' + r.SERVICE_ID + '\']}).then(sf.show).then(load)">同步</button>';
        }
    });
}
load();
</script>
</body></html>
