<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h4>选择表单</h4>
<table id="tbl" border="1"></table>
<script>
var appid = '${fn:escapeXml(appid)}';
fetch(ctx + '/console/detform/getforms/' + encodeURIComponent(appid) + '.xsp').then(function (r) { return r.json(); }).then(function (json) {
    var rows = sf.table('tbl', sf.rows(json), ['formName', 'formTitle', 'formId']);
    var trs = document.getElementById('tbl').rows;
    for (var i = 1; i < trs.length; i++) {
        var b = document.createElement('button');
        b.type = 'button'; b.textContent = '选择';
        b.onclick = (function (r) { return function () { window.top.pickForm(appid, r.formId); }; })(rows[i - 1]);
        trs[i].insertCell(-1).appendChild(b);
    }
});
</script>
</body></html>
