<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h3>REST接口 (<c:out value="${reqPath}"/>)</h3>
<a href="${ctx}/console/regApi/index.xsp">返回注册API</a>
<form id="f" onsubmit="return false;">唯一编码 <input name="reqCode"> 说明 <input name="describe"> 请求方式 <input name="reqMethod" value="POST"> (填好后点行末的"注册")</form>
<table id="tbl" border="1"></table>
<pre id="result"></pre>
<script>
var reqPath = '${fn:escapeXml(reqPath)}';
sf.post('/console/regApi/attr/shows.xsp', {page: 1, rows: 100, reqPath: reqPath, reqType: '1'}).then(function (json) {
    if (json.code === -1 || json.status === 0) { sf.show(json); }
    var rows = sf.table('tbl', sf.rows(json), ['optName', 'pathUtl', 'paramMap', 'descriptionMap']);
    var trs = document.getElementById('tbl').rows;
    for (var i = 1; i < trs.length; i++) {
        var b = document.createElement('button');
        b.type = 'button'; b.textContent = '注册';
        b.onclick = (function (r) { return function () {
            var f = document.getElementById('f');
            sf.post('/console/regApi/saveOrUpdate.xsp', {reqCode: f.reqCode.value, describe: f.describe.value || r.optName, reqMethod: f.reqMethod.value,
                reqType: '1', reqPath: reqPath, pathStr: r.pathUtl, requestMsg: r.paramMap, descriptionMap: r.descriptionMap}).then(sf.show);
        }; })(rows[i - 1]);
        trs[i].insertCell(-1).appendChild(b);
    }
});
</script>
</body></html>
