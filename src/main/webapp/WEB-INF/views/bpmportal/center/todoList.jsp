<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%@ include file="/WEB-INF/views/bpmportal/center/tasklist.jspf" %>
<h2>待办</h2>
<table id="tasks" border="1"></table>
<script>
sf.post('/bpmportal/center/gettodolist.xsp', {page: 1, rows: 100}).then(function (json) {
    taskTable('tasks', sf.rows(json), ['docTitle', 'bpdName', 'taskName', 'creatorName', 'instanceCreateTime', 'instanceName'],
        ['标题', '流程', '当前环节', '起草人', '起草时间', '流程实例']);
});
</script>
</body></html>
