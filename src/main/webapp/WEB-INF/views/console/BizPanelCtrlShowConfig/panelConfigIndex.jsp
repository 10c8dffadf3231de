<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>业务面板显示规则</h2>
<p>业务面板: <c:out value="${bizPanelId}"/> | <a href="${ctx}/console/panelBizctrl/index.xsp">返回</a></p>
<table id="list" border="1"></table>
<p>点击一行编辑。规则条件在打开单据时以 Drools 判断，可用字段: empNum(查看人), deptNum/companyNum(单据创建人的部门/公司), documentId, bizpanelId。</p>
<form id="f" onsubmit="save(); return false;">
    <input type="hidden" name="bizpanelId" value="<c:out value='${bizPanelId}'/>">
    规则记录ID <input name="conditionId" readonly> 面板名称 <input name="panelName">
    数据规则ID <input name="datRuleId" size="50"> <button type="button" onclick="conds(f.datRuleId.value)">读取该规则的条件</button><br>
    授权人员编号(逗号分隔) <input name="empNum" size="50"> 人员姓名 <input name="empName"><br>
    公司 <input name="companyName"> 部门 <input name="deptName"><br>
    <table id="conds" border="1"><tr><th>左名称</th><th>字段</th><th>运算符</th><th>右值</th><th>右值类型</th><th>连接</th><th>排序</th></tr></table>
    <button type="button" onclick="addCond({})">加条件</button> <button>保存</button> <button type="button" onclick="fresh()">新建</button>
</form>
<pre id="result"></pre>
<script>
var f = document.getElementById('f'), keys = ['leftName', 'leftValue', 'valueOperator', 'rightValue', 'rightValueType', 'conditionOperator', 'sortNum'];
function addCond(c) {
    var tr = document.getElementById('conds').insertRow();
    keys.forEach(function (k) { var i = document.createElement('input'); i.size = 12; i.value = c[k] === undefined || c[k] === null ? ({valueOperator: '==', rightValueType: 'String', conditionOperator: '&&'}[k] || '') : c[k]; tr.insertCell().appendChild(i); });
}
function clearConds() { var t = document.getElementById('conds'); while (t.rows.length > 1) { t.deleteRow(1); } }
function conds(ruleId) { clearConds(); return sf.post('/console/datRule/getRuleConditions.action', {ruleId: ruleId}).then(function (j) { sf.rows(j).forEach(addCond); }); }
function fresh() {
    sf.post('/console/panelBizctrl/addPanelBizCtrl.action', {bizPanelId: f.bizpanelId.value}).then(function (d) {
        ['conditionId', 'empNum', 'empName', 'companyName', 'deptName'].forEach(function (k) { f[k].value = ''; });
        f.panelName.value = d.panelName || ''; f.datRuleId.value = d.datRuleId; clearConds(); addCond({});
    });
}
function save() {
    var rows = [], t = document.getElementById('conds');
    for (var i = 1; i < t.rows.length; i++) {
        var r = {ruleId: f.datRuleId.value};
        keys.forEach(function (k, j) { r[k] = t.rows[i].cells[j].firstChild.value; });
        r.sortNum = parseInt(r.sortNum || i, 10);
        if (r.leftValue) { rows.push(r); }
    }
    fetch(ctx + '/console/panelBizctrl/saveRuleCondition.action', {method: 'POST', headers: {'Content-Type': 'application/json'}, body: JSON.stringify(rows)})
        .then(function () { return sf.post('/console/panelBizctrl/saveOrUpdate.action', f); }).then(sf.show).then(load);
}
function load() {
    sf.load('/console/panelBizctrl/getAuthRecordById.action', {bizPanelId: f.bizpanelId.value}, 'list',
        ['conditionId', 'panelName', 'datRuleId', 'agentEmpName', 'companys', 'depts', 'creator', 'updateTime'], 'conditionId', function (id) {
        sf.post('/console/panelBizctrl/delete.action', {conditionId: [id]}).then(sf.show).then(load);
    }).then(function (rows) {
        document.querySelectorAll('#list tr').forEach(function (tr, i) {
            if (i > 0) { tr.onclick = function () {
                sf.post('/console/panelBizctrl/getPanelBizctrlBylId.action', {conditionId: rows[i - 1].conditionId}).then(function (d) {
                    ['conditionId', 'panelName', 'datRuleId', 'empNum', 'empName', 'companyName', 'deptName'].forEach(function (k) { f[k].value = d[k] || ''; });
                    conds(d.datRuleId);
                });
            }; }
        });
    });
}
fresh(); load();
</script>
</body></html>
