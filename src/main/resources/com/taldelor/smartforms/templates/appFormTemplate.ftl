<#-- 新建表单时移动端表单(bodyHeader)的初始内容 -->
<div class="app-form">
<h3>表单标题</h3>
<div class="app-form-fields"></div>
</div>
