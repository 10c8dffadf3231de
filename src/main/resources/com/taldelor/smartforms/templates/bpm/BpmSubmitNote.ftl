<#-- BpmSubmitNoteTag (sot:bpmnote): 审批意见输入框, 提交时为 __yourNote; 只读打开的文档不显示 -->
<#if showme>
<div id="${id!}" class="${outerPanelClass!}" style="${outerPanelStyle!}">
<label for="${submitNoteField}_${ctrlNum}">${noteLabel}</label>
<#if showCommonNote == "enabled" && commonNotes?has_content>
<select onchange="document.getElementById('${submitNoteField}_${ctrlNum}').value=this.value"><option value=""></option><#list commonNotes?keys as k><option value="${(commonNotes[k]!'')?html}">${k?html}</option></#list></select>
</#if>
<textarea id="${submitNoteField}_${ctrlNum}" name="${submitNoteField}" class="${textareaClass!}" style="${textareaStyle!}"></textarea>
</div>
</#if>
