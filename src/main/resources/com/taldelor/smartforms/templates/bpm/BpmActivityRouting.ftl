<#-- BpmActivityRoutingTag (sot:bpmrouting): 下一环节和下一处理人; 提交时为 __nextNodeId_<n>, __nextOwner_<n> (姓名), __nextOwner_<n>_num (姓名(工号);), n 为环节的 nextOwners_<n> 序号 -->
<div class="${outerPanelClass!}" style="${outerPanelStyle!}">
<#list bpmActivityMetas as meta>
<#assign n = meta.assignVarName!"0">
<p class="${meta.innerPanelClass!}">${meta.nextStepLabel!"下一步骤："}
<#if (meta.state!"") == "true">
<#list meta.list as a><label><input type="radio" name="${meta.nextNodeIdField}_${a.assignVarName}" value="${a.activityBpdId?html}" data-owner="${(a.nextIdField!'')?html}"<#if a?index == 0> checked="checked"</#if> onclick="__bpmRoutingOwner('${a.assignVarName}', this)"/> ${(a.activityName!"")?html}</label> </#list>
<#assign first = meta.list[0]!{}>
<#else>
<#if meta.activityBpdId?has_content><input type="hidden" name="${meta.nextNodeIdField}_${n}" value="${meta.activityBpdId?html}"/>${(meta.activityName!'')?html}</#if>
<#assign first = meta>
</#if>
<#if meta.nextOwnerIdField??>
${meta.nextOwnerLabel!"下一处理人："}<input type="text" id="__nextOwner_${n}" name="${meta.nextOwnerNameField}_${n}" value="${(first.nextNameField!'')?html}" readonly="readonly"/>
<input type="hidden" id="__nextOwner_${n}_num" name="${meta.nextOwnerNameField}_${n}_num" value="${(first.nextIdField!'')?html}"/>
<button type="button" onclick="__bpmRoutingPick('${n}')">选择</button><select id="__nextOwner_${n}_list" multiple="multiple" style="display:none" onchange="__bpmRoutingPicked('${n}', this)"></select>
</#if>
</p>
</#list>
</div>
<script>
function __bpmRoutingOwner(n, radio) {
    var ids = radio.getAttribute('data-owner') || '';
    document.getElementById('__nextOwner_' + n + '_num').value = ids;
    document.getElementById('__nextOwner_' + n).value = ids.replace(/\([^)]*\)/g, '');
}
function __bpmRoutingPick(n) {
    fetch('${ctxPath}/console/user/shows.xsp', {method: 'POST', headers: {'Content-Type': 'application/x-www-form-urlencoded'}, body: 'page=1&rows=200&deparmentId=0'})
        .then(function (r) { return r.json(); })
        .then(function (json) {
            var list = document.getElementById('__nextOwner_' + n + '_list');
            list.innerHTML = '';
            (json.rows || []).forEach(function (u) { list.appendChild(new Option(u.nickName || u.empName, u.empNum)); });
            list.style.display = '';
        });
}
function __bpmRoutingPicked(n, list) {
    var names = '', nums = '';
    for (var i = 0; i < list.options.length; i++) {
        if (list.options[i].selected) { names += list.options[i].text + ';'; nums += list.options[i].text + '(' + list.options[i].value + ');'; }
    }
    document.getElementById('__nextOwner_' + n).value = names;
    document.getElementById('__nextOwner_' + n + '_num').value = nums;
}
</script>
