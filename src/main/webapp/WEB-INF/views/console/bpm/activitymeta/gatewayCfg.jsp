<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%@ page import="com.alibaba.fastjson.JSON,com.alibaba.fastjson.JSONArray,com.alibaba.fastjson.JSONObject,com.taldelor.smartforms.entity.bpm.BpmActivityMeta" %>
<h2>网关路由条件</h2>
<c:if test="${not empty resultMsg}"><p id="msg"><c:out value="${resultMsg}"/></p></c:if>
<p>条件成立时把路由变量（如 result_0）设为 true，否则为 false；流程模型的网关按路由变量选择流向。字段取流程映射表单的字段。
 <a href="${ctx}/console/bpm/processSnapshot/index.xsp">返回快照列表</a></p>
<datalist id="fields"><c:forEach items="${formFields}" var="f"><option value="${fn:escapeXml(f.fieldName)}"><c:out value="${f.fieldDescr}"/></option></c:forEach></datalist>
<div id="gateways"></div>
<form method="post" action="${ctx}/console/bpm/activitymeta/saveGatewayCfg.xsp" onsubmit="return collect(this)">
<input type="hidden" name="snapshotUid" value="${fn:escapeXml(snapshotUid)}"/>
<input type="hidden" name="bpdId" value="${fn:escapeXml(bpdId)}"/>
<input type="hidden" name="procAppId" value="${fn:escapeXml(procAppId)}"/>
<input type="hidden" name="params"/>
<button type="submit">保存网关条件</button>
</form>
<script>
<%
    JSONArray gws = new JSONArray();
    for (BpmActivityMeta m : (java.util.List<BpmActivityMeta>) request.getAttribute("gatewayMetas")) {
        JSONObject g = new JSONObject();
        g.put("activityId", m.getActivityId()); g.put("activityName", m.getActivityName()); g.put("activityBpdId", m.getActivityBpdId()); g.put("sortNum", m.getSortNum());
        gws.add(g);
    }
%>
var gateways = <%= gws.toJSONString() %>;
var conditions = <%= JSON.toJSONString(request.getAttribute("gatewayConditions")) %>;
var texts = <%= JSON.toJSONString(request.getAttribute("conditionTexts")) %>;
var cols = [['routeVarName', '路由变量'], ['fieldName', '字段'], ['compareOptr', '比较'], ['fieldVal', '值'], ['fieldValType', '值类型(String/int)'],
    ['conditionOptr', '与下一条(&&/||)'], ['priority', '序号'], ['condGrpName', '条件组']];
function addRow(t, c) {
    var tr = t.insertRow(-1);
    cols.forEach(function (col) {
        var inp = document.createElement('input');
        inp.name = col[0]; inp.size = 10; inp.value = c[col[0]] === undefined || c[col[0]] === null ? '' : c[col[0]];
        if (col[0] == 'fieldName') { inp.setAttribute('list', 'fields'); }
        tr.insertCell(-1).appendChild(inp);
    });
}
gateways.forEach(function (g, gi) {
    var div = document.createElement('div');
    div.innerHTML = '<h3>' + sf.esc(g.activityName) + ' (' + sf.esc(g.activityBpdId) + ')</h3>排序 <input class="sortNum" size="3" value="' + (g.sortNum || 0) + '"/>'
        + '<table border="1" class="conds"><tr>' + cols.map(function (c) { return '<th>' + c[1] + '</th>'; }).join('') + '</tr></table>'
        + '<button type="button">添加条件</button><div class="texts"></div>';
    var t = div.querySelector('.conds');
    (conditions[g.activityId] || []).forEach(function (c) {
        addRow(t, {routeVarName: c.routeVarName, fieldName: c.leftValue, compareOptr: c.valueOperator, fieldVal: c.rightValue, fieldValType: c.rightValueType,
            conditionOptr: c.conditionOperator, priority: c.sortNum, condGrpName: c.conditionGroupName});
    });
    div.querySelector('button').onclick = function () { addRow(t, {routeVarName: 'result_0', compareOptr: '==', fieldValType: 'String'}); };
    Object.keys(texts).filter(function (k) { return k.indexOf(g.activityId + '_') == 0; }).forEach(function (k) {
        div.querySelector('.texts').appendChild(document.createTextNode(k.substring(g.activityId.length + 1) + ': ' + texts[k] + ' '));
    });
    document.getElementById('gateways').appendChild(div);
});
function collect(form) {
    var params = [];
    document.querySelectorAll('#gateways > div').forEach(function (div, gi) {
        var conds = [], vars = [];
        Array.prototype.slice.call(div.querySelector('.conds').rows, 1).forEach(function (tr) {
            var c = {};
            tr.querySelectorAll('input').forEach(function (inp) { c[inp.name] = inp.value; });
            if (c.fieldName) { conds.push(c); if (vars.indexOf(c.routeVarName) < 0) { vars.push(c.routeVarName); } }
        });
        params.push({activityId: gateways[gi].activityId, sortNum: div.querySelector('.sortNum').value, routeVarName: vars, routeConditons: conds});
    });
    form.params.value = JSON.stringify(params);
    return true;
}
</script>
</body></html>
