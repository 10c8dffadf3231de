<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- 路由操作完成后的页面 (BpmOperationController.actionComplete): 关闭窗口, 或回到待办 --%>
<h2>操作已完成</h2>
<p><a href="${ctx}/bpmportal/center/todolist.xsp">返回待办</a></p>
<script>if (window.opener) { window.close(); }</script>
</body></html>
