<#-- 移动端申请列表: DatApplicationService.appRollbackTemplate, name保留为"${name}"占位 -->
<div id="rollbackList">
<h3>申请列表</h3>
<ul id="rollbackItems"></ul>
<script type="text/template" id="rollbackItemTpl"><li>${name}</li></script>
<p><a href="${callbackUrl!}">新建申请</a> | <a href="${rollBackUrl!}">刷新</a></p>
</div>
