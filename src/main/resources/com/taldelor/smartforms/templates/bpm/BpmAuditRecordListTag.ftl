<#-- BpmAuditRecordListTag (sot:bpmauditlist): 文档的审批记录 (环节、处理人、操作、意见、时间) -->
<table id="${tableId!}" class="${tableClass!}" style="${tableStyle!}" border="1">
<tr><th>环节</th><th>处理人</th><th>操作</th><th>意见</th><th>时间</th></tr>
<#list recordList as rec>
<tr><td>${(rec.taskName!'')?html}</td><td>${(rec.actionUserName!'')?html}</td><td>${rec.resultType!''}</td><td>${rec.note!''}</td><td>${(rec.createTime?string("yyyy-MM-dd HH:mm:ss"))!''}</td></tr>
</#list>
</table>
