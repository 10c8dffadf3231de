<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>流程实例重做日志</h2>
<p>从BPM读取实例的注释（每次流转记下的操作）。</p>
<form onsubmit="sf.load('/console/bpm/redolog/getLogs.xsp', this, 'logs', ['createTimeStr', 'actionType', 'note', 'creator', 'bpmWho', 'bpmCreateTime', 'taskId', 'documentId', 'pubBo']); return false;">
实例ID <input name="instanceId"/> 或 文档ID <input name="documentId"/> <button type="submit">查询</button></form>
<table id="logs" border="1"></table>
</body></html>
