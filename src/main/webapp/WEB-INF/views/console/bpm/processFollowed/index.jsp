<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- 关注的流程 (BpmProcessFollowedController): 列表来自 getprocfollowed --%>
<h2>关注的流程</h2>
<table id="follows" border="1"></table>
<script>
sf.load('/console/bpm/procfollowed/getprocfollowed.xsp', {page: 1, rows: 100}, 'follows',
    ['followName', 'procAppId', 'bpdId', 'creatorName', 'updateBy', 'updateTime']);
</script>
</body></html>
