<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>扩展类注册</h2>
<p>类须有 ReturnObjStatus execute(Map) 方法(ws.IWSMapper), 如 com.taldelor.smartforms.extproperty.DemoWSMapper。</p>
<table id="list" border="1"></table>
<p>点击一行可编辑。</p>
<form id="f" onsubmit="sf.post('/console/reqExtprop/saveOrUpdate.action', this).then(sf.show).then(load); return false;">
    ID <input name="extpropertyId" readonly> 名称 <input name="extpropertyName"> 编码 <input name="extpropertyCode">
    类 <input name="extpropertyCls" size="50"> 校验用户 <select name="extpropertyAuth"><option>false</option><option>true</option></select>
    <button>保存</button> <button type="reset">新建</button>
</form>
<h3>执行</h3>
<form onsubmit="sf.post('/console/reqExtprop/execute.action', this).then(sf.show); return false;">
    编码 <input name="code"> 用户名 <input name="username"> 参数(JSON) <input name="param" value="{}" size="40"> <button>执行</button>
</form>
<pre id="result"></pre>
<script>
var f = document.getElementById('f');
function load() {
    sf.load('/console/reqExtprop/shows.action', {page: 1, rows: 100}, 'list', ['extpropertyId', 'extpropertyName', 'extpropertyCode', 'extpropertyCls', 'extpropertyAuth'], 'extpropertyId', function (id) {
        sf.post('/console/reqExtprop/delete.action', {extpropertyIds: [id]}).then(sf.show).then(load);
    }).then(function (rows) {
        document.querySelectorAll('#list tr').forEach(function (tr, i) {
            if (i > 0) { tr.onclick = function () { var r = rows[i - 1]; ['extpropertyId', 'extpropertyName', 'extpropertyCode', 'extpropertyCls', 'extpropertyAuth'].forEach(function (k) { f[k].value = r[k] || ''; }); }; }
        });
    });
}
load();
</script>
</body></html>
