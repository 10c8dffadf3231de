<#-- 移动端(Vue)表单的文本 -->
<p><span id="${id!}">${value!}</span></p>
