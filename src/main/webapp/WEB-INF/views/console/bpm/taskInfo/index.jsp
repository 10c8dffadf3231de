<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>我的待办任务信息</h2>
<p>由BPM推送消息生成的任务记录中，分配给当前用户、仍在办理的任务。</p>
<form onsubmit="sf.load('/console/bpm/taskInfo/findByPage.xsp', this, 'tasks', ['TASKID', 'TASK_NAME', 'DOCTITLE', 'DOCUMENT_ID', 'APPID', 'CREATE_TIME']); return false;">
应用ID <input name="appId" size="45"/> 表单名 <input name="formName"/> 第 <input name="page" value="1" size="3"/> 页 每页 <input name="rows" value="20" size="3"/>
<button type="submit">查询</button></form>
<table id="tasks" border="1"></table>
</body></html>
