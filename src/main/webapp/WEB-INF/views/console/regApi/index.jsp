<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h3>注册API</h3>
<a href="${ctx}/console/openApiLog/logIndex.xsp">请求日志</a> | <a href="${ctx}/console/openApiLog/logErrIndex.xsp">错误日志</a>
<form id="q" onsubmit="load();return false;">
    关键字 <input name="keyword"> 类型 <select name="reqType"><option value="0">全部</option><option value="1">REST</option><option value="2">WSDL</option></select>
    <button>查询</button>
</form>
<table id="tbl" border="1"></table>
<h4>注册: 读取接口文档</h4>
<form action="${ctx}/console/regApi/attr.xsp" method="post">
    类型 <select name="reqType"><option value="1">REST (Swagger 2 文档地址)</option><option value="2">SOAP (WSDL 地址)</option></select>
    地址 <input name="reqPath" size="60">
    WSDL用户名 <input name="wsdlUsername"> WSDL密码 <input name="wsdlPassword" type="password">
    <button>读取接口</button>
</form>
<h4>表单调用 (getReqApiResult)</h4>
<form onsubmit="sf.post('/console/regApi/getReqApiResult.xsp', this).then(sf.show);return false;">
    类型 <select name="reqType"><option value="1">REST</option><option value="2">WSDL</option></select>
    唯一编码 <input name="reqCode"> 参数 <input name="requestMsg" size="60" placeholder='{"a":"1","b":"2"}'> <button>调用</button>
</form>
<pre id="result"></pre>
<script>
function load() {
    var q = document.getElementById('q');
    sf.load('/console/regApi/shows.xsp', {page: 1, rows: 100, keyword: q.keyword.value, reqType: q.reqType.value}, 'tbl',
        ['reqCode', 'reqType', 'reqMethod', 'describe', 'reqPath', 'pathStr', 'updateBy'], 'apiId', function (id) {
        sf.post('/console/regApi/delete.xsp', {apiId: [id]}).then(sf.show).then(load);
    }).then(function (rows) {
        var trs = document.getElementById('tbl').rows;
        for (var i = 1; i < trs.length; i++) {
            trs[i].insertCell(-1).innerHTML = '<a href="' + ctx + '/console/regApi/unitTestPage.xsp?reqCode=' + encodeURIComponent(rows[i - 1].reqCode) + '">单元测试</a>';
        }
    });
}
load();
</script>
</body></html>
