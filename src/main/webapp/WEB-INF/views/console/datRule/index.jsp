<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>数据规则</h2>
名称 <input id="q"> <button type="button" onclick="load()">查询</button>
<table id="list" border="1"></table>
<p>点击一行编辑规则及其条件。</p>
<form id="f" onsubmit="save(); return false;">
    ID <input name="ruleId" readonly> 名称 <input name="ruleName"> 类型 <input name="ruleType" value="std">
    启用 <select name="isActivate"><option>on</option><option>off</option></select>
    生效 <input name="effectTime" value="2024-01-01"> 失效 <input name="invalidTime" value="2099-12-31">
    返回类型 <input name="retrunType" value="boolean"><br>
    高级规则(Drools when部分, 空则按条件生成) <input name="ruleProcess" size="60"><br>
    <table id="conds" border="1"><tr><th>分组</th><th>左名称</th><th>左值(字段)</th><th>运算符</th><th>右值</th><th>右值类型</th><th>连接</th><th>排序</th></tr></table>
    <button type="button" onclick="addCond({})">加条件</button> <button>保存</button> <button type="reset" onclick="clearConds()">新建</button>
</form>
<h3>单条条件(DatRuleCondition)</h3>
<form id="c" onsubmit="sf.post('/console/datRule/condition/saveOrUpdate.action', this).then(sf.show).then(load); return false;">
    条件ID <input name="conditionId"> 规则ID <input name="ruleId"> 字段 <input name="leftValue"> 运算符 <input name="valueOperator" value="=="> 右值 <input name="rightValue">
    <button>保存条件</button>
    <button type="button" onclick="sf.post('/console/datRule/condition/delDatRuleCondition.action', {conditionId: [this.form.conditionId.value]}).then(sf.show)">删除条件</button>
</form>
<pre id="result"></pre>
<script>
var f = document.getElementById('f'), keys = ['conditionGroupName', 'leftName', 'leftValue', 'valueOperator', 'rightValue', 'rightValueType', 'conditionOperator', 'sortNum'];
function addCond(c) {
    var tr = document.getElementById('conds').insertRow();
    keys.forEach(function (k) { var i = document.createElement('input'); i.name = 'c_' + k; i.size = 10; i.value = c[k] === undefined || c[k] === null ? ({valueOperator: '==', rightValueType: 'String', conditionOperator: '&&'}[k] || '') : c[k]; tr.insertCell().appendChild(i); });
}
function clearConds() { var t = document.getElementById('conds'); while (t.rows.length > 1) { t.deleteRow(1); } }
function save() {
    var rows = [];
    for (var i = 1; i < document.getElementById('conds').rows.length; i++) {
        var r = {}, tr = document.getElementById('conds').rows[i];
        keys.forEach(function (k, j) { r[k] = tr.cells[j].firstChild.value; });
        r.sortNum = parseInt(r.sortNum || i, 10);
        rows.push(r);
    }
    var d = {};
    ['ruleId', 'ruleName', 'ruleType', 'isActivate', 'effectTime', 'invalidTime', 'retrunType', 'ruleProcess'].forEach(function (k) { d[k] = f[k].value; });
    d.data = JSON.stringify({rows: rows});
    sf.post('/console/datRule/saveOrUpdate.action', d).then(sf.show).then(load);
}
function load() {
    sf.load('/console/datRule/findByPage.action', {page: 1, rows: 100, ruleName: document.getElementById('q').value}, 'list',
        ['ruleId', 'ruleName', 'ruleType', 'isActivate', 'editMode', 'ruleProcess', 'ruleVersion'], 'ruleId', function (id) {
        sf.post('/console/datRule/deletDatRule.action', {ruleIds: [id]}).then(sf.show).then(load);
    }).then(function (rows) {
        document.querySelectorAll('#list tr').forEach(function (tr, i) {
            if (i > 0) { tr.onclick = function () {
                var r = rows[i - 1];
                f.ruleId.value = r.ruleId; f.ruleName.value = r.ruleName || ''; f.ruleType.value = r.ruleType || ''; f.retrunType.value = r.returnType || '';
                f.ruleProcess.value = r.editMode === 'ADV' ? r.ruleProcess : '';
                clearConds();
                sf.post('/console/datRule/getRuleConditions.action', {ruleId: r.ruleId}).then(function (j) { sf.rows(j).forEach(addCond); });
            }; }
        });
    });
}
addCond({}); load();
</script>
</body></html>
