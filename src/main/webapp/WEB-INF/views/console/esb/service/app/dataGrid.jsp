<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h4>应用库的表单</h4>
<table id="tbl" border="1"></table>
<pre id="result"></pre>
<script>
var appid = '${fn:escapeXml(appid)}', serviceId = '${fn:escapeXml(serviceId)}';
fetch(ctx + '/console/detform/getforms/' + encodeURIComponent(appid) + '.xsp').then(function (r) { return r.json(); }).then(function (json) {
    var rows = sf.table('tbl', sf.rows(json), ['formName', 'formTitle']);
    var trs = document.getElementById('tbl').rows;
    for (var i = 1; i < trs.length; i++) {
        var b = document.createElement('button');
        b.type = 'button'; b.textContent = '绑定';
        b.onclick = (function (r) { return function () {
            sf.post('/console/esbService/binding.xsp', {serviceId: serviceId, appId: appid, formName: r.formName}).then(sf.show);
        }; })(rows[i - 1]);
        trs[i].insertCell(-1).appendChild(b);
    }
});
</script>
</body></html>
