<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%@ include file="/WEB-INF/views/bpmportal/center/tasklist.jspf" %>
<h2>已办</h2>
<table id="tasks" border="1"></table>
<script>
sf.post('/bpmportal/center/getdonelist.xsp', {page: 1, rows: 100}).then(function (json) {
    taskTable('tasks', sf.rows(json), ['TITLE', 'BPD_NAME', 'TASK_NAME', 'TASK_OWNER', 'NICK_NAME', 'CREATE_TIME_NEW', 'DESCRIPTION'],
        ['标题', '流程', '环节', '当前处理人', '起草人', '时间', '操作']);
});
</script>
</body></html>
