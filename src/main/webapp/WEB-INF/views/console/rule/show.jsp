<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>规则定义</h2>
<p>分类: <c:out value="${typeId}"/> | <a href="${ctx}/console/detRuleDefinition/index.xsp">返回分类</a></p>
名称 <input id="q"> <button type="button" onclick="load()">查询</button>
<table id="list" border="1"></table>
<p>点击一行编辑；角色、部门为规则的适用范围。</p>
<form id="f" onsubmit="save(); return false;">
    编号 <input name="ruleNum" readonly> 名称 <input name="ruleName"> 可见 <select name="visible"><option>1</option><option>0</option></select>
    <input type="hidden" name="typeId" value="<c:out value='${typeId}'/>">
    <h4>角色</h4><div id="roles"></div>
    <h4>部门</h4><div id="depts"></div>
    <button>保存</button> <button type="reset" onclick="tree('')">新建</button>
</form>
<pre id="result"></pre>
<script>
var f = document.getElementById('f');
function boxes(div, url, ruleNum) {
    return sf.post(url, {ruleNum: ruleNum}).then(function (j) {
        document.getElementById(div).innerHTML = sf.rows(j).filter(function (r) { return r.id !== '0'; }).map(function (r) {
            return '<label><input type="checkbox" value="' + sf.esc(r.id) + '"' + (r.checked ? ' checked' : '') + '> ' + sf.esc(r.name) + '</label> ';
        }).join('');
    });
}
function tree(ruleNum) { boxes('roles', '/console/detRuleDefinition/getRoles.action', ruleNum); boxes('depts', '/console/detRuleDefinition/getDepts.action', ruleNum); }
function checked(div) { var v = ['0']; document.querySelectorAll('#' + div + ' input:checked').forEach(function (i) { v.push(i.value); }); return v; }
function save() {
    sf.post('/console/detRuleDefinition/createOrUpdate.action', {ruleNum: f.ruleNum.value, ruleName: f.ruleName.value, visible: f.visible.value,
        typeId: f.typeId.value, roles: checked('roles'), depts: checked('depts')}).then(sf.show).then(load);
}
function load() {
    sf.load('/console/detRuleDefinition/findByPage.action', {page: 1, rows: 100, typeId: f.typeId.value, name: document.getElementById('q').value}, 'list',
        ['ruleNum', 'ruleName', 'visible', 'updateBy', 'updateTime'], 'ruleNum', function (id) {
        sf.post('/console/detRuleDefinition/delete.action', {ruleNum: [id]}).then(sf.show).then(load);
    }).then(function (rows) {
        document.querySelectorAll('#list tr').forEach(function (tr, i) {
            if (i > 0) { tr.onclick = function () { var r = rows[i - 1]; f.ruleNum.value = r.ruleNum; f.ruleName.value = r.ruleName; f.visible.value = r.visible || '1'; tree(r.ruleNum); }; }
        });
    });
}
tree(''); load();
</script>
</body></html>
