<#-- BpmRoutingToolbarTag (sot:bpmtoolbar): 路由按钮; 按钮写入 __bpmrouting 等字段后提交所在表单到保存地址。只在注册码校验通过时渲染 -->
<div id="${bpmToolbarId}" class="${outerPanelClass!}" style="${outerPanelStyle!}">
<input type="hidden" name="${bpmRoutingField}" value=""/>
<input type="hidden" name="authcode" value="${authorizeCode}"/>
<input type="hidden" name="${targetUserField}" value=""/>
<input type="hidden" name="${targetNodeField}" value=""/>
<input type="hidden" name="${rollbackGroupTypeField}" value="${defaultRollbackGroupType}"/>
<input type="hidden" name="${submitParamsField}" value="{}"/>
<input type="hidden" name="${overSigningUsersField}" value="${overSigningUsers}"/>
<div style="${innerPanelStyle!}">
<#list buttonSortList as btn>
<#if btn == "btnSave" && showSaveBtn><button type="button" title="${btnSaveTitle!}" onclick="__bpmToolbar('')">${btnSaveLabel!}</button></#if>
<#if btn == "btnSubmit" && showSubmitBtn><button type="button" title="${btnSubmitTitle!}" onclick="__bpmToolbar('${submitActType}')">${btnSubmitLabel!}</button></#if>
<#if btn == "btnRollback" && showRollbackBtn><button type="button" title="${btnRollbackTitle!}" onclick="__bpmToolbarRollback()">${btnRollbackLabel!}</button><select id="${bpmToolbarId}_rollback" style="display:none" onchange="__bpmToolbar('${rollbackActType}', null, this.value)"></select></#if>
<#if btn == "btnRetake" && showRetakeBtn><button type="button" title="${btnRetakeTitle!}" onclick="__bpmToolbarPost('/bpmportal/operation/retake.xsp', {appId: '${appId!}', documentId: '${documentId!}', reason: prompt('取回原因')})">${btnRetakeLabel!}</button></#if>
<#if btn == "btnTransfer" && showTransferBtn><button type="button" id="${btnTransferId}" title="${btnTransferTitle!}" onclick="__bpmToolbar('${transferActType}', prompt('转签给（姓名(工号);）'))">${btnTransferLabel!}</button></#if>
<#if btn == "btnOverSign" && showOverSignBtn><button type="button" id="${btnOverSignId}" title="${btnOverSignTitle!}" onclick="__bpmToolbar('${overSignActType}', prompt('加签给（姓名(工号);）'))">${btnOverSignLabel!}</button></#if>
<#if btn == "btnPassby" && showPassbyBtn><button type="button" id="${btnPassbyId}" title="${btnPassbyTitle!}" onclick="__bpmToolbarPost('/bpmportal/operation/passby.xsp', {appId: '${appId!}', documentId: '${documentId!}', taskId: '${taskId!}', passbyUsers: prompt('传阅给（姓名(工号);）')})">${btnPassbyLabel!}</button></#if>
<#if btn == "btnWfstatus" && showWfstatusBtn><a href="${ctxPath}/bpmportal/center/showdiagram2.xsp?instanceId=${instEncCode!}" target="_blank" title="${btnWfstatusTitle!}">${btnWfstatusLabel!}</a></#if>
<#if btn == "btnCancel" && showCancelBtn><button type="button" title="${btnCancelTitle!}" onclick="__bpmToolbarPost('/bpmportal/operation/cancel.xsp', {appId: '${appId!}', documentId: '${documentId!}', reason: prompt('取消原因')})">${btnCancelLabel!}</button></#if>
<#if btn == "btnUserRemind" && showUserRemindBtn><button type="button" title="${btnUserRemindTitle!}" onclick="__bpmToolbarPost('/bpmportal/operation/userremind.xsp', {appId: '${appId!}', documentId: '${documentId!}', reason: prompt('催办内容'), remindTpl: '${remindTplName!}'})">${btnUserRemindLabel!}</button></#if>
</#list>
</div>
${panelContent!}
</div>
<script>
function __bpmToolbar(act, targetUser, targetNode) {
    var form = document.getElementById('${bpmToolbarId}').closest('form');
    form.elements['${bpmRoutingField}'].value = act;
    if (targetUser) { form.elements['${targetUserField}'].value = targetUser; }
    if (targetNode) { form.elements['${targetNodeField}'].value = targetNode; }
    form.submit();
}
function __bpmToolbarRollback() {
    fetch('${ctxPath}/console/bpmtag/routingtoolbar/getBackableTasks.xsp?taskId=${taskId!}&documentId=${documentId!}')
        .then(function (r) { return r.json(); })
        .then(function (json) {
            var sel = document.getElementById('${bpmToolbarId}_rollback');
            sel.innerHTML = '<option value=""></option>';
            (json.rollbackTaskList || []).forEach(function (t) { sel.appendChild(new Option(t.taskName + ' ' + (t.fromUserNickName || ''), t.recordId)); });
            sel.style.display = '';
        });
}
function __bpmToolbarPost(url, params) {
    fetch('${ctxPath}' + url, {method: 'POST', headers: {'Content-Type': 'application/x-www-form-urlencoded'}, body: new URLSearchParams(params)})
        .then(function (r) { return r.text(); }).then(function (t) { alert(t); });
}
</script>
